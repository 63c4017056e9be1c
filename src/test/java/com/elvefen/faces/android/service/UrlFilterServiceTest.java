/*
 * Stores one filtering rule in the app's preferences, then checks what URLFilterService does with
 * it. A browser page whose URL contains the rule's text is answered with a VIEW intent to the
 * redirect page, aimed at the browser that reported it. redirectIfFiltered also matches by rule
 * group, and it leaves the redirect page itself alone. LionicAdapter accepts the license only when
 * a ticket is set and its expiry lies in the future.
 */
package com.elvefen.faces.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.elvefen.faces.android.bean.sharePref.UrlBlockStateBean;
import com.elvefen.faces.android.utility.PrefUtility;
import com.google.gson.Gson;
import com.ralsavo.safebrowsing.sdk.service.UrlFilterContentObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The URL filter: the rules GetUrlFilters stored send a browser on a filtered page to the redirect page. */
@RunWith(RobolectricTestRunner.class)
public class UrlFilterServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The rule is held as parallel lists: index 0 of url, type and redirectUrl together make
        // one rule. Here that is the text "casino.example", group 2 and the blocked page.
        UrlBlockStateBean rules = new UrlBlockStateBean();
        rules.getUrl().add("casino.example");
        rules.getType().add(2);
        rules.getRedirectUrl().add("http://localhost/blocked.html");
        // Saved as Gson JSON under the preference the service reads, so every test starts with
        // this one rule.
        PrefUtility.setUrlBlockStateJson(app, new Gson().toJson(rules));
    }

    @Test
    public void aBrowserOnAFilteredPageIsSentToTheRedirectPage() {
        // setupService creates the service and runs its onCreate, as the system would.
        URLFilterService service = Robolectric.setupService(URLFilterService.class);
        // The URL contains "casino.example", and the empty group array means only the URL text can
        // match.
        service.matchProcess(UrlFilterContentObserver.ContentObserverType.CHROME_TYPE,
                "http://www.casino.example/play", new Integer[0]);

        // getNextStartedActivity removes the intent it returns, so the later assertNull sees only
        // intents started after this point.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://localhost/blocked.html", opened.getDataString());
        // The intent is pinned to Chrome's package because the report came from CHROME_TYPE. The
        // redirect therefore opens in the same browser.
        assertEquals("com.android.chrome", opened.getPackage());

        service.matchProcess(UrlFilterContentObserver.ContentObserverType.CHROME_TYPE,
                "http://news.example/", new Integer[0]);
        // A URL that does not contain the rule text starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aPageInTheRuleGroupIsFilteredButTheRedirectPageItselfIsNot() {
        // The URL does not contain the rule text, but group 2 is among the page's groups, so the
        // rule still redirects it.
        assertEquals("http://localhost/blocked.html",
                URLFilterService.redirectIfFiltered(app, "com.android.chrome", "http://other.example/", new Integer[] {2}));
        assertNull(URLFilterService.redirectIfFiltered(app, "com.android.chrome", "http://other.example/", new Integer[] {3}));
        // The query string does contain "casino.example", yet the redirect page is not sent to
        // itself.
        assertNull(URLFilterService.redirectIfFiltered(app, "com.android.chrome",
                "http://localhost/blocked.html?from=casino.example", new Integer[] {2}));
    }

    @Test
    public void theCloudCheckNeedsAnUnexpiredLionicTicket() {
        URLFilterService.LionicAdapter adapter = new URLFilterService.LionicAdapter();
        // With no ticket stored, the check fails whatever the expiry.
        assertFalse(adapter.checkLicense(app));
        PrefUtility.setLionicTicket(app, "ticket");
        // The expiry is stored in seconds since the epoch. A value 60 seconds in the past is
        // refused, and one 3600 seconds ahead is accepted.
        PrefUtility.setLionicExpiryDate(app, String.valueOf(System.currentTimeMillis() / 1000 - 60));
        assertFalse(adapter.checkLicense(app));
        PrefUtility.setLionicExpiryDate(app, String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        assertTrue(adapter.checkLicense(app));
    }
}
