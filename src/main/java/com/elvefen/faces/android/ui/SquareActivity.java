/*
 * Acts as a hub screen: a grid of feature tiles that each open another activity, a pop-up quick
 * menu, and an optional ad banner. onCreate reads any image list from the launching intent and
 * then binds views and click listeners. While the screen is visible, onResume subscribes to five
 * UI event topics and a "message" database listener, and onPause undoes both. onResume refreshes
 * the first-use red dots. When the stored "admin_id" differs from the current profile, it also
 * clears and refetches the user's submitted broadcast list into MassDao through a nested JSON
 * POST. onActivityResult and handleMessage carry on the flows that this screen starts: new
 * conversations, the photo picker and moment posting.
 */
package com.elvefen.faces.android.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.db.dao.ContentChangeListener;
import com.elvefen.faces.android.entity.Sticker;
import com.elvefen.faces.android.entity.nim.AiBotProfile;
import com.elvefen.faces.android.entity.nim.Conversation;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.StickerManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.manager.nim.AiBotProfileManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.FreeppApplication;
import com.elvefen.faces.android.ui.ad.OnAdLoadListener;
import com.elvefen.faces.android.ui.ad.Squ.FreeppAdViewSqu;
import com.elvefen.faces.android.ui.aibot.AiBotCreateAvatarActivity;
import com.elvefen.faces.android.ui.aibot.AiBotCreateNickActivity;
import com.elvefen.faces.android.ui.aibot.AiBotHomeActivity;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.contact.FriendSearchInviteActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.ui.mms.MsgRuleWebViewActivity;
import com.elvefen.faces.android.ui.mms.MsgTextLineWebViewActivity;
import com.elvefen.faces.android.ui.mms.conv.SelectContactListActivity;
import com.elvefen.faces.android.ui.mms.makefriend.videoPictures.StrangeMakeFriendActivity;
import com.elvefen.faces.android.ui.mms.mass.GetUserBroadcastListResponseBean;
import com.elvefen.faces.android.ui.mms.mass.GroupAssistantActivity;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDao;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDaobean;
import com.elvefen.faces.android.ui.mms.sticker.StickerStoreActivity;
import com.elvefen.faces.android.ui.moments.FriendMomentActivity;
import com.elvefen.faces.android.ui.moments.MomentPostTextActivity;
import com.elvefen.faces.android.ui.outbound.OutBoundMainActivity;
import com.elvefen.faces.android.ui.wallet.MyWalletActivity;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.ForwardingUtils;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import zl.view.activity.CaptureActivity;

/**
 * Implements three callbacks: onChange for database changes registered under "message",
 * showAdButton and closeAdButton for the ad view, and handleMessage for UI messages such as
 * CONV_APPLY.
 */
public class SquareActivity extends BaseActivity implements ContentChangeListener, OnAdLoadListener, Handler.Callback {
    private static final String TAG = SquareActivity.class.getSimpleName();
    /**
     * Set from the launching intent in initExtra and replaced by the picker's copy on a
     * request-200 result. Request code 2 reads its image list, so it is null there if neither of
     * those set it.
     */
    private CameraSdkParameterInfo mCameraSdkParameterInfo;
    /**
     * Image list taken from the launching intent. It stays null when that intent has no camera SDK
     * extra.
     */
    private ArrayList<String> resultList;
    /**
     * itemId values that the photo picker returns under request code 200, choosing between posting
     * a moment and sending to a friend.
     */
    private static final int SEND_MOMENT = 111;
    private static final int SEND_FRIEND = 222;
    /**
     * Request code for MomentPostTextActivity. A result under it shows a success toast.
     */
    private static final int SEND_MOMENT_SUCCESS = 4;
    /**
     * Request code for SelectContactListActivity, handled in the first case of onActivityResult.
     */
    private static final int INTENT_RESULT_APPLY_CONV = 1;
    /**
     * Request code passed to requestPermissions for the camera and matched in
     * onRequestPermissionsResult.
     */
    private final int READ_PERMISSION_FROM_CAMERA = 0x22b;
    private View mTitleBar;
    private RelativeLayout mRlOutBound, mRlFriendMoment, mRlAiBot, mRlMass, mRlCallVideo;
    private ImageView mIv55;
    private ImageButton mIbShow;

    private ImageView mBtnTitleMenu;
    private RelativeLayout mRlStickerShop;
    private LinearLayout mLlSendConv;
    private LinearLayout mLlQrcode;
    private LinearLayout mLlAddFriend;
    private View mRootShowPlaza;
    private FreeppAdViewSqu mFreeppAdView;
    private Button mCloseAdButton;
    /**
     * Entries from the last successful broadcast-list response. handleMessage walks this list when
     * an audio path arrives.
     */
    private List<GetUserBroadcastListResponseBean.RspBean.ValueBeanX.RltBean.ValueBean.DataBean> data;


