/*
 * Shows the locally stored mass-broadcast records (text, audio, sticker, image) to the account
 * whose profile id matches the configured admin id, and lets that user select and delete them. On
 * the first open, while the "mass_refresh" setting is false, records are loaded after a delayed
 * background pass that builds sticker thumbnails and posts message 444 to a main-thread handler.
 * Later opens load them at once. Three parallel selection lists are shared by the click listeners
 * and the delete dialog. Deletion removes rows through MassDao first, and only sends a
 * DelUserBroadcast request to the server when a selected record was still "Submitted".
 */
package com.elvefen.faces.android.ui.mms.mass;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.Sticker;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.http.HttpUtil;
import com.elvefen.faces.android.manager.impl.StickerManager;
import com.elvefen.faces.android.manager.impl.UiEventCenter;
import com.elvefen.faces.android.manager.message.nim.MessageUiMessage;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDao;
import com.elvefen.faces.android.ui.mms.mass.dao.MassDaobean;
import com.elvefen.faces.android.ui.mms.mass.holder.AudioHolder;
import com.elvefen.faces.android.utility.AudioHelper;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.android.utility.StickerUtil;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the list, the delete mode and the server delete request. It also serves as a
 * Handler.Callback: handleMessage reacts to audio-play and broadcast-finished messages, and
 * onResume/onPause subscribe it to the NIM_* topics of UiEventCenter.
 */
public class GroupAssistantActivity extends BaseActivity implements Serializable, Handler.Callback {

