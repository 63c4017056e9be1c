package com.ralsavo.safebrowsing.sdk.service;

import android.content.Context;
import android.os.AsyncTask;

import com.ralsavo.safebrowsing.sdk.util.SafeBrowsingDatabaseHelper;
import com.ralsavo.utility.LCLog;
import com.ralsavo.utility.SCSAdapter;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * SafeBrowsingAsyncTask provides asynchronous calls between URL Filter Android UI and Safe Web Services
 */
public class SafeBrowsingAsyncTask extends AsyncTask<String, Void, Integer[]> {

    private Context context;
    private SCSAdapter scsAdapter;
    private boolean expandTheURL = false;
    private List<String> urlShortenerList;
    /**
     * Entries are matched in expandURL as substrings of the lowercased URL, so they should be
     * written in lowercase. With or without a trailing slash, an entry matches any URL that
     * contains that text.
     */
    private static final String[] DEFAULT_SHORT_URL = new String[]{"http://ppt.cc/", "http://tinyurl.com/"
            , "https://tinyurl.com", "http://goo.gl/", "https://goo.gl", "http://bit.ly/", "https://bit.ly"
            , "http://tiny.cc/", "http://ow.ly/"};// Default URL shortener
    private static final int TIME_OUT = 10 * 1000;// Connection timeout 10 seconds for the URL shortener connection

    /**
     * Constructor
     *
     * @param context        Context that allows SafeBrowsingAsyncTask to manipulate database through SafeBrowsingDatabaseHelper
     * @param scsAdapter     Safe Web Services adapter package that allows to use safe web checking service
     * @param expandTheURL   Set expandTheURL as "false" to disable/avoid URL Shortening Service, or set as "true" to enable this function
     */
    public SafeBrowsingAsyncTask(Context context, SCSAdapter scsAdapter, boolean expandTheURL) {
        this.context = context;
        this.scsAdapter = scsAdapter;
        this.expandTheURL = expandTheURL;
        urlShortenerList = new ArrayList<>(Arrays.asList(DEFAULT_SHORT_URL));
    }

    /**
     * Calls Safe Web Services
     *
     * @param params          Params of the URL need to be checked
     * @return                group IDs of the categories returned by Safe Web Services
     */
    @Override
    protected Integer[] doInBackground(String... params) {
        // The result is empty, never null, when the license check fails, the URL is null, the
        // service returns null or any exception is thrown.
        ArrayList<Integer> groupIDs = new ArrayList<>();
        if(scsAdapter.checkLicense(context)) {
            String url = null;
            try {
                url = params[0];
                if (url != null) {
                    if (expandTheURL) {// Expand the URL
                        url = expandURL(url);
                    }
                    // The cast expects the service to return Integer[]. Any other type throws
                    // ClassCastException, which is caught below and leaves the result empty.
                    Integer[] categoryIDs = (Integer[]) scsAdapter.cloudImplement(context, url);
                    if (categoryIDs != null) {
                        SafeBrowsingDatabaseHelper dbHelper = new SafeBrowsingDatabaseHelper(context);
                        for (int id : categoryIDs) {
                            int groupID = dbHelper.queryGroupID(id);
                            // queryGroupID returns 0 for unknown or non-positive category IDs, so
                            // those are dropped. Duplicate group IDs are kept: categories 3 and 7
                            // both mapping to group 2 give [2, 2].
                            if (groupID > 0) {
                                groupIDs.add(groupID);
                            }
                        }
                        dbHelper.close();
                    }
                } else {
                    LCLog.e("The URL is null!");
                }
                LCLog.d("url = " + url + ", groupID = " + groupIDs.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return groupIDs.toArray(new Integer[groupIDs.size()]);
    }

    /**
     * Add URL shortener into the URL shortener list
     *
     * @param shortener    URL shortener which will add to the list
     * @return             always "false"
     */
    public boolean addURLShortener(String shortener) {
        if (!urlShortenerList.contains(shortener)) {
            urlShortenerList.add(shortener);
        }
        return false;
    }

    /**
     * Remove URL shortener from the URL shortener list
     *
     * @param shortener    URL shortener which will remove from the list
     * @return             "true" if the URL shortener remove from the list successfully, otherwise "false"
     */
    public boolean removeURLShortener(String shortener) {
        // remove only runs for entries already present, so a missing entry gives false.
        return urlShortenerList.contains(shortener) && urlShortenerList.remove(shortener);
    }

    /**
     * Get the URL shortener list
     *
     * @return             the URL shortener list
     */
    public List<String> getURLShortener() {
        // This is the live list, so changes made by the caller affect later expansions of this
        // task.
        return urlShortenerList;
    }

    private String expandURL(String shortURL) {
        String longURL = shortURL;
        Iterator<String> iterator = urlShortenerList.iterator();
        while (iterator.hasNext()) {
            String shortenUrl = iterator.next();
            // Lowercasing uses the default locale, and only the URL is lowercased, not the list
            // entry.
            if (shortURL.toLowerCase(Locale.getDefault()).contains(shortenUrl)) {
                HttpURLConnection connection;
                try {
                    connection = (HttpURLConnection) new URL(shortURL).openConnection(Proxy.NO_PROXY);
                    connection.setConnectTimeout(TIME_OUT);
                    connection.setReadTimeout(TIME_OUT);
                    // Redirects are not followed, so the expanded URL is the Location header of
                    // the first response only (one hop). If a matching entry yields no Location,
                    // the next matching entry tries the same URL again.
                    connection.setInstanceFollowRedirects(false);
                    connection.connect();
                    String expandedURL = connection.getHeaderField("Location");
                    if (expandedURL != null) {
                        longURL = expandedURL;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The input comes back unchanged when no entry matches or no redirect header is returned.
        return longURL;
    }
}
