/*
 * Runs the same URL rules for browser address bars. Each matchURL report starts its own
 * SafeBrowsingAsyncTask with a new LionicAdapter to get the URL's cloud group IDs. When the task
 * finishes, onPostExecute passes the IDs to URLFilterService.redirectIfFiltered with the reporting
 * package as the browser to reopen.
 */
package com.elvefen.faces.android.service;

import com.ralsavo.safebrowsing.sdk.service.SafeBrowsingAsyncTask;
import com.ralsavo.safebrowsing.sdk.service.UrlFilterAccessibilityServiceAdapter;

/**
 * The URL filter from Android 6 on (SyncUpSettingsService starts it, the settings screen stops it):
 * the safe browsing SDK's accessibility adapter reports what a browser's address bar shows, the
 * cloud check and the stored rules decide as in URLFilterService.
 */
public class UrlFilterAccessibilityService extends UrlFilterAccessibilityServiceAdapter {

    @Override
    public void matchURL(final String packageName, final String url) {
        new SafeBrowsingAsyncTask(this, new URLFilterService.LionicAdapter(), false) {
            @Override
            protected void onPostExecute(Integer[] groupIDs) {
                // The returned redirect page is ignored here; the redirect itself is started
                // inside redirectIfFiltered.
                URLFilterService.redirectIfFiltered(UrlFilterAccessibilityService.this, packageName, url, groupIDs);
            }
        }.execute(url);
    }
}
