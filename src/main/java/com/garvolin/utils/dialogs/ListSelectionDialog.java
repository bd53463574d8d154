/*
 * Lists the given strings in a CustomDialog over a scroll view. Tapping a row reports its index to
 * the listener and then closes the dialog, and every close through closeDialog also sends
 * onCloseDialog.
 */
package com.garvolin.utils.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.garvolin.R;
import com.garvolin.utils.dialogs.interfaces.IListSelectionDialog;

import java.util.List;

/**
 * Implements a generic list dialog, where you can choose one of the elements.
 *
 */
public class ListSelectionDialog extends CustomDialog implements IListSelectionDialog
{
	private IListSelectionDialog.Listener listener;

	ListSelectionDialog(Activity activity, ScrollView mainScrollView, IListSelectionDialog.Listener listener, List<String> opciones)
	{
		// No button listener goes to the parent; row taps and closing are reported through the
		// list listener instead.
		super(activity, mainScrollView, R.layout.dialog_list_selection, null);

		this.listener = listener;

		setCloseOnOverlayClick(true);

		ListView lv = (ListView)content.findViewById(R.id.listElements);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				activity, R.layout.view_list_element_in_dialog, R.id.tvText, opciones);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position is the index into opciones, so the listener can look up the chosen
				// string; onClickElement always comes before onCloseDialog.
				if (listener!=null)
					listener.onClickElement(position);

				closeDialog();
			}
		});
	}

	@Override
	public void closeDialog()
	{
		// The parent closes the view first, and the listener is told afterwards.
		super.closeDialog();
		if (listener!=null)
			listener.onCloseDialog();
	}
}
