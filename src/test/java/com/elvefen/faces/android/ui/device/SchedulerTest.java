/*
 * Checks that a camera schedule opened from SchedulerActivity and saved again keeps its date and
 * time. The test seeds DeviceManager's device, robot and device-robot mapping tables and one
 * ScheduleManager schedule. It then opens the screen for the device, taps the first row and then
 * the function button, and reads the schedule back by robot id and number.
 */
package com.elvefen.faces.android.ui.device;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.DeviceSchedule;
import com.elvefen.faces.android.entity.nim.ZmerDevice;
import com.elvefen.faces.android.entity.nim.ZmerRobot;
import com.elvefen.faces.android.manager.nim.DeviceManager;
import com.elvefen.faces.android.manager.nim.ScheduleManager;
import com.elvefen.faces.android.start.AppTestRunner;
import com.elvefen.faces.android.start.StartScreens;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.ArrayList;

/** A paired camera's schedules: one opened from the list and saved again. */
@RunWith(AppTestRunner.class)
public class SchedulerTest {

    @Test
    public void anEditedScheduleSavedAgainKeepsItsTime() throws Exception {
        // The device cam-1 is mapped to robot r-cam-1, the robot id the schedule carries, so the
        // schedule belongs to this device.
        DeviceManager.getInstance().getDeviceDao().insertDevice(new ZmerDevice("cam-1", "camera", "ipc-1", "CAM0001", "Door camera"));
        ZmerRobot robot = new ZmerRobot();
        robot.setRid("r-cam-1");
        DeviceManager.getInstance().getRobotDao().insertRobot(robot);
        DeviceManager.getInstance().getDeviceRobotMappingDao().insert("cam-1", "r-cam-1");
        DeviceSchedule photo = new DeviceSchedule();
        photo.setNo(7);
        photo.setRobotId("r-cam-1");
        photo.setDeviceName("Door camera");
        photo.setAction("Take a Photo");
        // Cut to a whole minute, so the time holds no seconds or milliseconds: for example
        // 12:34:56.789 becomes 12:34:00.000, and 2 × 86400000 = 172800000 ms is then added.
        long at = System.currentTimeMillis() / 60000 * 60000 + 2 * 86400000L; // in two days, on the minute
        photo.setDateTime(at);
        photo.setPeriod(0, 0);
        photo.setGroupIdList(new ArrayList<String>());
        ScheduleManager.getInstance().insertSchedule(photo);

        Activity scheduler = StartScreens.open(SchedulerActivity.class.getName(), new Intent()
                .putExtra("key.device.id", "cam-1").putExtra("key.device.name", "Door camera"), Duration.ofSeconds(1));
        RecyclerView list = scheduler.findViewById(R.id.schedule_listview);
        // Opens the single schedule; idling 500 ms lets the edit view show before btn_function
        // saves it.
        list.getChildAt(0).performClick();
        StartScreens.idle(Duration.ofMillis(500));
        scheduler.findViewById(R.id.btn_function).performClick();

        // Robot r-cam-1 and number 7 find the row that was saved, whose time must equal the time
        // first inserted.
        assertEquals(at, ScheduleManager.getInstance().getSchedule("r-cam-1", 7).getDateTime());
    }
}
