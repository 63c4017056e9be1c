/*
 * Shows the schedules of one device's main robot in a RecyclerView and handles taps on its rows.
 * setDevice must be called before the fragment resumes, because onResume reads the robot id from
 * the device it looked up. Each resume tells the host that this fragment is active and reloads the
 * schedules on a background task. Tapping a row's delete view removes the schedule from
 * ScheduleManager and stops its alarm. Tapping anywhere else on a row asks the host to open the
 * add screen for that schedule's number.
 */
package com.elvefen.faces.android.ui.device;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.BaseDevice;
import com.elvefen.faces.android.entity.nim.DeviceSchedule;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.ScheduleManager;
import com.elvefen.faces.android.system.AlarmClockReceiver;
import com.elvefen.faces.android.ui.base.BaseFragment;
import com.elvefen.faces.android.utility.Print;

import java.util.List;

public class ScheduleListFragment extends BaseFragment implements DeviceScheduleAdapter.OnRecyclerViewItemClickListener {

    public static final String TAG = "ScheduleListFragment";

    private RecyclerView mScheduleListView;
    private RecyclerView.LayoutManager mLayoutManager;
    private String mDeviceName;
    /**
     * Replaced on every load by the list from ScheduleManager, and shortened in place when a
     * delete succeeds.
     */
    private List<DeviceSchedule> mData;
    /**
     * Looked up by id in setDevice. onResume needs it to get the main robot's id.
     */
    private BaseDevice mDevice;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_device_schedule, container, false);
        initView(v);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Print.d(TAG, "[OnAttach]");
    }

    @Override
    public void onResume() {
        super.onResume();
        Print.d(TAG, "[onResume]");
        // Reports this fragment's tag as resumed so the host can switch its state, title and
        // button. onPause reports the same tag as paused.
        notifyFragmentChanged(getTag(), true);
        // The list is reloaded on every resume, so a schedule saved on the add screen shows up
        // when back returns here.
        new QuerySchedulesTask().execute(mDevice.getMainRobot().getRid());
    }

    @Override
    public void onPause() {
        super.onPause();
        notifyFragmentChanged(getTag(), false);
    }

    @Override
    public void onItemClick(View view, int position) {

        if (view.getId() == R.id.schedule_delete) {
            // position indexes mData, the same list the adapter was built from.
            DeviceSchedule schedule = mData.get(position);
            // The alarm is stopped and the row removed only when the delete affects at least one
            // stored row. A result of 0 leaves the list unchanged.
            if (ScheduleManager.getInstance().deleteSchedule(schedule.getRobotId(), schedule.getNo()) > 0) {
                AlarmClockReceiver.stopAlarm(schedule);
                mData.remove(schedule);
                mScheduleListView.getAdapter().notifyDataSetChanged();
            }
        } else {
            Bundle bundle = new Bundle();
            // The schedule number travels in the bundle to the host, which passes it to the add
            // fragment so it can load that schedule.
            bundle.putInt(SchedulerActivity.DATA_KEY_SCHEDULE_NUM, mData.get(position).getNo());
            switchFragment(SchedulerActivity.TAG_SCHEDULE_ADD, bundle);
        }

    }

    private class QuerySchedulesTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // A new adapter is built from the freshly loaded mData and set on the list after each
            // load.
            DeviceScheduleAdapter adapter = new DeviceScheduleAdapter(mData, ScheduleListFragment.this);
            mScheduleListView.setAdapter(adapter);
        }

        @Override
        protected Void doInBackground(String... params) {

            String rid = params[0];
            // mData is assigned on the background thread and first read in onPostExecute.
            mData = ScheduleManager.getInstance().getSchedules(rid);
            return null;
        }
    }

    public void setDevice(String deviceName, String deviceId) {
        // The device comes from DeviceManager by id. The name is stored as given.
        mDevice = DeviceManager.getInstance().getDevice(deviceId);
        mDeviceName = deviceName;
    }

    private void initView(View v) {
        mScheduleListView = (RecyclerView) v.findViewById(R.id.schedule_listview);
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mScheduleListView.setLayoutManager(mLayoutManager);
        mScheduleListView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration deco = new DividerItemDecoration(mScheduleListView.getContext(),
                DividerItemDecoration.VERTICAL);
        mScheduleListView.addItemDecoration(deco);
    }

}
