/*
 * Drives the chat screen's attach menu end to end against a local BackendServer. Each test points
 * the app at the server, signs up two accounts and opens a chat with the first, then takes an
 * attachment. The test answers the picker or camera itself through Robolectric's receiveResult,
 * and then waits until the server's store holds the message. Results travel back along the chain
 * the activities were started through: the app's own camera answers VideoRecoder2Activity, and its
 * result goes to the chat. Both tests share one server, started before the class and stopped after
 * it, and an @After hook lets the app's pending answers finish before the next test.
 */
package com.elvefen.faces.android.ui.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.mms.conv.GroupChatTest;
import com.elvefen.faces.android.ui.video.VideoRecoder2Activity;
import com.elvefen.faces.android.ui.video.VideoRecoderActivity;
import com.elvefen.faces.standin.backend.BackendServer;
import com.google.gson.JsonObject;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Pictures from the album, the camera's video and its photo (a tap on the app's own camera) go from the chat's attach menu to the friend through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class PictureMessageTest {
    /**
     * Shared by both tests, so the accounts and messages of the first test stay in its store
     * during the second.
     */
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer().start();
        server.trustItInThisJvm();
    }

    @After
    public void letTheAppsAnswersFinish() throws Exception {
        // Runs after every test so that answers the app still awaits are handled before the next
        // test's setup begins.
        com.elvefen.faces.android.ui.contact.ServerSession.letTheAppsAnswersFinish();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aPictureFromTheAlbumAndARecordedVideoReachTheFriend() throws Exception {
        GroupChatTest.pointTheAppAt(server);
        ChatTest.mountStorage();
        com.elvefen.faces.android.utility.SDCardUtil.createNomedioFile();
        String friend = GroupChatTest.signUp();
        GroupChatTest.signUp();
        // The chat is with the first account; the second signUp leaves the app signed in as the
        // sender.
        Activity chat = StartScreens.open(".ui.mms.MsgListActivity", new Intent().putExtra(MsgListActivity.INTENT_CONV_ID, friend), Duration.ofSeconds(1));
        IntentForResult album = ChatTest.attach(chat, R.string.STRID_024_019);
        // The album entry must start the camera SDK's photo picker, which the test answers in its
        // place.
        assertEquals("com.muzhi.camerasdk.PhotoPickActivity", album.intent.getComponent().getClassName());
        assertEquals(200, album.requestCode);
        // The picker's answer is a CameraSdkParameterInfo whose image list holds one picture file,
        // handed to the chat as a RESULT_OK under "extra_camerasdk_parameter".
        CameraSdkParameterInfo picked = new CameraSdkParameterInfo();
        picked.setImage_list(new ArrayList<String>(Collections.singletonList(ChatTest.picture("album.jpg"))));
        Shadows.shadowOf(chat).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putExtra("extra_camerasdk_parameter", picked));
        // the chat's camera is the app's own: a hold records a clip (this blank one has no first frame)
        IntentForResult camera = ChatTest.attach(chat, R.string.STRID_067_011_1);
        assertEquals(VideoRecoder2Activity.class.getName(), camera.intent.getComponent().getClassName());
        // Creating the recorder makes it start VideoRecoderActivity for a result at once, and the
        // next line reads that start back.
        Activity recorder = Robolectric.buildActivity(VideoRecoder2Activity.class, camera.intent).create().get();
        IntentForResult own = Shadows.shadowOf(recorder).getNextStartedActivityForResult();
        assertEquals(VideoRecoderActivity.class.getName(), own.intent.getComponent().getClassName());
        // The app's camera answers with the clip's path under "filename"; the recorder then sets
        // its own result, which is passed on to the chat unchanged.
        Shadows.shadowOf(recorder).receiveResult(own.intent, Activity.RESULT_OK, new Intent().putExtra("filename", ChatTest.clip("recorded.mp4")));
        Shadows.shadowOf(chat).receiveResult(camera.intent, Shadows.shadowOf(recorder).getResultCode(), Shadows.shadowOf(recorder).getResultIntent());
        // The picture and the clip are uploaded independently, so their kinds are checked only
        // once both messages are in the friend's mailbox on the server.
        GroupChatTest.waitFor("both reach the friend", () -> server.store().messagesOf(friend).size() == 2);
        Set<String> kinds = new HashSet<>();
        for (JsonObject kept : server.store().messagesOf(friend)) {
            JsonObject info = kept.getAsJsonObject("msg").getAsJsonObject("info");
            kinds.add(info.getAsJsonObject("body").get("type").getAsString());
            // Each message refers to its file by url, and the server must hold non-empty bytes for
            // it.
            assertTrue(server.store().uploadedFile(info.get("url").getAsString()).length > 0);
        }
        // A set is compared because the two uploads may finish in either order.
        assertEquals(new HashSet<>(Arrays.asList("Image", "Video")), kinds);
    }

    @Test
    public void aPhotoTakenWithATapOnTheChatsCameraReachesTheFriend() throws Exception {
        GroupChatTest.pointTheAppAt(server);
        ChatTest.mountStorage();
        com.elvefen.faces.android.utility.SDCardUtil.createNomedioFile();
        String friend = GroupChatTest.signUp();
        GroupChatTest.signUp();
        Activity chat = StartScreens.open(".ui.mms.MsgListActivity", new Intent().putExtra(MsgListActivity.INTENT_CONV_ID, friend), Duration.ofSeconds(1));
        IntentForResult camera = ChatTest.attach(chat, R.string.STRID_067_011_1);
        // Set up as in the first test, but this time the app's own camera screen is run, so a
        // camera must exist before it is created.
        Activity recorder = Robolectric.buildActivity(VideoRecoder2Activity.class, camera.intent).create().get();
        IntentForResult own = Shadows.shadowOf(recorder).getNextStartedActivityForResult();
        // the phone's back camera, with a 720p video size
        Shadows.shadowOf(chat.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Registers camera 0 so Camera.open(0) succeeds, then stores the 1280x720 video size in
        // its parameters before releasing it.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera phone = Camera.open(0);
        Camera.Parameters sizes = phone.getParameters();
        sizes.set("video-size-values", "1280x720");
        phone.setParameters(sizes);
        phone.release();
        // setup takes the activity through create, start and resume, so the preview and shutter
        // exist; the fake surface does not report itself, so each registered callback is told the
        // surface was created.
        Activity ownCamera = Robolectric.buildActivity(VideoRecoderActivity.class, own.intent).setup().get();
        FakeSurfaceHolder preview = Shadows.shadowOf((SurfaceView) ownCamera.findViewById(R.id.mSurfaceview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback shown : preview.getCallbacks()) {
            shown.surfaceCreated(preview);
        }
        // Then a change to a surface 720 wide and 1280 tall, with format 0, as a portrait screen
        // gives.
        preview.emitSurfaceChanged(0, 720, 1280);
        View shutter = ownCamera.findViewById(R.id.mBtnRecord);
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms apart make a tap, which takes a photo, where the first test's
        // hold records a clip.
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0)); // a tap
        // tx_ok accepts the shot and finishes the camera screen with its result.
        ownCamera.findViewById(R.id.tx_ok).performClick();
        // Results go back up the chain: from the app's camera to the recorder, then from the
        // recorder to the chat.
        Shadows.shadowOf(recorder).receiveResult(own.intent, Shadows.shadowOf(ownCamera).getResultCode(), Shadows.shadowOf(ownCamera).getResultIntent());
        Shadows.shadowOf(chat).receiveResult(camera.intent, Shadows.shadowOf(recorder).getResultCode(), Shadows.shadowOf(recorder).getResultIntent());
        // Unlike the clip, the photo is first shown in a preview dialog, and the message goes out
        // after its confirm button is pressed.
        GroupChatTest.waitFor("the photo's preview", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.confirm) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        GroupChatTest.waitFor("the photo reaches the friend", () -> server.store().messagesOf(friend).size() == 1);
        JsonObject info = server.store().messagesOf(friend).get(0).getAsJsonObject("msg").getAsJsonObject("info");
        assertEquals("Image", info.getAsJsonObject("body").get("type").getAsString());
    }
}
