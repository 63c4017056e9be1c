/*
 * Runs a one-shot timer on its own thread: start launches a fresh thread, which waits mWaitTime
 * milliseconds on this object's monitor and then calls the listener's wakeUp on that background
 * thread. stop interrupts the thread, so the wait ends in InterruptedException and wakeUp is
 * skipped. start stops any earlier thread first, so this instance tracks at most one timer thread
 * at a time.
 */
package com.quarovex.freeppmobile.android.utility;

public class WaitTimeNoticeThread implements Runnable{
    public interface WakeUpNotifyListener{
        void wakeUp();
    }

    private String TAG = getClass().getSimpleName();
    private WakeUpNotifyListener mListener;
    private Thread mThread;
    /**
     * Default wait in milliseconds, that is 20 seconds.
     */
    private long mWaitTime = 20000;
    
    public void setListener(WakeUpNotifyListener listener){
        mListener = listener;
    }
    
    /**
     * 设置唤醒等待时间
     * @param time
     */
    public void setWaitTime(long time){
    	mWaitTime = time;
    }
    
    /**
     * 是否正在运行
     * @return boolean true 线程正在运行, false 线程未运行
     */
    public boolean isRuning(){
    	return mThread == null ? false : mThread.isAlive();
    }

    /**
     * 开始执行等待线程
     */
    public void start(){
        if(mThread != null){
            stop();
        }
        mThread = new Thread(this);
        mThread.start();
    }
    
    public void stop(){
        if(mThread != null){
            mThread.interrupt();
            mThread = null;
        }
    }
    
    @Override
    public void run() {
        Thread thread = Thread.currentThread();
        if (!thread.isInterrupted()) {
            synchronized (this) {
                try {
                    Print.d(TAG, "run waittime = " + mWaitTime);
                    wait(mWaitTime);
                    if(mListener != null){
                        mListener.wakeUp();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
