// Stand-in for android.arch.lifecycle (not served): support 28's SupportActivity dispatches its own events,
// so nothing is injected.
package android.arch.lifecycle;

import android.app.Activity;

public class ReportFragment {
    public static void injectIfNeededIn(Activity activity) {
    }
}
