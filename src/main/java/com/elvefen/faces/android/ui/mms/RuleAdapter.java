/*
 * Shows a list of Rule objects as RecyclerView rows in one of three styles: recommended rules with
 * a selection mark (single or multi choice), the user's rules with an activation checkbox, and a
 * delete-selection mode that a long press on a row opens. The adapter and its ViewHolder share the
 * rule list, each Rule's checked and activated flags, mLastPosition and isDeleteCheckOpen.
 * onBindViewHolder reads this state to draw a row. The holder's click, long-click and check
 * handlers change it and pass events to the listener given to the constructor. getSelectedRules
 * later reads back the ids of the checked rules.
 */
package com.elvefen.faces.android.ui.mms;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.Group;
import com.elvefen.faces.android.entity.nim.Rule;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the caller's list by reference, so any change the caller makes to it shows up here once a
 * notify method is called.
 */
public class RuleAdapter extends RecyclerView.Adapter<RuleAdapter.ViewHolder> {

    /**
     * onItemClick fires for every click on the edit, share, recommend and delete icons, before the
     * adapter's own handling. It also fires for a row click when neither recommend nor delete mode
     * applies. onItemChecked fires when the user toggles the activation checkbox.
     */
    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
        void onItemChecked(View view, int position, boolean isChecked);
    }

    private static final String TAG = RuleAdapter.class.getCanonicalName();
    /**
     * Set once in the constructor. The ViewHolder constructor reads it to hide controls for the
     * life of the holder, and onBindViewHolder reads it to choose its branch.
     */
    private boolean isFromRecommend = false;
    /**
     * Only enables the group-name divider, shown above a rule flagged isFirst that has a group
     * name.
     */
    private boolean isFromMe = false;
    private List<Rule> mRuleList = new ArrayList<Rule>();

    /**
     * The listener passed to this adapter's constructor; each list tells its own screen.
     */
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    /**
     * Formats the creation time as a date only; Locale.US keeps the output in the same form
     * whatever the device locale.
     */
    private SimpleDateFormat mSimpleDateFormat;

    /**
     * Adapter position of the current single-choice pick, or -1 when nothing is picked; only
     * onClick changes it.
     */
    private int mLastPosition;

    private ImageView mLastIvRecommendedCheckbox;

    /**
     * The choice mode only matters when isFromRecommend is true.
     */
    public static final int MODE_SINGLE_CHOICE = 0;
    public static final int MODE_MULTI_CHOICE = 1;
    private int mMode;

    private boolean isDeleteCheckOpen = false; // show delete checkbox or not

    /**
     * When true, canDoDelete allows every rule, whoever owns it.
     */
    private boolean mIsAdmin          = false; // admin of current rule group

    public RuleAdapter(List<Rule> ruleList, OnRecyclerViewItemClickListener onItemClickListener,
                       boolean isFromRecommend, boolean isFromMe, int mode) {
        mRuleList = ruleList;
        mOnItemClickListener = onItemClickListener;
        mLastPosition = -1;
        this.isFromRecommend = isFromRecommend;
        this.isFromMe = isFromMe;
        mMode = mode;
        mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    @Override
    public RuleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rule, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RuleAdapter.ViewHolder holder, int position) {
        // position must be a valid index into mRuleList.
        Rule currentRule = mRuleList.get(position);

        String number1 = currentRule.getTriggerId();
        String number2 = currentRule.getActionId();
        String triggerName = NIMProfileManager.getInstance().getProfileByPid(number1, number1).getName();
        // The literal text "null" and an empty name both show as blank, and the same applies to
        // the action name and the description.
        triggerName = "null".equals(triggerName) || TextUtils.isEmpty(triggerName) ? "" : triggerName;
        String actionName = NIMProfileManager.getInstance().getProfileByPid(number2, number2).getName();
        actionName = "null".equals(actionName) || TextUtils.isEmpty(actionName) ? "" : actionName;
        String description = "null".equals(currentRule.getDescription()) || TextUtils.isEmpty(currentRule.getDescription()) ? ""
                : currentRule.getDescription();

        holder.mTvTriggerName.setText(triggerName);
        holder.mTvDescription.setText(description);
        holder.mTvActionName.setText(actionName);
        // createTime must hold a number string, since Long.parseLong throws on anything else; when
        // it is empty the text is left as the view already has it.
        if (!TextUtils.isEmpty(currentRule.getCreateTime())) {
            holder.mTvCreatTime.setText(DateUtil.convertTimestampToTime(Long.parseLong(currentRule.getCreateTime()), mSimpleDateFormat));
        }

        // With no owner name, the alias lookup is used only if a friend setting links the current
        // profile to the creator; otherwise the stored creator name is shown.
        if (TextUtils.isEmpty(currentRule.getOwnerName())) {
            if(NIMFriendManager.getInstance().getFriendSettingDao().getFriendSetting(Util.getCurrentProfileId(), currentRule.getCreaterId()) != null) {
                holder.mTvCreater.setText(Util.getNameOrAlias(currentRule.getCreaterId(), Util.getCurrentProfileId()));
            } else {
                holder.mTvCreater.setText(currentRule.getCreaterName());
            }
        } else {
            holder.mTvCreater.setText(Util.getNameOrAlias(currentRule.getCreaterId(), Util.getCurrentProfileId()));
        }

        if (!isFromRecommend) {
            holder.mCbGroup.setOnCheckedChangeListener(null);
            holder.mCbGroup.setChecked(currentRule.isActivated());

            if (currentRule.isActivated()) {
                holder.mRoot.setBackgroundResource(R.drawable.bg_rule_blue);
            } else {
                holder.mRoot.setBackgroundResource(R.drawable.bg_rule_gray);
            }

            holder.mCbGroup.setOnCheckedChangeListener(holder);

            if (isFromMe && currentRule.isFirst() && !TextUtils.isEmpty(currentRule.getGroupName())) {
                holder.mTvDivider.setVisibility(View.VISIBLE);
                holder.mTvDivider.setText(currentRule.getGroupName());
            } else {
                holder.mTvDivider.setText("");
                holder.mTvDivider.setVisibility(View.GONE);
            }

            // see whether the activation checkbox should be enabled or disabled
            if (Util.getCurrentProfileId().equals(currentRule.getOwnerId())) {
                holder.mCbGroup.setEnabled(true);
            } else {
                // A non-owner may toggle only when the rule's group exists, its admin pid is the
                // current profile and the rule is configured. No group id, an unknown group or
                // another admin all disable the checkbox.
                if (TextUtils.isEmpty(currentRule.getGroupId())) {
                    holder.mCbGroup.setEnabled(false);
                } else {
                    Group group = GroupManager.getInstance().getGroupDao().getGroup(currentRule.getGroupId());
                    if (group != null && TextUtils.equals(group.getAdminPid(), Util.getCurrentProfileId())) { // admin can't turn on/off a rule that isn't configured
                        if (currentRule.isConfigured()) {
                            holder.mCbGroup.setEnabled(true);
                        } else {
                            holder.mCbGroup.setEnabled(false);
                        }
                    } else {
                        holder.mCbGroup.setEnabled(false);
                    }
                }
            }

            // delete check
            if (isDeleteCheckOpen) {
                if (mRuleList.get(position).isChecked()) {
                    holder.mIvDeleteCheckbox.setImageResource(R.drawable.ico_rule_select_s);
                } else {
                    holder.mIvDeleteCheckbox.setImageResource(R.drawable.ico_rule_select_n);
                }
                holder.mIvDeleteCheckbox.setVisibility(View.VISIBLE);

                holder.mIvEdit.setVisibility(View.GONE);
                holder.mIvShare.setVisibility(View.GONE);
                holder.mCbGroup.setVisibility(View.GONE);
            } else {
                holder.mIvDeleteCheckbox.setVisibility(View.GONE);

                holder.mIvShare.setVisibility(View.VISIBLE);
                holder.mCbGroup.setVisibility(View.VISIBLE);
                // let user can edit only when he is owner of rule
                if (Util.getCurrentProfileId().equals(currentRule.getOwnerId())) {
                    holder.mIvEdit.setVisibility(View.VISIBLE);
                } else {
                    holder.mIvEdit.setVisibility(View.GONE);
                }
            }
        } else {
            holder.mRoot.setBackgroundResource(R.drawable.bg_rule_blue);

            // Single choice draws the mark from mLastPosition, while multi choice reads each
            // rule's checked flag.
            if (mMode == MODE_SINGLE_CHOICE) {
                if (position == mLastPosition) {
                    holder.mIvRecommendedCheckbox.setImageResource(R.drawable.ico_rule_select_s);
                } else {
                    holder.mIvRecommendedCheckbox.setImageResource(R.drawable.ico_rule_select_n);
                }
            } else {
                if (mRuleList.get(position).isChecked()) {
                    holder.mIvRecommendedCheckbox.setImageResource(R.drawable.ico_rule_select_s);
                } else {
                    holder.mIvRecommendedCheckbox.setImageResource(R.drawable.ico_rule_select_n);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mRuleList.size();
    }

    /**
     * Closing clears every rule's checked flag, so getSelectedRules then returns nothing and the
     * next delete mode starts empty. Opening keeps the flags, and every row is redrawn either way.
     */
    public void setDeleteCheckOpen(boolean deleteCheckOpen) {
        isDeleteCheckOpen = deleteCheckOpen;

        if (!deleteCheckOpen) { // no check item
            for (Rule rule : mRuleList) {
                rule.setChecked(false);
            }
        }

        notifyDataSetChanged();
    }

    public boolean isDeleteCheckOpen() {
        return isDeleteCheckOpen;
    }

    /**
     * Returns the ids in list order. Recommend-mode picks also set the checked flag, so they are
     * returned too. The result is empty when nothing is checked or the list is null.
     */
    public List<String> getSelectedRules() {
        List<String> list = new ArrayList<String>();

        if (mRuleList != null) {
            for (Rule rule : mRuleList) {
                if (rule.isChecked()) list.add(rule.getId());
            }
        }
        return list;
    }

    public void setIsAdmin(boolean isAdmin) {
        mIsAdmin = isAdmin;
    }

    /**
     * True if the adapter is in admin mode or ownerId matches the current profile. The | operator
     * always evaluates both sides, and ownerId must be non-null because equals is called on it.
     */
    public boolean canDoDelete(String ownerId) {
        boolean deletable;
        deletable = mIsAdmin | ownerId.equals(Util.getCurrentProfileId());
        return deletable;
    }

    /**
     * Being an inner class, it reads the adapter's list, flags and listener directly.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, View.OnLongClickListener{

        private TextView mTvTriggerName;
        private TextView mTvDescription;
        private TextView mTvActionName;
        private TextView mTvCreatTime;
        private TextView mTvCreater;
        private CheckBox mCbGroup;
        private ImageView mIvEdit;
        private ImageView mIvShare;
        private ImageView mIvRecommendedCheckbox;
        private ImageView mIvDeleteCheckbox;
        private TextView mTvDivider;
        private View mRoot;

        public ViewHolder(View itemView) {
            super(itemView);

            // The root view gets its own click listener below, so clicks there are routed through
            // that listener rather than here.
            itemView.setOnClickListener(this);

            mRoot = itemView.findViewById(R.id.rl_rule);
            mRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In recommend mode, a row click goes through performClick so it follows the
                    // same path as a tap on the mark. In delete mode it toggles the delete mark
                    // only for rules the user may delete.
                    if (isFromRecommend) {
                        mIvRecommendedCheckbox.performClick();
                    } else if (isDeleteCheckOpen) {
                        Rule currentRule = mRuleList.get(getAdapterPosition());
                        if (canDoDelete(currentRule.getOwnerId())) {
                            mIvDeleteCheckbox.performClick();
                        }
                    } else {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(view, getAdapterPosition());
                        }
                    }

                }
            });
            mRoot.setOnLongClickListener(this);

            mTvDivider = (TextView) itemView.findViewById(R.id.tv_divider);
            mTvTriggerName = (TextView) itemView.findViewById(R.id.tv_trigger_name);
            mCbGroup = (CheckBox) itemView.findViewById(R.id.cb_group);
            mTvDescription = (TextView) itemView.findViewById(R.id.tv_description);
            mTvActionName = (TextView) itemView.findViewById(R.id.tv_action_name);
            mTvCreatTime = (TextView) itemView.findViewById(R.id.tv_creat_time);
            mTvCreater = (TextView) itemView.findViewById(R.id.tv_creater);
            mIvEdit = (ImageView) itemView.findViewById(R.id.iv_edit);
            mIvEdit.setOnClickListener(this);
            mIvShare = (ImageView) itemView.findViewById(R.id.iv_share);
            mIvShare.setOnClickListener(this);
            mIvRecommendedCheckbox = (ImageView) itemView.findViewById(R.id.iv_recommended_checkbox);
            mIvRecommendedCheckbox.setOnClickListener(this);
            mIvDeleteCheckbox = (ImageView) itemView.findViewById(R.id.iv_delete_checkbox);
            mIvDeleteCheckbox.setOnClickListener(this);

            // These views are hidden only here; the recommend branch of onBindViewHolder never
            // resets their visibility, so they stay hidden for this holder's whole life.
            if (isFromRecommend) {
                mCbGroup.setVisibility(View.GONE);
                mIvEdit.setVisibility(View.GONE);
                mIvShare.setVisibility(View.GONE);
                mTvCreater.setVisibility(View.GONE);
                mTvCreatTime.setVisibility(View.GONE);
                mIvRecommendedCheckbox.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            Print.d(TAG, "onClick");

            // The listener hears of every click that reaches here before the mark handling below
            // runs, including clicks made through performClick.
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, getAdapterPosition());
            }

            // handle self checkbox event
            int position = getAdapterPosition();
            switch (v.getId()) {
                case R.id.iv_recommended_checkbox:
                    if (mMode == MODE_SINGLE_CHOICE) {
                        // Only the previous pick is cleared: its row is bound again, whichever
                        // view shows it now, and the bind reads mLastPosition.
                        if (mLastPosition >= 0 && mLastPosition != position) {
                            mRuleList.get(mLastPosition).setChecked(false);
                            notifyItemChanged(mLastPosition);
                        }

                        // For example, picking row 2 and then row 5 unchecks and rebinds row 2,
                        // then sets mLastPosition to 5 and draws row 5's mark directly without a
                        // rebind. Tapping row 5 again leaves it picked.
                        mLastPosition = position;
                        mRuleList.get(position).setChecked(true);
                        mIvRecommendedCheckbox.setImageResource(R.drawable.ico_rule_select_s);
                        mLastIvRecommendedCheckbox = mIvRecommendedCheckbox;
                    } else {
                        // Multi choice flips both the flag and the icon in place, without
                        // notifying the adapter.
                        boolean isChecked = mRuleList.get(position).isChecked();
                        if (isChecked) {
                            mIvRecommendedCheckbox.setImageResource(R.drawable.ico_rule_select_n);
                        } else {
                            mIvRecommendedCheckbox.setImageResource(R.drawable.ico_rule_select_s);
                        }
                        mRuleList.get(position).setChecked(!isChecked);
                    }

                    break;
                case R.id.iv_delete_checkbox:
                    // For a rule the user may not delete, the click changes nothing, though the
                    // listener above has already been told of it.
                    Rule currentRule = mRuleList.get(position);
                    if (canDoDelete(currentRule.getOwnerId())) {
                        if (mRuleList.get(position).isChecked()) {
                            mRuleList.get(position).setChecked(false);
                            mIvDeleteCheckbox.setImageResource(R.drawable.ico_rule_select_n);
                        } else {
                            mRuleList.get(position).setChecked(true);
                            mIvDeleteCheckbox.setImageResource(R.drawable.ico_rule_select_s);
                        }
                    }
                    break;
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Print.d(TAG, "onCheckedChanged");

            // Because binding detaches this listener while it sets the state, this runs only for
            // user toggles. The listener is told first, and then the rule's activated flag and the
            // row background are updated here.
            int position = getAdapterPosition();
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemChecked(buttonView, position, isChecked);
            }

            Rule rule = mRuleList.get(position);
            if (isChecked) {
                mRoot.setBackgroundResource(R.drawable.bg_rule_blue);
                rule.setActivated(true);
            } else {
                mRoot.setBackgroundResource(R.drawable.bg_rule_gray);
                rule.setActivated(false);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            Print.d(TAG, "onLongClick");

            // check whether should open delete check
            int position = getAdapterPosition();
            // Captured before this long press may open delete mode, so the return value can tell
            // whether this press is the one that opened it.
            boolean wasDeleteCheckOpen = isDeleteCheckOpen;
            // Only a long press on the row root, made while delete mode is closed, can open the
            // mode. A rule the user may not delete gets a toast and returns early, so
            // onItemLongClick is not called for it.
            if (v.getId() == R.id.rl_rule && !isDeleteCheckOpen) {
                Rule currentRule = mRuleList.get(position);
                if (!canDoDelete(currentRule.getOwnerId())){
                    Print.toast(v.getContext(), v.getContext().getString(R.string.STRID_056_021));
                    return true;
                }
                // The pressed rule starts out checked. notifyDataSetChanged then redraws every
                // row, so all rows show their delete mark in their checked state.
                currentRule.setChecked(true);
                mIvDeleteCheckbox.setImageResource(R.drawable.ico_rule_select_s);

                isDeleteCheckOpen = true;
                notifyDataSetChanged();
            }

            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemLongClick(v, position);
            }
            // Returning false lets the click still be delivered after the long click, except after
            // the long click that opened delete mode: there a toggling click (delete mode, or
            // multi-choice recommend mode) would uncheck the rule just checked, so it is consumed.
            return !wasDeleteCheckOpen && (!isFromRecommend || mMode == MODE_MULTI_CHOICE);
        }
    }
}
