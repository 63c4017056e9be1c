/*
 * Watches browser history for pages covered by the stored URL rules and reopens the browser on the
 * rule's redirect page. onCreate registers one content observer per observer type, and they all
 * share one Handler and one license adapter. An observer reports a visited URL, with the cloud
 * group IDs it got, through matchProcess. That call passes the type's first package name to
 * redirectIfFiltered, which the accessibility service also calls. observers is indexed by enum
 * ordinal, so onDestroy unregisters exactly the observers onCreate built.
 */
package com.elvefen.faces.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.elvefen.faces.android.bean.sharePref.UrlBlockStateBean;
import com.elvefen.faces.android.utility.PrefUtility;
import com.google.gson.Gson;
import com.ralsavo.safebrowsing.sdk.service.UrlFilterContentObserver;
import com.ralsavo.safebrowsing.sdk.util.UrlFilterMatchProcess;
import com.ralsavo.utility.SCS;
import com.ralsavo.utility.SCSAdapter;

import java.util.Arrays;
import java.util.Collections;

/**
 * The URL filter below Android 6 (SyncUpSettingsService starts it, the settings screen stops it):
 * watches the browsers' history through the safe browsing SDK's content observers and sends a browser
 * that opened a filtered page to the rule's redirect page. From Android 6 on,
 * UrlFilterAccessibilityService does the same from the browsers' address bars.
 */
public class URLFilterService extends Service implements UrlFilterMatchProcess {
    private static final String TAG = URLFilterService.class.getSimpleName();

    /**
     * Created while the service is constructed, so it posts to the main thread's Looper where
     * Android creates services.
     */
    private final Handler handler = new Handler();
    /**
     * Sized to the number of observer types, so every type has a slot; a slot stays null only if
     * building its observer threw.
     */
    private final UrlFilterContentObserver[] observers =
            new UrlFilterContentObserver[UrlFilterContentObserver.ContentObserverType.values().length];

    @Override
    public void onCreate() {
        super.onCreate();
        // One adapter instance serves every observer; it reads the license values from preferences
        // on each call.
        SCSAdapter adapter = new LionicAdapter();
        for (UrlFilterContentObserver.ContentObserverType type : UrlFilterContentObserver.ContentObserverType.values()) {
            observers[type.ordinal()] = new UrlFilterContentObserver(this, handler, type, adapter, this);
            // A failure for one type is logged and the loop goes on, so one missing browser does
            // not stop the others from being watched.
            try {
                // notifyForDescendants is true, so changes under the type's URI also reach the
                // observer.
                getContentResolver().registerContentObserver(type.getUri(), true, observers[type.ordinal()]);
            } catch (Exception e) {
                // that browser is not installed
                Log.d(TAG, "no observer for " + type + ": " + e);
            }
        }
    }

    @Override
    public void onDestroy() {
        for (UrlFilterContentObserver observer : observers) {
            if (observer != null) {
                // Null slots are skipped, so teardown works even if onCreate stopped partway.
                getContentResolver().unregisterContentObserver(observer);
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void matchProcess(UrlFilterContentObserver.ContentObserverType contentObserverType, String url, Integer[] groudIDs) {
        // Only the first package name of the type is used as the browser to reopen.
        redirectIfFiltered(this, contentObserverType.getPackageName()[0], url, groudIDs);
    }

    /**
     * The rules GetUrlFilters stored (UrlBlockStateBean): a page is filtered when its URL contains a
     * rule's url, or when the cloud put it in a group equal to a rule's type; the browser then opens
     * that rule's redirect page. Returns the redirect page, or null when the page may stay.
     */
    static String redirectIfFiltered(Context context, String browserPackage, String url, Integer[] groupIDs) {
        // Works on every call from the stored JSON, so a rule change takes effect on the next
        // visited URL without restarting the service.
        String json = PrefUtility.getUrlBlockStateJson(context);
        if (TextUtils.isEmpty(json) || TextUtils.isEmpty(url)) {
            return null;
        }
        UrlBlockStateBean rules = new Gson().fromJson(json, UrlBlockStateBean.class);
        // The rule lists are read in parallel by index: url drives the loop, and type and
        // redirectUrl are read at the same index i. Rule 0 is checked first, and the first match
        // wins.
        for (int i = 0; i < rules.getUrl().size(); i++) {
            String ruleUrl = rules.getUrl().get(i);
            // An empty rule url is skipped because every URL contains the empty string, so it
            // would filter every page.
            boolean byUrl = !TextUtils.isEmpty(ruleUrl) && url.contains(ruleUrl);
            // The size check lets the type list be shorter than the url list. Group matching uses
            // equals on the boxed IDs and is skipped when the cloud gave no groups.
            boolean byGroup = groupIDs != null && i < rules.getType().size()
                    && Arrays.asList(groupIDs).contains(rules.getType().get(i));
            if (byUrl || byGroup) {
                String redirectUrl = rules.getRedirectUrl().get(i);
                if (url.startsWith(redirectUrl)) {
                    return null;
                }
                Log.d(TAG, "filtered " + url + ", redirect to " + redirectUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
                // Pinned to the browser that showed the page, so the redirect opens in the same
                // app.
                intent.setPackage(browserPackage);
                // Required because the context is a service, not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (Exception e) {
                    // A failed launch is only logged; the method still returns redirectUrl as if
                    // the page had been filtered.
                    Log.w(TAG, "cannot redirect " + browserPackage + ": " + e);
                }
                return redirectUrl;
            }
        }
        return null;
    }

    /**
     * The safe web service of the Lionic account that SyncUpSettingsService keeps (ticket, model, SSN
     * and UFN node): usable while its ticket has not expired.
     */
    static class LionicAdapter implements SCSAdapter {
        /**
         * Licensed only while both a ticket and an expiry are stored and the expiry, in epoch
         * seconds, is still ahead. For example, expiry "2000" at a current time of 1999 s is true,
         * and at 2000 s it is false.
         */
        @Override
        public boolean checkLicense(Context context) {
            String ticket = PrefUtility.getLionicTicket(context);
            String expiry = PrefUtility.getLionicExpiryDate(context);
            if (TextUtils.isEmpty(ticket) || TextUtils.isEmpty(expiry)) {
                return false;
            }
            try {
                return Long.parseLong(expiry) > System.currentTimeMillis() / 1000;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        @Override
        public Object cloudImplement(Context context, Object... args) {
            // args[0] must be the URL as a String. The ticket, model, SSN and a single node
            // host-to-port entry are read from preferences on every call.
            return SCS.cloudCheckURLType(context, PrefUtility.getLionicTicket(context),
                    PrefUtility.getLionicModel(context), PrefUtility.getLionicSSN(context),
                    Collections.singletonMap(PrefUtility.getLionicUfnNodeIp(context),
                            PrefUtility.getLionicUfnNodePort(context)),
                    (String) args[0]);
        }
    }
}
