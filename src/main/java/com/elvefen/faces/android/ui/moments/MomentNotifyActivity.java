/*
 * Shows the list of moment notifications (timeline events) and pages through them in batches of
 * retrieveCount. onCreate builds the views, starts a HandlerThread and posts the first database
 * read. The worker fills m_tmpList and the friend name map, then messages UIHandler on the main
 * thread, which copies the batch into notificationList, the list the adapter renders. Tapping the
 * footer posts further reads that use the current list size as offset; once paging ends, the
 * footer is removed and destroyBackground stops the worker. Leaving the screen or confirming Clear
 * marks events read through MomentsManager.
 */
package com.elvefen.faces.android.ui.moments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.entity.nim.TimeLineEvent;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.manager.message.MomentManagerUiMessage;
import com.elvefen.faces.android.manager.message.nim.MomentPushMessage;
import com.elvefen.faces.android.manager.nim.NIMFriendManager;
import com.elvefen.faces.android.ui.base.BaseActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;
import com.elvefen.faces.android.utility.Util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class MomentNotifyActivity extends BaseActivity implements Handler.Callback
{
    public static final String                  TAG                        = MomentNotifyActivity.class.getSimpleName();

    /**
     * Backing list shared by reference with the adapter; it is modified only from main-thread
     * code, each time followed by notifyDataSetChanged.
     */
    private LinkedList<TimeLineEvent>           notificationList;

    private MomentNotifyListAdapter             m_dataAdapter;

    private ListView                            m_momentNotifyListView;

    /**
     * Friend id to display name, shared with the adapter and refilled by loadNameMap on the worker
     * thread.
     */
    private Map<String, String>                 m_nameMap;

    private RelativeLayout                      rlTitleBar;

    private View                                m_footView;
    private View                                m_notify_more;

    /**
     * Page size for every "more" request, and also the threshold that decides how the first read
     * is sized.
     */
    private int                                 retrieveCount              = 10;
    // FMN 一次拉取的条数

    private int                                 unreadCount                = 0;

    /**
     * Message codes sent from the worker to UIHandler: first batch loaded, another page loaded,
     * and no further rows.
     */
    private int                                 GotDisplayMomentFmn        = 1;

    private int                                 GotMoreDisplayMomentFmn    = 2;

    private int                                 NoMoreDisplayMomentFmn     = 3;

    /**
     * Hand-off lists written by worker tasks and read by UIHandler after the matching message
     * arrives; each new task overwrites them.
     */
    private LinkedList<TimeLineEvent>           m_tmpList;
    private LinkedList<TimeLineEvent>           m_tmpMoreList;

    private TextView                            m_tv_background;

    private UIHandler                           m_uiHandler                = null;

    private HandlerThread                       m_workThread               = null;

    private Handler                             m_workHandler              = null;

    private AlertDialog    m_freeppAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.moment_notify_activity);

        // Order matters: initComponents creates the list view and adapter that initBackground
        // hides and the handlers use, and the worker must exist before the first read is posted.
        initComponents();

        initBackground();

        getDisplayMomentNotifyInBackground();

        // While m_tmpList is still null this returns at once; the first batch reaches the screen
        // when UIHandler receives GotDisplayMomentFmn.
        initializeData();

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Drops pending reads and stops the worker looper; both may already be null if
        // destroyBackground ran earlier.
        if (m_workHandler != null)
            m_workHandler.removeCallbacksAndMessages(null);
        if (m_workThread != null)
            m_workThread.quit();

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Each time the screen goes to the background, the events are marked read in
        // MomentsManager.
        MomentsManager.getInstance().updateTimelineEventToRead();

    }

    private void initComponents()
    {
        notificationList = new LinkedList<TimeLineEvent>();
        m_nameMap = new HashMap<String, String>();

        View back = findViewById(R.id.btn_back);
        back.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        rlTitleBar = (RelativeLayout) findViewById(R.id.rl_navigation_bar);
        rlTitleBar.setBackgroundColor(ThemeUtils.getColorByIndex());

        findViewById(R.id.tv_clear).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {

                // Clear asks for confirmation first. Only the positive button marks events read
                // and empties the visible list; the negative button does nothing.
                showAlertDialogWithOKAndCancel(getString(R.string.STRID_067_037),
                        getString(R.string.STRID_067_038), new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                MomentsManager.getInstance().updateTimelineEventToRead();

                                notificationList.clear();

                                m_dataAdapter.notifyDataSetChanged();
                            }
                        }, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        });
            }
        });

        m_tv_background = (TextView) findViewById(R.id.tv_background);

        m_dataAdapter = new MomentNotifyListAdapter(this, notificationList, m_nameMap);

        // Read once at creation; the paging logic and the footer label compare the list size
        // against this count.
        unreadCount = MomentsManager.getInstance().getDisplayTimelineEventCount();

        m_momentNotifyListView = (ListView) findViewById(R.id.lv_moment_notify);

        // add footer
        m_footView = getLayoutInflater().inflate(R.layout.moment_notify_more, null);
        // The footer is inflated without a parent; only its rl_notify_more child is added and made
        // clickable, while m_footView is kept so tv_more can be found later.
        m_notify_more = m_footView.findViewById(R.id.rl_notify_more);
        m_momentNotifyListView.addFooterView(m_notify_more);

        m_notify_more.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Each tap posts another page request; after destroyBackground the worker handler
                // is null and taps have no effect.
                getMoreDisplayMomentNotifyInBackground();

            }
        });

        m_momentNotifyListView.setAdapter(m_dataAdapter);
    }

    private void loadNameMap()
    {
        // Rebuilds the shared map from the current profile's friends, keyed by friend id, with the
        // name or alias from Util as value; clearing first drops friends that are no longer
        // present.
        Map<String, FriendProfile> friends = NIMFriendManager.getInstance().getCurrentFriendProfiles(
                Util.getCurrentProfileId());
        m_nameMap.clear();
        for (Map.Entry<String, FriendProfile> frendinfo : friends.entrySet())
        {
            String _friendID = frendinfo.getKey();
            FriendProfile _frindProfile = frendinfo.getValue();

            String _friendname = Util.getNameOrAlias(_frindProfile.getPid(), Util.getCurrentProfileId());

            m_nameMap.put(_friendID, _friendname);
        }
    }

    private void initBackground()
    {
        // The screen starts with the placeholder text shown and the list hidden, and UIHandler
        // swaps them when the first batch arrives. The single HandlerThread runs all database
        // reads in order, so a second page request waits behind the first.
        m_tv_background = (TextView) findViewById(R.id.tv_background);
        m_tv_background.setVisibility(View.VISIBLE);
        m_momentNotifyListView.setVisibility(View.GONE);

        m_uiHandler = new UIHandler(this);
        m_workThread = new HandlerThread("getDisplayMomentFMN");
        m_workThread.start();
        m_workHandler = new Handler(m_workThread.getLooper());
    }

    /**
     * Runs once paging is finished. It stops the worker and nulls its handler so that both
     * background methods skip posting, then releases the hand-off lists.
     */
    private void destroyBackground()
    {
        if (m_workHandler != null)
            m_workHandler.removeCallbacksAndMessages(null);
        if (m_workThread != null)
            m_workThread.quit();

        m_workHandler = null;
        m_workThread = null;

        if (m_tmpList != null && m_tmpList.size() > 0)
        {
            m_tmpList.clear();
        }
        m_tmpList = null;
        if (m_tmpMoreList != null && m_tmpMoreList.size() > 0)
        {
            m_tmpMoreList.clear();
        }
        m_tmpMoreList = null;
    }

    private void getDisplayMomentNotifyInBackground()
    {
        Runnable task = new Runnable()
        {

            @Override
            public void run()
            {
                // Sizing of the first read: with at least retrieveCount unread events, or with
                // none, the manager's default read is used. With 1 to retrieveCount-1 unread,
                // exactly that many are read, e.g. 4 unread fetches 4.
                if (unreadCount >= retrieveCount)
                    m_tmpList = (LinkedList<TimeLineEvent>) MomentsManager.getInstance()
                            .getDisplayTimelineEvent();
                else if (unreadCount > 0)
                    m_tmpList = (LinkedList<TimeLineEvent>) MomentsManager.getInstance()
                            .getDisplayTimelineEvent(unreadCount);
                else
                    m_tmpList = (LinkedList<TimeLineEvent>) MomentsManager.getInstance()
                            .getDisplayTimelineEvent();

                // Names are loaded on the worker before the message is sent, so the adapter has
                // them when the first rows are drawn.
                loadNameMap();

                Message.obtain(m_uiHandler, GotDisplayMomentFmn).sendToTarget();
            }
        };

        if (m_workHandler != null)
            m_workHandler.post(task);
    }

    private void getMoreDisplayMomentNotifyInBackground()
    {
        Runnable task = new Runnable()
        {

            @Override
            public void run()
            {
                if(m_tmpMoreList!=null&&m_tmpMoreList.size()>0)
                    m_tmpMoreList.clear();
                
                int requestCount = 0;

                // While unread rows remain, the remainder modulo retrieveCount is fetched first,
                // with 0 meaning a full batch. E.g. 25 unread and 10 shown gives (25-10)%10 = 5
                // rows; 30 unread and 10 shown gives 20%10 = 0, so 10 rows. Once the list has
                // reached the unread count, full batches follow.
                if (notificationList.size() < unreadCount)
                {
                    int lastCount = (unreadCount - notificationList.size()) % retrieveCount;
                    if (lastCount == 0)
                        lastCount = retrieveCount;
                    requestCount = lastCount;
                }
                else
                {
                    requestCount = retrieveCount;
                }

                // The offset is the number of rows already shown, so each page continues where the
                // list ends.
                m_tmpMoreList = (LinkedList<TimeLineEvent>) MomentsManager.getInstance()
                        .getDisplayTimelineEvent(requestCount, notificationList.size());

                // A null or empty result ends paging through NoMoreDisplayMomentFmn.
                if(m_tmpMoreList!=null&&m_tmpMoreList.size()>0)
                {
                    Message.obtain(m_uiHandler, GotMoreDisplayMomentFmn).sendToTarget();
                }
                else
                {
                    Message.obtain(m_uiHandler, NoMoreDisplayMomentFmn).sendToTarget();
                }
            }
        };

        if (m_workHandler != null)
            m_workHandler.post(task);
    }

    private void initializeData()
    {
        // With nothing loaded, the current list is left untouched.
        if (m_tmpList == null || m_tmpList.size() == 0)
        {
            // fmn is empty
            return;
        }

        notificationList.clear();

        // Events without a moment id are dropped, so the list can be shorter than m_tmpList.
        for (int i = 0; i < m_tmpList.size(); i++)
        {
            if (m_tmpList.get(i).getMnt_id() != null)
            {
                notificationList.add(m_tmpList.get(i));
            }
        }

        m_dataAdapter.notifyDataSetChanged();
    }

    private void clearFMN()
    {
        if (notificationList != null)
        {
            notificationList.clear();
        }
        m_dataAdapter.notifyDataSetChanged();
    }

    /**
     * Created on the main thread with that thread's looper, so handleMessage runs there. It holds
     * the activity only weakly, so a message that arrives after the activity has been collected is
     * ignored.
     */
    private static class UIHandler extends Handler
    {

        private WeakReference<MomentNotifyActivity> refActivity;

        public UIHandler(MomentNotifyActivity momentNotifyActivity)
        {
            refActivity = new WeakReference<MomentNotifyActivity>(momentNotifyActivity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            MomentNotifyActivity mactivity = refActivity.get();
            if (mactivity != null)
            {
                if (msg.what == mactivity.GotDisplayMomentFmn)
                {
                    mactivity.m_momentNotifyListView.setVisibility(View.VISIBLE);
                    mactivity.m_tv_background.setVisibility(View.GONE);

                    mactivity.initializeData();

                    // An empty first batch means there is nothing to page, so the footer is
                    // removed and the worker stops.
                    if (mactivity.m_tmpList.size() == 0)
                    {
                        // delete more layout
                        mactivity.m_momentNotifyListView.removeFooterView(mactivity.m_notify_more);
                        mactivity.destroyBackground();
                    }
                }
                else if (msg.what == mactivity.GotMoreDisplayMomentFmn)
                {
                    mactivity.notificationList.addAll(mactivity.m_tmpMoreList);

                    // A short page ends paging only once the list has grown past the unread count;
                    // a short page while still inside the unread rows keeps the footer.
                    if ((mactivity.m_tmpMoreList.size() < mactivity.retrieveCount)
                            && mactivity.notificationList.size() > mactivity.unreadCount)
                    {
                        // delete more layout
                        mactivity.m_momentNotifyListView.removeFooterView(mactivity.m_notify_more);
                        mactivity.destroyBackground();
                    }
                }
                else if (msg.what == mactivity.NoMoreDisplayMomentFmn)
                {
                    mactivity.m_momentNotifyListView.removeFooterView(mactivity.m_notify_more);
                    mactivity.destroyBackground();
                }

                // The footer label depends only on whether the number of shown rows equals the
                // unread count exactly; any other size selects the other text.
                if (mactivity.notificationList.size() == mactivity.unreadCount)
                {
                    TextView tv_more = (TextView) mactivity.m_footView.findViewById(R.id.tv_more);
                    tv_more.setText(R.string.STRID_067_055);
                }
                else
                {
                    TextView tv_more = (TextView) mactivity.m_footView.findViewById(R.id.tv_more);
                    tv_more.setText(R.string.STRID_067_033);
                }
                mactivity.m_dataAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Handler.Callback entry for manager notifications. It only refreshes the adapter, and returns
     * false so the message is not treated as consumed.
     */
    @Override
    public boolean handleMessage(Message msg)
    {

        switch (msg.what)
        {
            // Codes come from the senders of these messages; WHAT_MOMENTS_REFRESH carries an id in
            // obj, and only a match with the current profile refreshes.
            case MomentPushMessage.GET_TIMELINES:
                Print.i(TAG, "-------------------GET_TIMELINES---------------------");
                m_dataAdapter.notifyDataSetChanged();
                break;
                
            case MomentManagerUiMessage.WHAT_MOMENTS_REFRESH:
                Print.i(TAG, "-------------------WHAT_MOMENTS_REFRESH---------------------");
                // obj must be non-null for this message, since toString is called on it directly.
                String momentId = msg.obj.toString();
                if (!TextUtils.isEmpty(momentId) && momentId.equals(Util.getCurrentProfileId()))
                {
                    m_dataAdapter.notifyDataSetChanged();
                }
                break;

            default:
                break;
        }
        return false;
    }
}
