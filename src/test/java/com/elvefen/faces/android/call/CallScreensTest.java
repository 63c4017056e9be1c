/*
 * Checks through the package manager that the incoming-call broadcast action resolves to the
 * expected call screen.
 */
package com.elvefen.faces.android.call;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {

    /**
     * MATCH_DEFAULT_ONLY matches only activities declaring the DEFAULT category; null comes back
     * when nothing resolves.
     */
    private static String screenFor(String action) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ResolveInfo info = pm.resolveActivity(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY);
        return info == null ? null : info.activityInfo.name;
    }

    @Test
    public void incomingCallEventOpensTheIncomingCallScreen() {
        assertEquals("com.elvefen.faces.android.ui.call.IncomingCallActivity",
                screenFor(CallBroadcast.ACTION_OPEN_INCOMING_CALL_UI));
    }

}
