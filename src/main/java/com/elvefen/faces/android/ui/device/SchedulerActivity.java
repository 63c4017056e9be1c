/*
 * Hosts the schedule screens for one device and switches between a list fragment and an add
 * fragment in frag_container. mCurrentState follows whichever of the two fragments last reported
 * itself resumed through onFragmentChanged. The title and function button are redrawn from that
 * state. On the list screen the function button opens the add screen. On the add screen it asks
 * the fragment for its result and, if there is no error, stores the schedule, resets its alarm and
 * goes back. The add fragment is pushed on the back stack, so back returns to the list.
 */
package com.elvefen.faces.android.ui.device;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.DeviceSchedule;
import com.elvefen.faces.android.manager.nim.ScheduleManager;
import com.elvefen.faces.android.system.AlarmClockReceiver;
import com.elvefen.faces.android.ui.base.BaseFragment;
import com.elvefen.faces.android.ui.base.BaseFragmentActivity;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.ThemeUtils;

public class SchedulerActivity extends BaseFragmentActivity implements View.OnClickListener,
        BaseFragment.OnFragmentChanged {
    
    public static final String TAG = "SchedulerActivity";
    
    private ImageButton mBtnBack;
    private ImageButton mBtnFunc;
    private TextView mTitleView;
    
    private FrameLayout mContainer;
    
    private String mDeviceName;
    private String mDeviceId;
    
    /**
     * A value of 0 means the add screen starts without a schedule number. Any other value is
     * passed to the add fragment as the number of an existing schedule.
     */
    private int mSelectedNum = 0;
    
    public static final String DATA_KEY_SCHEDULE_NUM = "data.key.schedule.num";
    
    /**
     * Two screen states: STATE_LIST is the schedule list and STATE_ADD is the add screen. The
     * function button and the title are chosen by them.
     */
    private static final int STATE_LIST = 0x11;
    private static final int STATE_ADD = 0x12;
    
    private int mCurrentState = STATE_LIST;
    public static final String TAG_SCHEDULE_LIST = "schedule.list";
    public static final String TAG_SCHEDULE_ADD = "schedule.add";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scheduler);
        
        initView();
        
        // Runs after initView because it draws into mBtnFunc and mTitleView. getBundle must run
        // before setupFragment so the fragment receives the device name and id.
        setupViews();
        
        getBundle();
        
        setupFragment(mCurrentState);
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
    }
    
    @Override
    public void onClick(View v) {
        
        switch (v.getId()) {
        case R.id.btn_back:
            // The views are redrawn here only when more than one back-stack entry exists. Then
            // onBackPressed pops the top entry or closes the activity.
            if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                setupViews();
            }
            onBackPressed();
            break;
        case R.id.btn_function:
            if (mCurrentState == STATE_LIST) {
                setupFragment(STATE_ADD);
            } else if (mCurrentState == STATE_ADD) {
                Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_SCHEDULE_ADD);
                // The add fragment's result is read through IScheduleAddResult. If the fragment
                // under the tag does not implement it, the click does nothing.
                if (f instanceof IScheduleAddResult) {
                    IScheduleAddResult result = (IScheduleAddResult) f;
                    // A non-zero error code keeps the user on the add screen behind an alert, and
                    // nothing is saved.
                    if (result.getError() != 0) {
                        showAlertDialogWithOK("Alert", "Wrong Time!!!", null);
                        return;
                    } else {
                        DeviceSchedule schedule = result.getResult();
                        Print.d(TAG, "[DeviceSchedule]" + schedule.toString());
                        
                        ScheduleManager.getInstance().insertSchedule(schedule);
                        // The schedule's alarm is stopped before it is set, so a schedule saved
                        // again is not left with its old alarm.
                        AlarmClockReceiver.stopAlarm(schedule);
                        AlarmClockReceiver.setAlarm(schedule);
                        // Going back pops the add fragment. The list fragment then resumes and
                        // reloads, so the saved schedule appears.
                        onBackPressed();
                    }
                }
            }
            break;
        default:
            break;
        }
    }
    
    @Override
    public void switchFragment(String mode, Bundle bundle) {
        switch (mode) {
        case TAG_SCHEDULE_LIST:
            break;
        case TAG_SCHEDULE_ADD:
            // The number comes from the list fragment's row tap and is read before the add
            // fragment is created, so setupFragment can pass it on.
            mSelectedNum = bundle.getInt(SchedulerActivity.DATA_KEY_SCHEDULE_NUM);
            setupFragment(STATE_ADD);
            break;
        default:
            break;
        }
    }
    
    /**
     * Error code for a wrong time. Any non-zero error makes onClick show the alert instead of
     * saving.
     */
    public static final int ERROR_ADD_WRONG_TIME = -10;
    
    /**
     * Contract that the add screen's fragment implements so onClick can check for an error and get
     * the schedule to save.
     */
    public static interface IScheduleAddResult {
        int getError();
        
        DeviceSchedule getResult();
    }
    
    @Override
    public void onFragmentChanged(String tag, boolean isResume) {
        // Pauses are ignored. The state changes only when a fragment resumes.
        if (!isResume) {
            return;
        }
        
        switch (tag) {
        case TAG_SCHEDULE_LIST:
            mCurrentState = STATE_LIST;
            // Returning to the list clears the selected number, so the next add starts without a
            // schedule number.
            mSelectedNum = 0;
            break;
        case TAG_SCHEDULE_ADD:
            mCurrentState = STATE_ADD;
            break;
        default:
            
            break;
        }
        
        setupViews();
    }
    
    private void initView() {
        mTitleView = (TextView) findViewById(R.id.tv_title);
        mBtnBack = (ImageButton) findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);
        
        mBtnFunc = (ImageButton) findViewById(R.id.btn_function);
        mBtnFunc.setVisibility(View.VISIBLE);
        mBtnFunc.setBackgroundDrawable(null);
        mBtnFunc.setOnClickListener(this);
        
        mContainer = (FrameLayout) findViewById(R.id.frag_container);
        
    }
    
    private void getBundle() {
        mDeviceName = getIntent().getStringExtra("key.device.name");
        mDeviceId = getIntent().getStringExtra("key.device.id");
    }
    
    private void setupFragment(int state) {
        BaseFragment f;
        if (state == STATE_LIST) {
            
            f = new ScheduleListFragment();
            f.setOnFragmentChangedListener(this);
            ((ScheduleListFragment) f).setDevice(mDeviceName, mDeviceId);
            // The list fragment is not added to the back stack, so back from the list leaves the
            // activity.
            getSupportFragmentManager().beginTransaction().replace(R.id.frag_container, f, "schedule.list").commit();
            
        } else if (state == STATE_ADD) {
            f = new AddScheduleFragment();
            f.setOnFragmentChangedListener(this);
            ((AddScheduleFragment) f).setDevice(mDeviceName, mDeviceId);
            // setScheduleNum is called only for a non-zero number, so a new schedule is started
            // when the user adds from the list button.
            if (mSelectedNum != 0) {
                ((AddScheduleFragment) f).setScheduleNum(mSelectedNum);
            }
            
            getSupportFragmentManager().beginTransaction().replace(R.id.frag_container, f, "schedule.add")
                    .addToBackStack(TAG_SCHEDULE_ADD).commit();
            
            // mCurrentState still holds the earlier state here. The check icon and title appear
            // once the add fragment resumes and onFragmentChanged sets STATE_ADD.
            setupViews();
        }
        
    }
    
    private void setupViews() {
        // The list state shows a menu icon and the title "Schedule List". The add state shows a
        // checkmark and the title "Add schedule". Any other value leaves the views unchanged.
        if (mCurrentState == STATE_LIST) {
            Drawable normal = ContextCompat.getDrawable(this, R.drawable.btn_menu_n);
            Drawable pressed = ContextCompat.getDrawable(this, R.drawable.btn_menu_p);
            StateListDrawable selector = ThemeUtils.newSelector(normal, pressed, pressed, normal);
            
            mBtnFunc.setImageDrawable(selector);
            mTitleView.setText("Schedule List");
        } else if (mCurrentState == STATE_ADD) {
            Drawable drawableFuncNormal = ContextCompat.getDrawable(this, R.drawable.login_ico_checkmark);
            Drawable drawableFuncFocused = ContextCompat.getDrawable(this, R.drawable.login_ico_checkmark);
            StateListDrawable drawableFuncSelector = ThemeUtils.newSelector(drawableFuncNormal, drawableFuncFocused,
                    drawableFuncFocused, drawableFuncNormal);
            mBtnFunc.setImageDrawable(drawableFuncSelector);
            mTitleView.setText("Add schedule");
        }
    }
    
}
