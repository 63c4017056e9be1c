/*
 * Lists the test actions in a ListView. On a tap it runs the matching NIMDBTestUtility method
 * through the shared instance, then toasts the action's label. The row position is the only link
 * between the label array and the switch in onItemClick, so both must keep the same order. The
 * title bar takes the theme colour, and its back area closes the screen.
 */
package com.elvefen.faces.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.NIMDBTestUtility;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

/**
 * "Test DB" row of the settings list (debug builds): one row per NIMDBTestUtility action, run on
 * the local database when tapped.
 */
public class NIMDBTestActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String TAG = NIMDBTestActivity.class.getSimpleName();

    /**
     * Row labels in display order. Index i here is case i in onItemClick, and the toast reads its
     * text back by the same index, so inserting or moving a label shifts every action after it.
     */
    private static final String[] ACTIONS = {
            "Add identities",
            "Remove identities",
            "Read friend list",
            "Friends from friendlist1",
            "Friends from friendlist2",
            "Friends from friendlist3",
            "Friends from friendlist4",
            "Friends from friendlist5",
            "Upload contacts",
            "Clean DB",
            "Create wrong message",
            "Create message without conversation",
            "Create conversations of unknown messages"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nim_db_test);
        RelativeLayout rlTitleBar = (RelativeLayout) findViewById(R.id.rl_title_bar);
        rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
        ((LinearLayout) findViewById(R.id.ll_back)).setOnClickListener(this);
        ListView listView = (ListView) findViewById(R.id.lv_db_test);
        // simple_list_item_1 shows each label as one text row, and the adapter's positions are the
        // array indexes.
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ACTIONS));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getInstances is fetched on every tap rather than held in a field.
        NIMDBTestUtility util = NIMDBTestUtility.getInstances();
        switch (position) {
            case 0:
                util.associateIdentity();
                break;
            case 1:
                util.disassocaiteIdentiy();
                break;
            case 2:
                util.getDBFriendList();
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // Five rows share one call, and the list index is position minus 3: row 3 gives 0
                // and row 7 gives 4, always for the current profile.
                util.getFriendList(Util.getCurrentProfileId(), position - 3);
                break;
            case 8:
                util.uploadContacts();
                break;
            case 9:
                util.cleanDB();
                break;
            case 10:
                util.createWrongMsg();
                break;
            case 11:
                util.createMsgWithoutConv();
                break;
            case 12:
                // Passes null as the only argument.
                util.createConvOfWrongMsg(null);
                break;
        }
        // Shown once the chosen call has returned; it echoes the tapped label, not any result of
        // the call.
        Toast.makeText(this, ACTIONS[position], Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        // ll_back is the only view registered with this listener, so any other id is ignored.
        if (v.getId() == R.id.ll_back) {
            onBackPressed();
        }
    }
}
