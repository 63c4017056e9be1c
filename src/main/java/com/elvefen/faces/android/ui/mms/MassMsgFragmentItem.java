/*
 * Shows a grid of attachment actions for a mass-message screen and launches the matching picker,
 * camera or editor on the hosting MassActivity. setupItems rebuilds the parallel lists mImage
 * (drawable ids) and mString (labels) and zips them into listInfo maps, which MsgFragItemAdapter
 * renders. The click handler switches on the drawable id at the clicked position, so both lists
 * must keep the same length and order. isGroup, hasZmer and isPlayerOn choose which extra cells
 * appear. setGroup and setHasZmer only store their flags, so the grid changes on the next show or
 * setPlayerOn(false). Results and permission answers go to the activity under request codes 3, 5,
 * 10, 200, 44 and 55.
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
import com.elvefen.faces.android.system.FreeppApplication;
import com.elvefen.faces.android.ui.gallery.MassGalleryThumbnailsMainActivity;
import com.elvefen.faces.android.ui.mms.doodle.MassGraffitiTabActivity;
import com.elvefen.faces.android.ui.mms.mass.MassActivity;
import com.elvefen.faces.android.ui.video.VideoRecoder2Activity;
import com.elvefen.faces.android.utility.FileChooser;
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

public class MassMsgFragmentItem extends Fragment {

    // max pic select number
    public static int IMAGE_MAX_SELECT = 9;
    /**
     * Request codes for ActivityCompat.requestPermissions on the activity, so the permission
     * answer goes to the activity, not to this fragment.
     */
    private final int READ_PERMISSION_FROM_CAMERA = 44;
    private final int READ_PERMISSION_FROM_ALBUM = 55;
    public boolean isGroup = false;
    public boolean hasZmer = false;
    public boolean isPlayerOn = false;
    private Activity activity;
    /**
     * Request code used when the gallery thumbnail picker is started.
     */
    public static final int MESSAGE_IMAGE_RESULT = 3;
    /**
     * Backing data for the grid: one map per cell with "ItemImage" (drawable id) and "itemtext"
     * (label).
     */
    private ArrayList<HashMap<String, Object>> listInfo;
    /**
     * Drawable ids in grid order; onItemClick uses them as action identifiers.
     */
    private ArrayList<Integer> mImage = new ArrayList<Integer>();
    private ArrayList<String> mString = new ArrayList<String>();
    private GridView mGridView;
    private LinearLayout mLlItem;
    private FileChooser mFileChooser;
    private CameraSdkParameterInfo mCameraSdkParameterInfo = new CameraSdkParameterInfo();

    /**
     * Only stores the flag; the grid is rebuilt on the next show or setupItems.
     */
    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public void setHasZmer(boolean zmer) {
        this.hasZmer = zmer;
    }

    /**
     * Turning the player off rebuilds the grid so the live icon replaces stoplive. Turning it on
     * leaves the grid as it is until the next rebuild.
     */
    public void setPlayerOn(boolean ok) {
        this.isPlayerOn = ok;
        if (!isPlayerOn) {
            setupItems();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        mFileChooser = new FileChooser(this.activity);
    }

    public void hide() {
        // Casts the activity saved in onAttach, so hide and show require the fragment to be
        // attached to a FragmentActivity.
        FragmentTransaction ft = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.hide(this);
        ft.commit();
    }

    public void show() {
        // Rebuilds first so flags set through the setters take effect before the grid appears.
        setupItems();
        FragmentTransaction ft = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.show(this);
        ft.commit();
    }

    private void setupItems() {
        if (listInfo == null) {
            listInfo = new ArrayList<HashMap<String, Object>>();
        }
        listInfo.clear();
        if (mImage == null) {
            mImage = new ArrayList<Integer>();
        }
        mImage.clear();
        // camera
        mImage.add(R.drawable.message_detail_toolbar_ico_attach_camera);
        // album
        mImage.add(R.drawable.message_detail_toolbar_ico_attach_album);
        // Example: a group with a zmer gives camera, album, concall, snapshot, live or stoplive,
        // graffiti and handwrite, which is 7 cells. A non-group gives 4 cells.
        if (isGroup) {
            mImage.add(R.drawable.message_detail_toolbar_ico_attach_concall);
            if (hasZmer) {
                // snap
                mImage.add(R.drawable.message_detail_toolbar_ico_device_snapshot);
                if (isPlayerOn) {
                    mImage.add(R.drawable.message_detail_toolbar_ico_device_stoplive);
                } else {
                    mImage.add(R.drawable.message_detail_toolbar_ico_device_live);
                }
            }
        }
        mImage.add(R.drawable.message_detail_toolbar_ico_attach_graffiti);
        mImage.add(R.drawable.message_detail_toolbar_ico_attach_handwrite);

        if (mString == null) {
            mString = new ArrayList<String>();
        }
        mString.clear();
        // Labels follow mImage one-for-one. The live cell gets the same label whether its icon is
        // live or stoplive.
        mString.add(Freepp.context.getString(R.string.STRID_067_011));
        mString.add(Freepp.context.getString(R.string.STRID_024_019));
        if (isGroup) {
            mString.add(getString(R.string.STRID_050_157));
            if (hasZmer) {
                // snap
                mString.add(getString(R.string.STRID_055_060));
                // live
                mString.add(getString(R.string.STRID_055_058));
            }
        }
        // graffti
        mString.add(Freepp.context.getString(R.string.STRID_050_074));
        // handwritten
        mString.add(Freepp.context.getString(R.string.STRID_050_073));

        // Reads mString by the same index as mImage. Both are built under the same conditions, so
        // their lengths match.
        for (int i = 0; i < mImage.size(); i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("ItemImage", mImage.get(i));
            map.put("itemtext", mString.get(i));
            listInfo.add(map);
        }
        // Only notifies once an adapter exists. The first call, from onCreateView, runs before
        // onActivityCreated installs one.
        if (mGridView != null && mGridView.getAdapter() != null) {
            ((MsgFragItemAdapter) mGridView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.mms_choose_function, null, false);
        mGridView = (GridView) view.findViewById(R.id.showview);
        // data
        setupItems();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SimpleAdapter saImageItem = new SimpleAdapter(getActivity(),
                listInfo,
                R.layout.mms_choose_function_item,
                new String[] { "ItemImage", "itemtext" },
                new int[] { R.id.function_imageview });
        mGridView.setAdapter(new MsgFragItemAdapter());
        // Returns false so the touch still reaches the grid's item-click handling.
        mGridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x = event.getX();
                float y = event.getY();
                int itemPosition = mGridView.pointToPosition((int) x, (int) y);
                View item = mGridView.getChildAt(itemPosition);
                if (item != null) {
                    ImageView ivItemImage = (ImageView) item.findViewById(R.id.function_imageview);
                }
                return false;
            }
        });
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // handles a click on a function item
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Requires the host to be MassActivity; results come back through its
                // onActivityResult.
                MassActivity activity = (MassActivity) getActivity();
                // Dispatches on the drawable id, not the position, so optional cells shifting
                // indexes don't break it. Concall, snapshot and live ids fall to default and do
                // nothing here.
                switch (mImage.get(position)) {
                    case R.drawable.message_detail_toolbar_ico_attach_album:
                        // Determine if there is storage permission
                        List<String> mPermissionList = PermissionUtil.checkPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        // If storage permission is missing, it is requested with code 55 and no
                        // picker opens on this tap.
                        if (mPermissionList.size() != 0) {
                            ActivityCompat.requestPermissions(activity, mPermissionList.toArray(new String[mPermissionList.size()]), READ_PERMISSION_FROM_ALBUM);
                        } else {
                            // With video support, the camera SDK picker opens (request 200).
                            // Otherwise the max selection of 9 is written to the shared config,
                            // where the gallery activity can read it, before that activity starts.
                            if (Freepp.supportSendVideo) {
                                CameraFilter();
                            } else {
                                // get album
                                Intent intent = new Intent();
                                Freepp.getConfig().put("key.gallery.select.max", IMAGE_MAX_SELECT);
                                Freepp.getConfig().put("key.gallery.select.type", false);
                                intent.setClass(MassMsgFragmentItem.this.getActivity(), MassGalleryThumbnailsMainActivity.class);
                                activity.startActivityForResult(intent, MESSAGE_IMAGE_RESULT);
                            }
                        }
                        break;
                    case R.drawable.message_detail_toolbar_ico_attach_camera:
                        // Determine if there is camera permission
                        List<String> mPermissionList1 = PermissionUtil.checkPermission(getContext(), Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        // Missing camera or storage permission is requested with code 44 and
                        // nothing is launched.
                        if (mPermissionList1.size() != 0) {
                            ActivityCompat.requestPermissions(activity, mPermissionList1.toArray(new String[mPermissionList1.size()]), READ_PERMISSION_FROM_CAMERA);
                        } else {
                            // get photo
                            if (Freepp.supportSendVideo) {
                                Intent intent = new Intent(activity, VideoRecoder2Activity.class);
                                activity.startActivityForResult(intent, 10);
                            } else {
                                // Builds IMAGE_PATH + "takephoto_<millis>.jpg" and saves it on the
                                // activity, so the activity can find the photo when request 5
                                // returns.
                                ConvMsgUtil.createDirectory(SDCardUtil.IMAGE_PATH);
                                activity.m_takePhotoTempName = String.format(Locale.US, "%stakephoto_%d.jpg", SDCardUtil.IMAGE_PATH,
                                                    System.currentTimeMillis());
                                File out = new File(activity.m_takePhotoTempName);
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                if (Build.VERSION.SDK_INT >= 24) {
                                    String s = Freepp.context.getPackageName() + ".android7.fileprovider";
                                    Uri uri = FileProvider.getUriForFile(Freepp.context, s, out);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                } else {
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
                                }
                                activity.startActivityForResult(intent, 5);
                            }
                        }
                        break;
                    case R.drawable.message_detail_toolbar_ico_attach_graffiti: {
                        // Graffiti and handwriting both open MassGraffitiTabActivity, differing
                        // only in the "tag_name" extra ("draw" or "write"). They start without a
                        // result.
                        final Intent iGraffiti = new Intent(activity, MassGraffitiTabActivity.class);
                        final Bundle bGraffiti = new Bundle();
                        iGraffiti.putExtras(bGraffiti);
                        iGraffiti.putExtra("tag_name", "draw");
                        activity.startActivity(iGraffiti);
                    }
                    break;
                    case R.drawable.message_detail_toolbar_ico_attach_handwrite: {
                        final Intent iHandWriting = new Intent(activity, MassGraffitiTabActivity.class);
                        final Bundle bHandWriting = new Bundle();
                        iHandWriting.putExtras(bHandWriting);
                        iHandWriting.putExtra("tag_name", "write");
                        activity.startActivity(iHandWriting);
                    }
                    break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Created in onAttach, so this is null before the fragment is attached.
     */
    public FileChooser getFileChooser() {
        return mFileChooser;
    }

    /**
     * 配置布局
     */
    private class MsgFragItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Reads listInfo live, so setupItems followed by notifyDataSetChanged is enough to
            // refresh.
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.mms_choose_function_item, null);
                // The ViewCache tag keeps recycled cells from repeating findViewById.
                convertView.setTag(new ViewCache(convertView));
            }
            ViewCache viewCache = (ViewCache) convertView.getTag();
            Map<String, Object> item = listInfo.get(position);
            viewCache.text.setText(item.get("itemtext").toString());
            // ItemImage holds an Integer; toString then parseInt gives back the same drawable id.
            viewCache.image.setImageResource(Integer.parseInt(item.get("ItemImage").toString()));
            int color = ThemeUtils.getSubColorByIndex();
            return convertView;
        }

        private class ViewCache {
            public ImageView image;
            public TextView text;

            public ViewCache(View view) {
                image = (ImageView) view.findViewById(R.id.function_imageview);
                text = (TextView) view.findViewById(R.id.function_textview);
            }
        }
    }

    public void setRlMeetting(LinearLayout rlMeetting) {
        mLlItem = rlMeetting;
    }

    /**
     * 相册选择
     */
    private void CameraFilter() {
        // Single-image pick with no camera tile, no crop and filters on. The settings go under
        // "extra_camerasdk_parameter", and the SDK activity is started by class name with request
        // code 200.
        mCameraSdkParameterInfo.setSingle_mode(true);
        mCameraSdkParameterInfo.setShow_camera(false);
        mCameraSdkParameterInfo.setMax_image(1);
        mCameraSdkParameterInfo.setCroper_image(false);
        mCameraSdkParameterInfo.setFilter_image(true);
        mCameraSdkParameterInfo.setSupportVideoMode(2);
        Intent intent = new Intent();
        intent.setClassName(FreeppApplication.getInstance(), "com.muzhi.camerasdk.PhotoPickActivity");
        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_camerasdk_parameter", mCameraSdkParameterInfo);
        intent.putExtras(bundle);
        ((MassActivity) getActivity()).startActivityForResult(intent, 200);
    }
}
