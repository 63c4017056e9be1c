/*
 * Builds Robolectric's global config so that every test run with this runner uses the application
 * class StartScreens.applicationClass reports, and Application.onCreate runs before each test.
 */
package com.elvefen.faces.android.start;

import android.app.Application;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs a test in Robolectric with the app's own application class (FreeppApplication), so that
 * Application.onCreate runs first as on a device. While FreeppApplication is not in the compile
 * set, the plain Application stands in and {@link StartScreens#appIsBuilt()} is false.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Config buildGlobalConfig() {
        // The class comes from StartScreens, so this runner and appIsBuilt agree on which
        // application is in use.
        Class<? extends Application> app = StartScreens.applicationClass();
        Config.Builder builder = new Config.Builder();
        // With no class to set, the builder keeps Robolectric's default application.
        if (app != null) {
            builder.setApplication(app);
        }
        return builder.build();
    }
}
