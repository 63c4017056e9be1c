/*
 * Binds one received robot message to a recycled chat-list row and wires its taps to robot
 * actions. setItemContent resets every sub-view, parses the message content as JSON and picks a
 * layout from its "type" field: a button card, a confirm dialog or a tappable image map. It then
 * fills the sender name into the label that belongs to that layout. Action parsing fills three
 * parallel lists (labels, icon URLs, MenuAction objects) that the button rows read by position.
 * Taps go to DeviceManager.executeRobotAction, and image-map taps either send a text message or
 * request a URL.
 */
package com.elvefen.faces.android.ui.mms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.BaseProfile;
import com.elvefen.faces.android.entity.nim.MessageOfText;
import com.elvefen.faces.android.entity.nim.menu.MenuAction;
import com.elvefen.faces.android.manager.JscManager;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.reg.SignUpActivity;
import com.elvefen.faces.android.utility.ImageUtil;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.Util;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgItemOfReceiveRobotMsg extends MsgOfBase implements MsgItem, View.OnClickListener {
    private static final String TAG = MsgItemOfReceiveRobotMsg.class.getSimpleName();
    private Context mContext;
    private TextView mName;
    /**
     * Sender name label used only by the image-map layout; mName serves the button and confirm
     * layouts.
     */
    private final TextView mNameImageMap;
    private ImageView mHeaderPhoto;

    private TextView mBtnsCreateTime;
    private final TextView mBtnsCreateTimeImageMap;
    private TextView mConfirmCreateTime;
    private LinearLayout mBtnsLayout;
    private final LinearLayout mBtnsLayoutImageMap;
    private RecyclerView mRobotMsgList;
    private View mRootView;
    private BaseMessage mMsgObj;
    public static final String INTENT_KEY_GROUP_ID = "group_id";
    private static final String INTENT_KEY_ID = "key.mass.id";
    public static final String INTENT_NAME_NUMBER = "name_number";

    public static final String INTENT_KEY_SELECTED_USER_FREEPPIDS = "selected_user_freeppids";
    public static final String INTENT_KEY_SELECTED_USER_NAMES = "selected_user_names";
    private List<String> mReciveContactNames = new ArrayList<String>();
    private List<String> mReciveFriendIDList = new ArrayList<String>();
    private boolean mIsOpen = false;
    /**
     * Parallel to actionTextList and mMenuActionList: entry i of each list describes the same
     * action, so all three must grow and be cleared together.
     */
    ArrayList<String> actionImageList = new ArrayList<String>();
    ArrayList<String> actionTextList = new ArrayList<String>();

    ArrayList<MenuAction> mMenuActionList = new ArrayList<MenuAction>();
    private CheckBox mCheckBox;
    /**
     * Holds the same value as convId below, since both come from getConvId in setItemContent;
     * click handlers pass this one to executeRobotAction, while ImageMap uses convId.
     */
    private String mCurrentConvID;
    /**
     * Read by the click handlers; setItemContent also declares a local of the same name for the
     * name lookup, but it assigns this field first from the same source.
     */
    private String anotherProfileId;
    private String convId;
    private RelativeLayout mConfirmLayout;
    private TextView mConfirmText;
    private Button mPostiveBtn;
    private Button mNegativeBtn;
    /**
     * These values are compared with the content's "type" field in setItemContent; the ImageMap
     * value also chooses which name label is used.
     */
    private static final String ROBOT_MESSAGE_CONFIRM = "Confirm";
    private static final String ROBOT_MESSAGE_BUTTON = "Buttons";
    private static final String ROBOT_MESSAGE_IMAGEMAP = "ImageMap";
    private static final String ROBOT_MESSAGE_BROADCAST = "Broadcast";

    /**
     * Looks up all child views once per row; findViewById returns null for an absent id, and
     * setItemContent uses most of these without null checks, so the row layout must contain every
     * id.
     */
    public MsgItemOfReceiveRobotMsg(Context context, View view) {
        mContext = context;
        mRootView = view;
        mName = (TextView) view.findViewById(R.id.txt_contactName);
        mNameImageMap = (TextView) view.findViewById(R.id.txt_contactName_imagemap);
        mHeaderPhoto = (ImageView) view.findViewById(R.id.img_contactPhoto);
        mBtnsCreateTime = (TextView) view.findViewById(R.id.btns_receiveTime);
        mBtnsCreateTimeImageMap = (TextView) view.findViewById(R.id.btns_receiveTime_imagemap);
        mConfirmCreateTime = (TextView) view.findViewById(R.id.confirm_receiveTime);
        mCheckBox = (CheckBox) view.findViewById(R.id.check_box);
        mConfirmLayout = (RelativeLayout) view.findViewById(R.id.confirm_layout);
        mConfirmText = (TextView) view.findViewById(R.id.confirm_text);
        mPostiveBtn = (Button) view.findViewById(R.id.positive_btn);
        mNegativeBtn = (Button) view.findViewById(R.id.negative_btn);
        mBtnsLayout = (LinearLayout) view.findViewById(R.id.robot_btns_msg_layout);
        mBtnsLayoutImageMap = (LinearLayout) view.findViewById(R.id.robot_btns_msg_layout_imagemap);
    }
    @Override
    public View getItemView() {
        return null;
    }

    @Override
    public void setCheckItem(BaseMessage msgObj, boolean show, List<BaseMessage> list) {
    }

    /**
     * Called for each bind of a recycled row, so it first clears everything the previous message
     * added before it builds the views for the new one.
     */
    @Override
    public void setItemContent(final BaseMessage obj, boolean isGroup) {
        mMsgObj = obj;
        // Writes the group flag back onto the message object itself, not only onto this row.
        mMsgObj.setGroup(isGroup);
        mCurrentConvID = mMsgObj.getConvId();
        anotherProfileId = mMsgObj.getAnotherProfileId();
        convId = mMsgObj.getConvId();
        // The header photo is loaded before the content is parsed, so it shows even when the type
        // is unknown or the JSON is invalid.
        loadSenderHeaderImg(mHeaderPhoto, obj);

        String myProfileid = obj.getMyProfileId();
        String anotherProfileId = obj.getAnotherProfileId();
        String convId = obj.getConvId();
        // Rows are recycled: without removing the old views and clearing the lists, button rows
        // would pile up and a row's index would point at an earlier message's MenuAction.
        mBtnsLayout.removeAllViews();
        mBtnsLayoutImageMap.removeAllViews();
        actionTextList.clear();
        actionImageList.clear();
        mMenuActionList.clear();
        // Everything starts hidden so that only the layout matching the new type becomes visible;
        // an unknown or missing type leaves all three hidden.
        mConfirmLayout.setVisibility(View.GONE);
        mBtnsLayout.setVisibility(View.GONE);
        mBtnsLayoutImageMap.setVisibility(View.GONE);
        mBtnsCreateTime.setVisibility(View.GONE);
        mBtnsCreateTimeImageMap.setVisibility(View.GONE);
        mConfirmCreateTime.setVisibility(View.GONE);
        String type = null;
        // With null content, type stays null, no layout is shown, and the name step below takes
        // the non-image-map branch because null never equals the ImageMap constant.
        if (obj.getContent() != null) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(obj.getContent());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            type = jsonObject != null ? jsonObject.optString("type") : "";

            // type is non-null here, because optString returns "" for a missing key, so the String
            // switch cannot throw.
            switch (type) {
                case ROBOT_MESSAGE_BUTTON:
                    mBtnsLayout.setVisibility(View.VISIBLE);
                    mBtnsLayoutImageMap.setVisibility(View.GONE);
                    mBtnsCreateTime.setText(getMsgShowTime(mMsgObj.getMsgTime(), mMsgObj.getMsgTime()));
                    mBtnsCreateTime.setVisibility(View.VISIBLE);
                    mBtnsCreateTimeImageMap.setVisibility(View.GONE);
                    handleBtnBody(jsonObject);
                    break;
                case ROBOT_MESSAGE_CONFIRM:
                    mConfirmLayout.setVisibility(View.VISIBLE);
                    mConfirmCreateTime.setText(getMsgShowTime(mMsgObj.getMsgTime(), mMsgObj.getMsgTime()));
                    mConfirmCreateTime.setVisibility(View.VISIBLE);
                    handleConfirmBody(jsonObject);
                    break;
                case ROBOT_MESSAGE_IMAGEMAP:
                    mBtnsLayout.setVisibility(View.GONE);
                    mBtnsLayoutImageMap.setVisibility(View.VISIBLE);
                    mBtnsCreateTimeImageMap.setText(getMsgShowTime(mMsgObj.getMsgTime(), mMsgObj.getMsgTime()));
                    mBtnsCreateTimeImageMap.setVisibility(View.VISIBLE);
                    mBtnsCreateTime.setVisibility(View.GONE);
                    handleImageMapBody(jsonObject);
                    break;
                default:
                    break;
            }
        }

        // In a group the shown name comes from the member name resolved through
        // DeviceManager.getRobotName; outside a group it comes from the cached profile.
        if (isGroup) {
            String memName = ConvMsgUtil.getMemberName(myProfileid, anotherProfileId, convId, isGroup, mMsgObj);
            String robotName = DeviceManager.getInstance().getRobotName(anotherProfileId, memName);
            if (ROBOT_MESSAGE_IMAGEMAP.equals(type)) {
                mNameImageMap.setText(robotName);
                mName.setVisibility(View.GONE);
                mNameImageMap.setVisibility(View.VISIBLE);
            } else {
                mName.setText(robotName);
                mName.setVisibility(View.VISIBLE);
                mNameImageMap.setVisibility(View.GONE);
            }
        } else {
            // If no profile is cached, neither name label is touched, so both keep the text and
            // visibility from the row's previous bind.
            BaseProfile baseProfile = NIMProfileManager.getInstance().getProfileDao().getBaseProfile(anotherProfileId);
            if (baseProfile != null) {
                String name = baseProfile.getName();
                if (ROBOT_MESSAGE_IMAGEMAP.equals(type)) {
                    mNameImageMap.setText(name);
                    mNameImageMap.setVisibility(View.VISIBLE);
                    mName.setVisibility(View.GONE);
                } else {
                    mName.setText(name);
                    mName.setVisibility(View.VISIBLE);
                    mNameImageMap.setVisibility(View.GONE);
                }

            }
        }
    }

    @Override
    public void setProgressValue(String convID, int headerId) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    /**
     * The actions are parsed into the lists only for their side effect; the image map's click
     * handler reads the areas straight from the JSON again.
     */
    private void handleImageMapBody(JSONObject jsonObject) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        handleBtnMsgAction(jsonObject);
        handleImgMapMsgTitle(jsonObject, inflater);
    }

    /**
     * The title card is added first and then one row per parsed action, so the rows on screen
     * follow the order of the "actions" array.
     */
    private void handleBtnBody(JSONObject jsonObject) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        handleBtnMsgTitle(jsonObject, inflater);
        handleBtnMsgAction(jsonObject);
        for (int i = 0; i < actionTextList.size(); i++){
            // A final copy of the loop index for the listener; it matches mMenuActionList because
            // handleBtnMsgAction skips non-object entries for all three lists at once.
            final int postiton = i;
            View view = inflater.inflate(R.layout.mms_robot_msg_left_text_right_image_item, null);
            TextView textView = (TextView) view.findViewById(R.id.tv_text);
            final TextView zgTextView = (TextView) view.findViewById(R.id.tv_zg_text);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_image);
            ImageView zgImageView = (ImageView) view.findViewById(R.id.iv_image_zg);
            ImageView lineView = (ImageView) view.findViewById(R.id.iv_line);
            final String label = actionTextList.get(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row whose label contains this fixed substring does nothing when tapped.
                    if (!label.contains("遙控机器人")) {
                        handleBtnClick(postiton);
                    }
                }
            });
            zgImageView.setVisibility(View.GONE);
            zgTextView.setVisibility(View.GONE);
            textView.setText(actionTextList.get(i));
            // An empty icon URL hides the icon; otherwise Picasso shows the default drawable while
            // loading and if loading fails.
            if (!TextUtils.isEmpty(actionImageList.get(i))) {
                imageView.setVisibility(View.VISIBLE);
                Picasso.with(Freepp.context).load(actionImageList.get(i)).placeholder(R.drawable.news_button_default).error(R.drawable.news_button_default).into(imageView);
            } else {
                imageView.setVisibility(View.GONE);
            }

            mBtnsLayout.addView(view);

        }
    }

    /**
     * Last touch coordinates, in pixels of the image-map view, written by its touch listener and
     * read by its click listener.
     */
    private int x,y;
    private void handleImgMapMsgTitle(final JSONObject jsonObject, LayoutInflater inflater) {
        String imageH = jsonObject.optString("imageH");
        String imageW = jsonObject.optString("imageW");
        String image = jsonObject.optString("image");
        final View view = inflater.inflate(R.layout.mms_robot_msg_image_map, null);
        final TextView zgTitle = (TextView) view.findViewById(R.id.tv_title);
        final TextView zgText = (TextView) view.findViewById(R.id.tv_text);
        final ImageView zgImg = (ImageView) view.findViewById(R.id.iv_image);
        RelativeLayout titleLayout = (RelativeLayout) view.findViewById(R.id.title_layout);
        RelativeLayout.LayoutParams param = null;
        // The screen width in dp minus 24 is passed through SignUpActivity.dip2px to give the
        // title layout's height. For example, a 360 dp wide screen gives 336 before conversion, so
        // the height follows the screen width.
        int width = getAndroiodScreenProperty() - 24;
        int heigth =  SignUpActivity.dip2px(mContext, width);
        param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heigth);
        titleLayout.setLayoutParams(param);
        if (!TextUtils.isEmpty(image)) {
            // CircleCornerForm rounds the downloaded bitmap's corners before Picasso shows it.
            Picasso.with(Freepp.context).load(image).transform(new CircleCornerForm()).placeholder(R.drawable.news_button_default_01).error(R.drawable.news_button_default_01).into(zgImg);
        } else {
            zgImg.setBackgroundResource(R.drawable.news_button_default_01);
        }
        // remember the last touch position so the click can be mapped onto the image areas
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                x = (int) event.getX();
                y = (int) event.getY();
                // Returning false leaves the event unconsumed, so the view still gets its click
                // after the touch coordinates are stored.
                return false;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int widths = view.getWidth();
                int heights = view.getHeight();
                // The height is zero before layout; dividing by it below would make the scale
                // factor infinite.
                if (heights <= 0) {
                    return;
                }
                float imageHeight;
                try {
                    // A missing imageH reads as "", which fails to parse, so the tap is logged and
                    // ignored.
                    imageHeight = Float.parseFloat(jsonObject.optString("imageH"));
                } catch (NumberFormatException e) {
                    Print.e(TAG, "ImageMap: invalid imageH");
                    return;
                }
                // Maps view pixels to image coordinates. For example, imageH 1040 with a 520 px
                // tall view gives 2.0, so a touch at (100, 50) becomes (200, 100). Both axes use
                // this height ratio; imageW is not used.
                float proportion = imageHeight / heights;
                float touchX = x * proportion;
                float touchY = y * proportion;
                ImageMap(jsonObject, touchX, touchY);
            }
        });
        mBtnsLayoutImageMap.addView(view);
    }

    /**
     * Hit-tests the image-space point against every action area. An area with any non-numeric
     * bound is skipped, and each area that contains the point fires, so overlapping areas can fire
     * more than once.
     */
    private void ImageMap(JSONObject jsonObject, float touchX, float touchY) {

        JSONArray jsonArray = jsonObject.optJSONArray("actions");
        if (jsonArray == null) {
            return;
        }
        for ( int i = 0; i < jsonArray.length(); i++) {
            JSONObject area = jsonArray.optJSONObject(i);
            if (area == null) {
                continue;
            }
            String areaH = area.optString("areaH");
            String areaW = area.optString("areaW");
            String areaX = area.optString("areaX");
            String areaY = area.optString("areaY");
            float areaHeight;
            float areaWidth;
            float left;
            float top;
            try {
                areaHeight = Float.parseFloat(areaH);
                areaWidth = Float.parseFloat(areaW);
                left = Float.parseFloat(areaX);
                top = Float.parseFloat(areaY);
            } catch (NumberFormatException e) {
                Print.e(TAG, "ImageMap: invalid area " + i);
                continue;
            }
            String label = area.optString("label");
            String uri = area.optString("uri");
            String actionType = area.optString("type");
            Print.e(TAG, "ImageMap: " + "\n" +
                    "areaH:  " + i + "         "+areaHeight + "\n" +
                    "areaW:  " + i + "         "+areaWidth+ "\n" +
                    "areaX:  " + i + "         "+left+ "\n" +
                    "areaY:  " + i + "         "+top);


            // The comparisons are strict, so a point exactly on an area's edge matches no area.
            if ( touchX > left && touchX < (left + areaWidth) && touchY > top && touchY < (top + areaHeight)){
                // "Message" sends the area's label as a text message into the current
                // conversation, and "Uri" requests the area's uri with its label; any other type
                // does nothing.
                if ( actionType.equals("Message")){
                    MessageOfText messageOfText = MessageOfText.buildSendTextMsg(convId, label, convId, Util.getCurrentProfileId());
                    MessageManager.getInstance().sendMms(messageOfText, "");
                } else if (actionType.equals("Uri")){
                    JscManager.getInstance().requestGetUrl(uri, label);
                }
            }
        }
    }

    /**
     * Builds the card with title, text and image that sits above the action rows in the button
     * layout; a missing field shows as empty text or the default drawable.
     */
    private void handleBtnMsgTitle(JSONObject jsonObject, LayoutInflater inflater) {
        String title = jsonObject.optString("title");
        String text = jsonObject.optString("text");
        String image = jsonObject.optString("image");
        View view = inflater.inflate(R.layout.mms_robot_msg_image_embed_text_item, null);
        TextView zgTitle = (TextView) view.findViewById(R.id.tv_title);
        TextView zgText = (TextView) view.findViewById(R.id.tv_text);
        TextView zgInfo = (TextView) view.findViewById(R.id.tv_zg_text);
        ImageView zgImg = (ImageView) view.findViewById(R.id.iv_image);
        zgText.setVisibility(View.VISIBLE);
        zgTitle.setVisibility(View.VISIBLE);
        zgImg.setVisibility(View.VISIBLE);
        zgInfo.setVisibility(View.GONE);
        zgTitle.setText(title);
        zgText.setText(text);
        if (!TextUtils.isEmpty(image)) {
            Picasso.with(Freepp.context).load(image).placeholder(R.drawable.news_button_default_01).error(R.drawable.news_button_default_01).into(zgImg);
        } else {
            zgImg.setBackgroundResource(R.drawable.news_button_default_01);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Print.toastForDebug("title");
            }
        });
        mBtnsLayout.addView(view);
    }

    /**
     * Appends one entry to each of the three lists for every object in "actions", so they stay
     * equal in length. A missing array or non-object entries add nothing, which leaves no action
     * rows.
     */
    private void handleBtnMsgAction(JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("actions");
        if (jsonArray == null) {
            return;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObj = jsonArray.optJSONObject(i);
            if (jsonObj == null) {
                continue;
            }
            actionTextList.add(jsonObj.optString("label"));
            actionImageList.add(jsonObj.optString("image"));
            MenuAction action = MenuAction.build(jsonObj);
            mMenuActionList.add(action);
        }
    }
    /**
     * index is the row position from handleBtnBody; the action's type, label and value are
     * forwarded with the conversation and the robot's profile id.
     */
    private void handleBtnClick(int index) {
        MenuAction action = mMenuActionList.get(index);
        DeviceManager.getInstance().executeRobotAction(mContext, mCurrentConvID, action.getActionType(), action.getActionLabel(), action.getActionValue(), anotherProfileId);
    }

    private void handleBtnClick(int index, String label) {
        MsgListActivity.instance.zg_menu_open();
    }

    /**
     * The first action becomes the positive button and the second the negative one; a missing
     * array or entry is replaced by an empty object, so that button's label, type and response
     * become "".
     */
    @SuppressLint("NewApi")
    private void handleConfirmBody(JSONObject jsonObject) {
        String text = jsonObject.optString("text");
        mConfirmText.setText(text);
        JSONArray jsonArray = null;
        mPostiveBtn.setVisibility(View.VISIBLE);
        mNegativeBtn.setVisibility(View.VISIBLE);
        // The background bitmap is decoded and masked again on every bind of a confirm message.
        Bitmap sourceBitamp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.moments_header_bg_005);
        Bitmap creatBitmap = ImageUtil.maskBitmap(sourceBitamp, false);
        BitmapDrawable bd = new BitmapDrawable(creatBitmap);
        mConfirmLayout.setBackground(bd);

        jsonArray = jsonObject.optJSONArray("actions");
        // optJSONObject returns null when the index is out of range or the entry is not an object,
        // so a one-action array leaves the negative button with empty values.
        JSONObject positiveAction = jsonArray != null ? jsonArray.optJSONObject(0) : null;
        if (positiveAction == null) {
            positiveAction = new JSONObject();
        }
        JSONObject negativeAction = jsonArray != null ? jsonArray.optJSONObject(1) : null;
        if (negativeAction == null) {
            negativeAction = new JSONObject();
        }
        final String positiveResponse = positiveAction.optString("text");
        final String postiveType = positiveAction.optString("type");
        final String postiveLabel = positiveAction.optString("label");
        mPostiveBtn.setText(postiveLabel);
        final String negativResponse = negativeAction.optString("text");
        final String negativeType = negativeAction.optString("type");
        final String negativeLabel = negativeAction.optString("label");

        mNegativeBtn.setText(negativeLabel);
        mPostiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the values captured when the row was bound, not values re-read at click
                // time.
                DeviceManager.getInstance().executeRobotAction(mContext, mCurrentConvID, postiveType, postiveLabel, positiveResponse, anotherProfileId);
            }
        });

        mNegativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceManager.getInstance().executeRobotAction(mContext, mCurrentConvID, negativeType, negativeLabel, negativResponse, anotherProfileId);
            }
        });
    }

    /**
     * Returns the screen width in dp, truncated: 1080 px at density 3.0 gives 360. The height and
     * density values are only logged.
     */
    public int getAndroiodScreenProperty()
    {
        WindowManager windowManager = (WindowManager) Freepp.context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;         // 屏幕宽度（像素）
        int height = dm.heightPixels;       // 屏幕高度（像素）
        float density = dm.density;         // 屏幕密度（0.75 / 1.0 / 1.5）
        int densityDpi = dm.densityDpi;     // 屏幕密度dpi（120 / 160 / 240）
        int screenWidth = (int) (width/density);  // 屏幕宽度(dp)
        int screenHeight = (int) (height/density);// 屏幕高度(dp)
        Log.d("h_bl", "屏幕宽度（像素）：" + width);
        Log.d("h_bl", "屏幕高度（像素）：" + height);
        Log.d("h_bl", "屏幕密度（0.75 / 1.0 / 1.5）：" + density);
        Log.d("h_bl", "屏幕密度dpi（120 / 160 / 240）：" + densityDpi);
        Log.d("h_bl", "屏幕宽度（dp）：" + screenWidth);
        Log.d("h_bl", "屏幕高度（dp）：" + screenHeight);
        return screenWidth;
    }



    /**
     * Picasso transformation that returns a copy of the bitmap with rounded corners. The corner
     * radii are w/80 and h/80 in integer division, so an 800x400 bitmap gets radii 10 and 5, and a
     * side shorter than 80 px gets radius 0 on that axis. An opaque rounded rectangle is drawn
     * first, then the source is drawn with SRC_ATOP so it only shows inside that shape. Picasso
     * requires the source to be recycled when a new bitmap is returned, which is why it is
     * recycled here.
     */
    public class CircleCornerForm implements Transformation {

        @Override
        public Bitmap transform(Bitmap source) {
            int w = source.getWidth();
            int h = source.getHeight();
            Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            Paint paint = new Paint();
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);

            RectF rectF = new RectF(new Rect(0, 0, w, h));

            canvas.drawRoundRect(rectF, w / 80 , h /80 , paint);

            paint = new Paint();
            PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
            paint.setXfermode(xfermode);

            canvas.drawBitmap(source, 0, 0, paint);

            source.recycle();

            return output;
        }

        @Override
        public String key() {
            // Picasso uses this key in its cache key, so every instance of this transformation
            // shares cached results.
            return "roundcorner";
        }

    }
}