    /**
     * Holds the row last built by the parse loop in GettingMassMessagesRequest. handleMessage
     * later writes an audio path into this same object.
     */
    private MassDaobean massDaobean;
    private String stringurl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_square);

        // Dismisses any progress dialog left showing before the views are bound.
        hideProDlg();

        // initExtra runs first so that the intent's image list is in place before any listener can
        // use it. findViews then binds every view and also calls setListeners.
        initExtra();
        findViews();


    }

    private void initExtra() {
        //获取相册分享到本地的图片
        Intent mShareIntent = getIntent();
        // Any exception is swallowed. With no extra, getSerializableExtra gives null, the next
        // line throws, and both fields are left null.
        try {
            mCameraSdkParameterInfo = (CameraSdkParameterInfo) mShareIntent.getSerializableExtra("extra_camerasdk_parameter");
            resultList = mCameraSdkParameterInfo.getImage_list();
        } catch (Exception e) {

        }
    }

    private void findViews() {
        mTitleBar = findViewById(R.id.square_list_title);
        // The title bar takes the current theme color, and the plaza bar below uses the same call.
        mTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());
        mRlStickerShop = (RelativeLayout) findViewById(R.id.rl_stickershop);
        mRlOutBound = (RelativeLayout) findViewById(R.id.rl_outbound);
        mIv55 = (ImageView) findViewById(R.id.iv_55);
        mRlOutBound.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SquareActivity.this, OutBoundMainActivity.class);
                startActivity(intent);
            }
        });

        mRlStickerShop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SquareActivity.this, StickerStoreActivity.class);
                startActivity(intent);
            }
        });

        mRlFriendMoment = (RelativeLayout) findViewById(R.id.rl_friend_moment);
        mRlFriendMoment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SquareActivity.this, FriendMomentActivity.class);
                startActivity(intent);
            }
        });

        //AiBot
        mRlAiBot = (RelativeLayout) findViewById(R.id.rl_aibot);
        mRlAiBot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // Picks the AI bot screen from the stored profile for the current profile id. With
                // no profile the user goes to nickname creation. A profile with an empty sex goes
                // to avatar creation, and any other profile opens the bot home.
                AiBotProfile aiBotProfile = AiBotProfileManager.getInstance().queryAiBotProfileByPid(Util.getCurrentProfileId());
                if (aiBotProfile == null) {
                    intent = new Intent(SquareActivity.this, AiBotCreateNickActivity.class);
                } else {
                    if (TextUtils.isEmpty(aiBotProfile.getSex())) {
                        intent = new Intent(SquareActivity.this, AiBotCreateAvatarActivity.class);
                    } else {
                        intent = new Intent(SquareActivity.this, AiBotHomeActivity.class);
                    }
                }
                startActivity(intent);
            }
        });

        //MyMenu
        mBtnTitleMenu = (ImageView) findViewById(R.id.btn_title_menu);
        mBtnTitleMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Static call that opens the drawer hosted by MainActivity.
                MainActivity.openDrawer();
            }
        });

        mRlMass = (RelativeLayout) findViewById(R.id.rl_mass);
        mRlMass.setVisibility(View.VISIBLE);
        mRlMass.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Storing false here hides the group-send red dot the next time showRedDot runs,
                // which happens in onResume or onChange.
                Freepp.getConfig().put("key.mass.first", false);
                // Blocks the calling thread for 200 ms before GroupAssistantActivity is started.
                sleep();
                Intent intent = new Intent(SquareActivity.this, GroupAssistantActivity.class);
                startActivity(intent);

            }


        });

        mRlCallVideo = (RelativeLayout) findViewById(R.id.rl_call_video);
        mRlCallVideo.setVisibility(View.VISIBLE);
        mRlCallVideo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SquareActivity.this, StrangeMakeFriendActivity.class);
                startActivity(intent);
            }
        });

        //My Wallet
        RelativeLayout rlWallet = (RelativeLayout) findViewById(R.id.rl_wallet);
        rlWallet.setVisibility(View.VISIBLE);
        rlWallet.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Clears the wallet first-use flag so showRedDot hides that badge.
                Freepp.getConfig().put("key.wallet.first", false);
                Intent intent = new Intent(SquareActivity.this, MyWalletActivity.class);
                startActivity(intent);
            }


        });
        // bet tool
        RelativeLayout rl_tool = (RelativeLayout) findViewById(R.id.rl_tool);
        rl_tool.setVisibility(View.VISIBLE);
        rl_tool.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // Clears the tool badge flag and then opens the photo picker with fresh
                // parameters. Its result comes back under request code 200.
                Freepp.getConfig().put("key.config.bet_tool", false);
                CameraSdkParameterInfo mCameraSdkParameterInfo = new CameraSdkParameterInfo();
                CameraFilter(mCameraSdkParameterInfo);
            }
        });

        // Read once when the views are bound, and captured by the click handlers below. A change
        // to the stored code is not seen until the activity is created again.
        final String cCode = Freepp.getConfig().getString("key.cur.account.ccode", null);

        //Game
        RelativeLayout rlGame = (RelativeLayout) findViewById(R.id.rl_game);
        rlGame.setVisibility(View.VISIBLE);
        rlGame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The web URL extra depends on cCode, with separate branches for "86", "886" and
                // any other value, including null. In the first two branches, API levels below 23
                // also show a long toast before the extra is set.
                Intent intent = new Intent(SquareActivity.this, MsgRuleWebViewActivity.class);

                if ("86".equals(cCode)) {

                    if (Build.VERSION.SDK_INT < 23) {
                        Toast.makeText(SquareActivity.this, "系统版本过低，可用外部浏览器打开", Toast.LENGTH_LONG).show();
                        intent.putExtra("key.web.url", "http://www.shandw.com/m/indexTemp/brightindex.html?channel=12279");
                    } else {
                        intent.putExtra("key.web.url", "http://www.shandw.com/m/indexTemp/brightindex.html?channel=12279");
                    }

                } else if ("886".equals(cCode)) {
                    if (Build.VERSION.SDK_INT < 23) {
                        Toast.makeText(SquareActivity.this, "系統版本過低，可用外部瀏覽器打開", Toast.LENGTH_LONG).show();
                        intent.putExtra("key.web.url", "http://www.shandw.com/m/indexTemp/brightindex.html?channel=12279");
                    } else {
                        intent.putExtra("key.web.url", "http://www.shandw.com/m/indexTemp/brightindex.html?channel=12279");
                    }
                } else {
                    intent.putExtra("key.web.url", "https://zh.y8.com/");
                }
                startActivity(intent);
            }
        });

        //Store
        RelativeLayout rlStore = (RelativeLayout) findViewById(R.id.rl_store);
        rlStore.setVisibility(View.VISIBLE);
        rlStore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same cCode three-way choice, putting a per-code shopping page into
                // "key.web.url".
                Intent intent = new Intent(SquareActivity.this, MsgRuleWebViewActivity.class);
                if ("86".equals(cCode)) {
                    intent.putExtra("key.web.url", "http://mobile.yangkeduo.com/");

                } else if ("886".equals(cCode)) {

                    intent.putExtra("key.web.url", "https://www.ruten.com.tw/");
                } else {

                    intent.putExtra("key.web.url", "https://www.amazon.com");
                }
                startActivity(intent);
            }
        });

        //HotNews
        RelativeLayout rlHot = (RelativeLayout) findViewById(R.id.rl_hot);
        rlHot.setVisibility(View.VISIBLE);
        rlHot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // News opens in MsgTextLineWebViewActivity rather than MsgRuleWebViewActivity,
                // again with the URL chosen by cCode.
                Intent intent = new Intent(SquareActivity.this, MsgTextLineWebViewActivity.class);

                if ("86".equals(cCode)) {
                    intent.putExtra("key.web.url", "https://m.toutiao.com/?W2atIF=1");
                } else if ("886".equals(cCode)) {

                    intent.putExtra("key.web.url", "https://tw.news.yahoo.com/");
                } else {

                    intent.putExtra("key.web.url", "https://news.yahoo.com/");
                }
                startActivity(intent);
            }
        });

        //TRAVEL
        RelativeLayout rlTravel = (RelativeLayout) findViewById(R.id.rl_travel);
        rlTravel.setVisibility(View.VISIBLE);
        rlTravel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SquareActivity.this, MsgRuleWebViewActivity.class);
                // The travel page is the same for every cCode.
                intent.putExtra("key.web.url", "https://travelagents.viator.com/");
                startActivity(intent);
            }
        });

        //INVEST
        RelativeLayout rlInvest = (RelativeLayout) findViewById(R.id.rl_invest);
        rlInvest.setVisibility(View.VISIBLE);
        rlInvest.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SquareActivity.this, MsgRuleWebViewActivity.class);
                // The "86" and "886" codes share one page, and any other code gets a different
                // one.
                if ("86".equals(cCode)) {
                    intent.putExtra("key.web.url", "https://www.jinse.com/");
                } else if ("886".equals(cCode)) {
                    intent.putExtra("key.web.url", "https://www.jinse.com/");
                } else {
                    intent.putExtra("key.web.url", "http://www.cointime.com/");
                }
                startActivity(intent);
            }
        });
        //===========================FLUSHING PLAZA============================//
        LinearLayout llShow = (LinearLayout) findViewById(R.id.ll_show);
        // mRootShowPlaza is the pop-up quick menu. mIbShow toggles it, and every menu action hides
        // it again.
        mRootShowPlaza = (View) findViewById(R.id.root_show_plaza);

        mIbShow = (ImageButton) findViewById(R.id.ib_show);
        mIbShow.setVisibility(View.VISIBLE);

        llShow.setBackgroundColor(ThemeUtils.getColorByIndex());

        mLlSendConv = (LinearLayout) findViewById(R.id.ll_send_conv);
        mLlQrcode = (LinearLayout) findViewById(R.id.ll_qrcode);
        mLlAddFriend = (LinearLayout) findViewById(R.id.ll_add_friend);


        // setListeners must come after mIbShow and the three menu LinearLayouts are bound, because
        // it sets listeners on each of them.
        setListeners();
        // mCloseAdButton and mFreeppAdView are assigned only when ads are enabled, so they stay
        // null otherwise. onDestroy checks mFreeppAdView for that reason.
        if (FreeppAdViewSqu.isEnableAdmob()) {
            mCloseAdButton = (Button) findViewById(R.id.btn_adview_close);
            mFreeppAdView = (FreeppAdViewSqu) findViewById(R.id.freepp_ad_view_squ);
            // The receiver registered here is unregistered in onDestroy.
            mFreeppAdView.registReceiver();
            mFreeppAdView.loadAd();

            // The close button gets a listener only when isDeviceXDpi is false. Clicking it closes
            // the ad and hides the button.
            if (!mFreeppAdView.isDeviceXDpi()) {
                mCloseAdButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFreeppAdView.closeAdView();
                        mCloseAdButton.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    private void setListeners() {
        // Toggles the quick menu between GONE and VISIBLE and swaps the icon between the close and
        // add drawables. onResume resets the icon to add, and onPause hides the menu.
        mIbShow.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mRootShowPlaza.getVisibility() == View.GONE) {
                    mRootShowPlaza.setVisibility(View.VISIBLE);
                    mIbShow.setBackgroundResource(R.drawable.navbar_btn_close_n);
                } else {
                    mRootShowPlaza.setVisibility(View.GONE);
                    mIbShow.setBackgroundResource(R.drawable.navbar_btn_add_n);
                }
            }
        });

        // Opens contact selection in new-conversation mode with an empty group_id. The chosen ids
        // return under INTENT_RESULT_APPLY_CONV.
        mLlSendConv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mRootShowPlaza.setVisibility(View.GONE);
                Intent intent = new Intent(SquareActivity.this, SelectContactListActivity.class);
                intent.putExtra("key.new.conv", true);
                intent.putExtra("group_id", "");
                startActivityForResult(intent, INTENT_RESULT_APPLY_CONV);
            }
        });

        mLlQrcode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mRootShowPlaza.setVisibility(View.GONE);
                // On Android M and later, a missing CAMERA permission is requested first, and the
                // scanner then opens from onRequestPermissionsResult. Otherwise the scanner is
                // started through a Handler after 200 ms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    List<String> permissions = PermissionUtil.checkPermission(SquareActivity.this, Manifest.permission.CAMERA);
                    if (permissions.size() != 0) {
                        requestPermissions(permissions.toArray(new String[permissions.size()]), READ_PERMISSION_FROM_CAMERA);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Intent intent = new Intent(SquareActivity.this, CaptureActivity.class);
                                startActivity(intent);

                            }
                        }, 200);

                    }
                } else {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(SquareActivity.this, CaptureActivity.class);
                            startActivity(intent);

                        }
                    }, 200);
                }
            }
        });

        mLlAddFriend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mRootShowPlaza.setVisibility(View.GONE);
                Intent intent = new Intent(SquareActivity.this, FriendSearchInviteActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // An empty result array, such as from an interrupted request, does nothing.
        if (grantResults.length <= 0) {
            return;
        }
        // Only the first grant result is read, and the request in setListeners asks for the camera
        // permission alone.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            switch (requestCode) {
                case READ_PERMISSION_FROM_CAMERA:

                    // After the permission is granted the scanner starts at once, without the 200
                    // ms delay used in setListeners.
                    startActivity(new Intent(SquareActivity.this, CaptureActivity.class));
                    break;

            }
        } else {
            switch (requestCode) {
                case READ_PERMISSION_FROM_CAMERA:

                    // On denial, a dialog built from two string resources is shown through
                    // showGoSettingDialog.
                    showGoSettingDialog(getString(R.string.STRID_000_050), getString(R.string.STRID_998_025));
                    break;

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result without an intent stops here. That includes a SEND_MOMENT_SUCCESS result,
        // whose toast shows only if an intent comes back.
        if (null == data) {
            Print.w(TAG, "onActivityResult: Data is null. ");
            return;
        }

        switch (requestCode) {
            case INTENT_RESULT_APPLY_CONV:
                // The selected ids arrive as one string, which ConvMsgUtil.parseProfileIds splits
                // into a list. An empty string only logs a warning.
                String selectedProfileIds = data.getStringExtra("selected_user_freeppids");
                if (!TextUtils.isEmpty(selectedProfileIds)) {

                    final List<String> profileIdList = ConvMsgUtil.parseProfileIds(selectedProfileIds);
                    // A single id becomes the conversation id as it is and opens the chat
                    // directly. The Conversation object only carries that id.
                    if (1 == profileIdList.size()) {
                        Conversation conv = new Conversation();
                        conv.setConvId(selectedProfileIds);
                        conv.setConvType(1);
                        enterMsgListActivity(conv.getConvId());
                    } else if (1 < profileIdList.size()) {
                        if (!HttpUtil.isInternetAvailable()) {
                            handleNoNetworkState();
                            return;
                        }

                        View view = LayoutInflater.from(this).inflate(R.layout.mms_edit_txt_layout, null);
                        final EditText edit = (EditText) view.findViewById(R.id.edit_txt);
                        edit.setHint(R.string.STRID_051_013);
                        // The name input is limited to 20 characters.
                        InputFilter[] filters = new InputFilter[1];
                        InputFilter labelFilter = new InputFilter.LengthFilter(20);
                        filters[0] = labelFilter;
                        edit.setFilters(filters);

                        edit.setCursorVisible(true);
                        edit.setSelected(true);
                        // Places the cursor at the end of the text. The field starts empty, so the
                        // position is 0.
                        edit.setSelection(edit.getText().toString().trim().length());
                        final AlertDialog dialog = DialogFactory.createAlertDialog(this);
                        dialog.setTitle(R.string.STRID_051_013);
                        dialog.setView(view);
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.STRID_000_002), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        // Confirm shows a progress dialog and runs createConv on a background
                        // executor with the trimmed name. handleMessage handles CONV_APPLY by
                        // hiding the dialog and, when arg1 is 0, opening the new conversation.
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.STRID_000_001), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showProDlg(R.string.STRID_050_006, null);
                                ExecutorUtil.getLocalExecutor().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageManager.getInstance().createConv(profileIdList, edit.getText().toString().trim());
                                    }
                                });
                            }
                        });
                        // Back cannot dismiss the dialog, so it closes only through its two
                        // buttons.
                        dialog.setCancelable(false);
                        dialog.show();
                        // The watcher is added after show, because AlertDialog.getButton returns
                        // null until the dialog is created. It enables confirm only while the
                        // trimmed text is not empty.
                        edit.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });
                    }
                } else {
                    Print.w(TAG, "onActivityResult: Selected numbers are empty. ");
                }
                break;
            case 2:
                // Request code 2 forwards the result with the image list held in
                // mCameraSdkParameterInfo.
                ForwardingUtils.handleOnToolShareResult(this, requestCode, resultCode, data, mCameraSdkParameterInfo.getImage_list());
                break;
            case 200:
                String item = data.getStringExtra("item");
                // itemId comes back as a string. A missing or non-numeric value makes
                // Integer.parseInt throw NumberFormatException.
                int itemId = Integer.parseInt(data.getStringExtra("itemId"));
                // The picker's parameters replace the current ones, so both branches below work
                // with the images just chosen.
                mCameraSdkParameterInfo = (CameraSdkParameterInfo) data.getSerializableExtra("extra_camerasdk_parameter");
                switch (itemId) {
                    case SEND_MOMENT:       // 发朋友圈
                        Print.e(TAG, "item:   " + item);
                        Intent moments = new Intent(SquareActivity.this, MomentPostTextActivity.class);

                        // The moment editor gets send_way -1 and the picker parameters. Its result
                        // returns under SEND_MOMENT_SUCCESS.
                        moments.putExtra("send_way", -1);
                        Bundle mBundle1 = new Bundle();
                        mBundle1.putSerializable("extra_camerasdk_parameter", mCameraSdkParameterInfo);
                        moments.putExtras(mBundle1);
                        startActivityForResult(moments, SEND_MOMENT_SUCCESS);
                        break;
                    case SEND_FRIEND:       // 发给朋友
                        Print.e(TAG, "item:   " + item);
                        ForwardingUtils.navigateToForwardShareActivity(this);
                        break;
                }
                break;
            case SEND_MOMENT_SUCCESS:
                Print.toast(getString(R.string.STRID_081_066));
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        hideProDlg();

        // Resets the quick-menu icon, since onPause hid the menu without changing the icon.
        mIbShow.setBackgroundResource(R.drawable.navbar_btn_add_n);

        // Subscribes to these five topics and the "message" listener on every resume. onPause
        // removes each of them, so events arrive only while the screen is in the foreground.
        UiEventCenter.subscribe("NIM_MESSAGE_TOPIC", this);
        UiEventCenter.subscribe("NIM_FRIEND_TOPIC", this);
        UiEventCenter.subscribe("NIM_GROUP_TOPIC", this);
        UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);
        UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
        Freepp.registerDbContentChangeListener("message", this);

        showRedDot();

        // When offline, handleNoNetworkState is called and no broadcast fetch is attempted.
        if (!HttpUtil.isInternetAvailable()) {
            handleNoNetworkState();


        } else {
            // Runs off the main thread. The list is refetched only when the current profile id
            // differs from the stored "admin_id". On first run the default "" differs from any
            // non-empty id, so "mass_refresh" and every MassDao row are cleared and the list is
            // requested.
            ExecutorUtil.getLocalExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String admin_id = Util.getCurrentProfileId();
                    String config = Freepp.getConfig().getString("admin_id", "");

                    if (!admin_id.equals(config)) {
                        Freepp.getConfig().remove("mass_refresh");

                        MassDao.deleteAll();

                        GettingMassMessages();
                    }
                }
            });

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        UiEventCenter.unSubscribe("NIM_MESSAGE_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_GROUP_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
        Freepp.unregisterDbContentChangeListener(this);

        // Hides the quick menu so it is closed when the user returns.
        mRootShowPlaza.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFreeppAdView != null) {
            // Balances the registReceiver call made in findViews when ads are enabled.
            mFreeppAdView.unregistReceiver();
        }
    }

    /**
     * 持久化SP判断是不是第一次使用功能，
     * 第一次true显示红点，false隐藏红点。
     */
    private void showRedDot() {
        //Ai Bot Red Dot
        Boolean aibotFirst = Freepp.getConfig().getBoolean("key.aibot.first", true);
        // Each flag defaults to true, so its badge shows until a click handler stores false. For
        // example, tapping the wallet tile stores false and the wallet dot is gone on the next
        // resume.
        ImageView aibot_new_tip = (ImageView) findViewById(R.id.aibot_new_tip);
        if (aibotFirst) {
            aibot_new_tip.setVisibility(View.VISIBLE);
        } else {
            aibot_new_tip.setVisibility(View.GONE);
        }

        //群发 Red Dot
        Boolean massFirst = Freepp.getConfig().getBoolean("key.mass.first", true);
        ImageView ivMassNewRed = (ImageView) findViewById(R.id.iv_mass_new_red);
        if (massFirst) {
            ivMassNewRed.setVisibility(View.VISIBLE);
        } else {
            ivMassNewRed.setVisibility(View.GONE);
        }

        //随机视频
        Freepp.getConfig().getBoolean("key.random_call_video.first", true);

        //My Wallet
        Boolean walletFirst = Freepp.getConfig().getBoolean("key.wallet.first", true);
        ImageView ivWalletNewRed = (ImageView) findViewById(R.id.iv_wallet_new_red);
        if (walletFirst) {
            ivWalletNewRed.setVisibility(View.VISIBLE);
        } else {
            ivWalletNewRed.setVisibility(View.GONE);
        }

        //bet tool
        Boolean toolFirst = Freepp.getConfig().getBoolean("key.config.bet_tool", true);
        ImageView ivToolNewRed = (ImageView) findViewById(R.id.iv_tool_new_red);
        if (toolFirst) {
            ivToolNewRed.setVisibility(View.VISIBLE);
        } else {
            ivToolNewRed.setVisibility(View.GONE);
        }
    }

    @Override
    public void onChange() {
        // Database changes may be reported off the main thread. The badge refresh touches views,
        // so it is posted to the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showRedDot();
            }
        });
    }

    @Override
    public void showAdButton() {
        // Called back from the ad view. mCloseAdButton is bound only when ads are enabled.
        mCloseAdButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void closeAdButton() {
        mCloseAdButton.setVisibility(View.GONE);
    }

    private void sleep() {
        try {
            // Blocks the current thread for 200 ms. An interruption is logged and ignored.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //进入对话
    private void enterMsgListActivity(String convId) {
        // Opens the chat for convId. Both the single-contact path and CONV_APPLY use it.
        Intent intent = new Intent(SquareActivity.this, MsgListActivity.class);
        intent.putExtra("conv_id", convId);
        startActivity(intent);
    }

    @Override
    public boolean handleMessage(final Message msg) {
        Bundle data = msg.getData();
        // When the message carries no bundle, convId is null.
        String convId = (null == data ? null : data.getString("key.conversation.id"));
        switch (msg.what) {
            case MessageUiMessage.CONV_APPLY:
                hideProDlg();
                // The conversation opens only when arg1 is 0. In every case the progress dialog
                // shown by the name dialog's confirm button is hidden.
                if (0 == msg.arg1) {
                    enterMsgListActivity(convId);
                }
                break;
            case MessageUiMessage.MSG_PLAY_PLAYING_AUDIO:
                hideProDlg();
                String massaudio = data.getString("key.message.path");
                // Walks the entries from last to first and writes the reported audio path into
                // massDaobean once for each Audio entry. Only that single object changes, and no
                // MassDao call is made here.
                if (this.data.size() > 0) {
                    for (int i = this.data.size() - 1; i >= 0; i--) {
                        GetUserBroadcastListResponseBean.RspBean.ValueBeanX.RltBean.ValueBean.DataBean dataBean = this.data.get(i);
                        String type = dataBean.getMsg().getType();
                        String value = dataBean.getMsg().getValue();
                        if (type.equals("Audio")) {
                            massDaobean.setMasspath(massaudio);
                        }
                    }

                }
                Print.e(TAG, "handleMessage: " + massaudio);
                Print.e(TAG, "handleMessage: " + massDaobean.getMasspath());

            default:
                break;
        }
        // Returning false tells Handler that the message was not fully handled here, so its own
        // handleMessage still runs.
        return false;
    }


    /*************************************************
     * 群发消息
     *************************************************/

    private void GettingMassMessages() {
        try {
            JSONObject req = new JSONObject();


            // Asks for up to 1000 entries, starting at offset 0.
            req.put("limit", 1000);
            req.put("start", 0);


            // The request nests as uid, tok and req, where req holds type "MSG" and value. That
            // value holds cid, tag, pid and cmd, and cmd holds the command type plus the limit and
            // start object.
            JSONObject cmd = new JSONObject();
            cmd.put("type", "GetUserSubmittedBroadcastList");
            cmd.put("value", req);


            JSONObject msg = new JSONObject();
            // cid, tag and pid identify the client, this request and the current profile.
            msg.put("cid", Util.getClientID(Freepp.context));
            msg.put("tag", generateNextTag());
            msg.put("pid", Util.getCurrentProfileId());
            msg.put("cmd", cmd);


            JSONObject value = new JSONObject();
            value.put("type", "MSG");
            value.put("value", msg);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            jsonObject.put("tok", Freepp.getConfig().getString("key.token", ""));
            jsonObject.put("req", value);

            GettingMassMessagesRequest(jsonObject.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void GettingMassMessagesRequest(String json) {
        // POSTs the JSON body to the root request URL. Tagging the request with this activity lets
        // OkGo cancel it by that tag.
        PostRequest<String> post = OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST)).tag(this);
        post.upJson(json).execute(new StringCallback() {

            @Override
            public void onSuccess(Response<String> response) {
                GetUserBroadcastListResponseBean resultBean = new Gson().fromJson(response.body(), GetUserBroadcastListResponseBean.class);
                // The response counts only when the outer type is "MSG" and the result type is the
                // Success string. Otherwise nothing is stored and "admin_id" keeps its old value.
                if (resultBean.getRsp().getType().equals("MSG") && resultBean.getRsp().getValue().getRlt().getType().
                        equals("GetUserSubmittedBroadcastList.Success")) {
                    GetUserBroadcastListResponseBean.RspBean.ValueBeanX.RltBean.ValueBean dataBeans = resultBean.getRsp().getValue().getRlt().getValue();
                    data = dataBeans.getData();

                    // First pass: for each Sticker entry, stktype is looked up as a sticker id. If
                    // the local sticker is missing, has a status other than 2, or has no path,
                    // StickerManager is asked to fetch it.
                    if (data.size() > 0) {
                        for (int i = data.size() - 1; i >= 0; i--) {
                            GetUserBroadcastListResponseBean.RspBean.ValueBeanX.RltBean.ValueBean.DataBean dataBean = data.get(i);
                            String type = dataBean.getMsg().getType();
                            String stktype = dataBean.getMsg().getStktype();
                            if (type.equals("Sticker")) {
                                Sticker sticker = StickerManager.getInstance().getStickerByStickerId(stktype);
                                if (sticker == null || sticker.stickerStatus != 2
                                        || TextUtils.isEmpty(sticker.stickerPath)) {
                                    StickerManager.getInstance().onMassReceivedStickerMessage(stktype);
                                }
                            }
                        }

                    }

                    // Second pass: each entry, last to first, becomes one MassDaobean that is
                    // inserted into MassDao.
                    if (data.size() > 0) {
                        for (int i = data.size() - 1; i >= 0; i--) {

                            massDaobean = new MassDaobean();

                            GetUserBroadcastListResponseBean.RspBean.ValueBeanX.RltBean.ValueBean.DataBean dataBean = data.get(i);
                            String state = dataBean.getState();
                            String type = dataBean.getMsg().getType();
                            String irradiate = dataBean.getMsg().getDuration();
                            String stktype = dataBean.getMsg().getStktype();
                            String content = dataBean.getMsg().getValue();
                            String broadId = dataBean.getBroadId();
                            String scheduleTime = dataBean.getScheduleTime();
                            List<String> peerList = dataBean.getPeerList();

                            //把时间戳转为时间
                            Date date = DateUtil.covertTimestamp(scheduleTime);
                            long timestamb = date.getTime();
                            // From here to the end of the loop body this local String shadows the
                            // data field, so code placed below must use SquareActivity.this.data
                            // to reach the list.
                            String data = data(timestamb);

                            massDaobean.setBroadId(broadId);
                            massDaobean.setScheduleTime(data);
                            massDaobean.setState(state);
                            massDaobean.setMasstype(type);
                            // Fields are filled according to the message type. Audio stores its
                            // duration as a long together with the content path. Sticker stores
                            // its id, Text stores the content, and any other type keeps only the
                            // common fields.
                            if (type.equals("Audio")) {
                                String irradi = irradiate;
                                long timeToLongValue = DateUtil.convertTimeToLongValue(irradi);

                                massDaobean.setMasstime(timeToLongValue + "");
                                massDaobean.setMasspath(content);

                            } else if (type.equals("Sticker")) {
                                massDaobean.setMasspath(stktype);
                            } else if (type.equals("Text")) {
                                massDaobean.setMasstext(content);
                            } else if (type.equals("Image")) {
                                // Image content keeps only the part before the first comma, so
                                // "a,b" stores the path "a".
                                String[] split = content.split(",");
                                String StamAvatar = split[0];
                                massDaobean.setMasspath(StamAvatar);
                            } else if (type.equals("Video")) {
                                String irradi = irradiate;

                                // The video duration becomes a long, stored as a string, just as
                                // for audio.
                                long timeToLongValue = DateUtil.convertTimeToLongValue(irradi);

                                massDaobean.setMasstime(timeToLongValue + "");

                                // Video content is expected to be "path,text". Content without a
                                // comma leaves the text unset.
                                String[] split = content.split(",");

                                String StamAvatar = split[0];

                                massDaobean.setMasspath(split[0]);

                                if (split.length > 1) {
                                    massDaobean.setMasstext(split[1]);
                                }
                            }


                            // ConvMsgUtil joins the peer profile ids into one string for storage.
                            String peerList1 = ConvMsgUtil.joinProfileIds(peerList);
                            massDaobean.setIdList(peerList1);
                            MassDao.insertShop(massDaobean);

                            Print.e(TAG, "initData: " + massDaobean);
                        }
                    }
                    // "admin_id" is written only after every row has been inserted. onResume then
                    // skips refetching until the profile changes, and a failed parse leaves a
                    // mismatch so the next resume tries again.
                    Freepp.getConfig().put("admin_id", Util.getCurrentProfileId());


                }

            }

            // Errors are ignored. "admin_id" is left unchanged, so the fetch repeats on the next
            // resume while online.
            @Override
            public void onError(Response<String> response) {

            }
        });
    }

    public void CameraFilter(CameraSdkParameterInfo mCameraSdkParameterInfo) {


        mCameraSdkParameterInfo.setSingle_mode(false);//选择一张自动返回
        mCameraSdkParameterInfo.setShow_camera(false);//首页显示照相机
        mCameraSdkParameterInfo.setMax_image(9);//最大选择图片数目
        mCameraSdkParameterInfo.setCroper_image(false);//单选模式是否需要裁剪
        mCameraSdkParameterInfo.setFilter_image(true);//是否过滤重复图片

        // The picker is launched by class name with the extra "tool" set to "1". Its choice
        // returns under request code 200, where itemId selects a moment post or a send to a
        // friend.
        Intent intent = new Intent();
        intent.setClassName(FreeppApplication.getInstance(), "com.muzhi.camerasdk.PhotoPickActivity");
        intent.putExtra("tool", "1");
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("extra_camerasdk_parameter", mCameraSdkParameterInfo);
        intent.putExtras(mBundle);
        startActivityForResult(intent, 200);
    }

    private String data(long l) {
        String date = "";


        // Formats epoch milliseconds in the device's default time zone. For example, 0 becomes
        // "1970-01-01 00:00" on a UTC device.
        Date date1 = new Date(l);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        date = simpleDateFormat.format(date1);

        return date;
    }

}
