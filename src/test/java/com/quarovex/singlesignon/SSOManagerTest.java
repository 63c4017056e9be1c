package com.quarovex.singlesignon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SSOManagerTest {

    static class Outcome implements SSOCallback {
        SSOData data;
        SSOError failed;
        SSOError canceled;

        public void onSuccess(SSOData d) { data = d; }
        public void onFailed(SSOError e) { failed = e; }
        public void onCancel(SSOError e) { canceled = e; }
    }

    @Test
    public void facebookLoginFailsWithoutSigningIn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SSOManager.getInstance().setSSOType("facebook");
        Outcome outcome = new Outcome();
        SSOManager.getInstance().login(activity, outcome);
        assertNull(outcome.data);
        assertEquals(SSOManager.ERROR_LOGIN_FAILED, outcome.failed.getErrorCode());
        assertEquals("login", outcome.failed.getAction());
        assertNull(activity.getSharedPreferences("name.sso.sp", Context.MODE_PRIVATE).getString("key.sso.token", null));
    }

    @Test
    public void refreshWithoutStoredTokenReportsExpired() {
        SSOManager.getInstance().setSSOType("facebook");
        Outcome outcome = new Outcome();
        SSOManager.getInstance().refreshToken(RuntimeEnvironment.getApplication(), outcome);
        assertEquals(-901, outcome.failed.getErrorCode());
        assertNull(outcome.data);
    }

    @Test
    public void typeWithoutProviderFails() {
        SSOManager.getInstance().setSSOType("wechat");
        Outcome outcome = new Outcome();
        SSOManager.getInstance().logout(RuntimeEnvironment.getApplication(), outcome);
        assertEquals(SSOManager.ERROR_UNSUPPORTED, outcome.failed.getErrorCode());
    }
}
