package com.elvefen.faces.android.system;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.ui.becomes.db.DaoMaster;
import com.elvefen.faces.android.ui.becomes.db.DaoSession;
import com.elvefen.faces.android.utility.Print;
import com.elvefen.faces.android.utility.RuntimeExecu;

/**
 * Runs once per process: the UI process and the daemon process each get their own instance and
 * take different branches below.
 */
public class FreeppApplication extends Application {
    private String TAG = getClass().getSimpleName();
    private static FreeppApplication sInstance;
    private static DaoSession daoSession;

    /** The application of this process; set first thing in onCreate. */
    public static FreeppApplication getInstance() {
        return sInstance;
    }

    /**
     * The greenDAO session over the entity database (scheduled mass messages, recommended agents);
     * opened on first use.
     */
    public static synchronized DaoSession getDaoInstant() {
        if (daoSession == null) {
            DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(sInstance, "faces_entity.db");
            daoSession = new DaoMaster(helper.getWritableDb()).newSession();
        }
        return daoSession;
    }

    /**
     * The text shown for a server result code ("Command.Reason"); codes without a text return an
     * empty string, as CallManager.getErrorString does.
     */
    public String getErrorString(String resultCode) {
        if (resultCode != null && resultCode.endsWith(".ProfileNotFound")) {
            return getString(R.string.STRID_050_069);
        }
        return "";
    }

    @Override
    public void onCreate() {
		super.onCreate();
		sInstance = this;

		Context mContext = getApplicationContext();
		// The crash handler is installed before any other setup so failures during initialization
		// are also caught.
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(mContext);
		Freepp freepp = Freepp.create(mContext); 
		Print.i(TAG, "FreePP Application Create pid = " + android.os.Process.myPid()
				+ ", tid = " + android.os.Process.myTid() + ", uid = " + android.os.Process.myUid());

		// Only the UI process starts the loader service; the daemon process only initializes its
		// own modules.
		if (RuntimeExecu.isUiApplicationProcess(this)) {
		    freepp.initializeUiProcessModule();
		    Print.i("FreeppApplication", "FreePP UiApplication Create");
		    Intent loaderService = new Intent(mContext, FreeppLoaderService.class);
		    loaderService.setAction(FreeppLoaderService.ACTION_APPLICATION_START);
		    mContext.startService(loaderService);

		} else {
		    freepp.initializeDaemonProcessModule();
		    Print.i("FreeppApplication", "FreePP DaemonApplication Create");
		}
    }
}
