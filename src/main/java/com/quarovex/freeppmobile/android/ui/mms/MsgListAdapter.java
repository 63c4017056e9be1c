/*
 * Feeds a conversation's messages into a list view, choosing one of twelve row layouts from each
 * message's type and binding it through a MsgItem holder kept in the row's tag. getView also
 * records, by message serial number, which holder currently shows each content message in a small
 * LRU cache, so refreshMsgStatus, refreshProgress and controlAudioPlay can redraw one visible row
 * without rebinding the whole list. notifyDataSetChanged empties that cache before every full
 * rebind. Tapping a contact photo toggles one shared popup anchored above it, and the popup's
 * buttons act on the message whose photo was last tapped. setConvType and openCheckBox set flags
 * that every later bind reads.
 */
package com.quarovex.freeppmobile.android.ui.mms;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.db.dao.IndexedList;
import com.quarovex.freeppmobile.android.entity.BaseMsg;
import com.quarovex.freeppmobile.android.entity.DeviceType;
import com.quarovex.freeppmobile.android.entity.VcardUiEntity;
import com.quarovex.freeppmobile.android.http.ProgressCache;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.manager.impl.ContactManagerImpl;
import com.quarovex.freeppmobile.android.manager.impl.VcardManagerImpl;
import com.quarovex.freeppmobile.android.ui.contact.ContactDetailCallLogActivity;
import com.quarovex.freeppmobile.android.ui.device.CamtalkContactDeviceInfo;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.e164.E164Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgListAdapter extends BaseAdapter {

    public static final String TAG = MsgListAdapter.class.getSimpleName();

  
    /**
     * Must equal the number of distinct ITEM_STYLE values (0 to 11), because ListView keeps one
     * recycle pool per view type and getItemViewType must return values below this count.
     */
    private static final int TOTAL_ITEM_STYLE = 12;

    /**
     * Styles come in send and received pairs; getItemViewType maps message types 0 to 4 onto the
     * send styles and 5 to 9 onto the matching received styles.
     */
    private static final int ITEM_STYLE_SEND_TEXT = 0;
    private static final int ITEM_STYLE_RECEIVED_TEXT = 1;

    private static final int ITEM_STYLE_SEND_IMAGE = 2;
    private static final int ITEM_STYLE_RECEIVED_IMAGE = 3;

    private static final int ITEM_STYLE_SEND_AUDIO = 4;
    private static final int ITEM_STYLE_RECEIVED_AUDIO = 5;

    private static final int ITEM_STYLE_SEND_ATTACH = 6;
    private static final int ITEM_STYLE_RECEIVED_ATTACH = 7;

    private static final int ITEM_STYLE_SEND_STICKER = 8;
    private static final int ITEM_STYLE_RECEIVED_STICKER = 9;

    private static final int ITEM_STYLE_TIMETIP = 10;

    private static final int ITEM_STYLE_EVENT = 11;

    private HashMap<String, Boolean> mCheckMap;// Check Map

    /**
     * Capacity of mContentViews in entries, so at most 30 content rows can be refreshed in place;
     * the least recently used entry is dropped first.
     */
    private static final int CACHE_SIZE = 30;

    private Handler mUiHandler;

    private IndexedList mAllData;

    /**
     * Maps msgSerialNum to the MsgItem currently bound to that message; filled by getView, read by
     * the refresh and audio methods, cleared by notifyDataSetChanged.
     */
    private LruCache<String, MsgItem> mContentViews;

    private MsgListActivity m_msgListActivity;

    private PopupWindow m_popupWindow;
    private LayoutInflater m_Inflater;
    private LinearLayout m_layoutCall;
    private LinearLayout m_layoutMms;
    private LinearLayout m_layoutDetail;

    private boolean mIsGroup;
    private boolean mIsService;
    private boolean mIsOpen;

    /**
     * Handed to each holder in setCheckItem; this adapter never changes the list itself.
     */
    private List<BaseMsg> mCheckList;

    /**
     * Message whose photo was tapped last; the popup listener reads its sender number when a popup
     * row is clicked.
     */
    private BaseMsg m_baseMsg;

    public MsgListAdapter(MsgListActivity context, IndexedList msgs,
            Handler uiHandler, List<BaseMsg> checklist) {
        this.m_msgListActivity = context;
        this.mAllData = msgs;
        this.mUiHandler = uiHandler;
        this.mContentViews = new LruCache<String, MsgItem>(CACHE_SIZE);
        this.mCheckList = checklist;

        // The popup is built once here and reused for every photo tap.
        initPopuptWindow(context);
    }

    /**
     * Inflates the popup layout, wraps it in a focusable window that closes on outside touches,
     * and gives all three action rows one listener, which tells them apart by view identity.
     */
    private void initPopuptWindow(Context context) {

        // Init PopupWindow View
        m_Inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View m_popupWindowView = m_Inflater.inflate(
                R.layout.msg_list_popup_window, null);
        m_popupWindow = new PopupWindow(m_popupWindowView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        m_popupWindow.setFocusable(true);
        m_popupWindow.setOutsideTouchable(true);
        m_popupWindow.update();
        // On older platform releases a PopupWindow only dismisses on outside touches when it has a
        // background, so an empty BitmapDrawable is set.
        m_popupWindow.setBackgroundDrawable(new BitmapDrawable());

        m_layoutCall = (LinearLayout) m_popupWindowView
                .findViewById(R.id.layout_msg_list_call);
        m_layoutMms = (LinearLayout) m_popupWindowView
                .findViewById(R.id.layout_msg_list_mms);
        m_layoutDetail = (LinearLayout) m_popupWindowView
                .findViewById(R.id.layout_msg_list_detail);

        m_layoutCall.setOnClickListener(m_popuptWindowOnclickListener);
        m_layoutMms.setOnClickListener(m_popuptWindowOnclickListener);
        m_layoutDetail.setOnClickListener(m_popuptWindowOnclickListener);
    }

    /**
     * Dismisses the popup first, then acts on m_baseMsg's sender: dial, message (group
     * conversations only), or details. A vcard whose device type is CAMTALK goes to
     * seeCamtalkDetail; any other number opens ContactDetailCallLogActivity with the number and
     * tab 1.
     */
    View.OnClickListener m_popuptWindowOnclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (m_popupWindow != null && m_popupWindow.isShowing()) {
                m_popupWindow.dismiss();
            }

            String number = m_baseMsg.senderNumber;
            String senderFreePPID = m_baseMsg.senderFreePPID;
            if (v == m_layoutCall) {
                ContactManagerImpl.getInstance().freeppDial(number);
            } else if (v == m_layoutMms) {
                // In one-to-one chats the photo listener already hides this row, and this check
                // makes a click on it do nothing as well.
                if (mIsGroup) {
                    ContactManagerImpl.getInstance().freeppMsg(number);
                }
            } else if (v == m_layoutDetail) {
                VcardUiEntity vcard = VcardManagerImpl.getInstances()
                        .getVcardUiEntity(number);
                if (vcard != null
                        && vcard.getDevice().getDeviceType() == DeviceType.CAMTALK) {
                    seeCamtalkDetail(number, m_msgListActivity);
                    return;
                }

                Intent intent = new Intent(m_msgListActivity,
                        ContactDetailCallLogActivity.class);
                intent.putExtra("key.number", number);
                intent.putExtra("key.tab", 1);
                m_msgListActivity.startActivity(intent);
            }

        }
    };

    /**
     * Converts the number to E.164 with the current account's country code and passes that one
     * value as both display name and display number, with fixed device_type and capability extras.
     */
    private void seeCamtalkDetail(String number, Context context) {
        String e164 = E164Util.getInstance().convertToE164(number,
                AccountManager.getInstance().getCurrentAccount().countryCode);
        Print.i(TAG, "This Item is CamtalkDevice  Num = " + e164);
        Intent intent = new Intent(context, CamtalkContactDeviceInfo.class);
        intent.putExtra("display_name", e164);

        intent.putExtra("display_number", e164);

        intent.putExtra("device_type", "1");

        intent.putExtra("capability", "102407");

        context.startActivity(intent);
    }

    /**
     * Nothing is rebound here, so rows already on screen keep the old flags until the next getView
     * or notifyDataSetChanged.
     */
    public void setConvType(boolean isGroup, boolean isService) {
        this.mIsGroup = isGroup;
        this.mIsService = isService;
    }

    @Override
    public int getCount() {
        return mAllData.size();
    }

    @Override
    public Object getItem(int position) {
        return mAllData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id does not follow a message when rows are
        // inserted or removed above it.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return TOTAL_ITEM_STYLE;
    }

    /**
     * Translates msgObj.type into a style, e.g. type 6 gives ITEM_STYLE_RECEIVED_IMAGE (3) and
     * types 13 and 14 both give ITEM_STYLE_EVENT (11). Any type not listed returns -1, the value
     * of Adapter.IGNORE_ITEM_VIEW_TYPE.
     */
    @Override
    public int getItemViewType(int position) {
        BaseMsg msgObj = (BaseMsg) mAllData.get(position);
        int type = -1;
        // maps the message type to its list item style
        switch (msgObj.type) {
            case 0:
                type = ITEM_STYLE_SEND_TEXT;
                break;

            case 5:
                type = ITEM_STYLE_RECEIVED_TEXT;
                break;

            case 1:
                type = ITEM_STYLE_SEND_IMAGE;
                break;

            case 6:
                type = ITEM_STYLE_RECEIVED_IMAGE;
                break;

            case 2:
                type = ITEM_STYLE_SEND_AUDIO;
                break;

            case 7:
                type = ITEM_STYLE_RECEIVED_AUDIO;
                break;

            case 3:
                type = ITEM_STYLE_SEND_ATTACH;
                break;

            case 8:
                type = ITEM_STYLE_RECEIVED_ATTACH;
                break;

            case 4:
                type = ITEM_STYLE_SEND_STICKER;
                break;

            case 9:
                type = ITEM_STYLE_RECEIVED_STICKER;
                break;

            case 12:
                type = ITEM_STYLE_TIMETIP;
                break;

            case 13:
            case 14:
                type = ITEM_STYLE_EVENT;
                break;

            default:
                break;
        }
        return type;
    }

    /**
     * Inflates the layout for one style without a parent; an unknown style returns null.
     */
    private View buildItemView(int type) {
        View msgView = null;

        switch (type) {

            case ITEM_STYLE_SEND_TEXT:
                msgView = LayoutInflater.from(m_msgListActivity).inflate(
                        R.layout.mms_msg_list_item_text_to, null);
                break;

            case ITEM_STYLE_RECEIVED_TEXT:
                msgView = LayoutInflater.from(m_msgListActivity).inflate(
                        R.layout.mms_msg_list_item_text_from, null);
                break;

            case ITEM_STYLE_SEND_IMAGE:
                msgView = LayoutInflater.from(m_msgListActivity).inflate(
                        R.layout.mms_msg_list_item_pic_to, null);
                break;

            case ITEM_STYLE_RECEIVED_IMAGE:
                msgView = LayoutInflater.from(m_msgListActivity).inflate(
                        R.layout.mms_msg_list_item_pic_from, null);
                break;

            case ITEM_STYLE_SEND_AUDIO:
                msgView = LayoutInflater.from(m_msgListActivity).inflate(
                        R.layout.mms_msg_list_item_voice_to, null);
                break;

            case ITEM_STYLE_RECEIVED_AUDIO:
                msgView = LayoutInflater.from(m_msgListActivity).inflate(
                        R.layout.mms_msg_list_item_voice_from, null);
                break;

            case ITEM_STYLE_SEND_ATTACH:
                msgView = LayoutInflater.from(m_msgListActivity).inflate(
                        R.layout.mms_msg_list_item_file_to, null);
                break;

            case ITEM_STYLE_RECEIVED_ATTACH:
                msgView = LayoutInflater.from(m_msgListActivity).inflate(
                        R.layout.mms_msg_list_item_file_from, null);
                break;

            case ITEM_STYLE_SEND_STICKER:
                msgView = LayoutInflater.from(m_msgListActivity).inflate(
                        R.layout.mms_msg_list_item_sticker_to, null);
                break;

            case ITEM_STYLE_RECEIVED_STICKER:
                msgView = LayoutInflater.from(m_msgListActivity).inflate(
                        R.layout.mms_msg_list_item_sticker_from, null);
                break;

            case ITEM_STYLE_TIMETIP:
                msgView = LayoutInflater.from(m_msgListActivity).inflate(
                        R.layout.mms_msg_list_item_time, null);
                break;
            case ITEM_STYLE_EVENT:
                msgView = LayoutInflater.from(m_msgListActivity).inflate(
                        R.layout.mms_msg_list_item_event, null);
                break;

            default:
                break;
        }
        return msgView;
    }

    /**
     * Reuses the holder tagged on convertView when one is offered, otherwise inflates a layout and
     * creates the matching holder. It then registers the holder in the cache, copies transfer
     * progress into the message, binds content and check state, and wires the contact photo.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseMsg msgObj = (BaseMsg) mAllData.get(position);
        int type = getItemViewType(position);
        MsgItem itemObj = null;
        if (convertView == null) {
            convertView = buildItemView(type);
            switch (type) {
                case ITEM_STYLE_SEND_TEXT:
                    itemObj = new MsgItemOfSendText(m_msgListActivity, convertView);
                    break;
                case ITEM_STYLE_RECEIVED_TEXT:
                    itemObj = new MsgItemOfReceivedText(m_msgListActivity, convertView);
                    break;
                case ITEM_STYLE_SEND_IMAGE:
                    itemObj = new MsgItemOfSendImage(m_msgListActivity, convertView);
                    break;
                case ITEM_STYLE_RECEIVED_IMAGE:
                    itemObj = new MsgItemOfReceivedImage(m_msgListActivity, convertView);
                    break;
                case ITEM_STYLE_SEND_AUDIO:
                    itemObj = new MsgItemOfSendVoice(m_msgListActivity, convertView);
                    break;
                case ITEM_STYLE_RECEIVED_AUDIO:
                    itemObj = new MsgItemOfReceivedVoice(m_msgListActivity, convertView);
                    break;

                case ITEM_STYLE_SEND_ATTACH:
                    itemObj = new MsgItemOfSendFile(m_msgListActivity, convertView);
                    break;

                case ITEM_STYLE_RECEIVED_ATTACH:
                    itemObj = new MsgItemOfReceivedFile(m_msgListActivity, convertView);
                    break;

                case ITEM_STYLE_SEND_STICKER:
                    itemObj = new MsgItemOfSendSticker(m_msgListActivity, convertView);
                    break;

                case ITEM_STYLE_RECEIVED_STICKER:
                    itemObj = new MsgItemOfReceivedSticker(m_msgListActivity,
                            convertView);
                    break;

                case ITEM_STYLE_TIMETIP:
                    itemObj = new MsgItemOfTimeTip(m_msgListActivity, convertView);
                    break;

                case ITEM_STYLE_EVENT:
                    itemObj = new MsgItemOfEvent(m_msgListActivity, convertView);
                    break;

                default:
                    break;
            }
            convertView.setTag(itemObj);
        }
        else {
            // ListView only recycles a view into a row of the same view type, so the tag's class
            // matches the cast for each style.
            switch (type) {
                case ITEM_STYLE_SEND_TEXT:
                    itemObj = (MsgItemOfSendText) convertView.getTag();
                    break;
                case ITEM_STYLE_RECEIVED_TEXT:
                    itemObj = (MsgItemOfReceivedText) convertView.getTag();
                    break;
                case ITEM_STYLE_SEND_IMAGE:
                    itemObj = (MsgItemOfSendImage) convertView.getTag();
                    break;
                case ITEM_STYLE_RECEIVED_IMAGE:
                    itemObj = (MsgItemOfReceivedImage) convertView.getTag();
                    break;
                case ITEM_STYLE_SEND_AUDIO:
                    itemObj = (MsgItemOfSendVoice) convertView.getTag();
                    break;
                case ITEM_STYLE_RECEIVED_AUDIO:
                    itemObj = (MsgItemOfReceivedVoice) convertView.getTag();
                    break;

                case ITEM_STYLE_SEND_ATTACH:
                    itemObj = (MsgItemOfSendFile) convertView.getTag();
                    break;

                case ITEM_STYLE_RECEIVED_ATTACH:
                    itemObj = (MsgItemOfReceivedFile) convertView.getTag();
                    break;

                case ITEM_STYLE_SEND_STICKER:
                    itemObj = (MsgItemOfSendSticker) convertView.getTag();
                    break;

                case ITEM_STYLE_RECEIVED_STICKER:
                    itemObj = (MsgItemOfReceivedSticker) convertView.getTag();
                    break;

                case ITEM_STYLE_TIMETIP:
                    itemObj = (MsgItemOfTimeTip) convertView.getTag();
                    break;
                case ITEM_STYLE_EVENT:
                    itemObj = (MsgItemOfEvent) convertView.getTag();
                    break;

                default:
                    break;
            }
        }

        // only content messages are cached, not time tips or events
        if (msgObj.type <= 9) {
            // A recycled holder may still be registered under the serial number of the message it
            // showed before; those entries are removed so refreshing that older message cannot
            // redraw this row. Looping over snapshot() avoids changing the map while it is being
            // iterated.
            for (Map.Entry<String, MsgItem> entry : mContentViews.snapshot().entrySet()) {
                if (entry.getValue() == itemObj) {
                    mContentViews.remove(entry.getKey());
                }
            }
            // Re-registering also marks the entry as most recently used in the LRU order.
            mContentViews.put(msgObj.msgSerialNum, itemObj);
        }

        // when scroll to the show tip msg
        if (msgObj.direction == 2
                && !TextUtils.isEmpty(m_msgListActivity.getTipMsgSeria())
                && msgObj.msgSerialNum.equals(m_msgListActivity.getTipMsgSeria())) {
            // Sent every time this row is bound, so scrolling it out of view and back in sends
            // 9030058 again.
            mUiHandler.sendEmptyMessage(9030058);
        }

        // Status 12 reads download progress and status 1 upload progress from ProgressCache by
        // serial number, so a row bound mid-transfer shows the current value instead of a stale
        // one.
        if (msgObj.status == 12) {
            msgObj.process = ProgressCache.getInstances().getDownloadProgress(
                    msgObj.msgSerialNum);
        }

        if (msgObj.status == 1) {
            msgObj.process = ProgressCache.getInstances()
                    .getUploadProgress(msgObj.msgSerialNum);
        }

        // Both holder calls receive the adapter's current flags, so a change from setConvType or
        // openCheckBox shows up on the next bind.
        itemObj.setItemContent(msgObj, mIsGroup, mIsService);
        itemObj.setCheckItem(msgObj, mIsOpen, mCheckList);

        // Layouts without img_contactPhoto skip the photo wiring.
        View contactPhoto = convertView.findViewById(R.id.img_contactPhoto);

        if (contactPhoto != null) {
            if (!mIsOpen) {
                contactPhoto.setTag(msgObj);

                contactPhoto.setOnClickListener(conversationPhotoOnclickListener);
            }
            else {
                // The tag is set in both modes because the photo listener reads the tapped message
                // from it.
                contactPhoto.setTag(msgObj);

                contactPhoto.setClickable(false);
            }
        }

        return convertView;
    }

    /**
     * Reused buffer for getLocationOnScreen, so taps allocate no array.
     */
    private int[] m_photoLocation = new int[2];

    /**
     * Toggles the popup: a second tap while it is showing closes it. It is placed at the photo's
     * screen x and at its top minus photo height minus 3, e.g. a photo at y 500 with height 80
     * puts the popup at y 417. The message row shows only in group conversations.
     */
    View.OnClickListener conversationPhotoOnclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MsgListActivity activity = m_msgListActivity;

            if (!mIsGroup) {
                m_layoutMms.setVisibility(View.GONE);
            }
            else {
                m_layoutMms.setVisibility(View.VISIBLE);
            }

            v.getLocationOnScreen(m_photoLocation);
            if (m_popupWindow != null) {
                if (!m_popupWindow.isShowing()) {
                    m_popupWindow.showAtLocation(v, Gravity.NO_GRAVITY,
                            m_photoLocation[0], m_photoLocation[1] - v.getHeight() - 3);
                }
                else {
                    m_popupWindow.dismiss();
                }
            }
            else {
                // When the popup is null it is rebuilt here but not shown; the next tap shows it.
                initPopuptWindow(m_msgListActivity);
            }

            // Stored on every tap, even one that only closes the popup, so the popup buttons
            // always act on the last tapped photo.
            m_baseMsg = (BaseMsg) v.getTag();
        }
    };

    /**
     * Rebinds every row so the check state is drawn and photos stop or resume responding to taps.
     */
    public void openCheckBox(boolean isOpen) {
        this.mIsOpen = isOpen;
        notifyDataSetChanged();
    }

    /**
     * Redraws only the row whose holder is cached under this serial number; if the row is not
     * cached nothing happens here and the next getView shows the new status.
     */
    public void refreshMsgStatus(BaseMsg msgObj) {

        MsgItem itemContent = mContentViews.get(msgObj.msgSerialNum);
        if (itemContent != null) {
            itemContent.setItemContent(msgObj, mIsGroup, mIsService);
        }
    }

    /**
     * The holder receives only the serial number and reads the value itself; the progress argument
     * is not passed on.
     */
    public void refreshProgress(String msgSerialNum, int progress) {
        MsgItem itemContent = mContentViews.get(msgSerialNum);
        if (itemContent != null) {
            itemContent.setProgressValue(msgSerialNum);
        }
    }

    /**
     * Finds the message by serial number, then casts its cached holder to the voice class for type
     * 2 (sent) or 7 (received), the same types getItemViewType maps to the audio styles. Other
     * types and uncached rows are ignored.
     */
    public void controlAudioPlay(String msgSerialNum, boolean isPlay) {

        BaseMsg msgObj = (BaseMsg) mAllData.get(msgSerialNum);
        if (msgObj != null) {
            MsgItemOfSendVoice itemContent;
            MsgItemOfReceivedVoice itemContentFrom;
            if (msgObj.type == 2) {
                itemContent = (MsgItemOfSendVoice) mContentViews.get(msgSerialNum);
                if (itemContent != null) {
                    itemContent.updatePlayStatus(msgObj.msgSerialNum, isPlay);
                }
            }
            else if (msgObj.type == 7) {
                itemContentFrom = (MsgItemOfReceivedVoice) mContentViews
                        .get(msgSerialNum);
                if (itemContentFrom != null) {
                    itemContentFrom.updatePlayStatus(msgObj.msgSerialNum, isPlay);
                }
            }
        }
    }

    public void releaseResource() {

    }

    /**
     * Every cached holder is evicted before the rebind; getView registers the rows again as they
     * are rebound.
     */
    @Override
    public void notifyDataSetChanged() {
        mContentViews.evictAll();
        super.notifyDataSetChanged();
    }

}
