/*
 * Shows the selectable elements passed in the intent, with the given one checked; when the adapter
 * reports a selection, the chosen value is stored as a setting under the passed preference id,
 * returned to the caller with RESULT_OK and the screen closes.
 */
package com.garvolin.gui.activity.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garvolin.R;
import com.garvolin.core.model.SelectableElement;
import com.garvolin.gui.activity.BaseActivity;
import com.garvolin.gui.adapter.CheckedElementAdapter;
import com.garvolin.utils.PrefsUtil;

import java.util.List;

/**
 * single choice of one of EXTRA_INPUT_ELEMENTS, stored under the preference EXTRA_PREFERENCE_ID
 * and returned as EXTRA_SELECTED_ELEMENT
 */
public class CheckedElementActivity extends BaseActivity {

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checked_element);

        final Intent intent = getIntent();
        checkActionBarT2(R.layout.toolbar_t2_top_simple);
        setActionBarText(ACTIONBAR_T2_TITLE, intent.getStringExtra("EXTRA_TITLE"));
        setActionBarElementVisibility(ACTIONBAR_T2_ICON1, View.GONE);
        setActionBarElementVisibility(ACTIONBAR_T2_BACK, View.VISIBLE);

        CheckedElementAdapter adapter = new CheckedElementAdapter(this, new CheckedElementAdapter.Listener() {
            @Override
            public void onSelectedItemChange(String selectedItem) {
                // A caller that puts no EXTRA_PREFERENCE_ID gets the default 0, so the value is
                // then stored under setting 0.
                PrefsUtil.setSettingValue(intent.getIntExtra("EXTRA_PREFERENCE_ID", 0), selectedItem);
                setResult(Activity.RESULT_OK, new Intent().putExtra("EXTRA_SELECTED_ELEMENT", selectedItem));
                finish();
            }
        });
        // The unchecked cast relies on the caller putting a serializable List of
        // SelectableElement; EXTRA_SELECTED_ELEMENT in, unlike the one sent back, names the
        // element shown as checked.
        adapter.setElements((List<SelectableElement>) intent.getSerializableExtra("EXTRA_INPUT_ELEMENTS"),
                intent.getStringExtra("EXTRA_SELECTED_ELEMENT"));

        RecyclerView listElements = (RecyclerView) findViewById(R.id.listElements);
        // A RecyclerView shows nothing without a layout manager; the default vertical one puts one
        // element per row.
        listElements.setLayoutManager(new LinearLayoutManager(this));
        listElements.setAdapter(adapter);
    }
}
