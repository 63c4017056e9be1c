/*
 * Shows the image messages of one conversation full screen, one page per message, and offers
 * actions on the image shown. The intent's extras give the conversation id and a starting index.
 * The activity loads that conversation's image messages from MmsManager into the static
 * m_msgsList, and a pager adapter builds one ViewImageFragment per entry. Each fragment reports
 * touch statuses back through a callback: one status closes the screen, and another opens a
 * long-press dialog to save, doodle on or share the current image. Images loaded in the background
 * arrive through the ImageAsyncLoader listener.
 */
package com.quarovex.freeppmobile.android.ui.mms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.BaseMsg;
import com.quarovex.freeppmobile.android.entity.ConvMMSConstant;
import com.quarovex.freeppmobile.android.manager.impl.MmsManager;
import com.quarovex.freeppmobile.android.ui.BaseFragmentActivity;
import com.quarovex.freeppmobile.android.ui.mms.conv.ConvGalleryActivity;
import com.quarovex.freeppmobile.android.ui.mms.doodle.GraffitiTabActivity;
import com.quarovex.freeppmobile.android.ui.mms.widget.ImageViewPager;
import com.quarovex.freeppmobile.android.utility.ImageAsyncLoader;
import com.quarovex.freeppmobile.android.utility.ImageResult;
import com.quarovex.freeppmobile.android.utility.Print;
import com.quarovex.freeppmobile.android.utility.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ViewImageActivity extends BaseFragmentActivity implements ImageAsyncLoader.ImageLoadedComplete {
    public static final String TAG = ViewImageActivity.class.getSimpleName();
    private ImageViewPager m_viewPager;
    private ViewImageFragmentPagerAdapter m_viewImageFragmentPagerAdapter;
    private String conversationId;
    /**
     * Public and static, so it holds whatever list the latest instance loaded. The adapter's page
     * count and every page lookup read it directly.
     */
    public static List<BaseMsg> m_msgsList;
    /**
     * Page to open first, read from the "message_id_index" extra. It is applied once, in onCreate,
     * after the adapter is set.
     */
    private int m_messageIndex;
    private String messageId;
    private Bundle m_bundle;
    /**
     * Only the fragment most recently built by getItem. Earlier pages are not referenced here.
     */
    private ViewImageFragment m_viewImageFragment;
    private MmsManager m_mmsManager;
    private LinearLayout m_rootTools;
    /**
     * Rebuilt on every long-press. m_LongClickDialog keeps the dialog last shown so that the item
     * handler can dismiss it.
     */
    private AlertDialog.Builder m_LongClickBuilder = null;
    private AlertDialog m_LongClickDialog = null;
    private String m_newintent_msgid;
    private boolean m_isCache = false;
    private Button m_saveButton;
    /**
     * Time of the message on screen when the activity last paused. It is set in onPause and only
     * logged in the shown code.
     */
    private long m_curmsgtime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The task id is logged to tell instances apart.
        Print.i(TAG, "onCreate" + this.getTaskId());
        super.onCreate(savedInstanceState);
        this.setDefaultKeyMode(Activity.DEFAULT_KEYS_SHORTCUT);
        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mms_view_activity);
        m_viewPager = (ImageViewPager) findViewById(R.id.vp_cropimage);
        m_rootTools = (LinearLayout) findViewById(R.id.cropimage_footer_ll);
        m_saveButton = (Button) findViewById(R.id.save);
        // The grid button opens the conversation's gallery for the same conv_id.
        findViewById(R.id.mms_image_grid).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent togalleryIntent = new Intent();
                        togalleryIntent.setClass(ViewImageActivity.this,
                                ConvGalleryActivity.class);
                        togalleryIntent.putExtra("conv_id",
                                conversationId);
                        startActivity(togalleryIntent);
                    }
                });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewImageActivity.this.finish();
            }
        });

        // The manager must be set before resolveIntent, which queries through it. The empty list
        // is replaced there by the query result.
        m_mmsManager = MmsManager.getInstance();
        m_msgsList = new ArrayList<BaseMsg>();
        resolveIntent(getIntent());
        // The adapter is built only after the list is loaded, because getCount reads its size.
        // setCurrentItem comes after setAdapter so that the index refers to existing pages.
        m_viewImageFragmentPagerAdapter = new ViewImageFragmentPagerAdapter(
                this.getSupportFragmentManager());
        m_viewPager.setAdapter(m_viewImageFragmentPagerAdapter);
        m_viewPager.setCurrentItem(m_messageIndex);

    }

    /**
     * The launching intent must carry extras, because m_bundle is read without a null check.
     */
    private void resolveIntent(Intent intent) {
        m_bundle = intent.getExtras();
        conversationId = m_bundle.getString("conv_id");
        messageId = m_bundle.getString("message_id");
        m_messageIndex = m_bundle
                .getInt("message_id_index");
        // The whole conversation is loaded, not just messageId. The starting index must therefore
        // match this query's order.
        m_msgsList = m_mmsManager.queryImageMessages(conversationId);

    }

    private void sendMediaScanBoardcast(String sfilepath) {
        Uri uri = Uri.parse("file://" + sfilepath);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        sendBroadcast(intent);
    }

    /**
     * FragmentStatePagerAdapter keeps only the state of pages that leave the window. It rebuilds
     * their fragments through getItem when they return.
     */
    private class ViewImageFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public ViewImageFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return m_msgsList.size();
        }



        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public Fragment getItem(int position) {
            // m_isCache is false here and is not changed in the shown code.
            m_viewImageFragment = ViewImageFragment.newInstance(m_msgsList.get(position),
                    m_isCache);

            // The callback is tied to each new fragment, so every page reports touches to this
            // activity.
            m_viewImageFragment
                    .getImageTouchStatusiblle(new ViewImageFragment.ImageTouchStatusiblle() {
                        
                        @Override
                        public void getimageTouchStatus(int status) {
                            switch (status) {
                                // Status 666 closes the viewer. Status 11111 opens the action
                                // dialog. Other values are ignored.
                                case 666:
                                    finish();
                                break;
    
                                case 11111:
                                    m_LongClickBuilder = new AlertDialog.Builder(ViewImageActivity.this);
                                    // The order of these labels fixes the "which" indexes handled
                                    // below: 0 save, 1 doodle, 2 share, 3 cancel. Reordering them
                                    // changes which action a tap runs.
                                    List<String> contents = new ArrayList<String>();
                                    contents.add(getString(R.string.STR_BTN_SAVE_IMAGE));
                                    contents.add(getString(R.string.mms_more_graffiti));
                                    contents.add(getString(R.string.STR_MMS_IMAGE_SHARE));
                                    contents.add(getString(R.string.STR_VALIDATE_CANCEL));
                                    List<Map<String, String>> dialData = new ArrayList<Map<String, String>>();
                                    for (int i = 0; i < contents.size(); i++) {
                                        HashMap<String, String> itemObj = new HashMap<String, String>();
                                        itemObj.put("type", contents.get(i));
                                        dialData.add(itemObj);
                                    }
                                    // Each row shows the "type" value of its map in the showname
                                    // view of msg_dial_dialog_item.
                                    SimpleAdapter adapter = new SimpleAdapter(
                                            ViewImageActivity.this,
                                            dialData,
                                            R.layout.msg_dial_dialog_item,
                                            new String[] {
                                                    "type"
                                            }, new int[] {
                                                 R.id.showname
                                            });
                                    m_LongClickBuilder.setAdapter(adapter,
                                            new DialogInterface.OnClickListener() {
        
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The target is taken from the pager's current page
                                                    // at tap time, not from the fragment that raised the
                                                    // long-press.
                                                    int m_index = m_viewPager.getCurrentItem();
                                                    BaseMsg m_baseMsg = m_msgsList.get(m_index);
                                                    String m_imagePath = m_baseMsg.filePath;
                                                    // An empty filePath leads to a fresh query by
                                                    // msgSerialNum. If that record's path is also empty,
                                                    // the dialog closes and no action runs. The same
                                                    // holds for the cancel entry.
                                                    if (TextUtils.isEmpty(m_imagePath)) {
                                                        BaseMsg m_newBaseMsg = MmsManager.getInstance().queryMsg(m_baseMsg.msgSerialNum);
                                                        String m_newImagePath = m_newBaseMsg.filePath;
                                                        if (TextUtils.isEmpty(m_newImagePath)) {
                                                            if (m_LongClickDialog != null) {
                                                                m_LongClickDialog.dismiss();
                                                            }
                                                            return;
                                                        }
                                                        m_imagePath = m_newImagePath;
                                                    }
                                                    switch (which) {
                                                        case 0:
                                                            // The current time in milliseconds names the copy.
                                                            // For example, a time of 1234 gives
                                                            // SAVE_IMAGE_NEW_PATH followed by "1234.jpg". Two
                                                            // saves in the same millisecond would produce the
                                                            // same name.
                                                            String filename = String.valueOf(System
                                                                    .currentTimeMillis());
                                                            String newPath = ConvMMSConstant.SAVE_IMAGE_NEW_PATH;
                                                            File fileDir = new File(newPath);
                                                            // mkdirs creates any missing parent folders. Its
                                                            // result is not checked, so a failure shows up as an
                                                            // IOException from the copy.
                                                            if (!fileDir.exists()) {
                                                                fileDir.mkdirs();
                                                            }
                                                            // "%s%s.jpg" joins the folder and the name with no
                                                            // separator. The constant has to end with one for
                                                            // the file to land inside that folder. The extension
                                                            // is always .jpg, whatever the source format.
                                                            String sfilepath = String.format(
                                                                    Locale.US,
                                                                    "%s%s.jpg",
                                                                    newPath, filename);
                                                            try {
                                                                Util.fileCopy(new File(
                                                                        m_imagePath),
                                                                        new File(sfilepath)
                                                                        );
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                                // A null path marks the failed copy, so the toast,
                                                                // the button change and the scan below are skipped.
                                                                sfilepath = null;
                                                            }
                                                            if (!TextUtils.isEmpty(sfilepath)) {
                                                                MmsManager.getInstance().showToastMsg(
                                                                        ViewImageActivity.this,
                                                                        sfilepath);
                                                                // After a successful save, the footer save button is
                                                                // disabled for the rest of this activity's life.
                                                                m_saveButton.setEnabled(false);
            
                                                                sendMediaScanBoardcast(sfilepath);
                                                            }
                                                            if (m_LongClickDialog != null) {
                                                                m_LongClickDialog.dismiss();
                                                            }
                                                            break;
            
                                                        case 1:
                                                            Intent intent = new Intent(
                                                                    ViewImageActivity.this,
                                                                    GraffitiTabActivity.class);
                                                            // The path is added to the bundle of the launching
                                                            // intent. The doodle screen therefore also receives
                                                            // conv_id, message_id and message_id_index. The
                                                            // viewer finishes instead of staying below it.
                                                            m_bundle.putString(
                                                                    "image_path", m_imagePath);
                                                            intent.putExtras(m_bundle);
                                                            startActivity(intent);
                                                            finish();
                                                            break;
            
                                                        case 2:
                                                            // Sends a file URI of the image to whichever app the
                                                            // user picks from the chooser. The chooser has no
                                                            // title.
                                                            Intent sharintent = new Intent();
                                                            sharintent.setAction(Intent.ACTION_SEND);
                                                            sharintent.setType("image/*");
                                                            sharintent
                                                                    .putExtra(
                                                                            Intent.EXTRA_STREAM,
                                                                            Uri.fromFile(new File(
                                                                                    m_imagePath)));
                                                            startActivity(Intent
                                                                    .createChooser(sharintent,
                                                                            null));
                                                            if (m_LongClickDialog != null) {
                                                                m_LongClickDialog.dismiss();
                                                            }
                                                            break;
            
                                                        case 3:
                                                            if (m_LongClickDialog != null) {
                                                                m_LongClickDialog.dismiss();
                                                            }
                                                            break;
                                                        default:
                                                            break;
                                                    }
        
                                                }
                                            });
        
                                    // Closing on an outside touch gives a way out besides the
                                    // cancel entry.
                                    m_LongClickDialog = m_LongClickBuilder.create();
                                    m_LongClickDialog.setCanceledOnTouchOutside(true);
                                    m_LongClickDialog.show();
                                break;
                                    
                                default:
                                    break;
                            }
                        }
                    });
            return m_viewImageFragment;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Print.i(TAG, "onResume");
        // Because getItemPosition returns POSITION_NONE, this rebuilds every visible page each
        // time the activity comes back.
        m_viewImageFragmentPagerAdapter.notifyDataSetChanged();
        // The activity is registered as a listener on every resume.
        ImageAsyncLoader.registerListener(this);  
        // An empty list means the conversation has no image messages, so there is nothing to show.
        // The check runs on each resume, including the first one after onCreate.
        if (m_msgsList != null) {
            if (m_msgsList.size() == 0) {
                Print.i(TAG, "finish this Activity. list = null  or list.size == 0");
                finish();
            }
        }
    }

    @Override
    public void onLoadImageComplete(ImageResult result) {
        int type = result.type;
        // only results of load type 508 are shown here
        if (type == 508) {
            View view = result.getView();
            if (view == null) {
                return;
            }
            if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                if (result.getBitmap() == null) {
                    return;
                } else {
                    // A new drawable is built from the result for this activity's context rather
                    // than setting the bitmap directly.
                    imageView.setImageDrawable(result.newDrawable(ViewImageActivity.this));
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Print.i(TAG, "onNewIntent");
        // Like resolveIntent, this expects the new intent to carry extras.
        m_bundle = intent.getExtras();
        conversationId = m_bundle.getString("conv_id");
        messageId = m_bundle.getString("message_id");
        m_messageIndex = m_bundle
                .getInt("message_id_index");
        m_newintent_msgid = messageId;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The size check guards against a list that got shorter than the current page index. In
        // that case the previous m_curmsgtime is kept.
        int id = m_viewPager.getCurrentItem();
        if (m_msgsList != null && m_msgsList.size() > id) {
            m_curmsgtime = m_msgsList.get(id).msgTime;
        }
        Print.i(TAG,"onPause  m_curmsgtime ="+m_curmsgtime);
    }
}
