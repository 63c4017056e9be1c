/*
 * Tag-based logging and toast helpers. Every ENABLE_ flag and IS_DEBUG is a false constant, so no
 * log or debug-toast body runs. Turning a flag on sends that level to android.util.Log with the
 * message wrapped as "::msg::". The toast methods show text only while the app is in the
 * foreground, and they move to the main thread through one shared Handler when called from another
 * thread.
 */
package com.elvefen.faces.android.utility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.elvefen.faces.android.system.Freepp;

public class Print
{
    /**
     * Gates toastForDebug only; each log level has its own flag below.
     */
    private static final boolean IS_DEBUG = false;
    private static final boolean ENABLE_D = false;
    private static final boolean ENABLE_I = false;
    private static final boolean ENABLE_E = false;
    private static final boolean ENABLE_W = false;
    private static final boolean ENABLE_V = false;

    /**
     * Bound to the main looper at class load, so runnables posted from worker threads run where a
     * Toast can be shown.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    public static void v(String tag, Object msg)
    {
        if (ENABLE_V)
        {
            // String concatenation turns a null msg into "null", so Log still receives a string.
            Log.v(tag, "::" + msg + "::");
        }
    }

    public static void v(String tag, Object msg, Throwable tr)
    {
        if (ENABLE_V)
        {
            Log.v(tag, "::" + msg + "::");
        }
    }

    public static void d(String tag, Object msg)
    {
        if (ENABLE_D)
        {
            Log.d(tag, "::" + msg + "::");
        }
    }

    public static void d(String tag, Object msg, Throwable tr)
    {
        if (ENABLE_D)
        {
            Log.d(tag, "::" + msg + "::");
        }
    }

    public static void i(String tag, Object msg)
    {
        if (ENABLE_I)
        {
            Log.i(tag, "::" + msg + "::");
        }
    }

    public static void i(String tag, Object msg, Throwable tr)
    {
        if (ENABLE_I)
        {
            Log.i(tag, "::" + msg + "::");
        }
    }

    public static void w(String tag, Object msg)
    {
        if (ENABLE_W)
        {
            Log.w(tag, "::" + msg + "::");
        }
    }

    public static void w(String tag, Object msg, Throwable tr)
    {
        if (ENABLE_W)
        {
            Log.w(tag, "::" + msg + "::");
        }
    }

    public static void e(String tag, Object msg)
    {
        if (ENABLE_E)
        {
            Log.e(tag, "::" + msg + "::");
        }
    }

    public static void e(String tag, Object msg, Throwable tr)
    {
        if (ENABLE_E)
        {
            Log.e(tag, "::" + msg + "::");
        }
    }

    public static void toast(final Object msg)
    {
        // Nothing is shown while Util.isAppOnForeground() returns false, even on the main thread.
        if (Util.isAppOnForeground()){
            // String.valueOf(null) gives "null", so a null message is shown as "null"; only a
            // message whose text is empty is skipped.
            final String content = String.valueOf(msg);

            if (!TextUtils.isEmpty(content))
            {
                // On the main thread the toast shows at once with LENGTH_LONG, and from any other
                // thread it is posted and shows with LENGTH_SHORT.
                if (Looper.myLooper() == Looper.getMainLooper())
                    Toast.makeText(Freepp.context, content, Toast.LENGTH_LONG).show();
                else
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(Freepp.context, content, Toast.LENGTH_SHORT).show();
                        }
                    });
            }
        }

    }

    /**
     * Uses the given context instead of Freepp.context and LENGTH_SHORT on both paths. The posted
     * runnable holds that context until it runs.
     */
    public static void toast(final Context context, final Object msg)
    {
        if (Util.isAppOnForeground()){
            final String content = String.valueOf(msg);
            if (!TextUtils.isEmpty(content))
            {
                if (Looper.myLooper() == Looper.getMainLooper()){
                    Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
                }else{
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }

    }

    public static void toastForHttpCallback(final Object msg,String from){

    }

    public static void toastForDebug(Object msg)
    {
        if (IS_DEBUG)
        {
            Toast.makeText(Freepp.context, String.valueOf(msg), Toast.LENGTH_SHORT).show();
        }
    }

}
