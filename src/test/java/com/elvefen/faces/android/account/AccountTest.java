/*
 * Drives account screens and the sign-on library under Robolectric, reaching app classes by name
 * and reflection. Each test starts with assumeBuilt, so an app or class that cannot be loaded
 * gives a skipped test instead of a failure. Screens are opened through StartScreens and their
 * buttons clicked. Results are read from the latest dialog, a prompt view, the next started
 * activity or a static field. The sign-on tests go through ssoCall, which records each callback
 * the library makes in order.
 */
package com.elvefen.faces.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.start.AppTestRunner;
import com.elvefen.faces.android.start.StartScreens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The account jobs a user does. The screens are named by class name, so these compile while the
 * account part is not yet in the build; until the app's application class builds they are skipped.
 */
@RunWith(AppTestRunner.class)
public class AccountTest {
    private static final String P = StartScreens.PACKAGE;

    /**
     * The first check stops the remaining ones; assumeTrue with false throws an assumption
     * failure, which JUnit reports as a skipped test.
     */
    private static void assumeBuilt(String... classes) {
        assumeTrue("the app is not in the build yet", StartScreens.appIsBuilt());
        for (String c : classes) {
            try {
                // Loads and initialises the class, so its static initialisers run here, before the
                // test body.
                Class.forName(c);
            } catch (ClassNotFoundException e) {
                assumeTrue(c + " is not in the build yet", false);
            }
        }
    }

    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the dialog has no view with the framework message
        // id.
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Calls the sign-on library with a callback that records which method it heard and with what. */
    private static List<Object[]> ssoCall(String type, String action, Object context) throws Exception {
        Class<?> manager = Class.forName("com.quarovex.singlesignon.SSOManager");
        Class<?> callbackType = Class.forName("com.quarovex.singlesignon.SSOCallback");
        final List<Object[]> heard = new ArrayList<Object[]>();
        // A dynamic proxy implements every method of the callback interface, so whatever the
        // library calls is captured without compiling against that interface.
        Object callback = Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[]{callbackType},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Only the method name and first argument are kept; a call with no
                        // arguments records null as the second element.
                        heard.add(new Object[]{method.getName(), args == null ? null : args[0]});
                        return null;
                    }
                });
        Object sso = manager.getMethod("getInstance").invoke(null);
        manager.getMethod("setSSOType", String.class).invoke(sso, type);
        // The list is returned as soon as this call ends, so only callbacks made before the call
        // returns are recorded.
        manager.getMethod(action, android.content.Context.class, callbackType).invoke(sso, context, callback);
        return heard;
    }

    private static int errorCode(Object ssoError) throws Exception {
        // The error object must expose a public no-argument getErrorCode whose result unboxes to
        // int.
        return (Integer) ssoError.getClass().getMethod("getErrorCode").invoke(ssoError);
    }

    @Test
    public void facebookSignInFailsCleanlyWithoutSigningAnybodyIn() throws Exception {
        assumeBuilt("com.quarovex.singlesignon.SSOManager");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object[]> heard = ssoCall("facebook", "login", activity);
        // Exactly one callback: the failure must arrive before login returns and nothing else may
        // be reported.
        assertEquals(1, heard.size());
        assertEquals("onFailed", heard.get(0)[0]);
        assertEquals(-900, errorCode(heard.get(0)[1]));
        // After the failure, no token may be stored in the sign-on preferences.
        assertNull(activity.getSharedPreferences("name.sso.sp", 0).getString("key.sso.token", null));
    }

    @Test
    public void refreshingASignOnWithNoStoredTokenReportsItExpired() throws Exception {
        assumeBuilt("com.quarovex.singlesignon.SSOManager");
        List<Object[]> heard = ssoCall("facebook", "refreshToken", RuntimeEnvironment.getApplication());
        // Only the first recorded callback and its error code are checked.
        assertEquals("onFailed", heard.get(0)[0]);
        assertEquals(-901, errorCode(heard.get(0)[1]));
    }

    @Test
    public void logInWithAnEmptyNumberIsRefusedBeforeAnythingIsSent() throws Exception {
        assumeBuilt(P + ".ui.LoginActivity");
        Activity login = StartScreens.open(".ui.LoginActivity", null, Duration.ofMillis(200));
        ((EditText) login.findViewById(R.id.editor_num)).setText("");
        ((EditText) login.findViewById(R.id.editor_pwd)).setText("abcd1234");
        // The number is empty while the password is filled, so only the number check can refuse
        // the login.
        login.findViewById(R.id.btn_login).performClick();
        StartScreens.idle(Duration.ofMillis(100));
        assertEquals(login.getString(R.string.STRID_023_017), latestDialogMessage());
        // No activity start was queued, so the refusal came before any screen change.
        assertNull(StartScreens.nextStartedActivity());
    }

    @Test
    public void signUpRefusesAConfirmationThatDiffersFromThePassword() throws Exception {
        assumeBuilt(P + ".ui.reg.SignUpActivity", P + ".ui.reg.CCodeInsideActivity");
        Activity signUp = StartScreens.open(".ui.reg.SignUpActivity", null, Duration.ofMillis(200));
        Class<?> inside = Class.forName(P + ".ui.reg.CCodeInsideActivity");
        Intent country = new Intent()
                .putExtra((String) inside.getField("KEY_CCODE").get(null), "886")
                .putExtra((String) inside.getField("KEY_COUNTRY_NAME").get(null), "Taiwan");
        // The country result is delivered by calling onActivityResult through reflection, with
        // extras keyed by the picker's public constants and request code 1 as given.
        signUp.getClass().getMethod("onActivityResult", int.class, int.class, Intent.class)
                .invoke(signUp, 1, Activity.RESULT_OK, country);
        ((EditText) signUp.findViewById(R.id.editor_num)).setText("912345678");
        ((EditText) signUp.findViewById(R.id.editor_pwd)).setText("abcd1234");
        ((EditText) signUp.findViewById(R.id.confirm_pwd)).setText("abcd12345");
        // The confirmation differs from the password only by a trailing character, which must
        // bring up the mismatch prompt.
        signUp.findViewById(R.id.btn_ctn).performClick();
        assertEquals(signUp.getString(R.string.STRID_023_011),
                ((TextView) signUp.findViewById(R.id.txt_prompting)).getText().toString());
    }

    @Test
    public void theWalletTilesOpenTheirPages() throws Exception {
        assumeBuilt(P + ".ui.wallet.MyWalletActivity");
        Activity wallet = StartScreens.open(".ui.wallet.MyWalletActivity", null, Duration.ofMillis(100));
        wallet.findViewById(R.id.iv_top_up).performClick();
        // Each click is matched against the very next started activity, so a tile that opens
        // nothing fails here.
        assertEquals(P + ".ui.wallet.WalletTopUpActivity", StartScreens.nextStartedActivity());
        wallet.findViewById(R.id.iv_scrip_account).performClick();
        assertEquals(P + ".ui.wallet.ScripAccountActivity", StartScreens.nextStartedActivity());
    }

    @Test
    public void aPictureIsCroppedToASquareAvatar() throws Exception {
        assumeBuilt(P + ".ui.me.MeCropImageActivity");
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "avatar.png");
        // A 40 by 20 picture, so a square crop can be at most 20 on a side, the shorter edge.
        Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(png);
        // Quality 100 makes no difference for PNG, which is lossless.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent intent = new Intent().putExtra("IMAGE_URI", Uri.fromFile(png).toString());
        Activity crop = StartScreens.open(".ui.me.MeCropImageActivity", intent, Duration.ofMillis(100));
        crop.findViewById(R.id.btn_ok).performClick();
        // The crop is read from a public static field, not from the result intent.
        Bitmap cropped = (Bitmap) Class.forName(P + ".system.Freepp").getField("cropped").get(null);
        assertEquals(20, cropped.getWidth());
        assertEquals(20, cropped.getHeight());
        // The screen must also report RESULT_OK to its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
    }
}
