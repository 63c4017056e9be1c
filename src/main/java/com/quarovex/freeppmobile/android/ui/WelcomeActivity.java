/*
 * Splash screen that shows a bundled default image, starts the loader service and waits until
 * loading has finished before moving on to registration, an outbound welcome screen, the main
 * screen or the wizard. Loader progress and completion arrive as broadcasts and only update
 * progress bars and a flag. A single-thread scheduler posts a tick to a main-thread handler every
 * few seconds, and that tick decides when to leave. Launch images come from a JSON list kept in
 * common config. One is picked at random by score, then loaded from disk or downloaded, and the
 * tick fades it in once its bitmap exists.
 */
package com.quarovex.freeppmobile.android.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.quarovex.freeppmobile.android.R;
import com.quarovex.freeppmobile.android.entity.ConvMMSConstant;
import com.quarovex.freeppmobile.android.entity.LaunchImage;
import com.quarovex.freeppmobile.android.entity.OutboundRuleData;
import com.quarovex.freeppmobile.android.manager.impl.AccountManager;
import com.quarovex.freeppmobile.android.manager.impl.NavigationManager;
import com.quarovex.freeppmobile.android.manager.impl.OutboundManager;
import com.quarovex.freeppmobile.android.manager.impl.OutboundWelcomeManager;
import com.quarovex.freeppmobile.android.manager.impl.UiEventCenter;
import com.quarovex.freeppmobile.android.system.Freepp;
import com.quarovex.freeppmobile.android.system.FreeppLoaderService;
import com.quarovex.freeppmobile.android.system.NotifiProcess;
import com.quarovex.freeppmobile.android.ui.reg.RegisterActivity;
import com.quarovex.freeppmobile.android.utility.AnalyticsUtil;
import com.quarovex.freeppmobile.android.utility.FileLog;
import com.quarovex.freeppmobile.android.utility.ImageUtil;
import com.quarovex.freeppmobile.android.utility.Md5Util;
import com.quarovex.freeppmobile.android.utility.NetworkDetector;
import com.quarovex.freeppmobile.android.utility.Print;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeActivity extends Activity
{
    /**
     * Message codes for mHandler. Its switch handles only these two values.
     */
    private static final int MSG_START_REGISTER = 2;
    private static final int MSG_START_MAIN = 3;

    public static final String TAG = WelcomeActivity.class.getSimpleName();

    /**
     * Created in onCreate before the first scheduled tick can run. onLoadCompleted, which is
     * reached only from a tick, posts to it.
     */
    private UiHandler mHandler;

    /**
     * Registered in onCreate for the two loader actions and unregistered in onDestroy.
     */
    private LoaderBroadcastReceiver mReciever = new LoaderBroadcastReceiver();

    private OutboundManager mOutboundManager = OutboundManager.getInstance();

    private ProgressBar mProgressBar;

    private MessageCallBack m_messageCallBack = new MessageCallBack();

    private ImageView m_customImage;

    private ImageView m_ouboundImage;

    private RelativeLayout m_bottomNoOubound;

    private RelativeLayout m_bottomOubound;

    private LinearLayout m_launchLayout;

    private Bitmap m_launchBitmap;

    private Bitmap m_ouboundBitmap;

    private ScheduledExecutorService m_scheduledExecutorService;
    /**
     * Cache path for the chosen launch image, built as the image directory plus the MD5 of its raw
     * address.
     */
    private String m_launchImageSavePath = "";

    /**
     * Set only after the main setup in onCreate, so it stays null when onCreate finishes early.
     * onDestroy relies on that to skip unregistering the receiver.
     */
    private Activity mContext = null;

    /**
     * True until the completed broadcast arrives. Any later progress broadcast sets it back to
     * true, and the tick handler never leaves while it is true.
     */
    private boolean m_isLoad = true;
    /**
     * Set at the end of every tick, so leaving needs at least one earlier tick. With a 700 ms
     * first delay and 3000 ms between ticks, the earliest exit is the second tick, about 3.7 s
     * after onCreate.
     */
    private boolean m_isChanged = false;
    /**
     * Lets the launch-image swap start only once, even though ticks keep arriving after the bitmap
     * is ready.
     */
    private boolean m_isSwitch = true;

    private Animation m_bottomAnimationIn = null;
    private Animation m_bottomAnimationOut = null;
    private Animation m_launchAnimationIn = null;
    private Animation m_launchAnimationOut = null;

    private ProgressBar m_progressBarBg;

    private LinearLayout m_launchCustom;
    private boolean m_isAnimationFinish = false;
    /**
     * Id of the picked launch image, sent with the analytics event when the image is shown.
     */
    private int m_imageID = 0;
    /**
     * Screen size in pixels, filled by saveScreenSize. It is used for bitmap resampling and in the
     * launch-image server request.
     */
    private int m_width = 0;
    private int m_height = 0;
    private Bitmap m_defaultBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        // Without the application context, the activity finishes before any setup. mContext then
        // stays null and no receiver, executor or subscription is created here.
        if (null == Freepp.context) {
            finish();
        } else {
            // Must come before getWelcomeDefaultImage and getLaunchImage, since both read m_width
            // and m_height.
            saveScreenSize();
            getWelcomeDefaultImage();
            m_customImage = (ImageView)findViewById(R.id.iv_custom);
            m_ouboundImage = (ImageView)findViewById(R.id.iv_oubound);
            m_bottomNoOubound = (RelativeLayout)findViewById(R.id.layout_no_oubound);
            m_bottomOubound = (RelativeLayout)findViewById(R.id.layout_oubound);
            m_launchLayout = (LinearLayout)findViewById(R.id.layout_launch_image);
            m_launchCustom = (LinearLayout)findViewById(R.id.layout_launch_custom);
            m_bottomNoOubound.setVisibility(View.VISIBLE);
            m_bottomOubound.setVisibility(View.GONE);
            // When the asset decode failed, the image view keeps whatever the layout gave it.
            if (m_defaultBitmap != null) {
                m_customImage.setImageBitmap(m_defaultBitmap);
            }
            m_scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            // The same two animation resources are loaded twice, so the bottom area and the launch
            // area each have their own Animation objects and listeners. Fill-after keeps a
            // faded-in view at its final state.
            m_bottomAnimationIn = AnimationUtils.loadAnimation(this, R.anim.bottom_view_enteralpha);
            m_bottomAnimationIn.setFillEnabled(true);
            m_bottomAnimationIn.setFillAfter(true);
            m_bottomAnimationOut = AnimationUtils.loadAnimation(this, R.anim.bottom_view_exitalpha);
            m_launchAnimationIn = AnimationUtils.loadAnimation(this, R.anim.bottom_view_enteralpha);
            m_launchAnimationIn.setFillEnabled(true);
            m_launchAnimationIn.setFillAfter(true);
            m_launchAnimationOut = AnimationUtils.loadAnimation(this, R.anim.bottom_view_exitalpha);
            m_launchLayout.setBackgroundResource(R.color.trgb_ff4fc716);
            // Subscribing before getLaunchImage lets any event posted on this channel after the
            // launch-image request reach setLaunchImage again.
            subEventCenter();
            saveDensityDpi();
            getLaunchImage();
            NavigationManager.getInstance().squareItemsGet();
            // Needs the bottom animations loaded above, because it may start the fade-out at once.
            setOuboundImage();
            mHandler = new UiHandler();
            mContext = this;
            // Bound before the receiver is registered, because a progress broadcast dereferences
            // both bars.
            bindProgressViews();
            IntentFilter filter = new IntentFilter();
            filter.addAction("action.freepp.load.completed");
            filter.addAction("action.freepp.load.progress");
            registerReceiver(mReciever, filter);

            FileLog.log(TAG, "---welcome oncreate()---");
            Print.i(TAG, "---welcome oncreate()---");

            // The loader service sends the progress and completion broadcasts registered for
            // above.
            Intent loaderService = new Intent(mContext, FreeppLoaderService.class);
            mContext.startService(loaderService);
            // scheduleWithFixedDelay measures 3000 ms from the end of each run. The runnable only
            // posts a message, so all view and flag work happens on the main thread.
            m_scheduledExecutorService.scheduleWithFixedDelay(new ChangeLaunchImage(), 700, 3000,
                    TimeUnit.MILLISECONDS);
        }
    }

    private void saveScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        m_width = dm.widthPixels;
        m_height = dm.heightPixels;
        // The keys are stored in common config exactly as spelled here, and other readers must use
        // the same strings.
        Freepp.getCommonConfig().put("key.screen.whit", m_width);
        Freepp.getCommonConfig().put("key.screen.height", m_height);
    }

    /**
     * Two-pass decode: the first pass reads only the bounds, then the sample size is chosen
     * against the longer screen side before the real decode. Any exception leaves m_defaultBitmap
     * null.
     */
    private void getWelcomeDefaultImage() {
        AssetManager assets = Freepp.context.getResources().getAssets();
        InputStream is;
        try {
            is = assets.open("welcomeimgs/welcome_default_bg.png");
            byte[] data = readStream(is);
            Options options = new Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = ImageUtil
                    .getClosestResampleSize(options.outWidth, options.outHeight,
                            Math.max(m_width, m_height));
            options.inJustDecodeBounds = false;
            m_defaultBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the whole stream into memory in 1024-byte chunks until read returns -1, then closes
     * both streams. An exception thrown while reading skips both close calls.
     */
    private byte[] readStream(InputStream is) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while (true) {
            len = is.read(buffer);
            if (len == -1) {
                break;
            }
            baos.write(buffer, 0, len);
        }
        baos.close();
        is.close();
        byte[] data = baos.toByteArray();
        return data;
    }

    private void saveDensityDpi() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Density goes to getConfig, while the screen size goes to getCommonConfig.
        Freepp.getConfig().put("key.screen.density",
                dm.densityDpi);
    }

    /**
     * Decodes an existing file into m_launchBitmap. An OutOfMemoryError is swallowed and leaves
     * the field unchanged.
     */
    private void setLanuchImage(String imagePath) {
        File m_file = new File(imagePath);
        if (m_file.exists()) {
            Options m_options = new Options();
            try {
                m_launchBitmap = BitmapFactory.decodeFile(imagePath, m_options);
            } catch (OutOfMemoryError e) {
            }
        }
    }

    /**
     * The operator logo area replaces the default bottom area only when outbound is enabled, a
     * current rule exists and its logo decodes. Every other case shows the default area.
     */
    private void setOuboundImage() {
        boolean m_ouboundEnabled = mOutboundManager.isOuboundEnabled();
        if (m_ouboundEnabled) {
            OutboundRuleData m_data = mOutboundManager.getCurrentOutboundRuleData();
            if (m_data != null) {
                m_ouboundBitmap = ImageUtil.decodePath(m_data.getLogoSavePath());
                if (m_ouboundBitmap != null) {
                    // The listener is attached right after startAnimation. This works because the
                    // animation runs on later frames of the UI thread, so it ends only after this
                    // method has returned.
                    m_bottomNoOubound.startAnimation(m_bottomAnimationOut);
                    m_bottomAnimationOut.setAnimationListener(new AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Swaps the two bottom areas only after the fade-out ends, then fades
                            // the logo area in.
                            m_ouboundImage.setImageBitmap(m_ouboundBitmap);
                            m_bottomOubound.setVisibility(View.VISIBLE);
                            m_bottomNoOubound.setVisibility(View.GONE);
                            m_bottomOubound.startAnimation(m_bottomAnimationIn);
                        }
                    });
                    m_bottomAnimationIn.setAnimationListener(new AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }
                    });
                } else {
                    m_bottomNoOubound.setVisibility(View.VISIBLE);
                    m_bottomOubound.setVisibility(View.GONE);
                }
            } else {
                m_bottomNoOubound.setVisibility(View.VISIBLE);
                m_bottomOubound.setVisibility(View.GONE);
            }
        } else {
            m_bottomNoOubound.setVisibility(View.VISIBLE);
            m_bottomOubound.setVisibility(View.GONE);
        }
    }

    /**
     * Created on the main thread in onCreate, so its messages run on the main looper.
     */
    private class UiHandler extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            Intent intent = null;
            OutboundWelcomeManager manager = OutboundWelcomeManager.getInstence();
            switch (msg.what) {

            case MSG_START_REGISTER:
                intent = new Intent(mContext, RegisterActivity.class);
                break;
            case MSG_START_MAIN:
                // All nine endpoint values must be present, and the three int ports non-zero. If
                // any is missing, the user goes to registration even when registered. rsPort is
                // read as a string, so only null counts as missing for it.
                String csIp = Freepp.getConfig().getString("key.cs.ip", null);
                String rsIp = Freepp.getConfig().getString("key.rs.ip", null);
                String rsPort = Freepp.getConfig().getString("key.rs.port", null);
                String fpsIp = Freepp.getConfig().getString("key.fps.ip", null);
                int fpsPort = Freepp.getConfig().getInt("key.fps.port", 0);
                String mobileIp = Freepp.getConfig().getString("key.mobile.ip", null);
                int mobilePort = Freepp.getConfig().getInt("key.mobile.port", 0);
                String mecIp = Freepp.getConfig().getString("key.mec.ip", null);
                int mecPort = Freepp.getConfig().getInt("key.mec.port", 0);
                if ((null == csIp) || (null == rsIp) || (null == rsPort) || (null == fpsIp) || (fpsPort == 0) ||
                    (null == mobileIp) || (mobilePort == 0) || (null == mecIp) || (mecPort == 0)) {
                    intent = new Intent(mContext, RegisterActivity.class);
                } else {
                    // The HTTP clients get their addresses before the notification client and
                    // heartbeat start.
                    Freepp.http_kit.initCsClient(csIp);
                    Freepp.http_kit.initSubClient(mobileIp, mobilePort, mecIp, mecPort);
                    NotifiProcess.setHttpClientIp();
                    NotifiProcess.fpsCreateClient();
                    NotifiProcess.fpsConnect();
                    Freepp.startHeartbeat();
                    String cc = AccountManager.getInstance().getCurrentAccount().countryCode;
                    // The outbound welcome path starts its screen and returns, so it skips the
                    // wizard check below.
                    if(manager.isShowOutboundWelUi(cc)) {
                        Intent intent1 = new Intent(mContext,OutBoundWelcome.class);
                        mContext.startActivity(intent1);
                        WelcomeActivity.this.finish();
                        return;
                    }
                    intent = new Intent(mContext, MainActivity.class);
                }
                break;
            }

            if (null != intent) {
                // The stored wizard version defaults to -1 when unset. Any mismatch with
                // WizardActivity.WIZARD_VERSION sends the user to the wizard instead of
                // registration or the main screen.
                int wizardVersion = Freepp.getCommonConfig().getInt("key.wizard.version", -1);
                if(WizardActivity.WIZARD_VERSION != wizardVersion) {
                    intent = new Intent(mContext, WizardActivity.class);
                }
                mContext.startActivity(intent);
                WelcomeActivity.this.finish();
            }
        }
    }

    /**
     * Guards onLoadCompleted so at most one navigation message is ever sent.
     */
    private boolean hasLoaded = false;

    /**
     * Synchronized together with hasLoaded, so repeated calls post nothing more. The config
     * upgrade runs before the registration check reads account state.
     */
    private synchronized void onLoadCompleted()
    {
        if (!hasLoaded)
        {
            hasLoaded = true;

            AccountManager am = AccountManager.getInstance();

            Freepp.getConfig().upgradeFreeppConfiguration();

            boolean hasRegistered = am.hasRegisterd();
            if (hasRegistered)
            {
                mHandler.sendEmptyMessage(MSG_START_MAIN);
            }
            else
            {
                mHandler.sendEmptyMessage(MSG_START_REGISTER);
            }
        }
    }

    /**
     * Runs on the main thread by default, so it can touch the progress bars directly.
     */
    private class LoaderBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The completed action is matched with equals and the progress action with
            // equalsIgnoreCase.
            if ("action.freepp.load.completed".equals(action))
            {
                m_isLoad = false;
            }
            else if ("action.freepp.load.progress".equalsIgnoreCase(action))
            {
                m_isLoad = true;
                // A missing extra reads as 0, so both bars are set to 0 in that case.
                int progress = intent.getIntExtra("key.freepp.load.progress", 0);
                showProgressViews();
                mProgressBar.setProgress(progress);
                m_progressBarBg.setProgress(progress);
            }
        }
    }

    public void bindProgressViews()
    {
        mProgressBar = (ProgressBar)findViewById(R.id.proBar);
        m_progressBarBg = (ProgressBar)findViewById(R.id.proBar_bg);
    }

    public void showProgressViews()
    {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void subEventCenter() {
        UiEventCenter.subscribe("LAUNCH_IMAGE_MANAGER_CENTER", m_messageCallBack);
    }

    private void unSubEventCenter() {
        UiEventCenter.unsubscribe("LAUNCH_IMAGE_MANAGER_CENTER", m_messageCallBack);
    }

    /**
     * Reads the cached JSON array of launch images. A parse failure keeps the entries built before
     * it. The chosen image is decoded from its MD5-named cache file; a file that fails to decode
     * is deleted. Either a deleted or a missing file is downloaded again when a network is
     * available.
     */
    private void setLaunchImage() {
        String m_jsonArray = Freepp.getCommonConfig().getString("key.launch.image", "");
        if (!TextUtils.isEmpty(m_jsonArray)) {
            ArrayList<LaunchImage> m_launchImages = new ArrayList<LaunchImage>();
            LaunchImage m_launchImage = new LaunchImage();
            try {
                JSONArray m_jsArray = new JSONArray(m_jsonArray);
                for (int i = 0; i < m_jsArray.length(); i++) {
                    m_launchImage = new LaunchImage();
                    // Absent fields take the opt defaults, 0 for numbers. A score of 0 or a past
                    // expiry then filters the entry out in getLaunchImage.
                    JSONObject m_jSONObject = m_jsArray.getJSONObject(i);
                    m_launchImage.m_id = m_jSONObject.optInt("id");
                    m_launchImage.m_imageAddress = m_jSONObject.optString("image_address");
                    m_launchImage.m_expireTtime = m_jSONObject.optLong("expire_time");
                    m_launchImage.m_score = m_jSONObject.optInt("score");
                    m_launchImages.add(m_launchImage);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            LaunchImage m_newlaunchImage = getLaunchImage(m_launchImages);
            if (m_newlaunchImage != null) {
                String m_imageUrl = m_newlaunchImage.m_imageAddress;
                m_imageID = m_newlaunchImage.m_id;
                if (m_imageUrl != null) {
                    // The cache name hashes the raw address, while the download below uses its
                    // UTF-8 URL-decoded form. Both must keep using the same raw string so that the
                    // file names match.
                    m_launchImageSavePath = ConvMMSConstant.IMAGE_PATH + Md5Util.getMD5(m_imageUrl);
                    File m_file = new File(m_launchImageSavePath);
                    if (m_file.exists()) {
                        Options m_options = new Options();
                        m_launchBitmap = BitmapFactory.decodeFile(m_launchImageSavePath, m_options);
                        if (m_launchBitmap == null) {
                            m_file.delete();
                            if (NetworkDetector.isNetworkAvaliable(this)) {
                                try {
                                    Freepp.http_kit.downloadLaunchImage(
                                                    URLDecoder.decode(m_newlaunchImage.m_imageAddress, "UTF-8"),
                                                    m_launchImageSavePath);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        if (NetworkDetector.isNetworkAvaliable(this)) {
                            try {
                                Freepp.http_kit.downloadLaunchImage(
                                        URLDecoder.decode(m_newlaunchImage.m_imageAddress, "UTF-8"),
                                        m_launchImageSavePath);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only message code 9030205 triggers a reparse. It returns false for every message.
     */
    class MessageCallBack implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case 9030205:
                setLaunchImage();
                break;
            default:
                break;
            }
            return false;
        }

    }

    /**
     * Field-initialised on the main thread when the activity is constructed. Trace: tick 1 at 700
     * ms only sets m_isChanged. At tick 2, 3700 ms, it shuts the scheduler down and calls
     * onLoadCompleted if load is done; otherwise it keeps waiting for later ticks.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (m_isChanged && !m_isLoad) {
                if (m_scheduledExecutorService != null) {
                    m_scheduledExecutorService.shutdown();
                }
                // Cleared before onLoadCompleted so a tick already queued before shutdown cannot
                // pass the check again until another tick has set it.
                m_isChanged = false;
                onLoadCompleted();
            }
            // The launch image swap can run on the same tick as the exit, and it needs both a
            // decoded bitmap and the bound image view.
            if (m_launchBitmap != null && m_customImage != null && m_isSwitch) {
                m_isSwitch = false;
                m_launchLayout.startAnimation(m_launchAnimationOut);
                AnalyticsUtil.onEvent(WelcomeActivity.this, "UI_LAUNCH_IMAGE",String.valueOf(m_imageID));
                m_launchAnimationOut.setAnimationListener(new AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        // Weight 1.0 with match-parent size lets the custom area take the whole
                        // launch layout before the image is shown stretched with FIT_XY.
                        m_launchCustom.setLayoutParams(new LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT, 1.0f));
                        m_customImage.setScaleType(ScaleType.FIT_XY);
                        m_customImage.setImageBitmap(m_launchBitmap);
                        m_customImage.startAnimation(m_launchAnimationIn);
                        }
                });
                m_launchAnimationIn.setAnimationListener(new AnimationListener() {

                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        m_isAnimationFinish = true;
                    }
                });
            }
            m_isChanged = true;
        }
    };

    /**
     * Runs on the scheduler thread and only posts an empty message, so all state and view changes
     * run on the main thread.
     */
    private class ChangeLaunchImage implements Runnable {
        public void run() {
            handler.obtainMessage().sendToTarget();
        }
    }

    /**
     * Builds a reordered copy. Each pass removes one entry from the working copy at an index drawn
     * from nextInt(remaining − 1), or 0 when that bound is 0, and appends it. This guard avoids
     * nextInt(0), which throws. The result holds every input entry exactly once.
     */
    private ArrayList<LaunchImage> getRandomList(ArrayList<LaunchImage> mlist) {
        ArrayList<LaunchImage> m_oldList = new ArrayList<LaunchImage>(mlist);
        ArrayList<LaunchImage> m_newList = new ArrayList<LaunchImage>();
        for (int i = 0; i < mlist.size(); i++) {
            int m_randomLength = m_oldList.size() - 1;
            int m_randomIndex = 0;
            if (m_randomLength != 0) {
                m_randomIndex = new Random().nextInt(m_randomLength);
            }
            m_newList.add(m_oldList.remove(m_randomIndex));
        }
        return m_newList;
    }

    // picks one image at random, weighted by its score
    private LaunchImage getKey(ArrayList<LaunchImage> mlist) {
        // Cumulative scores split 0..total into ranges. For scores [3,5,2], steps are [3,8,10] and
        // r comes from nextInt(10): r in (0,3] picks index 0, (3,8] picks 1, (8,10] picks 2, and r
        // = 0 matches none and keeps index 0. The list must be non-empty with a positive total, or
        // nextInt throws.
        ArrayList<LaunchImage> m_randomList = getRandomList(mlist);
        ArrayList<Integer> m_percentSteps = getPercentSteps(m_randomList);
        int m_keyIndex = 0;
        int m_maxPercentStep = m_percentSteps.get(m_percentSteps.size() - 1);
        int m_randomStep = new Random().nextInt(m_maxPercentStep);
        for (int i = 0; i < m_percentSteps.size(); i++) {
            int m_begin = 0;
            if (i == 0) {
                m_begin = 0;
            } else {
                m_begin = m_percentSteps.get(i - 1);
            }
            int m_end = m_percentSteps.get(i);
            if (m_randomStep > m_begin && m_randomStep <= m_end) {
                m_keyIndex = i;
                break;
            }
        }
        return m_randomList.get(m_keyIndex);
    }

    /**
     * Running total of scores: [3,5,2] gives [3,8,10]. The last value is the total used as the
     * random bound.
     */
    private ArrayList<Integer> getPercentSteps(ArrayList<LaunchImage> mlist) {
        ArrayList<Integer> m_percentSteps = new ArrayList<Integer>();
        int m_percent = 0;
        for (LaunchImage m_launchImage : mlist) {
            m_percent = m_percent + m_launchImage.m_score;
            m_percentSteps.add(m_percent);
        }
        return m_percentSteps;
    }

    /**
     * The new LaunchImage created first is always replaced by getKey's result.
     */
    public LaunchImage getLaunchImageKeys(ArrayList<LaunchImage> mlist) {
        LaunchImage k = new LaunchImage();
        k = getKey(mlist);
        return k;
    }

    /**
     * Shows the cached list right away, then asks the server for a fresh list sized to this screen
     * when a network is available.
     */
    private void getLaunchImage() {
        setLaunchImage();
        if (NetworkDetector.isNetworkAvaliable(this)) {
            Freepp.http_kit.getlaunchImage(m_width, m_height);
        }
    }

    /**
     * Expiry is in seconds and compared with the current epoch seconds. With now = 1000, an entry
     * with expiry 999 is dropped and expiry 1000 is kept if its score is positive. When nothing
     * qualifies, it returns a new empty LaunchImage rather than null.
     */
    private LaunchImage getLaunchImage(ArrayList<LaunchImage> launchImages) {
        long m_time = System.currentTimeMillis() / 1000;
        ArrayList<LaunchImage> m_LanuchImages = new ArrayList<LaunchImage>();
        LaunchImage m_LanuchImage = new LaunchImage();
        for (int i = 0; i < launchImages.size(); i++) {
            long m_expireTime = launchImages.get(i).m_expireTtime;
            int m_score = launchImages.get(i).m_score;
            if (((m_expireTime >= m_time) && m_score > 0)) {
                m_LanuchImages.add(launchImages.get(i));
            }
        }
        if (m_LanuchImages != null && m_LanuchImages.size() > 0) {
            m_LanuchImage = getLaunchImageKeys(m_LanuchImages);
        }
        return m_LanuchImage;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause so the analytics session covers only the time this screen is in the
        // foreground.
        AnalyticsUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsUtil.onPause(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops further ticks. This matters when the activity is destroyed before the tick handler
        // shuts the scheduler down itself.
        if (m_scheduledExecutorService != null) {
            m_scheduledExecutorService.shutdown();
        }
        // the receiver is only registered when onCreate went past the early finish()
        if (mContext != null) {
            unregisterReceiver(mReciever);
        }
        unSubEventCenter();
        // Releases all three bitmaps held by this screen, including any that was never loaded and
        // is still null.
        ImageUtil.safeReleaseBitmap(m_ouboundBitmap);
        ImageUtil.safeReleaseBitmap(m_launchBitmap);
        ImageUtil.safeReleaseBitmap(m_defaultBitmap);
    }
}
