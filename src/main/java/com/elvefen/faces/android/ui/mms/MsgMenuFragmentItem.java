/*
 * Shows a bot's menus as a horizontal strip and runs the action the user picks. The host passes
 * the bot id, group id, total width and menu list through setArguments, which must happen before
 * onActivityCreated builds the MsgMenuItemAdapter. Tapping a menu with one action runs that action
 * at once. Tapping a menu with several actions opens a PopupWindow above the strip, listed by
 * PopupMenuItemAdapter, and clicks in it come back through onPopupMenuItemClick. Each action ends
 * in its own execute, in a call on the host MsgListActivity, or in
 * DeviceManager.executeRobotAction; mPopupWindow and mCurrentPopupPosition track the single popup
 * that can be open.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.bean.LiveStremBean;
import com.elvefen.faces.android.entity.nim.RobotMenu;
import com.elvefen.faces.android.entity.nim.menu.MenuAction;
import com.elvefen.faces.android.entity.nim.menu.PostbackAction;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseFragment;
import com.elvefen.faces.android.ui.mms.mass.MassActivity;
import com.elvefen.faces.android.ui.smartconfig.DetailActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MsgMenuFragmentItem extends BaseFragment
        implements MsgMenuItemAdapter.OnRecyclerViewItemClickListener,
        PopupMenuItemAdapter.OnPopupMenuItemClickListener {
    /**
     * Bundle keys read by setArguments; KEY_GROUP_MENU_WIDTH holds the total width that the
     * adapter splits evenly among the menu items.
     */
    public static final  String                KEY_BOT_ID          = "key.bot.id";
    public static final  String                KEY_GROUP_ID        = "key.group.id";
    public static final  String                KEY_MENU_LIST       = "key.menu.list";
    public static final  String                KEY_GROUP_MENU_WIDTH= "key.group.menu_width";
    private static final String                TAG                 = MsgMenuFragmentItem.class.getSimpleName();
    private              Context               mContext;
    private              RecyclerView          mRvMenus;
    private              ArrayList<RobotMenu>  mRobotMenuList;
    /**
     * Bot id passed to every executed action and to DetailActivity.
     */
    private              String                mId;
    private              PopupWindow           mPopupWindow;
    /**
     * Index of the menu whose popup was last opened, or -1 when none is open; initPopup compares
     * against it so a second tap on the same menu closes the popup.
     */
    private              int                   mCurrentPopupPosition = -1;
    private              String                mGroupId;
    private              int                   mMenuWidth;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Hides with a fade and needs the fragment to be attached, because getFragmentManager supplies
     * the transaction.
     */
    public void hide() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        transaction.hide(this);
        transaction.commit();
    }

    public void show() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.show(this);
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rv = inflater.inflate(R.layout.fragment_msg_menu, container, false);
        mRvMenus = (RecyclerView) rv.findViewById(R.id.rv_msg_menu);
        // Menus sit in one horizontal row with dividers between them; the adapter is set later, in
        // onActivityCreated, once the arguments are known.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext,
                LinearLayoutManager.HORIZONTAL, false);
        mRvMenus.setLayoutManager(layoutManager);
        mRvMenus.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration divider = new DividerItemDecoration(mRvMenus.getContext(),
                DividerItemDecoration.HORIZONTAL);
        mRvMenus.addItemDecoration(divider);

        return rv;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mRobotMenuList is only filled by setArguments, so a fragment created without a menu list
        // shows the error dialog instead of menus.
        if (mRobotMenuList != null) {
            MsgMenuItemAdapter adapter = new MsgMenuItemAdapter(mContext, mRobotMenuList,
                    MsgMenuFragmentItem.this, mMenuWidth);
            mRvMenus.setAdapter(adapter);
        } else {
            showErrorAlertDialog(getString(R.string.STRID_030_001), getString(R.string.STRID_999_000), null);
        }
    }

    @Override
    public void setArguments(Bundle bundle) {
        // Overridden so the fields are filled as soon as the arguments are set, before any
        // lifecycle callback runs; bundle must not be null, and a missing width reads as 0.
        super.setArguments(bundle);
        mId = bundle.getString(KEY_BOT_ID);
        mGroupId = bundle.getString(KEY_GROUP_ID);
        mMenuWidth = bundle.getInt(KEY_GROUP_MENU_WIDTH);
        mRobotMenuList = bundle.getParcelableArrayList(KEY_MENU_LIST);
        Print.d(TAG, "The group id from group is " + mGroupId);
    }

    public void setGroupID(String id) {
    }

    @Override
    public void onItemClick(View view, int position, int width) {
        RobotMenu m = mRobotMenuList.get(position);
        // A menu with two or more actions opens a popup listing them. A menu with exactly one
        // action closes any open popup and runs that action directly, so the list must hold at
        // least one action for get(0) to work.
        if (mRobotMenuList.get(position).getMenuAction().getMenuActionList().size() > 1) {
            initPopup(view, mRobotMenuList.get(position).getMenuAction().getMenuActionList(), width, position);
        }else {
            dismissPopup();
            m.getMenuAction().getMenuActionList().get(0).execute(mContext, mId, mGroupId);
        }
    }

    @Override
    public void onPopupMenuItemClick(View view, int parentMenuPosition, int subMenuPosition) {
        dismissPopup();
        // parentMenuPosition comes from the position given to PopupMenuItemAdapter in initPopup,
        // and subMenuPosition indexes that menu's action list.
        MenuAction action = mRobotMenuList.get(parentMenuPosition).getMenuAction().getMenuActionList().get(subMenuPosition);
        // Postback actions go through executeRobotAction with the PostbackAction's value, so
        // keywords such as Snapshot are handled in the app before anything is sent to
        // DeviceManager.
        if (action.getActionType().equals("Postback")){
            PostbackAction postbackAction = (PostbackAction) mRobotMenuList.get(parentMenuPosition).getMenuAction().getMenuActionList().get(subMenuPosition);
            executeRobotAction(action.getActionType(), action.getActionLabel(), postbackAction.getActionValue());
        }else if (action.getActionType().equals("Macro")){
            // The Macro value is JSON parsed into MacroBean; its type picks LiveStream,
            // ThirdApiGet, or the action's own execute for any other type.
            LiveStremBean.ActionsBean.MacroBean macroBean = new Gson().fromJson(action.getActionValue(), LiveStremBean.ActionsBean.MacroBean.class);
            String type = macroBean.getType();
            if (type.equals("LiveStream")){
                MenuAction menuAction = mRobotMenuList.get(parentMenuPosition).getMenuAction().getMenuActionList().get(subMenuPosition);
                executeRobotAction(menuAction.getActionType(), menuAction.getActionLabel(), menuAction.getActionValue());
            }else if (type.equals("ThirdApiGet")){
                MenuAction menuAction = mRobotMenuList.get(parentMenuPosition).getMenuAction().getMenuActionList().get(subMenuPosition);
                Print.i(TAG, "Action THIRDAPIGET ： " + macroBean.getValue().getUrl());
                // The bot is first told the fetch has started. The GET result then follows as
                // another Postback Text: the response body on success, or ThirdApiGet=NoData on
                // failure, so either way a closing message is sent.
                executeRobotAction("Postback", "Text", "ThirdApiGet=Start");
                OkGo.<String>get(Freepp.convertUrlByForceUseHttp(macroBean.getValue().getUrl())).tag(this).execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Print.i(TAG, "response ： " + response.body());
                        executeRobotAction("Postback", "Text", response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        Print.e(TAG, "fail to query  => " + response.getException());
                        executeRobotAction("Postback", "Text", "ThirdApiGet=NoData");
                    }
                });
            }else {
                action.execute(mContext, mId, mGroupId);
            }
        }else {
            action.execute(mContext, mId, mGroupId);
        }
    }

    /**
     * Builds a new PopupWindow for the given actions on every call. The BitmapDrawable background,
     * together with setOutsideTouchable, lets a touch outside the window close it.
     */
    private void initPopup(View view, final List<MenuAction> menuActions, int width, int position) {
        View popView = LayoutInflater.from(mContext).inflate(R.layout.view_popup_list, null);
        mPopupWindow = new PopupWindow(popView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        RecyclerView rv = (RecyclerView) popView.findViewById(R.id.rv_menu_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext,
                LinearLayoutManager.VERTICAL, false);
        rv.setLayoutManager(layoutManager);
        rv.setItemAnimator(new DefaultItemAnimator());

        // width is the per-item width reported by MsgMenuItemAdapter; position lets clicks in the
        // popup name their parent menu.
        if (menuActions.size() > 1) {
            PopupMenuItemAdapter adapter = new PopupMenuItemAdapter(mContext, menuActions,
                    MsgMenuFragmentItem.this, width, position);
            rv.setAdapter(adapter);
        }
        // Clicking the menu whose popup is already open closes it
        if (mCurrentPopupPosition == position) {
            dismissPopup();
        }else {
            // Otherwise the popup now belongs to this menu. dismissPopup resets the index to -1,
            // so a third tap opens the popup again.
            mCurrentPopupPosition = position;
            showPopup(view, menuActions.size());
        }
    }

    private void showPopup(View view, int menuSize) {
        Print.d(TAG, " view.getHeight() : " + view.getHeight());
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        int x = loc[0];
        int y = loc[1];
        Print.d(TAG, "x : " + x + " y : " + y);
        // The offset is the popup's expected height, item height times action count. For example,
        // a 48px item height and 3 actions give 144, so an anchor at y=1800 places the popup's top
        // at 1656 and the popup ends at the strip.
        int height = (int)(getResources().getDimension(R.dimen.mms_menu_item_height) * menuSize);
        Print.d(TAG, "offset : " + height);

        // Show the popup above the anchor view
        mPopupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y - height);
    }

    /**
     * Does nothing if no popup was ever built; otherwise closes it and clears the open-menu index.
     */
    public void dismissPopup() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mCurrentPopupPosition = -1;
        }
    }

    private boolean isPopupShowing() {
        return mPopupWindow != null && mPopupWindow.isShowing();
    }

    /**
     * Returns whether a popup was showing and closes it if so, letting a caller treat the call as
     * having consumed an event.
     */
    public boolean checkPopupState() {
        boolean ret = isPopupShowing();
        if (ret) {
            Print.d(TAG, "Need to close pop up when popup is showing.");
            dismissPopup();
        }
        return ret;
    }

    private void executeRobotAction(String actionType, String actionLabel, String actionValue) {
        // Dispatches on the action value, not the type. A few keywords are handled in the app
        // through the host activity, which must be a MsgListActivity for the casts to succeed. Any
        // other value goes to DeviceManager with an empty final argument.
        switch (actionValue) {
            case "ShowLiveStream":
                ((MsgListActivity)getActivity()).onPlayerItemClick();
                break;
            case "Snapshot":
                ((MsgListActivity)getActivity()).capturePhoto();
                break;
            case "Detail":
                // Detail opens DetailActivity with the same bot and group ids under its own extra
                // keys.
                Intent i = new Intent(getActivity(), DetailActivity.class);
                i.putExtra("key.robot.id", mId);
                i.putExtra("key.group.id", mGroupId);
                startActivity(i);
                break;
            case "PowerOn":
                ((MsgListActivity)getActivity()).setBuzziPower(true);
                break;
            case "PowerOff":
                ((MsgListActivity)getActivity()).setBuzziPower(false);
                break;
            default:
                DeviceManager.getInstance().executeRobotAction(mContext, mId, actionType, actionLabel, actionValue, "");
                break;
        }
    }

    /**
     * Posts a ClickMenu command for mGroupId to HttpApi.ROOT_REQUEST, wrapped with the stored user
     * id, token, client id and a tag from MassActivity.generateNextTag; the response is not used.
     */
    private void RequestMenuClick() {
        JSONObject rootObject = null;
        try {
            rootObject = new JSONObject();
            rootObject.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            rootObject.put("tok", Freepp.getConfig().getString("key.token", ""));

            JSONObject groupObjeect = new JSONObject();
            groupObjeect.put("agid", mGroupId);

            JSONObject cmdObject = new JSONObject();
            cmdObject.put("type", "ClickMenu");
            cmdObject.put("value", groupObjeect);

            JSONObject valueObject = new JSONObject();
            valueObject.put("cid", Util.getClientID(Freepp.context));
            valueObject.put("tag", MassActivity.generateNextTag());
            valueObject.put("cmd", cmdObject);

            JSONObject reqObject = new JSONObject();
            reqObject.put("type", "USR");
            reqObject.put("value", valueObject);

            rootObject.put("req", reqObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        PostRequest<String> postRequestot = OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this);
        postRequestot.upJson(rootObject).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {

            }

            @Override
            public void onError(Response<String> response) {

            }
        });
    }
}
