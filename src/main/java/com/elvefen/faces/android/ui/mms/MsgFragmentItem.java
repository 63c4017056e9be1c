/*
 * Builds and drives the attachment toolbar of a conversation screen: a grid of icon-and-label
 * items whose set depends on the group, device and player flags. setupItems fills two parallel
 * lists, one of drawable IDs and one of labels, then zips them into listInfo, which the inner
 * adapter reads for each cell. A click looks up the drawable ID at the tapped position and
 * dispatches on it, mostly by starting activities or calling methods on the host MsgListActivity.
 * The hosting activity must be a FragmentActivity, and in practice a MsgListActivity, because
 * hide, show and the click handler cast it.
 */
package com.elvefen.faces.android.ui.mms;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.mms.conv.RecommendRuleActivity;
import com.elvefen.faces.android.ui.mms.conv.SelectContactListActivity;
import com.elvefen.faces.android.ui.mms.doodle.GraffitiTabActivity;
import com.elvefen.faces.android.ui.video.VideoRecoder2Activity;
import com.elvefen.faces.android.utility.FileChooser;
import com.elvefen.faces.android.utility.JscUtil;
import com.elvefen.faces.android.utility.PermissionUtil;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.nim.ConvMsgUtil;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MsgFragmentItem extends Fragment {
    public static final int MESSAGE_IMAGE_RESULT = 3;
    public static final int MESSAGE_VIDEO_RESULT = 4;
    private GridView mGridView;
    public static int IMAGE_MAX_SELECT = 9;
    private ArrayList<HashMap<String, Object>> listInfo;
    private Activity activity;
    private FileChooser mFileChooser;
    private LinearLayout mLlItem;
    /**
     * Request code for the camera permission prompt; the host activity receives the grant result
     * with this code.
     */
    private final int READ_PERMISSION_FROM_CAMERA = 44;
    /**
     * Request code for the storage permission prompt raised by the album item.
     */
    private final int READ_PERMISSION_FROM_ALBUM = 55;
    private String m_currConvId;
    public boolean isGroup = false;
    public boolean hasZmer = false;
    public boolean isPlayerOn = false;
    /**
     * Drawable IDs in display order. They double as the keys the click handler switches on, so
     * this list's order must match listInfo.
     */
    private ArrayList<Integer> mImage = new ArrayList();
    /**
     * Labels kept index-aligned with mImage; each conditional block below adds the same number of
     * entries to both lists.
     */
    private ArrayList<String> mString = new ArrayList();
    private CameraSdkParameterInfo mCameraSdkParameterInfo = new CameraSdkParameterInfo();
    private boolean mUseDIYCamera = true;
    private boolean mAddCard = true;

    /**
     * Stores the flags that setupItems reads. A later show() call rebuilds the grid with the new
     * values.
     */
    public void setGroup(boolean isGroup, String m_currConvId) {
        this.m_currConvId = m_currConvId;
        this.isGroup = isGroup;
    }

    public void setHasZmer(boolean hasZmer) {
        this.hasZmer = hasZmer;
    }

    /**
     * Only switching the player off rebuilds the items at once, which replaces the stop-live icon
     * with the live icon. Switching it on waits for the next setupItems call.
     */
    public void setPlayerOn(boolean playerOn) {
        this.isPlayerOn = playerOn;
        if(!isPlayerOn){
            setupItems();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the fragment transactions in hide and show, which cast it to FragmentActivity.
        this.activity = activity;
        mFileChooser = new FileChooser(activity);
    }

    public void hide() {
        // Uses a fade animation and commits at once. The fragment stays added, so its state and
        // grid survive until show().
        final FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.hide(this);
        ft.commit();
    }

    public void show() {
        // Items are rebuilt before showing, so any flag changes made while hidden appear in the
        // grid.
        setupItems();
        final FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.show(this);
        ft.commit();
    }

    /**
     * Rebuilds the item lists in place, so the adapter keeps reading the same listInfo object. For
     * example, in a one-to-one chat that is not a robot, with mAddCard true, the grid has 8 items:
     * camera, album, video, video call, graffiti, handwrite, file, name card. In a group with
     * hasZmer, it has 10: camera, album, video, conference, snapshot, live or stop-live, graffiti,
     * handwrite, file, name card.
     */
    private void setupItems() {
        if (listInfo == null) {
            listInfo = new ArrayList<>();
        }
        listInfo.clear();
        if (mImage == null) {
            mImage = new ArrayList<>();
        }
        mImage.clear();
        mImage.add(R.drawable.message_detail_toolbar_ico_attach_camera);
        mImage.add(R.drawable.message_detail_toolbar_ico_attach_album);
        mImage.add(R.drawable.message_detail_toolbar_ico_attach_video);

        if (isGroup) {
            // The config flag chooses the conference icon. While "key.config.first3" is 0 (the
            // default), the "new" variant is shown. Clicking either conference item stores 1, so
            // after that the plain icon appears.
            if (Freepp.getConfig().getInt("key.config.first3", 0) == 0){
                mImage.add(R.drawable.message_detail_toolbar_ico_attach_concall_new);
            }else {
                mImage.add(R.drawable.message_detail_toolbar_ico_attach_concall);
            }
            if (hasZmer) {
                mImage.add(R.drawable.message_detail_toolbar_ico_device_snapshot);
                if (isPlayerOn) {
                    mImage.add(R.drawable.message_detail_toolbar_ico_device_stoplive);
                } else {
                    mImage.add(R.drawable.message_detail_toolbar_ico_device_live);
                }
            }
        }
        // Video call appears only in one-to-one conversations whose ID JscUtil does not report as
        // a robot. The same test is repeated for the label below.
        if (!isGroup && !JscUtil.isRobot(m_currConvId)){
            mImage.add(R.drawable.message_detail_toolbar_ico_videocall);
        }
        mImage.add(R.drawable.message_detail_toolbar_ico_attach_graffiti);
        mImage.add(R.drawable.message_detail_toolbar_ico_attach_handwrite);
        mImage.add(R.drawable.message_detail_toolbar_ico_attach_file);
        if (mAddCard) {
            mImage.add(R.drawable.message_detail_toolbar_ico_name_card);
        }

        if (mString == null) {
            mString = new ArrayList<>();
        }
        mString.clear();
        mString.add(getString(R.string.STRID_067_011_1));
        mString.add(getString(R.string.STRID_024_019));
        mString.add(getString(R.string.STRID_051_028));
        if (isGroup) {
            mString.add(getString(R.string.STRID_050_157));
            if (hasZmer) {
                mString.add(getString(R.string.STRID_055_060));
                mString.add(getString(R.string.STRID_055_058));
            }
        }
        if (!isGroup && !JscUtil.isRobot(m_currConvId)){
            mString.add(getString(R.string.STRID_075_010));
        }
        mString.add(getString(R.string.STRID_050_074));
        mString.add(getString(R.string.STRID_050_073));
        mString.add(getString(R.string.STRID_051_008));
        if (mAddCard) {
            mString.add(getString(R.string.STRID_050_142));
        }
        // Zips the two lists into maps keyed "ItemImage" and "itemtext", the keys the adapter
        // reads back. The loop runs over mImage's size, so mString must be at least as long.
        for (int i = 0; i < mImage.size(); i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("ItemImage", mImage.get(i));
            map.put("itemtext", mString.get(i));
            listInfo.add(map);
        }
        // On the first build, during onCreateView, no adapter is attached yet, so nothing is
        // notified.
        MsgFragItemAdapter adapter = (MsgFragItemAdapter) mGridView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view. mGridView
        // must be set before setupItems, which reads its adapter.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.mms_choose_function, null, false);
        mGridView = (GridView) rootView.findViewById(R.id.showview);
        setupItems();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SimpleAdapter saImageItems = new SimpleAdapter(getActivity(), listInfo,
                R.layout.mms_choose_function_item,
                new String[]{"ItemImage", "itemtext"},
                new int[]{R.id.function_imageview});
        // The custom adapter reads listInfo on each call, so later setupItems rebuilds show up
        // after notifyDataSetChanged.
        mGridView.setAdapter(new MsgFragItemAdapter());
        mGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Maps the touch point to a grid position. Returning false lets the grid still
                // handle the touch and raise item clicks.
                float eventx = event.getX();
                float eventy = event.getY();
                int position = mGridView.pointToPosition((int) eventx, (int) eventy);
                View view = mGridView.getChildAt(position);
                if (view != null) {
                    ImageView picView = (ImageView) view.findViewById(R.id.function_imageview);
                }
                return false;
            }
        });
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The host is cast to MsgListActivity for its fields and methods. Several branches
                // also call the static MsgListActivity.instance instead.
                final MsgListActivity activity = (MsgListActivity) getActivity();

                M1:
                switch (mImage.get(position)) {
                    case R.drawable.message_detail_toolbar_ico_attach_camera:
                        // Both capture paths need camera, microphone and storage access. The
                        // result is the list of permissions not yet granted, and an empty list
                        // means all are held.
                        List<String> permissionsNeeded = PermissionUtil.checkPermission(getContext(), Manifest.permission.CAMERA
                                , Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionsNeeded.size() == 0) { // Permission already granted to use camera
                            if (mUseDIYCamera) {
                                // The in-app recorder is launched with request code 10; the host
                                // activity handles its result.
                                activity.startActivityForResult(new Intent(activity, VideoRecoder2Activity.class), 10);
                            } else {
                                ConvMsgUtil.createDirectory(SDCardUtil.IMAGE_PATH);
                                // The path is stored on the activity so its result handler can
                                // find the photo. Locale.US keeps the digits ASCII, giving a name
                                // like IMAGE_PATH followed by "takephoto_<millis>.jpg".
                                activity.m_takePhotoTempName = String.format(Locale.US, "%stakephoto_%d.jpg",
                                    SDCardUtil.IMAGE_PATH, System.currentTimeMillis());
                                File file = new File(activity.m_takePhotoTempName);
                                Intent intentSys = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    intentSys.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(Freepp.context, Freepp.context.getPackageName() + ".android7.fileprovider", file));
                                } else {
                                    intentSys.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                                }
                                activity.startActivityForResult(intentSys, 5);
                            }
                        } else {
                            // Asks only for the missing permissions; the grant result arrives at
                            // the activity with code 44.
                            ActivityCompat.requestPermissions(activity, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), READ_PERMISSION_FROM_CAMERA);
                        }
                        break;
                    case R.drawable.message_detail_toolbar_ico_attach_album:
                        List<String> permissionsNeeded_Album = PermissionUtil.checkPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionsNeeded_Album.size() == 0) {
                            // Album picking is delegated to the activity and passed the camera SDK
                            // parameters held by this fragment.
                            MsgListActivity.instance.CameraFilter(mCameraSdkParameterInfo);
                        } else {
                            ActivityCompat.requestPermissions(activity, permissionsNeeded_Album.toArray(new String[permissionsNeeded_Album.size()]), READ_PERMISSION_FROM_ALBUM);
                        }
                        break;
                    case R.drawable.message_detail_toolbar_ico_attach_concall:
                        Freepp.getConfig().put("key.config.first3", 1);
                        // setRlMeetting must have been called before a conference item is clicked,
                        // because this view's visibility decides the branch. When it is GONE, a
                        // new conference starts; otherwise the user joins the ongoing meeting.
                        if(mLlItem.getVisibility()==View.GONE) {
                            MsgListActivity.instance.startConferen();
                        }else {
                            MsgListActivity.instance.jumpTalkMeeting();
                        }
                        break;
                    case R.drawable.message_detail_toolbar_ico_attach_concall_new:
                        Freepp.getConfig().put("key.config.first3", 1);
                        if(mLlItem.getVisibility()==View.GONE) {
                            MsgListActivity.instance.startConferen();
                        }else {
                            MsgListActivity.instance.jumpTalkMeeting();
                        }
                        break;
                    case R.drawable.message_detail_toolbar_ico_attach_graffiti:
                        Intent intent = new Intent(activity, GraffitiTabActivity.class);
                        Bundle bundle = new Bundle();
                        // Conversation ID and group flag are read from the activity, not from this
                        // fragment's copies. The "tag_name" extra picks the draw or write tab.
                        bundle.putString("conv_id", activity.m_currConvId);
                        bundle.putBoolean("is_group", activity.mIsGroup);
                        intent.putExtras(bundle);
                        intent.putExtra("tag_name", "draw");
                        activity.startActivity(intent);
                        break;
                    case R.drawable.message_detail_toolbar_ico_attach_handwrite:
                        intent = new Intent(activity, GraffitiTabActivity.class);
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("conv_id", activity.m_currConvId);
                        bundle2.putBoolean("is_group", activity.mIsGroup);
                        intent.putExtras(bundle2);
                        intent.putExtra("tag_name", "write");
                        activity.startActivity(intent);
                        break;
                    case R.drawable.message_detail_toolbar_ico_attach_video:
                        // Opens the system picker for videos in external media storage; the choice
                        // returns with MESSAGE_VIDEO_RESULT (4).
                        Intent intentVideo = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        getActivity().startActivityForResult(intentVideo, MESSAGE_VIDEO_RESULT);
                        break;
                    case R.drawable.message_detail_toolbar_ico_attach_file:
                        intent = new Intent(activity, FileSelectActivity.class);
                        activity.startActivityForResult(intent, 8);
                        break;
                    case R.drawable.message_detail_toolbar_ico_device_live:
                    // Both live icons go to the same activity method, which starts or stops the
                    // player. setPlayerOn then updates the icon.
                    case R.drawable.message_detail_toolbar_ico_device_stoplive:
                        ((MsgListActivity) getActivity()).onPlayerItemClick();
                        break;
                    case R.drawable.message_detail_toolbar_ico_device_snapshot:
                        ((MsgListActivity) getActivity()).capturePhoto();
                        break;
                    case R.drawable.message_detail_toolbar_ico_device_rules:
                        Intent in = new Intent(activity, RecommendRuleActivity.class);
                        in.putExtra("key.group.id", ((MsgListActivity) getActivity()).m_currConvId);
                        activity.startActivity(in);
                        break;
                    case R.drawable.message_detail_toolbar_ico_device_robot:
                        ((MsgListActivity) getActivity()).startRobotListActivity();
                        break;
                    case R.drawable.message_detail_toolbar_ico_device_wemo_on:
                        ((MsgListActivity) getActivity()).setBuzziPower(true);
                        break;
                    case R.drawable.message_detail_toolbar_ico_device_wemo_off:
                        ((MsgListActivity) getActivity()).setBuzziPower(false);
                        break;
                    case R.drawable.message_detail_toolbar_ico_name_card:
                        Intent intent2 = new Intent(activity, SelectContactListActivity.class);
                        // Allows choosing up to 10 contacts for the name card; the result returns
                        // with request code 11.
                        intent2.putExtra("max_user_nums", 10);
                        activity.startActivityForResult(intent2, 11);
                        break;
                    case R.drawable.message_detail_toolbar_ico_videocall:
                        if(!JscUtil.isRobot(m_currConvId)){
                            // Checks the robot test again before asking the activity to check call
                            // permissions with argument 2.
                            MsgListActivity.instance.checkMakeCallPermission(2);
                        }
                        break;
                    default:
                        break M1;
                }
            }
        });
    }

    public FileChooser getFileChooser() {
        return mFileChooser;
    }

    /**
     * Serves cells straight from listInfo, so the count always matches the last setupItems build.
     */
    private class MsgFragItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return listInfo.size();
        }

        @Override
        public Object getItem(int position) {
            return listInfo.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressWarnings("static-access")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewCache cache = null;
            if (convertView == null) {
                // Inflates a cell only when there is no recycled view. Recycled views reuse the
                // ViewCache in their tag, so findViewById is not run again.
                convertView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.mms_choose_function_item, null);
                cache = new ViewCache(convertView);
                convertView.setTag(cache);
            } else {
                cache = (ViewCache) convertView.getTag();
            }
            Map<String, Object> map = listInfo.get(position);
            String text = map.get("itemtext").toString();
            cache.text.setText(text);
            // The image is stored as an Integer resource ID, so the toString and parseInt round
            // trip gives back the same ID.
            String imageID = map.get("ItemImage").toString();
            cache.image.setImageResource(Integer.parseInt(imageID));
            ThemeUtils.getSubColorByIndex();
            return convertView;
        }
    }

    /**
     * Holds a cell's image and label views so getView can rebind them on recycling.
     */
    private class ViewCache {
        public ImageView image;
        public TextView text;

        public ViewCache(View base) {
            image = (ImageView) base.findViewById(R.id.function_imageview);
            text = (TextView) base.findViewById(R.id.function_textview);
        }
    }

    /**
     * Supplies the meeting bar whose visibility the conference items check.
     */
    public void setRlMeetting(LinearLayout rl_meetting) {
        mLlItem = rl_meetting;
    }
}
