/*
 * Shows a fixed, scrollable list of instruction entries, each pairing a text resource with an
 * illustration. onCreate sets up the layout and a simple toolbar, attaches an InstructionsAdapter
 * to a vertical RecyclerView and then hands it the eleven entries in display order.
 */
package com.garvolin.gui.activity.instructions;

import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garvolin.R;
import com.garvolin.gui.activity.BaseActivity;
import com.garvolin.gui.adapter.InstructionsAdapter;

import java.util.ArrayList;
import java.util.List;

public class InstructionsActivity extends BaseActivity {

    /**
     * Key of the intent extra that onCreate reads as a boolean; callers that leave it out get
     * false.
     */
    public static final String EXTRA_SHOW_NEXT_BUTTON = "EXTRA_SHOW_NEXT_BUTTON";
    private InstructionsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructions);

        // The toolbar keeps only the title and the back control: the first icon element is hidden
        // and the back element is made visible.
        checkActionBarT2(R.layout.toolbar_t2_top_simple);
        setActionBarText(ACTIONBAR_T2_TITLE, getString(R.string.settings_instructions));
        setActionBarElementVisibility(ACTIONBAR_T2_ICON1, View.GONE);
        setActionBarElementVisibility(ACTIONBAR_T2_BACK, View.VISIBLE);

        RecyclerView rvInstructions = (RecyclerView) findViewById(R.id.listInstructions);
        // LinearLayoutManager lays out vertically by default, so each entry takes one row.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        rvInstructions.setLayoutManager(layoutManager);
        // The adapter is kept in a field and attached to the RecyclerView before it has data; its
        // entries arrive through addItems at the end of onCreate.
        adapter = new InstructionsAdapter(this);
        rvInstructions.setAdapter(adapter);

        // Each Pair holds a string resource id first and a drawable resource id second. List order
        // is the on-screen order, so adding or reordering entries here changes what users see.
        List<Pair<Integer, Integer>> items = new ArrayList<Pair<Integer, Integer>>();
        items.add(new Pair<Integer, Integer>(R.string.instructions_1, R.drawable.instruction_pencil_red));
        items.add(new Pair<Integer, Integer>(R.string.instructions_2, R.drawable.instruction_three_people));
        items.add(new Pair<Integer, Integer>(R.string.instructions_3, R.drawable.instruction_coin));
        items.add(new Pair<Integer, Integer>(R.string.instructions_4, R.drawable.instruction_bomb));
        items.add(new Pair<Integer, Integer>(R.string.instructions_5, R.drawable.instruction_trophy));
        items.add(new Pair<Integer, Integer>(R.string.instructions_6, R.drawable.instruction_planet));
        items.add(new Pair<Integer, Integer>(R.string.instructions_7, R.drawable.instruction_owl));
        items.add(new Pair<Integer, Integer>(R.string.instructions_8, R.drawable.instruction_passport));
        items.add(new Pair<Integer, Integer>(R.string.instructions_9, R.drawable.instruction_medal));
        items.add(new Pair<Integer, Integer>(R.string.instructions_10, R.drawable.instruction_question_mark));
        items.add(new Pair<Integer, Integer>(R.string.instructions_11, R.drawable.instruction_heart));
        adapter.addItems(items);

        // A missing extra reads as false.
        final boolean showButton = getIntent().getBooleanExtra(EXTRA_SHOW_NEXT_BUTTON,false);
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

}
