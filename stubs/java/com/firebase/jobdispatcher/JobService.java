// Stand-in for Firebase JobDispatcher's JobService (not served here): a plain Service; no dispatcher
// schedules jobs, so onStartJob runs only when something in the app calls it.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public IBinder onBind(Intent intent) {
        // Null here; the library's JobService returns its own binder.
        return null;
    }
}
