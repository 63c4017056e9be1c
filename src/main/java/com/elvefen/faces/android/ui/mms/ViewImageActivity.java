/*
 * Shows every image message of one conversation in a full-screen swipeable pager, starting at the
 * page given by the launching intent. `onCreate` calls `resolveIntent`, which reads the
 * conversation id and starting index from the extras and loads the message list from
 * `MessageManager`. Only after that does it attach the adapter, because the adapter's page count
 * and pages come from that list. The adapter builds one `ViewImageFragment` per message and
 * handles its touch callbacks: a tap closes the viewer, and a long press on a message whose
 * download status is 2 opens a four-option dialog. The activity also registers for image-load
 * results and puts finished MMS thumbnails into their views.
 */
package com.elvefen.faces.android.ui.mms;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.manager.nim.GroupManager;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseFragmentActivity;
import com.elvefen.faces.android.ui.dialog.DialogFactory;
import com.elvefen.faces.android.ui.gallery.widget.GalleryPhotoView;
import com.elvefen.faces.android.ui.mms.doodle.GraffitiTabActivity;
import com.elvefen.faces.android.ui.mms.widget.ImageViewPager;
import com.elvefen.faces.android.utility.FileUtil;
import com.elvefen.faces.android.utility.ImageAsyncLoader;
import com.elvefen.faces.android.utility.ImageRequest;
import com.elvefen.faces.android.utility.ImageResult;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Receives finished image loads through `onLoadImageComplete` after `onResume` registers it with
 * `ImageAsyncLoader`.
 */
public class ViewImageActivity extends BaseFragmentActivity implements ImageAsyncLoader.ImageLoadedComplete{

        public static final String TAG = ViewImageActivity.class.getSimpleName();
        /**
         * Page position N shows element N of this list, so its order from `MessageManager` sets
         * the order of the pages.
         */
        private List<BaseMessage> m_msgsList;
        /**
         * Kept after `resolveIntent` so the doodle option can add an image path and forward all
         * the original extras.
         */
        private Bundle m_bundle;
        private MessageManager m_mmsManager;
        private String conversationId;
        private String messageId;
        /**
         * Starting page, read from "message_id_index"; `Bundle.getInt` returns 0 when the key is
         * absent, so the pager then opens on the first image.
         */
        private int m_messageIndex;
        /**
         * Updated by the page-change listener whenever the user settles on a new page.
         */
        private int m_selectedIndex;

        private ViewImageFragmentPagerAdapter m_viewImageFragmentPagerAdapter;
        private ImageViewPager m_viewPager;
        private LinearLayout m_rootTools;
        /**
         * Overwritten by each `getItem` call, so it holds the fragment built most recently, which
         * may be a preloaded neighbour rather than the page on screen.
         */
        private ViewImageFragment m_viewImageFragment;
        /**
         * Replaced on every qualifying long press; the option handlers dismiss whichever dialog is
         * stored here.
         */
        private AlertDialog m_LongClickDialog=null;
        /**
         * True when `GroupManager` finds member settings for the conversation id; copied into each
         * message before its fragment is built.
         */
        private boolean isGroup =false;
        /**
         * Stays false in this class and is passed to every fragment the adapter creates.
         */
        private boolean m_isCache =false;
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                // Key presses the activity does not handle are tried as menu shortcuts.
                setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
                //make the activity full screen
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

                // The content is set only after the window feature is requested, because
                // `requestWindowFeature` throws if it is called after `setContentView`.
                setContentView(R.layout.mms_view_activity);

                m_viewPager = (ImageViewPager) findViewById(R.id.vp_cropimage);

                m_mmsManager = MessageManager.getInstance();

                // This empty list is replaced at once by `resolveIntent`.
                m_msgsList = new ArrayList<BaseMessage>();
                // Must run before the adapter is attached, since `getCount` and `getItem` read
                // `m_msgsList`.
                resolveIntent(getIntent());
                m_viewImageFragmentPagerAdapter = new ViewImageFragmentPagerAdapter(
                        getSupportFragmentManager());
                m_viewPager.setAdapter(m_viewImageFragmentPagerAdapter);
                // Called after `setAdapter` so the pages exist; `ViewPager` clamps an index beyond
                // the last page to the last valid position.
                m_viewPager.setCurrentItem(m_messageIndex);
                m_viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageSelected(int position) {
                                m_selectedIndex = position;
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }

