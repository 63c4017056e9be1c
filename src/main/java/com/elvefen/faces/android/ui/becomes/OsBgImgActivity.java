/*
 * Shows a grid of bundled background thumbnails and returns the chosen image's path to the calling
 * activity. initView binds an adapter to an empty thumbnail list and starts a background task.
 * That task lists the thumbnail asset folder and builds two parallel lists from the same file
 * names: full-size paths under a density folder and thumbnail paths under the thumb folder. The UI
 * thread appends both lists and refreshes the grid, so a grid position indexes the same image in
 * both. A tap sets RESULT_OK with the full-size path in the "imgpath" extra and closes the screen.
 */
package com.elvefen.faces.android.ui.becomes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.manager.message.MmsUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.ExecutorUtil;
import com.elvefen.faces.android.utility.ThemeUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OsBgImgActivity extends BaseActivity implements
        View.OnClickListener {
    public static final String TAG = OsBgImgActivity.class.getSimpleName();
    private UiHandler mUiHandler;
    private GridView bgImgGridView;
    /**
     * Full-size asset paths, index-aligned with mAllThumbImgsPath; the item click listener reads
     * this list by grid position.
     */
    private List<String> mAllImgsPath;
    /**
     * Thumbnail asset paths that the adapter displays; appended to only on the UI thread.
     */
    private List<String> mAllThumbImgsPath;
    private BgImgAdapter bgImgAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_os_bg_img);
        initView();
        initData();
    }

    private void initData() {
        this.bgImgGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position comes from the grid, which shows mAllThumbImgsPath; both lists receive
                // the same names in the same order, so this entry is the matching full-size image.
                String imgPath = OsBgImgActivity.this.mAllImgsPath.get(position);
                setMsgBgImg(imgPath, true);
            }
        });
    }

    /**
     * The result is set before finish() so the caller's onActivityResult receives the path with
     * RESULT_OK.
     */
    private void setMsgBgImg(String imgPath, boolean isFinishActivity) {
        Intent intent = new Intent();
        intent.putExtra("imgpath", imgPath);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The adapter is bound to mAllThumbImgsPath while it is still empty. The background task lists
     * the names into lists of its own, and the UI thread adds them to the adapter's lists and
     * calls notifyDataSetChanged, so the grid never sees its list change size mid-layout.
     */
    private void initView() {
        findViewById(R.id.ll_back).setOnClickListener(this);
        findViewById(R.id.layout_title).setBackgroundColor(ThemeUtils.getColorByIndex());
        this.bgImgGridView = (GridView) findViewById(R.id.gridview_imgs);
        this.mAllImgsPath = new ArrayList<String>();
        this.mAllThumbImgsPath = new ArrayList<>();
        mUiHandler = new UiHandler(this);
        ExecutorUtil.getLocalExecutor().execute(new Runnable() {
            public void run() {
                String dirName = OsBgImgActivity.getRecommendImgDirName();
                String thumbdDirName = OsBgImgActivity.getRecommendThumbImgDirName();
                final List<String> imgs = new ArrayList<String>();
                final List<String> thumbs = new ArrayList<String>();
                try {
                    // Only the thumb folder is listed, so entries exist only for names that have a
                    // thumbnail; the full-size path is built from the same name without checking
                    // that it exists under dirName.
                    String[] files = Freepp.context.getResources().getAssets().list(thumbdDirName);
                    for (String file : files) {
                        // Keeps only names containing a dot, so names without an extension are
                        // skipped; on an xhdpi screen "a.jpg" becomes "recommendimgs/xhdpi/a.jpg"
                        // and "recommendimgs/thumb/a.jpg".
                        if (file.indexOf(".") != -1) {
                            String fullPath = String.format(Locale.US, "%s/%s",
                                    dirName, file);
                            imgs.add(fullPath);
                            String fullThumbPath = String.format(Locale.US, "%s/%s",
                                    thumbdDirName, file);
                            thumbs.add(fullThumbPath);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Posted even after an IOException, so the adapter is always refreshed once.
                mUiHandler.post(new Runnable() {
                    public void run() {
                        OsBgImgActivity.this.mAllImgsPath.addAll(imgs);
                        OsBgImgActivity.this.mAllThumbImgsPath.addAll(thumbs);
                        // bgImgAdapter is assigned later in initView than the task is started, but
                        // it is set by the time this runs: the runnable executes on the UI thread,
                        // which stays busy in onCreate until initView has returned.
                        OsBgImgActivity.this.bgImgAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
        // Uses the same list instance that the UI thread appends the listed names to, not a copy.
        this.bgImgAdapter = new BgImgAdapter(this, this.mAllThumbImgsPath, "");
        this.bgImgGridView.setAdapter(this.bgImgAdapter);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ll_back) {
            finish();
        }
    }

    /**
     * Returns "recommendimgs/thumb"; one thumbnail folder serves every screen density.
     */
    public static String getRecommendThumbImgDirName() {
        return String.format(Locale.US, "%s/thumb",
                "recommendimgs");
    }

    /**
     * Maps screen density to the full-size folder: mdpi, hdpi and xhdpi get folders of their own,
     * and any other density, xxhdpi included, falls back to "recommendimgs/hdpi".
     */
    public static String getRecommendImgDirName() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) Freepp.context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        String screenType = "hdpi";
        switch (dm.densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
                screenType = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                screenType = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                screenType = "xhdpi";
                break;
            default:
                break;
        }
        String dirName = String.format(Locale.US, "%s/%s",
                "recommendimgs",
                screenType);
        return dirName;
    }

    /**
     * Refreshes the grid on a GET_RECOMMENDIMG_FINISH message and ignores every other message
     * code.
     */
    private void processHandlerMsg(Message msg) {
        switch (msg.what) {
            case MmsUiMessage.GET_RECOMMENDIMG_FINISH:
                this.bgImgAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Holds the activity through a WeakReference so that queued messages do not keep a closed
     * activity in memory; messages that arrive after it has been collected are dropped.
     */
    private static class UiHandler extends Handler {
        private WeakReference<OsBgImgActivity> activityRef;

        UiHandler(OsBgImgActivity activity) {
            this.activityRef = new WeakReference<OsBgImgActivity>(activity);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            OsBgImgActivity activity = this.activityRef == null ?
                    null : (OsBgImgActivity) this.activityRef.get();
            if (null != activity)
                activity.processHandlerMsg(msg);
        }
    }
}
