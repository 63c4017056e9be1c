/*
 * Robolectric tests of the URL filter from several sides. A local socket server answers category
 * queries the way the cloud check reads them. The category table from the assets turns those
 * categories into filter groups. An adapter without a licence must not reach the cloud. A browser
 * history provider that throws on every query must not stop the content observer.
 */
package com.ralsavo.safebrowsing.sdk.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ralsavo.safebrowsing.sdk.util.SafeBrowsingDatabaseHelper;
import com.ralsavo.utility.SCS;
import com.ralsavo.utility.SCSAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The URL filter: the cloud's URL categories (UFN, here a stand-in on localhost) mapped to filter groups. */
@RunWith(RobolectricTestRunner.class)
public class UrlFilterTest {
    /**
     * The category the local server answers for any URL containing "casino"; the table loaded in
     * setUp must map it to GROUP_BLOCKED.
     */
    private static final int CATEGORY_GAMBLING = 31;
    private static final int GROUP_BLOCKED = 2;
    private Context context;
    /**
     * Created per test by startUfn and closed in tearDown, which also ends the server thread's
     * accept loop.
     */
    private ServerSocket ufn;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the category table shipped in the assets ("categoryID groupID" per line, group 0 = no group)
        new SafeBrowsingDatabaseHelper(context).load(SafeBrowsingDatabaseHelper.DB_SOURCE);
    }

    @After
    public void tearDown() throws Exception {
        // Null when a test never started the server. Closing it makes a pending accept throw, the
        // thread's catch swallows that, and the loop then sees isClosed and stops.
        if (ufn != null) ufn.close();
    }

    /** Answers each query line: gambling category for casino hosts, no category otherwise. */
    private Map<String, String> startUfn(final List<String> queries) throws Exception {
        // Port 0 lets the system pick a free port; the returned map pairs the loopback host with
        // that port as a string.
        ufn = new ServerSocket(0);
        Thread serve = new Thread(() -> {
            while (!ufn.isClosed()) {
                try (Socket s = ufn.accept()) {
                    // One line is read per connection. The request is a JSON array whose element 1
                    // carries the URL under "u".
                    String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    // Recorded before answering, so a test can assert on the exact query the
                    // client sent.
                    queries.add(line);
                    String url = new JSONArray(line).getJSONObject(1).getString("u");
                    String categories = url.contains("casino") ? "[" + CATEGORY_GAMBLING + "]" : "[]";
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    out.println("[{\"r\":1,\"c\":" + categories + "},{\"r\":0}]");
                } catch (Exception e) {
                    // closed
                }
            }
        });
        // Daemon, so an accept that is still blocked cannot keep the JVM alive after the tests.
        serve.setDaemon(true);
        serve.start();
        return Collections.singletonMap("127.0.0.1", String.valueOf(ufn.getLocalPort()));
    }

    private List<Integer> groupsOf(Integer[] categories) {
        SafeBrowsingDatabaseHelper helper = new SafeBrowsingDatabaseHelper(context);
        List<Integer> groups = new ArrayList<Integer>();
        for (int category : categories) {
            // Each category is unboxed here, so a null element would throw. A result of 0 (no
            // group) or below is dropped: [31] gives [2], and [] gives [].
            int group = helper.queryGroupID(category);
            if (group > 0) groups.add(group);
        }
        return groups;
    }

    @Test
    public void aUrlInAFilteredCategoryIsBlockedAndOthersPass() throws Exception {
        // Synchronized because the server thread adds queries while the test thread reads them.
        List<String> queries = Collections.synchronizedList(new ArrayList<String>());
        Map<String, String> ufnServers = startUfn(queries);

        Integer[] casino = SCS.cloudCheckURLType(context, "ticket", "model", "ssn", ufnServers,
                "http://www.casino.example/play?game=poker");
        assertEquals(Collections.singletonList(GROUP_BLOCKED), groupsOf(casino));
        assertEquals("www.casino.example/play", new JSONArray(queries.get(0)).getJSONObject(1).getString("u"));

        Integer[] news = SCS.cloudCheckURLType(context, "ticket", "model", "ssn", ufnServers, "http://news.example/");
        // The "[]" answer gives an empty category array rather than null.
        assertEquals(0, news.length);
    }

    @Test
    public void categoriesWithoutAGroupOrUnknownMapToNoGroup() {
        SafeBrowsingDatabaseHelper helper = new SafeBrowsingDatabaseHelper(context);
        assertEquals(GROUP_BLOCKED, helper.queryGroupID(CATEGORY_GAMBLING));
        // Both a category listed with group 0 and a category absent from the table give 0.
        assertEquals(0, helper.queryGroupID(40));
        assertEquals(0, helper.queryGroupID(99));
    }

    @Test
    public void withoutALicenceNothingIsChecked() {
        // A one-element array, so the anonymous adapter can set a flag the test reads afterwards.
        final boolean[] cloudCalled = {false};
        SCSAdapter unlicensed = new SCSAdapter() {
            @Override
            public boolean checkLicense(Context c) {
                return false;
            }

            @Override
            public Object cloudImplement(Context c, Object... args) {
                cloudCalled[0] = true;
                return new Integer[] {CATEGORY_GAMBLING};
            }
        };
        // doInBackground is called directly on the test thread. With checkLicense false it must
        // return an empty array before cloudImplement runs.
        Integer[] groups = new SafeBrowsingAsyncTask(context, unlicensed, false).doInBackground("http://www.casino.example/");
        assertArrayEquals(new Integer[0], groups);
        assertFalse(cloudCalled[0]);
    }

    @Test
    public void aBrowserHistoryThatCannotBeQueriedDoesNotStopTheFilter() {
        // Registers RejectingHistory under the "browser" authority, so the observer's history
        // lookups hit a provider that throws.
        Robolectric.setupContentProvider(RejectingHistory.class, "browser");
        SCSAdapter licensed = new SCSAdapter() {
            @Override
            public boolean checkLicense(Context c) {
                return true;
            }

            @Override
            public Object cloudImplement(Context c, Object... args) {
                return new Integer[0];
            }
        };
        UrlFilterContentObserver observer = new UrlFilterContentObserver(context, new Handler(Looper.getMainLooper()),
                UrlFilterContentObserver.ContentObserverType.NATIVE_TYPE, licensed, (type, url, groupIDs) -> {
                });

        // There is no assertion: the test passes as long as neither onChange overload lets the
        // provider's exception escape.
        observer.onChange(false);
        observer.onChange(false, Uri.parse("content://browser"));
    }

    /** A browser provider that serves no history query. */
    public static class RejectingHistory extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Every query fails, whatever the URI or arguments, which is the case the observer
            // must survive.
            throw new UnsupportedOperationException("Unknown URL " + uri);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