                        @Override
                        public void onPageScrolled(int arg0, float arg1, int arg2) {

                        }
                });
        }

        /**
         * Fills the conversation fields and the message list from the launch extras.
         */
        private void resolveIntent(Intent intent) {
                m_bundle = intent.getExtras();
                conversationId = m_bundle.getString("conv_id");
                messageId = m_bundle.getString("message_id");
                m_messageIndex = m_bundle.getInt("message_id_index");
                // The list comes only from the conversation id; `m_messageIndex` is taken to be a
                // position inside this list.
                m_msgsList = m_mmsManager.getAllImageMessage(conversationId);
                // A conversation counts as a group when member settings exist for its id, and as
                // one-to-one otherwise.
                isGroup= GroupManager.getInstance().getCurrentGroupMemberSettingsByGid(conversationId)!=null;
        }

        /**
         * Reads the pager's current item, so the result follows the page on screen; `List.get`
         * throws if the list is empty.
         */
        public BaseMessage getCurrentSelectedMsg() {
                int position = m_viewPager.getCurrentItem();
                BaseMessage message = m_msgsList.get(position);
                return message;
        }

        private void sendMediaScanBoardcast(String path)
        {
                Uri uri = Uri.parse("file://" + path);
                // Asks the media scanner to index the new file so it shows up in gallery apps.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        }

        @Override
        protected void onResume(){
                super.onResume();

                // Registered on every resume so thumbnail results reach `onLoadImageComplete`.
                ImageAsyncLoader.registerListener(this);
        }

        @Override
        public void onLoadImageComplete(ImageResult result) {

                // Only MMS thumbnail requests by image path are handled; results of any other type
                // are ignored.
                switch(result.type){
                        case ImageRequest.TYPE_REQ_MMSTHUMBNAIL_BY_IMGPATH:
                                View view = result.getView();
                                // The view is checked to be an `ImageView` before the cast.
                                if(view!= null && view instanceof ImageView)
                                {
                                        ImageView thumbnailView = (ImageView) view;
                                        // A null bitmap leaves the view's current drawable
                                        // unchanged.
                                        if(result.getBitmap()!=null){
                                                thumbnailView.setImageDrawable(result.newDrawable(this));
                                        }
                                }
                                break;

                }
        }

        /**
         * Pages are fragments; `FragmentStatePagerAdapter` destroys fragments that move off screen
         * and rebuilds them through `getItem` when they return.
         */
        private class ViewImageFragmentPagerAdapter extends FragmentStatePagerAdapter {
                public ViewImageFragmentPagerAdapter(FragmentManager fm) {
                        super(fm);
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                        super.destroyItem(container, position, object);
                }

                @Override
                public int getItemPosition(Object object) {
                        // Returning `POSITION_NONE` makes `notifyDataSetChanged` treat every
                        // existing page as removed, so all pages are rebuilt from the current
                        // list.
                        return POSITION_NONE;
                }

                @Override
                public Fragment getItem(int position) {
                        final BaseMessage msg = m_msgsList.get(position);
                        // This changes the shared message object itself, so the group flag is set
                        // before the fragment reads it.
                        msg.setGroup(isGroup);
                        m_viewImageFragment = ViewImageFragment.newInstance(msg,m_isCache);
                        // The callback captures `msg` for this page, so the status check below
                        // uses the message of the page that was long-pressed.
                        m_viewImageFragment.getImageTouchStatusiblle(new ViewImageFragment.ImageTouchStatusiblle() {
                                @Override
                                public void getimageTouchStatus(int status) {
                                        switch (status) {
                                                // single tap closes the viewer
                                                case GalleryPhotoView.TAP:
                                                        ViewImageActivity.this.finish();
                                                        break;
                                                // long click opens the options dialog once the image is downloaded
                                                case GalleryPhotoView.LONG_PRESS:
                                                        // The dialog opens only when the download status
                                                        // equals 2; for any other status a long press does
                                                        // nothing.
                                                        if (msg.getFileDownloadStatus()==2){
                                                                // The order of these four labels fixes the `which`
                                                                // index seen in the click handler (0 save, 1 doodle,
                                                                // 2 share, 3 cancel), so reordering them changes
                                                                // which action runs.
                                                                List<String> list = new ArrayList<String>();
                                                                list.add(getString(R.string.STRID_000_008));
                                                                list.add(getString(R.string.STRID_050_074));
                                                                list.add(getString(R.string.STRID_080_008));
                                                                list.add(getString(R.string.STRID_000_002));

                                                                // Each label goes into a one-entry map under "type",
                                                                // which `SimpleAdapter` binds to `R.id.showname` in
                                                                // each row.
                                                                List<Map<String, String>> data = new ArrayList<Map<String, String>>();
                                                                for (int n = 0; n < list.size(); n++) {
                                                                        HashMap<String, String> hashmap = new HashMap<String, String>();
                                                                        hashmap.put("type", list.get(n));
                                                                        data.add(hashmap);
                                                                }
                                                                SimpleAdapter mSchedule = new SimpleAdapter(
                                                                        ViewImageActivity.this,
                                                                        data,
                                                                        R.layout.msg_dial_dialog_item,
                                                                        new String[]{"type"},
                                                                        new int[]{R.id.showname});

                                                                // A new dialog is built on every long press rather
                                                                // than reused.
                                                                m_LongClickDialog = DialogFactory.createSingleChoiceDialog(
                                                                        ViewImageActivity.this, null,mSchedule, new DialogInterface.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                        // The message is read again from the pager's current
                                                                                        // item, not from the captured `msg`, so the action
                                                                                        // applies to the page on screen when the option is
                                                                                        // picked.
                                                                                        int position = m_viewPager.getCurrentItem();
                                                                                        BaseMessage message = m_msgsList.get(position);

                                                                                        String mmsPath = message.getFileLocal();
                                                                                        // When the message has no local file path, the
                                                                                        // stored copy is queried by serial number and
                                                                                        // profile id; if that is also empty, the dialog
                                                                                        // closes and nothing runs.
                                                                                        if (TextUtils.isEmpty(mmsPath)){
                                                                                                mmsPath = MessageManager.getInstance().querySingleMsg(message.getMsgSerialNum(),message.getMyProfileId()).getFilePath();
                                                                                                if (TextUtils.isEmpty(mmsPath)){
                                                                                                        if (ViewImageActivity.this.m_LongClickDialog!=null)ViewImageActivity.this.m_LongClickDialog.dismiss();
                                                                                                        return;
                                                                                                }
                                                                                        }
                                                                                        Intent localIntent = null;
                                                                                        String savepath =null;

                                                                                        switch (which) {
                                                                                                case 0:
                                                                                                        long stamp = System.currentTimeMillis();
                                                                                                        // The save directory is created when missing, and
                                                                                                        // `mkdirs` also creates any missing parent
                                                                                                        // directories.
                                                                                                        String fileSystemPath = SDCardUtil.EXTERNAL_ROOT_IMAGE_PATH;
                                                                                                        File fileSave = new File(fileSystemPath);
                                                                                                        if (!fileSave.exists()) {
                                                                                                                fileSave.mkdirs();
                                                                                                        }
                                                                                                        // The name is the current time in milliseconds with
                                                                                                        // no separator added, so the root must end with a
                                                                                                        // separator: "/a/images/" with stamp 1234 gives
                                                                                                        // "/a/images/1234.jpg".
                                                                                                        fileSystemPath = String.format(Locale.US, "%s%s.jpg", fileSystemPath, stamp);
                                                                                                        try {
                                                                                                                final File oldFile = new File(mmsPath);
                                                                                                                final File newFile = new File(fileSystemPath);

                                                                                                                FileUtil.fileCopy(oldFile,newFile);
                                                                                                                // `savepath` is set only after the copy returns
                                                                                                                // without an exception, so the toast and media scan
                                                                                                                // below run only for a successful copy.
                                                                                                                savepath=fileSystemPath;
                                                                                                        } catch (IOException e) {
                                                                                                                e.printStackTrace();
                                                                                                        }
                                                                                                        if (!TextUtils.isEmpty(savepath)){
                                                                                                                Print.toast(savepath);
                                                                                                                sendMediaScanBoardcast(savepath);
                                                                                                        }
                                                                                                        // The dialog is dismissed whether or not the save
                                                                                                        // succeeded.
                                                                                                        if (ViewImageActivity.this.m_LongClickDialog!=null)ViewImageActivity.this.m_LongClickDialog.dismiss();
                                                                                                        break;
                                                                                                case 1:
                                                                                                        localIntent = new Intent(ViewImageActivity.this, GraffitiTabActivity.class);
                                                                                                        // The image path is added to the bundle that
                                                                                                        // launched this activity, so the doodle screen
                                                                                                        // receives the conversation extras and the path
                                                                                                        // together; this viewer then finishes.
                                                                                                        m_bundle.putString("image_path",mmsPath);
                                                                                                        localIntent.putExtras(m_bundle);
                                                                                                        startActivity(localIntent);
                                                                                                        ViewImageActivity.this.finish();
                                                                                                        break;
                                                                                                case 2:

                                                                                                        localIntent = new Intent();
                                                                                                        localIntent.setAction(Intent.ACTION_SEND);
                                                                                                        localIntent.setType("image/*");
                                                                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                                                                                localIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(Freepp.context,
                                                                                                                        Freepp.context.getPackageName()+".android7.fileprovider", new File(mmsPath)));
                                                                                                        } else{
                                                                                                                localIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mmsPath)));
                                                                                                        }
                                                                                                        // A chooser with no title lets the user pick the app
                                                                                                        // that receives the image.
                                                                                                        startActivity(Intent.createChooser(localIntent, null));
                                                                                                        if (ViewImageActivity.this.m_LongClickDialog!=null)ViewImageActivity.this.m_LongClickDialog.dismiss();
                                                                                                        break;
                                                                                                case 3:
                                                                                                        if (ViewImageActivity.this.m_LongClickDialog!=null)ViewImageActivity.this.m_LongClickDialog.dismiss();
                                                                                                        break;
                                                                                                default:
                                                                                                        break;
                                                                                        }
                                                                                }
                                                                        });
                                                                // Touching outside the dialog cancels it, the same
                                                                // as choosing the last option.
                                                                m_LongClickDialog.setCanceledOnTouchOutside(true);
                                                                m_LongClickDialog.show();
                                                        }

                                                        break;
                                        }
                                }
                        });

                        return m_viewImageFragment;
                }

                @Override
                public int getCount() {
                        // One page per image message, so an empty list gives a pager with no
                        // pages.
                        return m_msgsList.size();
                }

        }
}
