/*
 * Lists people met through random calls, taken from locally stored records and shown through
 * RandomCallViewAdapter. The list is built once in initView: records are loaded, repeats of the
 * same pid are dropped, and the friend pids of the current profile are fetched. The same list and
 * pid set drive both the rows and the row clicks. A tap opens the friend info screen for current
 * friends, or an invitation screen otherwise. GetRandomCallHistories posts a nested JSON command
 * and, on success, keeps the server's call logs in callLogs.
 */
package com.elvefen.faces.android.ui.mms.makefriend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.http.HttpApi;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.ui.contact.FriendInfoActivity;
import com.elvefen.faces.android.ui.contact.FriendInvitationActivity;
import com.elvefen.faces.android.ui.mms.makefriend.Dao.RandomCallInfoDao;
import com.elvefen.faces.android.ui.mms.makefriend.Dao.RandomCallInfoManage;
import com.elvefen.faces.android.ui.mms.makefriend.GetRandomCallHistoriesBean.GetRandomCallHistoriesRequest;
import com.elvefen.faces.android.utility.DateUtil;
import com.elvefen.faces.android.utility.FileLog;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PeopleMetActivity extends BaseActivity {

    private final static String TAG = PeopleMetActivity.class.getSimpleName();
    private ListView mRandomList;
    /**
     * Deduplicated records, shared with the adapter, so a row position is also an index into this
     * list.
     */
    private List<RandomCallInfoDao>             randomCallInfoDaos;
    /**
     * Filled only by a response whose result type is GetRandomCallHistories.Success; null until
     * then.
     */
    private List<GetRandomCallHistoriesRequest.RspBean.ValueBeanX.RltBean.ValueBean.CallLogsBean>  callLogs;
    /**
     * Pids of the current profile's friends, fetched once in initView; rows and clicks both test
     * membership against this snapshot.
     */
    private Set<String>                         currentFriendPidList;
    
    /**
     * Sorts newest first: a later entity2 gives a positive result, which puts entity after it. For
     * example, timestamps 1000 for entity and 2000 for entity2 give 1000, so entity2 comes first.
     */
    public class order implements Comparator<RandomCallInfoDao> {
        @Override
        public int compare(RandomCallInfoDao entity, RandomCallInfoDao entity2) {
            return (int) (DateUtil.convertTimeToTimestamp(entity2.getDateTime()) - DateUtil.convertTimeToTimestamp(entity.getDateTime()));
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_people_met);
        // The dialog opened here is hidden at the end of initView, once the list is bound.
        showProDlg(null);
        initView();
    }
    
    /**
     * Builds data{uid, tok, req: SIG{cid, tag, pid, cmd{GetRandomCallHistories, value{start 0,
     * limit 1000}}}}, asking for up to 1000 records from the first one.
     */
    private void GetRandomCallHistories(){
        try {
        JSONObject value = new JSONObject();
        value.put("start",0);
        value.put("limit",1000);
        JSONObject cmd = new JSONObject();
        cmd.put("type","GetRandomCallHistories");
        cmd.put("value",value);
        JSONObject value2= new JSONObject();
        value2.put("cid",Util.getClientID(Freepp.context));
        value2.put("tag",generateNextTag());
        value2.put("pid",Util.getCurrentProfileId());
        value2.put("cmd",cmd);
        JSONObject sig = new JSONObject();
        sig.put("type","SIG");
        sig.put("value",value2);
        JSONObject data = new JSONObject();
        // A missing user id or token is sent as an empty string rather than left out.
        data.put("uid",Freepp.getConfig().getString("key.user.id",""));
        data.put("tok",Freepp.getConfig().getString("key.token",""));
        data.put("req",sig);
        request(data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private void request(String str){
        // The request is tagged with this activity, and its JSON string is sent as the POST body.
        OkGo.<String>post(Freepp.convertUrlByForceUseHttp(HttpApi.ROOT_REQUEST))
                .tag(this)
                .upJson(str)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // The dialog is hidden first on both the success and error paths, whatever
                        // the response holds.
                        hideProDlg();
                        GetRandomCallHistoriesRequest getRandomCallHistoriesRequest = new Gson().fromJson(response.body(), GetRandomCallHistoriesRequest.class);
                        // The response counts as success only when the outer type is SIG and the
                        // result type is GetRandomCallHistories.Success. Either mismatch shows the
                        // same toast as a network error and writes a log line.
                        if ("SIG".equals(getRandomCallHistoriesRequest.getRsp().getType())) {
                            if ("GetRandomCallHistories.Success".equals(getRandomCallHistoriesRequest.getRsp().getValue().getRlt().getType())) {
                                callLogs=getRandomCallHistoriesRequest.getRsp().getValue().getRlt().getValue().getCallLogs();
                            } else {
                                Toast.makeText(PeopleMetActivity.this,R.string.STRID_999_101,Toast.LENGTH_SHORT).show();
                                FileLog.log(TAG,"GetRandomCallHistories异常:  "+response.getException());
                            }
                        } else {
                            Toast.makeText(PeopleMetActivity.this,R.string.STRID_999_101,Toast.LENGTH_SHORT).show();
                            FileLog.log(TAG,"GetRandomCallHistories异常2:  "+response.getException());
                        }
                    }
                    
                    @Override
                    public void onError(Response<String> response) {
                        hideProDlg();
                        Toast.makeText(PeopleMetActivity.this,R.string.STRID_999_101,Toast.LENGTH_SHORT).show();
                        FileLog.log(TAG,"GetRandomCallHistories失败:  "+response.getException());
                    }
                });
    }
    
    
    private void initView() {
        ((RelativeLayout) findViewById(R.id.rl_title_bar)).setBackgroundColor(ThemeUtils.getColorByIndex());
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        //根据pid分组,排除重复
        randomCallInfoDaos= RandomCallInfoManage.queryAll();
        // For each kept record i, scans backwards from the end and removes any later record with
        // the same pid. Scanning backwards keeps the indexes still to be visited valid after a
        // removal. For example, pids A,B,A,C,B become A,B,C,B at i=0 and A,B,C at i=1, so the
        // first occurrence is kept.
        for(int i=0;i<randomCallInfoDaos.size();i++){
            for(int j=randomCallInfoDaos.size()-1;j>i;j--){
                if(randomCallInfoDaos.get(i).getPid().equals(randomCallInfoDaos.get(j).getPid())){
                    randomCallInfoDaos.remove(j);
                }
            }
        }
        
        Print.e(TAG, "build: "+randomCallInfoDaos);
        mRandomList = (ListView)findViewById(R.id.random_listView);
        currentFriendPidList=NIMFriendManager.getInstance().getCurrentFriendPidList(Util.getCurrentProfileId());
        RandomCallViewAdapter adapter=new RandomCallViewAdapter(this,randomCallInfoDaos,currentFriendPidList);
        mRandomList.setAdapter(adapter);
        // Closes the dialog opened in onCreate.
        hideProDlg();
        
        mRandomList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position is used directly as an index because the adapter renders this
                // same list.
                RandomCallInfoDao entity = randomCallInfoDaos.get(i);
                jumpAdd(entity,currentFriendPidList);
            }
        });
    }

    /**
     * Decides the target screen by whether the record's pid is in the friend set.
     */
    private void jumpAdd(RandomCallInfoDao randomCall,Set<String> currentFriendPidList){
        if (currentFriendPidList.contains(randomCall.getPid())){
            List<FriendProfile> list = NIMFriendManager.getInstance().queryAllFriendsProfile(Util.getCurrentProfileId());
            FriendProfile friend = null;
            // Keeps the last profile with a matching pid; if none matches, friend stays null and
            // null goes into the Profile extra.
            for (int i=0;i<list.size();i++){
                if (list.get(i).getPid().equals(randomCall.getPid())){
                    friend=list.get(i);
                }
            }
            Intent intent=new Intent(this, FriendInfoActivity.class); //activity跳轉
            intent.putExtra("Profile",friend);
            startActivity(intent);
        }else {
            // A non-friend has no stored profile, so one is assembled from the record's pid, name,
            // country and avatar URL before the sort key is generated.
            FriendProfile friend=new FriendProfile();
            friend.setPid(randomCall.getPid());
            friend.setName(randomCall.getName());
            friend.setLocale(randomCall.getCountry());
            friend.setAvatarUrl(randomCall.getUrl());
            friend.generateSortKey();
            Intent intent = new Intent(this,FriendInvitationActivity.class);
            Bundle bundle = new Bundle();
            // Asks the invitation screen to treat the profile as a search result found by
            // nickname.
            bundle.putString("method","search");
            bundle.putString("sourceType", "nickname");
            bundle.putParcelable("remoteProfile", friend);
            FileLog.log(TAG,"ITEM點擊-----friend:   "+friend);
            intent.putExtras(bundle);
            startActivity(intent);

        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Calls finish explicitly after the default back handling.
        finish();
    }
}
