// Stand-in for Firebase JobDispatcher (not served here): what a scheduled job is started with.
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();

    String getService();
}
