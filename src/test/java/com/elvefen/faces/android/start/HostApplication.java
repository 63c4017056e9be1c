/*
 * Hands each application that Robolectric makes to Freepp the moment it is attached, and gives the
 * emulated device an ANDROID_ID, so code that reads either during start finds it set.
 */
package com.elvefen.faces.android.start;

import android.content.Context;
import android.provider.Settings;

import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.system.FreeppApplication;

/**
 * The app's application as Robolectric hosts it. Robolectric creates the manifest's receivers when
 * the application is attached, before Application.onCreate (a device creates one when its first
 * broadcast comes, after onCreate), and receivers such as AlarmClockReceiver read Freepp.context
 * when their class loads: so the context is handed to Freepp as soon as the application is attached.
 * Robolectric makes a new application for each test in the same JVM, while Freepp keeps its first
 * instance: each new application becomes Freepp's context, as the one application of a process.
 * A device always has an ANDROID_ID (the app's client id is made from it); Robolectric's has none.
 */
public class HostApplication extends FreeppApplication {
    @Override
    protected void attachBaseContext(Context base) {
        // The base context must be attached first: Freepp is handed this application, and the
        // content resolver used below comes from base.
        super.attachBaseContext(base);
        Freepp.create(this);
        Freepp.context = this;
        // The id goes into Robolectric's secure settings through the base context's resolver, so
        // later reads of ANDROID_ID in this process see it.
        Settings.Secure.putString(base.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3e9a1c2b7d4e60");
    }
}
