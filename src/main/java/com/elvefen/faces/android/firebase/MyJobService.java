/*
 * Firebase JobDispatcher job that only logs when it starts and does no work.
 */
package com.elvefen.faces.android.firebase;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.elvefen.faces.android.utility.Print;

public class MyJobService extends JobService {

    private static final String TAG = "MyJobService";

    @Override
    public boolean onStartJob(final JobParameters params) {
        Print.d(TAG, "Performing long running task in scheduled job");
        // Returning false tells the dispatcher that the job has finished and no background work
        // remains.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false asks the dispatcher not to reschedule the job when it is stopped.
        return false;
    }
}
