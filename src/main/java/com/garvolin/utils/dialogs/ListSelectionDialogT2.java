/*
 * CustomDialogT2 form of ListSelectionDialog: a row tap reports its index to the listener and then
 * closes the dialog. The listener receives onCloseDialog from the closeDialog override and also
 * from the dismiss listener installed in the constructor.
 */
package com.garvolin.utils.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garvolin.R;
import com.garvolin.utils.dialogs.interfaces.IListSelectionDialog;

import java.util.List;

public class ListSelectionDialogT2 extends CustomDialogT2 implements IListSelectionDialog
{
	private IListSelectionDialog.Listener listener;

	ListSelectionDialogT2(Activity activity, IListSelectionDialog.Listener listener, List<String> opciones)
	{
		super(activity, R.layout.dialog_list_selection_t2, null);

		this.listener = listener;

		setCloseOnOverlayClick(true);

		ListView lv = (ListView)content.findViewById(R.id.listElements);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				activity, R.layout.view_list_element_in_dialog_t2, R.id.tvText, opciones);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position indexes opciones, and the element callback runs before the dialog
				// closes.
				if (listener != null)
					listener.onClickElement(position);

				closeDialog();
			}
		});

		// Fires on any dismiss of the dialog, including dismissals that do not pass through
		// closeDialog.
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (listener != null)
					listener.onCloseDialog();
			}
		});
	}

	@Override
	public void closeDialog()
	{
		super.closeDialog();
		if (listener!=null)
			listener.onCloseDialog();
	}
}
