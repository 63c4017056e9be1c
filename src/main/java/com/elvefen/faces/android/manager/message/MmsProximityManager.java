/*
 * Turns proximity sensor readings into dim or light requests for one registered listener. The
 * eager singleton looks up the default proximity sensor and creates the event processor only if a
 * sensor exists and the model is not gm800. registerListener stores the listener and subscribes
 * the processor at normal delay. Each reading is compared with a threshold kept in DaemonConfig
 * and forwarded as dimScreen or lightScreen until unregisterListener clears the listener and
 * unsubscribes.
 */
package com.elvefen.faces.android.manager.message;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.quarovex.freeppsdk.util.DeviceUtil;
import com.elvefen.faces.android.config.DaemonConfig;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.Print;

public class MmsProximityManager {
    
    /**
     * Created during class initialization, so Freepp.context must already be set before this class
     * is first used.
     */
    private static MmsProximityManager mInstance = new MmsProximityManager();
    
    private SensorManager           m_manager = null;
    private String                  TAG = getClass().getSimpleName();
    
    private Sensor                  m_sensor = null;
    private float                   m_maxRange = 0;
    private ProximityEventProcesser m_rrocesser = null;
    private MmsProximityListener    m_listener = null;
    
    /**
     * Uses a stored threshold that falls back to half the sensor's maximum range. For example,
     * with a 5.0 max range the threshold is 2.5, and a near reading saves it unchanged.
     */
    private class ProximityEventProcesser implements SensorEventListener {
        
        private float minProximity;
        
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Reread on every event, so a value changed in DaemonConfig takes effect on the next
            // reading.
            minProximity = DaemonConfig.getInstance().getFloat("key.proximity.value", m_maxRange / 2);
            float tmp = event.values[0];
            Print.i("ProximityManager", "proximity:" + tmp);
            // Traced with a 2.5 threshold: readings of -1 and 3.0 light the screen, while 0 and
            // 2.5 dim it.
            if (tmp < 0) {
                if(m_listener != null) {
                    m_listener.lightScreen();
                }
            } else if (tmp <= minProximity) {
                // Stores the threshold in use, not the reading: a very close reading such as 0
                // would leave later near readings above it lighting the screen.
                DaemonConfig.getInstance().put("key.proximity.value", minProximity);
                if(m_listener != null) {
                    m_listener.dimScreen();
                }
            } else {
                if(m_listener != null) {
                    m_listener.lightScreen();
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            
        }
    }
    
    public static MmsProximityManager getInstance() {
        return mInstance;
    }
    
    private MmsProximityManager() {
        m_manager = (SensorManager) Freepp.context.getSystemService(Context.SENSOR_SERVICE);
        m_sensor = m_manager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        
        String deviceModel = DeviceUtil.getDeviceModel();
        
        // Without a sensor, or on a gm800, m_rrocesser stays null, so registerListener stores the
        // listener but it never receives callbacks.
        if (m_sensor == null || deviceModel.equals("gm800")) {
            Print.w(TAG, "This device haven't proximity sensor.");
        } else {
            m_maxRange = m_sensor.getMaximumRange();
            Print.i("ProximityManager", "max range:" + m_maxRange);
            m_rrocesser = new ProximityEventProcesser();
        }
    }
    
    public void registerListener(MmsProximityListener listener) {
        m_listener = listener;
        
        if(m_rrocesser != null && m_sensor != null)
            m_manager.registerListener(m_rrocesser, m_sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
    
    public void unregisterListener() {
        m_listener = null;
        
        // Checks only the processor, which is non-null only when a sensor was found, so m_sensor
        // need not be tested here.
        if(m_rrocesser != null)
            m_manager.unregisterListener(m_rrocesser);
    }
}
