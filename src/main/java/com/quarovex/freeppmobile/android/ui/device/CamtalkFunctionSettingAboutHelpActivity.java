/*
 * Builds a help screen of questions that expand to show their answers, both read from string-array
 * resources. onCreate copies the question array into the group list and wraps each answer in a
 * one-element list, so answer i becomes the only child of question i. The inner adapter then
 * serves those two lists to the ExpandableListView by position.
 */
package com.quarovex.freeppmobile.android.ui.device;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.quarovex.freeppmobile.android.R;

import java.util.ArrayList;

public class CamtalkFunctionSettingAboutHelpActivity extends Activity {
    public ArrayList<String> g_questions;
    public ArrayList<ArrayList<String>> c_answers;
    public ExpandableListView help_expandableListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String[] help_questions_array = this.getResources().getStringArray(R.array.Camtalk_Help_Questions);
        String[] help_answers_array = this.getResources().getStringArray(R.array.Camtalk_Help_Answers);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.camtalk_function_setting_about_help);
        this.help_expandableListView = (ExpandableListView) this.findViewById(R.id.online_expandableListView);
        // get array data
        g_questions = new ArrayList<String>();
        for (String question : help_questions_array) {
            this.g_questions.add(question);
        }

        c_answers = new ArrayList<ArrayList<String>>();

        // groupindex always points at the list just added, so questions and answers are paired
        // purely by order: the third answer resource lands under the third question. Because
        // children are looked up by group position, the answers array needs at least as many
        // entries as the questions array.
        int groupindex = 0;
        for (String answer : help_answers_array) {
            c_answers.add(new ArrayList<String>());
            c_answers.get(groupindex++).add(answer);
        }

        OnLineHelpExpListAdapter online_help_expList_adapter = new OnLineHelpExpListAdapter(this, g_questions, c_answers);

        this.help_expandableListView.setAdapter(online_help_expList_adapter);
    }

    /**
     * Caches the question TextView on a recycled group row, so getGroupView can skip findViewById
     * when the list hands back a row it built earlier.
     */
    private class GroupViewHolder {
        TextView GroupName;
    }

    /**
     * The adapter keeps references to the activity's lists, not copies of them, so a change to
     * g_questions or c_answers shows up on the next redraw.
     */
    public class OnLineHelpExpListAdapter extends BaseExpandableListAdapter {
        ArrayList<String> grouplist;
        ArrayList<ArrayList<String>> childlist;
        private Context parentContext;
        private LayoutInflater layoutInflater;

        public OnLineHelpExpListAdapter(Context view, ArrayList<String> groups, ArrayList<ArrayList<String>> childs) {
            this.parentContext = view;
            this.grouplist = groups;
            this.childlist = childs;
        }

        public Object getChild(int groupPosition, int childPosition) {
            return this.childlist.get(groupPosition).get(childPosition);
        }

        /**
         * Ids are just positions, which matches hasStableIds returning false: the list may not
         * assume that an id stays with the same item after the data changes.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
             //读取layout文件
            layoutInflater = (LayoutInflater)this.parentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new answer row is inflated on every call and convertView is not reused here,
            // unlike getGroupView, which recycles its rows.
            View view=layoutInflater.inflate(R.layout.camtalk_function_setting_about_help_answer, null);
            //使用view对象取得布局中的控件
            TextView textview = (TextView) view.findViewById(R.id.online_help_answer);
            textview.setText(this.childlist.get(groupPosition).get(childPosition));
            return view;
        }

        public int getChildrenCount(int groupPosition) {
            return this.childlist.get(groupPosition).size();
        }

        public Object getGroup(int groupPosition) {
            return this.grouplist.get(groupPosition);
        }

        public int getGroupCount() {
            return this.grouplist.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder = null;

            // The holder is created only when the list has no row to recycle; a recycled row
            // already carries its holder as its tag.
            if (convertView == null) {
                //读取layout文件
                layoutInflater = (LayoutInflater)this.parentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = layoutInflater.inflate(R.layout.camtalk_function_setting_about_help_question, null);
                holder = new GroupViewHolder();
                holder.GroupName = (TextView) convertView.findViewById(R.id.online_help_question);
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }
            holder.GroupName.setText(this.grouplist.get(groupPosition));
            return convertView;
        }

        public boolean hasStableIds() {
            return false;
        }

        /**
         * Returning false keeps answer rows from reacting to taps, so they only display text.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }
}