    private String TAG = GroupAssistantActivity.class.getSimpleName();
    /**
     * Placeholder layout shown when there are no records; it is hidden once a non-empty list is
     * bound.
     */
    private RelativeLayout mRlChar;
    private RecyclerView mLvlistMass;
    private MassReceiptAdapterRecycleView massReceiptAdapter;
    /**
     * Records last read from MassDao. It stays null until a load happens, and onclickListen uses
     * that null to decide whether to wire up the delete controls.
     */
    private List<MassDaobean> massDaobeans;
    public static final String INTENT_CONV_ID = "conv_id";
    public static final String INTENT_KEY_GROUP_ID = "group_id";
    /**
     * Set to the latest instance in onCreate so other code can reach the running activity.
     */
    public static GroupAssistantActivity instance;
    private Button mBtnCtn;
    private TextView mBtnCtnDelete;
    private TextView mIvBtnDelete;
    private TextView mTvAll;
    /**
     * Broadcast ids of the selected rows. Together with mSelectedType (their states) and
     * mSelectedDaoId (their database row ids), it is filled and emptied in step so the three lists
     * describe the same selection.
     */
    private List<String> mSelectedAllIds;
    private List<Long> mSelectedDaoId;
    private List<String> mSelectedType;
    private TextView mTvTitle;
    private List<GetUserBroadcastListResponseBean.RspBean.ValueBeanX.RltBean.ValueBean.DataBean> data;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_assistant);
        // Must be assigned before initData, because the list loading below may already run on this
        // instance.
        instance = this;

        initData();
    }

    private void initData() {
        RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.rl_title_bar);
        titlebar.setBackgroundColor(ThemeUtils.getColorByIndex());
        mBtnCtn = (Button) findViewById(R.id.btn_ctn);
        mBtnCtnDelete = (TextView) findViewById(R.id.btn_ctn_delete);
        mTvAll = (TextView) findViewById(R.id.tv_all);
        mBtnCtn.setBackgroundColor(ThemeUtils.getColorByIndex());
        mRlChar = (RelativeLayout) findViewById(R.id.rl_char);
        mTvTitle = (TextView) findViewById(R.id.tv_title);

        mLvlistMass = (RecyclerView) findViewById(R.id.list_mass);
        //设置布局manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mLvlistMass.setLayoutManager(layoutManager);
        mIvBtnDelete = (TextView) findViewById(R.id.imgbnt);
        mSelectedAllIds = new ArrayList<>();
        mSelectedDaoId = new ArrayList<>();
        mSelectedType = new ArrayList<>();
        // Any value other than the exact string "no_refresh" (including a missing extra) lets
        // queryMassDao promote overdue scheduled records before the list is read.
        String no_refresh = getIntent().getStringExtra("no_refresh");

        boolean mMassRefresh = Freepp.getConfig().getBoolean("mass_refresh", false);

        // Only the admin profile gets the list loaded. For any other profile, massDaobeans stays
        // null, so onclickListen hides the delete button and attaches no selection listeners.
        if (Util.getCurrentProfileId().equals(Freepp.getConfig().getString("admin_id", ""))) {
            if (TextUtils.isEmpty(no_refresh) || !no_refresh.equals("no_refresh")) {
                queryMassDao();
            }
            // The "mass_refresh" setting is false until the delayed pass below has run once. Only
            // that first open pays the 4-second wait and thumbnail generation; the else branch
            // serves every later open.
            if (!mMassRefresh) {

                showProDlg(getString(R.string.STRID_000_043));
                // Created here on the main thread, so it is bound to the main looper. That lets
                // the Timer thread hand view updates back to the UI thread by sending what = 444.
                final Handler mHandler = new Handler(){
                  @Override
                  public void handleMessage(Message msg) {
                      super.handleMessage(msg);
                      if (msg.what == 444){
                          // The list is read again from MassDao instead of reusing the beans the
                          // timer task just edited, so the adapter sees whatever the DAO returns
                          // now.
                          massDaobeans = MassDao.queryAll();
                          int size = massDaobeans.size();
                          Print.e(TAG, "initData: " + size);
                          if (massDaobeans != null && massDaobeans.size() > 0) {
                              mRlChar.setVisibility(View.GONE);
                              mLvlistMass.setVisibility(View.VISIBLE);
                              massReceiptAdapter = new MassReceiptAdapterRecycleView(GroupAssistantActivity.this, massDaobeans, 0, mSelectedAllIds);
                              mLvlistMass.setAdapter(massReceiptAdapter);
                          }
                          // With two or more rows the list jumps to the newest entry at the
                          // bottom; for example, 5 records scroll to position 4. When size is at
                          // least 2, the adapter was created just above.
                          if (size >= 2) {
                              mLvlistMass.scrollToPosition(massReceiptAdapter.getItemCount() - 1);
                              massReceiptAdapter.notifyDataSetChanged();
                          }
                          if (massDaobeans != null) {
                              if (massDaobeans.size() != 0) {
                                  mIvBtnDelete.setVisibility(View.VISIBLE);
                                  mIvBtnDelete.setText(R.string.STRID_050_002);
                              } else {
                                  mIvBtnDelete.setVisibility(View.GONE);
                              }
                          }
                          // Called a second time because the call at the end of initData ran while
                          // massDaobeans was still null, so the delete and selection listeners can
                          // only be attached now.
                          onclickListen();
                      }
                  }
                };
                // The task runs on the Timer's own background thread after 4000 ms. That is why it
                // touches no views itself and finishes by posting message 444.
                Timer t = new Timer();
                t.schedule(new TimerTask() {
                    public void run() {
                        List<MassDaobean> massDaobeans = MassDao.queryAll();
                        for (int m = 0; m < massDaobeans.size(); m++) {
                            MassDaobean massDaobean = massDaobeans.get(m);
                            // Sticker records store a sticker id in masspath. It is looked up here
                            // so a thumbnail file can be written for it.
                            if (massDaobean.getMasstype().equals("Sticker")) {
                                Sticker stickerByStickerId = StickerManager.getInstance().getStickerByStickerId(massDaobean.getMasspath());
                                if (stickerByStickerId != null) {
                                    // Thumbnail location is THUMBNAIL_PATH + package name + "/" +
                                    // sticker id. For example, package "p1" and sticker "s9" give
                                    // THUMBNAIL_PATH followed by "p1/s9".
                                    String thumbnailPath = String.format("%s%s/%s"
                                            , SDCardUtil.THUMBNAIL_PATH, stickerByStickerId.pkgName, stickerByStickerId.stickerId);
                                    String stickerPath = stickerByStickerId.stickerPath;
                                    if (!TextUtils.isEmpty(stickerPath)) {
                                        File file = StickerUtil.createThumbnail(new File(stickerPath), thumbnailPath);
                                        // createThumbnail may return null, and in that case the
                                        // bean keeps its sticker id as masspath.
                                        if (file != null) {
                                            massDaobean.setMasspath(file.getAbsolutePath());
                                        }

                                    }
                                }
                            }

                        }
                        // Set before the message is sent, so that any later open of this screen
                        // takes the immediate-load branch.
                        Freepp.getConfig().put("mass_refresh", true);
                        Message message = Message.obtain();
                        message.what = 444;
                        mHandler.sendMessage(message);
                        hideProDlg();
                    }
                }, 4000);
            } else {
                // Later opens: sticker paths are rewritten to the same
                // THUMBNAIL_PATH/pkgName/stickerId form, but the thumbnail files are not created
                // again.
                massDaobeans = MassDao.queryAll();
                for (int m = 0; m < massDaobeans.size(); m++) {
                    MassDaobean massDaobean = massDaobeans.get(m);
                    if (massDaobean.getMasstype().equals("Sticker")) {
                        Sticker stickerByStickerId = StickerManager.getInstance().getStickerByStickerId(massDaobean.getMasspath());
                        if (stickerByStickerId != null) {
                            String thumbnailPaths = String.format("%s%s/%s"
                                    , SDCardUtil.THUMBNAIL_PATH, stickerByStickerId.pkgName, stickerByStickerId.stickerId);
                            String thumbnailPath = stickerByStickerId.getThumbnailPath();
                            Print.e(TAG, "thumbnailPaths:    " + thumbnailPaths);
                            Print.e(TAG, "thumbnailPaths  1                   :    " + thumbnailPath);
                            massDaobean.setMasspath(thumbnailPaths);

                        }
                    }

                }
                // Re-read from MassDao before binding, so the adapter gets the DAO's current list
                // rather than the beans edited in the loop above.
                massDaobeans = MassDao.queryAll();
                int size = massDaobeans.size();
                Print.e(TAG, "initData: " + size);
                if (massDaobeans != null && massDaobeans.size() > 0) {
                    mRlChar.setVisibility(View.GONE);
                    mLvlistMass.setVisibility(View.VISIBLE);
                    massReceiptAdapter = new MassReceiptAdapterRecycleView(this, massDaobeans, 0, mSelectedAllIds);
                    mLvlistMass.setAdapter(massReceiptAdapter);
                }
                // Same bottom scroll as the delayed branch. A size of at least 2 guarantees the
                // adapter was set just above.
                if (size >= 2) {
                    mLvlistMass.scrollToPosition(massReceiptAdapter.getItemCount() - 1);
                    massReceiptAdapter.notifyDataSetChanged();
                }
            }

        }
        // Always reached, including for non-admin profiles and before the delayed load, so the
        // back and share buttons work right away.
        onclickListen();
    }


    private void onclickListen() {
        /**
         *  返回
         */
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Opens MassShareActivity, where a new mass message is composed.
        mBtnCtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupAssistantActivity.this, MassShareActivity.class);
                startActivity(intent);
            }
        });

        // The delete, select-all and delete-confirm listeners are attached once the list is
        // loaded: on the delayed path massDaobeans is still null at first, and its handler (444)
        // calls this again.
        if (massDaobeans != null) {
            if (massDaobeans.size() != 0) {
                mIvBtnDelete.setVisibility(View.VISIBLE);
                mIvBtnDelete.setText(R.string.STRID_050_002);
            } else {
                mIvBtnDelete.setVisibility(View.GONE);
            }

            // Toggles delete mode through the flag field: 0 is normal mode and 1 shows the
            // select-all and delete controls while hiding back and share. Each toggle rebuilds the
            // adapter from a fresh DAO read.
            mIvBtnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<MassDaobean> massDaobeans1 = MassDao.queryAll();
                    if (flag == 0) {
                        mIvBtnDelete.setText(R.string.STRID_000_002);
                        mBtnCtn.setVisibility(View.GONE);
                        mBtnCtnDelete.setVisibility(View.VISIBLE);
                        mTvAll.setVisibility(View.VISIBLE);
                        findViewById(R.id.ll_back).setVisibility(View.GONE);
                        flag = 1;
                        mBtnCtnDelete.setText(getString(R.string.STRID_067_032));
                        massReceiptAdapter.setFlag(1, 0, massDaobeans1);
                        massReceiptAdapter.notifyDataSetChanged();
                    } else {
                        mIvBtnDelete.setText(R.string.STRID_050_002);
                        mBtnCtn.setVisibility(View.VISIBLE);
                        mBtnCtnDelete.setVisibility(View.GONE);
                        mTvAll.setVisibility(View.GONE);
                        findViewById(R.id.ll_back).setVisibility(View.VISIBLE);
                        flag = 0;
                        massReceiptAdapter.setFlag(0, 0, massDaobeans1);
                        massReceiptAdapter.notifyDataSetChanged();
                    }
                    // Selection is dropped on every toggle, so entering or leaving delete mode
                    // always starts with nothing selected.
                    mSelectedAllIds.clear();
                    mSelectedType.clear();
                    mSelectedDaoId.clear();
                }
            });
            // Select-all rebuilds all three selection lists from the DAO instead of adding to
            // them, so pressing it twice gives no duplicates. With 3 records, the delete label
            // ends in "(3)".
            mTvAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedAllIds.clear();
                    mSelectedType.clear();
                    mSelectedDaoId.clear();
                    List<MassDaobean> massDaobeans = MassDao.queryAll();
                    for (int i = 0; i < massDaobeans.size(); i++) {
                        String broadId = massDaobeans.get(i).getBroadId();
                        mSelectedAllIds.add(broadId);
                        mSelectedType.add(massDaobeans.get(i).getState());
                        mSelectedDaoId.add(massDaobeans.get(i).getId());
                    }
                    mBtnCtnDelete.setText(getString(R.string.STRID_067_032) + "(" + mSelectedAllIds.size() + ")");
                    Print.e(TAG, "~~~全选集合个数: " + mSelectedAllIds.size());
                    if (massDaobeans != null && massDaobeans.size() > 0) {
                        massReceiptAdapter.setAllFlag(1, 1, massDaobeans, mSelectedAllIds);
                        massReceiptAdapter.notifyDataSetChanged();
                    }
                }
            });
        // Only present once records were bound. An item click then toggles that row in the three
        // selection lists.
        if (massReceiptAdapter != null) {
            massReceiptAdapter.setOnItemClickLitener(new MassReceiptAdapterRecycleView.OnItemClickLitener() {
                @Override
                public void onItemClick(View view, int position) {
                   List<MassDaobean> massDaobeans1 = MassDao.queryAll();
                   // The position is used as an index into a fresh DAO read, which relies on the
                   // adapter showing rows in the same order queryAll returns them.
                   MassDaobean massDaobean = massDaobeans1.get(position);
                        if (mSelectedAllIds.contains(massDaobean.getBroadId())) {
                            mSelectedAllIds.remove(massDaobean.getBroadId());
                            mSelectedType.remove(massDaobean.getState());
                            mSelectedDaoId.remove(massDaobean.getId());
                        } else {
                            mSelectedAllIds.add(massDaobean.getBroadId());
                            mSelectedType.add(massDaobean.getState());
                            mSelectedDaoId.add(massDaobean.getId());
                        }
                    // The label shows a count only while something is selected. For example, two
                    // picked rows make it end in "(2)", and deselecting both removes the suffix.
                    if (mSelectedAllIds.size() == 0) {
                        mBtnCtnDelete.setText(getString(R.string.STRID_067_032));
                    } else {
                        mBtnCtnDelete.setText(getString(R.string.STRID_067_032) + "(" + mSelectedAllIds.size() + ")");
                    }
                    Print.e(TAG, "~~~点选集合个数: " + mSelectedAllIds.size());
                }

            });
        }




            mBtnCtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing delete with nothing selected only shows a toast; no dialog opens and
                // nothing is removed.
                if (mSelectedAllIds.size() == 0) {
                    Toast.makeText(GroupAssistantActivity.this, R.string.STRID_000_072, Toast.LENGTH_SHORT).show();
                } else {
                    // If any selected record is still "Submitted", it is treated as pending on the
                    // server. This branch uses its own warning text and also asks the server to
                    // cancel the broadcasts.
                    if (mSelectedType.contains("Submitted")) {
                        showAlertDialogWithOKAndCancel(getString(R.string.STRID_000_050), getString(R.string.STRID_081_063), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Local rows are deleted by database id before the server request
                                // is sent, so they are gone locally whether or not that request
                                // succeeds.
                                for (int s = 0; s < mSelectedDaoId.size(); s++) {
                                    MassDao.deleteShop(mSelectedDaoId.get(s));
                                }
                                if (massReceiptAdapter != null) {
                                    List<MassDaobean> massDaobeans1 = MassDao.queryAll();
                                    // When the last record is gone, the list is swapped for the
                                    // empty placeholder, the delete toggle is hidden, and
                                    // deleteAll empties the store.
                                    if (massDaobeans1.size() == 0) {
                                        mRlChar.setVisibility(View.VISIBLE);
                                        mLvlistMass.setVisibility(View.GONE);
                                        mIvBtnDelete.setVisibility(View.GONE);
                                        MassDao.deleteAll();
                                    } else {
                                        massReceiptAdapter.setFlag(0, 0, massDaobeans1);
                                        massReceiptAdapter.notifyDataSetChanged();
                                    }

                                    mIvBtnDelete.setText(R.string.STRID_050_002);
                                    mBtnCtn.setVisibility(View.VISIBLE);
                                    mBtnCtnDelete.setVisibility(View.GONE);
                                    mTvAll.setVisibility(View.GONE);
                                    findViewById(R.id.ll_back).setVisibility(View.VISIBLE);
                                    // Resets delete mode to match the controls restored just
                                    // above; the next toggle tap then enters delete mode again.
                                    flag = 0;
                                }
                                // This runs after local deletion but reads mSelectedAllIds, which
                                // this handler does not clear. The broadcast ids of the removed
                                // rows therefore still reach the request body.
                                if (HttpUtil.isInternetAvailable()) {
                                    deleteMassMsg();
                                } else {
                                    handleNoNetworkState();
                                }

                            }
                        },null);

                    } else {
                        // No selected record is "Submitted", so only local rows are deleted and no
                        // server request is made.
                        showAlertDialogWithOKAndCancel(getString(R.string.STRID_000_050), getString(R.string.STRID_000_071), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                for (int s = 0; s < mSelectedDaoId.size(); s++) {
                                    MassDao.deleteShop(mSelectedDaoId.get(s));
                                }
                                if (massReceiptAdapter != null) {
                                    List<MassDaobean> massDaobeans1 = MassDao.queryAll();
                                    if (massDaobeans1.size() == 0) {
                                        mRlChar.setVisibility(View.VISIBLE);
                                        mLvlistMass.setVisibility(View.GONE);
                                        mIvBtnDelete.setVisibility(View.GONE);
                                        MassDao.deleteAll();
                                    } else {
                                        massReceiptAdapter.setFlag(0, 0, massDaobeans1);
                                        massReceiptAdapter.notifyDataSetChanged();
                                    }

                                    mIvBtnDelete.setText(R.string.STRID_050_002);
                                    mBtnCtn.setVisibility(View.VISIBLE);
                                    mBtnCtnDelete.setVisibility(View.GONE);
                                    mTvAll.setVisibility(View.GONE);
                                    findViewById(R.id.ll_back).setVisibility(View.VISIBLE);
                                    flag = 0;
                                }

                            }
                        },null);
                    }
                }

            }
        });



        } else {
            // Reached when the list was never loaded: a non-admin profile, or the delayed first
            // load before message 444 arrives.
            mIvBtnDelete.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the nested DelUserBroadcast envelope: uid and tok at the top, then req with type
     * "MSG", whose value holds cid, tag, pid and cmd. cmd carries the broadcast ids; for example,
     * ids "a" and "b" become broadIds ["a","b"]. A JSONException is only printed, and then no
     * request is sent.
     */
    private void deleteMassMsg() {
        try {
            JSONObject objectValue = new JSONObject();
            JSONArray idsArry = new JSONArray();
            for (String ids : mSelectedAllIds) {
                idsArry.put(ids);
            }
            objectValue.put("broadIds", idsArry);

            JSONObject objectcMd = new JSONObject();
            objectcMd.put("type", "DelUserBroadcast");
            objectcMd.put("value", objectValue);

            JSONObject value = new JSONObject();
            value.put("cid", Util.getClientID(Freepp.context));
            value.put("tag", generateNextTag());
            value.put("pid", Util.getCurrentProfileId());
            value.put("cmd", objectcMd);

            JSONObject req = new JSONObject();
            req.put("type", "MSG");
            req.put("value", value);

            JSONObject json = new JSONObject();

            // Credentials come from saved config. If a key is missing, an empty string is sent in
            // its place.
            json.put("uid", Freepp.getConfig().getString("key.user.id", ""));
            json.put("tok", Freepp.getConfig().getString("key.token", ""));
            json.put("req", req);
            DelUserBroadcastRequest(json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the JSON body to the root request URL via OkGo, tagged with this activity. Success is
     * decided from the parsed response, not from the HTTP call alone.
     */
    private void DelUserBroadcastRequest(String body) {
        PostRequest<String> StringPostRequest = OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST))
                .tag(this);
        StringPostRequest.upJson(body);
        StringPostRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                Gson gson = new Gson();
                DelUserBroadcastResponseBean bean = gson.fromJson(response.body(), DelUserBroadcastResponseBean.class);
                // A server reply counts as success only when rsp.type is "MSG" and rlt.type is
                // exactly "DelUserBroadcast.Success". Any other result shows the generic error
                // toast and writes a file log entry.
                if (bean.getRsp().getType().equals("MSG")) {
                    if (!bean.getRsp().getValue().getRlt().getType().equals("DelUserBroadcast.Success")) {
                        Toast.makeText(GroupAssistantActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                        FileLog.log(TAG, "DelUserBroadcast异常2:  " + response.getException());
                    }
                    // The progress dialog is hidden only in the "MSG" branch and in onError, not
                    // when rsp.type differs.
                    hideProDlg();
                } else {
                    Toast.makeText(GroupAssistantActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                    FileLog.log(TAG, "DelUserBroadcast异常:  " + response.getException());
                }
            }

            @Override
            public void onError(Response<String> response) {
                hideProDlg();
                Toast.makeText(GroupAssistantActivity.this, R.string.STRID_999_101, Toast.LENGTH_SHORT).show();
                FileLog.log(TAG, "DelUserBroadcast失败:  " + response.getException());
            }
        });
    }



    /**
     * Unsubscribes from the same five topics that onResume subscribes to, and stops any playing
     * audio, so nothing plays or gets delivered while the screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        UiEventCenter.unSubscribe("NIM_MESSAGE_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_FRIEND_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_GROUP_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_AVATAR_TOPIC", this);
        UiEventCenter.unSubscribe("NIM_PROFILE_TOPIC", this);
        MediaManager.pause();
        AudioHelper.getInstance().stopVoiceMessage();
    }

    public AudioHolder holder;

    /**
     * 当可见时设置事件监听
     */
    @Override
    protected void onResume() {
        // Every return to the screen forces normal mode (flag 0) and restores the share and back
        // controls. The adapter is only touched when a non-empty list exists, which also covers
        // the first resume before the delayed load.
        super.onResume();
        UiEventCenter.subscribe("NIM_MESSAGE_TOPIC", this);
        UiEventCenter.subscribe("NIM_FRIEND_TOPIC", this);
        UiEventCenter.subscribe("NIM_GROUP_TOPIC", this);
        UiEventCenter.subscribe("NIM_AVATAR_TOPIC", this);
        UiEventCenter.subscribe("NIM_PROFILE_TOPIC", this);
        mIvBtnDelete.setText(R.string.STRID_050_002);
        mBtnCtn.setVisibility(View.VISIBLE);
        mBtnCtnDelete.setVisibility(View.GONE);
        mTvAll.setVisibility(View.GONE);
        findViewById(R.id.ll_back).setVisibility(View.VISIBLE);
        // Selection mode: 0 is normal and 1 is delete mode. It is switched by the delete toggle
        // and set back to 0 after a confirmed deletion and in onResume.
        flag = 0;
        if (massDaobeans != null && massDaobeans.size() > 0) {
            massReceiptAdapter.setFlag(0, 0, massDaobeans);
            massReceiptAdapter.notifyDataSetChanged();
        }
        mSelectedAllIds.clear();
        MediaManager.resume();
    }

    //点击事件选中
    int flag = 0;

    @Override
    protected void onDestroy() {
        // Releases MediaManager; onPause only pauses it, and onResume resumes it.
        super.onDestroy();
        MediaManager.release();
    }

    /**
     * Formats epoch milliseconds with the same "yyyy-MM-dd HH:mm" pattern that parseTimeMillis
     * reads, so seconds and milliseconds are dropped.
     */
    private String data(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        {
            Date date = new Date(time);
            return format.format(date);
        }
    }

    /**
     * Promotes overdue scheduled broadcasts. A "Submitted" record whose scheduleTime is earlier
     * than now is replaced by a new "Finished" record. That new record takes scheduleTime as its
     * time, copies only the field that matches its type, and is inserted before the old row is
     * deleted by id. Records in any other state are compared against their time but never changed.
     */
    private void queryMassDao() {
        List<MassDaobean> massDaoBeans = MassDao.queryAll();
        if (massDaoBeans != null && massDaoBeans.size() > 0) {
            // Now is captured once before the loop, so every record is compared with the same
            // instant.
            long s1 = System.currentTimeMillis();
            for (int i = 0; i < massDaoBeans.size(); i++) {
                MassDaobean massDaoBean = massDaoBeans.get(i);
                String state = massDaoBean.getState();
                long date = 0;
                // Records with an empty or missing state are skipped entirely.
                if (!TextUtils.isEmpty(state)) {
                    if (state.equals("Submitted")) {
                        date = parseTimeMillis(massDaoBean.getScheduleTime());

                    } else {
                        date = parseTimeMillis(massDaoBean.getTime());
                    }
                    if (s1 > date) {
                        if (state.equals("Submitted")) {
                            MassDaobean massDaoBean1 = new MassDaobean();
                            String masstype = massDaoBean.getMasstype();
                            massDaoBean1.setBroadId(massDaoBean.getBroadId());
                            massDaoBean1.setBroadId(massDaoBean.getBroadId());
                            massDaoBean1.setTime(massDaoBean.getScheduleTime());
                            massDaoBean1.setState("Finished");
                            massDaoBean1.setMasstype(massDaoBean.getMasstype());
                            // Only the payload field for the record's type is copied (duration for
                            // Audio, path for Sticker and Image, text for Text); any other type
                            // keeps none of them.
                            if (masstype.equals("Audio")) {
                                massDaoBean1.setMasstime(massDaoBean.getMasstime());
                            } else if (masstype.equals("Sticker")) {
                                massDaoBean1.setMasspath(massDaoBean.getMasspath());
                            } else if (masstype.equals("Text")) {
                                massDaoBean1.setMasstext(massDaoBean.getMasstext());
                            } else if (masstype.equals("Image")) {
                                massDaoBean1.setMasspath(massDaoBean.getMasspath());
                            }
                            massDaoBean1.setIdList(massDaoBean.getIdList());
                            MassDao.insertShop(massDaoBean1);
                            MassDao.deleteShop(massDaoBean.getId());
                        }
                    }
                }
            }


        }
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm" string to epoch milliseconds. On a ParseException the date keeps
     * its initial value of the current time, so a malformed schedule reads as "now" rather than
     * failing.
     */
    private long parseTimeMillis(String data) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date1=new Date();
        try {
            date1 = formatter.parse(data);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long dateMillis = date1.getTime();
        return dateMillis;
    }

    /**
     * The bundle's "key.conversation.id" is read as the broadcast id and "key.message.id" as its
     * state. A USERBROAD_FINISH with state "Finished" reloads the adapter from the DAO, and
     * returning false leaves the message unconsumed.
     */
    @Override
    public boolean handleMessage(Message message) {
        Bundle bundle = message.getData();
        String broadId = bundle == null ? null : bundle.getString("key.conversation.id");
        String state = bundle.getString("key.message.id");
        switch (message.what) {
            case MessageUiMessage.MSG_PLAY_PLAYING_AUDIO:
                hideProDlg();
                break;
            case MessageUiMessage.USERBROAD_FINISH:
                hideProDlg();
                Print.e(TAG, "state:        " + state + "\n broadId        " + broadId);
                if (state.equals("Finished") && massReceiptAdapter != null) {
                    List<MassDaobean> massDaobeans = MassDao.queryAll();
                    massReceiptAdapter.setFlag(0, 0, massDaobeans);
                    massReceiptAdapter.notifyDataSetChanged();
                }
                break;
        }


        return false;
    }
}
