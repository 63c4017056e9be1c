/*
 * Drives CaptureActivity under Robolectric against a local backend that ServerSession starts once
 * for the class and stops after it. The app is started before each test, and its pending answers
 * are awaited after it. Each test puts profiles or groups into the server's store and logs in. It
 * then either feeds a generated QR picture through the gallery-pick result or hands a decoded
 * Result straight to handleDecode. Finally it checks the screen the scanner opened next and, for
 * the web log-in, what the server recorded.
 */
package zl.view.activity;

import static com.elvefen.faces.android.ui.contact.ServerSession.logInAsMe;
import static com.elvefen.faces.android.ui.contact.ServerSession.server;
import static com.elvefen.faces.android.ui.contact.ServerSession.signUp;
import static com.elvefen.faces.android.ui.contact.ServerSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.FriendProfile;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.contact.FriendInvitationActivity;
import com.elvefen.faces.android.ui.contact.ServerSession;
import com.elvefen.faces.android.ui.qrcode.QRcodeLoginActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

/** The scanner reads a QR code picture with ZXing and acts on what it holds (the stand-in backend answers). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels for the QR pictures
public class CaptureActivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        ServerSession.startServer();
    }

    @After
    public void letTheAppsAnswersFinish() throws Exception {
        ServerSession.letTheAppsAnswersFinish();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void startTheApp() throws Exception {
        ServerSession.startTheApp();
    }

    /** The QR code a profile's phone shows (QRCodeShowActivity's), saved as the picture another phone picks. */
    private static String qrPictureOf(String text) throws Exception {
        android.graphics.Bitmap logo = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
        logo.eraseColor(android.graphics.Color.WHITE);
        android.graphics.Bitmap qr = com.elvefen.faces.android.utility.QRCodeUtil.createQRCodeWithLogo(text, 400, logo);
        // Named by the text's hash in hex, so each text gets its own file in the cache directory
        // and the same text rewrites the same file; the path, not the bitmap, is what the gallery
        // result carries.
        java.io.File picture = new java.io.File(Freepp.context.getCacheDir(), "qr-" + Integer.toHexString(text.hashCode()) + ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            // PNG keeps every pixel; Android ignores the quality value of 100 for this lossless
            // format.
            qr.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture.getPath();
    }

    /** Picks the picture in the scanner's gallery, as the user does, and waits until the scanner is done. */
    private static void scanFromTheGallery(String picture) throws Exception {
        // Granted before setup() so the screen finds both permissions already held when it starts.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a phone on silent: the scanner plays no beep
        ((android.media.AudioManager) Freepp.context.getSystemService(android.content.Context.AUDIO_SERVICE))
                .setRingerMode(android.media.AudioManager.RINGER_MODE_SILENT);
        org.robolectric.android.controller.ActivityController<CaptureActivity> screen = org.robolectric.Robolectric.buildActivity(
                CaptureActivity.class, new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)).setup();
        StartScreens.idle(Duration.ofSeconds(1));
        Activity scan = screen.get();
        scan.findViewById(R.id.load_from_gallery).performClick();
        // The intent the gallery button started for a result; the assert below fails the test if
        // the click opened any other screen.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = org.robolectric.Shadows.shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(com.elvefen.faces.android.ui.gallery.GalleryThumbnailsMainActivity.class.getName(), pick.intent.getComponent().getClassName());
        // Answers that request as the gallery would: RESULT_OK with a one-path list under the key
        // the scanner reads.
        org.robolectric.Shadows.shadowOf(scan).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                com.elvefen.faces.android.utility.GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, new java.util.ArrayList<>(java.util.Arrays.asList(picture))));
        // The scanner finishes itself after acting on the code, so finishing marks that the
        // picture has been handled.
        waitFor(scan::isFinishing);
        screen.pause().stop().destroy(); // as the system ends a finished screen
    }

    @Test
    public void scanningAFriendsQrCodeFromTheGalleryOpensTheirInvitation() throws Exception {
        // signUp's return serves both as the code's text and as the pid the invitation must carry.
        String kim = signUp("Kim");
        logInAsMe();
        scanFromTheGallery(qrPictureOf(kim));
        Intent invitation = StartScreens.nextStartedActivityIntent();
        assertEquals(FriendInvitationActivity.class.getName(), invitation.getComponent().getClassName());
        assertEquals(kim, ((FriendProfile) invitation.getParcelableExtra("remoteProfile")).getPid());
    }

    @Test
    public void scanningAQrCodeWhoseDataLooksLikeACornerOpensTheInvitation() throws Exception {
        // about 1 profile id in 50 gives a code whose data modules ZXing's single reader takes for a corner
        String ava = "059c6bdf-1d3e-4f96-854a-f93b7a271b90";
        // A fixed id rather than a fresh signUp, so every run draws the same code; putting it in
        // as a recommended agent makes the server know that id.
        server.store().addRecommendedAgent(ava, "Ava", "A robot friend", "");
        logInAsMe();
        scanFromTheGallery(qrPictureOf(ava));
        Intent invitation = StartScreens.nextStartedActivityIntent();
        assertEquals(ava, ((FriendProfile) invitation.getParcelableExtra("remoteProfile")).getPid());
    }

    @Test
    public void scanningAGroupsQrCodeOpensItsJoinScreen() throws Exception {
        String lee = signUp("Lee");
        // The group gets the two signed-up profiles, which the "number" extra below must count as
        // 2.
        String gid = server.store().addGroup(lee, "Hikers", signUp("Max"));
        logInAsMe();
        scanFromTheGallery(qrPictureOf(gid));
        Intent join = StartScreens.nextStartedActivityIntent();
        assertEquals(com.elvefen.faces.android.ui.becomes.QrCodeAddGroupActivity.class.getName(), join.getComponent().getClassName());
        assertEquals("Hikers", join.getStringExtra("name"));
        assertEquals("2", join.getStringExtra("number"));
        assertEquals(gid, join.getStringExtra("result"));
        assertFalse(join.getBooleanExtra("exist", true));
    }

    @Test
    public void afterAGroupCodeThatIsNotFoundTheNextCodeIsActedOn() throws Exception {
        String kim = signUp("Kim");
        logInAsMe();
        String goneGroup = "00000000-0000-0000-0700-000000000000"; // a group's id (type 7) that the server does not know
        // The same preparation as scanFromTheGallery, but here the codes go straight to
        // handleDecode, so two can be fed to one screen in turn.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((android.media.AudioManager) Freepp.context.getSystemService(android.content.Context.AUDIO_SERVICE))
                .setRingerMode(android.media.AudioManager.RINGER_MODE_SILENT);
        org.robolectric.android.controller.ActivityController<CaptureActivity> screen = org.robolectric.Robolectric.buildActivity(
                CaptureActivity.class, new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)).setup();
        StartScreens.idle(Duration.ofSeconds(1));
        CaptureActivity scan = screen.get();
        // Read before decoding, from the screen's own resources, so the wait below compares
        // against the exact toast text.
        String notFound = scan.getString(R.string.STRID_081_067);
        // Only the text and format matter here; raw bytes and result points are left null.
        scan.handleDecode(new com.google.zxing.Result(goneGroup, null, null, com.google.zxing.BarcodeFormat.QR_CODE), null);
        // Waiting for the not-found toast makes sure the first code was fully handled before the
        // second goes in, so the invitation checked below proves the screen still acts on a later
        // code.
        waitFor(() -> notFound.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        scan.handleDecode(new com.google.zxing.Result(kim, null, null, com.google.zxing.BarcodeFormat.QR_CODE), null);
        waitFor(scan::isFinishing);
        screen.pause().stop().destroy();
        Intent invitation = StartScreens.nextStartedActivityIntent();
        assertEquals(kim, ((FriendProfile) invitation.getParcelableExtra("remoteProfile")).getPid());
    }

    @Test
    public void scanningAWebPagesLogInCodeAndConfirmingLogsThePageIn() throws Exception {
        String me = logInAsMe();
        // Opens a web log-in session on the server; its id ends the log-in URL the code holds, and
        // webLoginOf reads it back below.
        String sid = server.store().openWebLogin();
        scanFromTheGallery(qrPictureOf("https://faces.example/qrlogin/" + sid));
        Intent confirm = StartScreens.nextStartedActivityIntent();
        assertEquals(QRcodeLoginActivity.class.getName(), confirm.getComponent().getClassName());

        // Opens the confirm screen from the very intent the scanner started.
        Activity login = StartScreens.open(QRcodeLoginActivity.class.getName(), confirm, Duration.ofSeconds(1));
        login.findViewById(R.id.btn_confirm_login).performClick();
        waitFor(login::isFinishing);
        // The session ends up logged in as the profile that logInAsMe returned.
        assertEquals(me, server.store().webLoginOf(sid));
    }
}
