/*
 * Shows the image attachments of a Moment passed in the launching intent as a swipeable pager, one
 * fragment per image, with a row of dot indicators when there is more than one image. onCreate
 * filters the moment's attachments into m_newAttachList, and the adapter, the page listener, the
 * long-press menu and onActivityResult all index that list by the pager's current position. A tap
 * on a page closes the activity. A long press opens a four-entry menu: open a share screen through
 * ForwardingUtils, save a copy to external storage, send through the system chooser, or dismiss.
 * Results from started activities are handed to ForwardingUtils along with the current image's
 * local path.
 */
package com.elvefen.faces.android.ui.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.freeppdialog.FreeppAlertDialog;
import com.elvefen.faces.android.freeppdialog.FreeppDialogInterface;
import com.elvefen.faces.android.ui.base.BaseFragmentActivity;
import com.elvefen.faces.android.ui.gallery.widget.GalleryPhotoView;
import com.elvefen.faces.android.ui.gallery.widget.GalleryThumbnailsWindowsScanFragment;
import com.elvefen.faces.android.ui.mms.widget.ImageViewPager;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ForwardingUtils;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GalleryThumbnailsWindowsScanActivity extends BaseFragmentActivity implements ViewPager.OnPageChangeListener {

    private ImageViewPager m_viewPager;
    private ViewImageFragmentPagerAdapter m_viewImageFragmentPagerAdapter;
    private GalleryThumbnailsWindowsScanFragment m_viewImageFragment;
    /**
     * Copy of every attachment of the moment, used only as the source for filtering into
     * m_newAttachList.
     */
    private ArrayList<Attachment> m_attachList;
    /**
     * Attachments actually shown, in original order. Each entry has a non-empty path and moment
     * id, and its mime value starts with "image". Pager positions and dot indices are indexes into
     * this list.
     */
    private ArrayList<Attachment> m_newAttachList;
    private Moment m_moment;
    /**
     * Never changed here, so every fragment is created with false.
     */
    private boolean m_isCache = false;
    private ViewGroup m_navigate;
    /**
     * One dot per shown image, in the same order as m_newAttachList. It stays empty when only one
     * image is shown, which makes onPageSelected a no-op.
     */
    private ArrayList<ImageView> m_navigatePoints;
    private ImageView m_navigatePoint;
    /**
     * Starting page from the intent extra "position", defaulting to 0. It selects both the initial
     * pager item and the highlighted dot.
     */
    private int m_position;

    /**
     * Builder and dialog from the latest long press. The menu's click handler dismisses through
     * m_LongClickDialog, so it must be assigned before the user can pick an entry.
     */
    private FreeppAlertDialog.Builder m_LongClickBuilder = null;
    private FreeppAlertDialog m_LongClickDialog = null;
    public final static String TAG = "GalleryThumbnailsWindowsScanActivity";

    /**
     * Passed to every fragment: 564 when a single image is shown, 180 when several are.
     */
    private int m_thumbnailLength;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_view_activity);
        m_viewPager = (ImageViewPager) findViewById(R.id.vp_cropimage);
        m_navigate = (ViewGroup) findViewById(R.id.layout_viewgroup);
        m_navigatePoints = new ArrayList<>();
        m_attachList = new ArrayList<>();
        m_newAttachList = new ArrayList<>();
        m_moment = (Moment) this.getIntent().getSerializableExtra("moment");
        m_position = getIntent().getIntExtra("position", 0);
        // Without a moment there is nothing to show, so the activity closes before any list is
        // read.
        if(m_moment==null){
            finish();
            return;
        }
        List<Attachment> allLists = m_moment.getAttachList();
        // The cast requires getAttachList to return a LinkedList. Any other List type throws
        // ClassCastException here.
        LinkedList<Attachment> allList = (LinkedList<Attachment>) allLists;
        m_attachList = new ArrayList<>(allList);
        for (int i = 0; i < m_attachList.size(); i++) {
            Attachment attachment = m_attachList.get(i);
            // Entries missing either the path or the moment id are dropped, even if they are
            // images.
            if (TextUtils.isEmpty(attachment.getPath()) || TextUtils.isEmpty(attachment.getMomentId()))
                continue;
            // Prefix test on the mime value: "image/jpeg" is kept, "video/mp4" is dropped.
            if (attachment.getMine().startsWith("image")) {
                m_newAttachList.add(m_attachList.get(i));
            }
        }
        // Every attachment was filtered out, so the screen closes rather than show an empty pager.
        if(m_newAttachList.size()==0){
            finish();
            return;
        }
        // For example, three kept images give a length of 180 and three dots; one image gives 564
        // and no dots.
        if(m_newAttachList.size()==1){
            m_thumbnailLength = 564;
        }else if(m_newAttachList.size()>1){
            m_thumbnailLength = 180;
            setNavigate();
            // m_position must be below the number of shown images, or get throws
            // IndexOutOfBoundsException.
            m_navigatePoints.get(m_position).setImageResource(R.drawable.gallery_navigate_sel);
        }
        m_viewImageFragmentPagerAdapter = new ViewImageFragmentPagerAdapter(getSupportFragmentManager());
        m_viewPager.setAdapter(m_viewImageFragmentPagerAdapter);
        // The listener is attached only after the initial setCurrentItem, so that jump does not
        // reach onPageSelected. That is why the starting dot is highlighted by hand above.
        m_viewPager.setCurrentItem(m_position);
        m_viewPager.setOnPageChangeListener(this);
    }

    /**
     * Appends one unselected dot per shown image to the indicator container. The caller then
     * highlights the starting one.
     */
    private void setNavigate(){
        for(int i = 0;i < m_newAttachList.size();i++){
            m_navigatePoint = new ImageView(this);
            m_navigatePoint.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            m_navigatePoint.setPadding(9,0,9,0);
            m_navigatePoint.setImageResource(R.drawable.gallery_navigate_normal);
            m_navigatePoints.add(m_navigatePoint);
            m_navigate.addView(m_navigatePoint);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Asks the media scanner to index the file at the given absolute path, so a freshly saved copy
     * appears in media listings.
     */
    private void sendMediaScanBoardcast(String path) {
        Uri file = Uri.parse("file://" + path);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path)));
        sendBroadcast(scanFileIntent);
    }

    /**
     * Builds one GalleryThumbnailsWindowsScanFragment per shown image and wires its touch callback
     * back into this activity.
     */
    private class ViewImageFragmentPagerAdapter extends FragmentStatePagerAdapter {
        public ViewImageFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return m_newAttachList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page whenever the adapter
            // reports a data change.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // The pager also calls getItem for neighbouring pages, so this field holds the most
            // recently created fragment, not necessarily the visible one.
            m_viewImageFragment = GalleryThumbnailsWindowsScanFragment.newInstance(m_newAttachList.get(position), m_isCache,m_thumbnailLength);
            m_viewImageFragment.getImageTouchStatusiblle(new GalleryThumbnailsWindowsScanFragment.ImageTouchStatusiblle() {

                @Override
                public void getimageTouchStatus(int imageTouchStatus) {
                    // Status TAP from the fragment closes the screen. Status LONG_PRESS opens the
                    // action menu for the page that is current at that moment.
                    if (imageTouchStatus == GalleryPhotoView.TAP) {
                        finish();
                    } else if (imageTouchStatus == GalleryPhotoView.LONG_PRESS) {
                        final int currentItem = m_viewPager.getCurrentItem();
                        // Saving and sending both read the local file, so no menu is offered when
                        // the current image has no local path.
                        if (TextUtils.isEmpty(m_newAttachList.get(currentItem).getPathLocal())) {
                            return;
                        } else {
                            m_LongClickBuilder = new FreeppAlertDialog.Builder(GalleryThumbnailsWindowsScanActivity.this);
                            // Label order fixes the meaning of the click index: 0 share screen, 1
                            // save copy, 2 system send, 3 dismiss only.
                            List<String> showname = new ArrayList<String>();
                            showname.add(getString(R.string.STRID_080_003));
                            showname.add(getString(R.string.STRID_080_002));
                            showname.add(getString(R.string.STRID_080_008));
                            showname.add(getString(R.string.STRID_000_002));
                            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                            for (int i = 0; i < showname.size(); i++) {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("type", showname.get(i));
                                list.add(map);
                            }
                            // Each row is a map whose single "type" value is bound to the showname
                            // view of the item layout.
                            SimpleAdapter simpleAdapter = new SimpleAdapter(GalleryThumbnailsWindowsScanActivity.this, list,
                                    R.layout.msg_dial_dialog_item, new String[] { "type" }, new int[] { R.id.showname });
                            m_LongClickBuilder.setAdapter(simpleAdapter, new FreeppDialogInterface.OnClickListener() {

                                @Override
                                public void onClick(FreeppDialogInterface dialog, int which) {

                                    // Re-read at click time, so the action applies to the page
                                    // shown when the entry is chosen.
                                    int currentItem = m_viewPager.getCurrentItem();
                                    Attachment attachment = m_newAttachList.get(currentItem);

                                    switch (which) {
                                        case 0:
                                            ForwardingUtils.navigateToShareActivity(GalleryThumbnailsWindowsScanActivity.this, 4);
                                            if (null != m_LongClickDialog) {
                                                m_LongClickDialog.dismiss();
                                            }
                                            break;
                                        case 1:
                                            // The current time in milliseconds becomes the file
                                            // name. For a time of 123, the result is the root path
                                            // immediately followed by "123.jpg".
                                            String time = String.valueOf(System.currentTimeMillis());
                                            String filename = SDCardUtil.EXTERNAL_ROOT_IMAGE_PATH;
                                            File file = new File(filename);
                                            if (!file.exists()) {
                                                file.mkdirs();
                                            }
                                            // No separator is inserted, so the root path constant
                                            // must already end with one.
                                            filename = String.format(Locale.US, "%s%s.jpg", filename, time);
                                            try {
                                                FileUtil.fileCopy(new File(attachment.getPathLocal()), new File(filename));
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                // A failed copy nulls the name, which suppresses
                                                // both the toast and the media scan below.
                                                filename = null;
                                            }
                                            if (null != filename && !TextUtils.isEmpty(filename)) {
                                                Print.toast(filename);
                                                sendMediaScanBoardcast(filename);
                                            }
                                            if (null != m_LongClickDialog) {
                                                m_LongClickDialog.dismiss();
                                            }
                                            break;
                                        case 2:
                                            Intent share = new Intent();
                                            share.setAction(Intent.ACTION_SEND);
                                            share.setType("image/*");
                                            // The stream is a file Uri built from the attachment's
                                            // local path.
                                            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(attachment.getPathLocal())));
                                            startActivity(Intent.createChooser(share, null));

                                            if (null != m_LongClickDialog) {
                                                m_LongClickDialog.dismiss();
                                            }
                                            break;
                                        case 3:
                                            if (null != m_LongClickDialog) {
                                                m_LongClickDialog.dismiss();
                                            }
                                            break;
                                        default:
                                            break;
                                    }

                                }
                            });
                            m_LongClickDialog = m_LongClickBuilder.create();
                            // A touch outside the menu cancels it without running any entry.
                            m_LongClickDialog.setCanceledOnTouchOutside(true);
                            m_LongClickDialog.show();
                        }
                    }
                }
            });
            return m_viewImageFragment;

        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Highlights the dot at the selected position and resets all the others. With a single image,
     * the dot list is empty and nothing happens.
     */
    @Override
    public void onPageSelected(int position) {
        for (int i = 0; i < m_navigatePoints.size(); i++) {
            if(position==i){
                m_navigatePoints.get(i).setImageResource(R.drawable.gallery_navigate_sel);
            }else{
                m_navigatePoints.get(i).setImageResource(R.drawable.gallery_navigate_normal);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is tied to whichever page is current when it arrives, not necessarily the
        // page that started the request.
        final int currentItem = m_viewPager.getCurrentItem();
        String imagePath  = m_newAttachList.get(currentItem).getPathLocal();
        ForwardingUtils.handleOnMomentShareResult(GalleryThumbnailsWindowsScanActivity.this, requestCode, resultCode, data, imagePath);
    }
}
