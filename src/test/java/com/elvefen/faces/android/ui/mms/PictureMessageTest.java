package com.elvefen.faces.android.ui.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.mms.conv.GroupChatTest;
import com.elvefen.faces.android.ui.video.VideoRecoder2Activity;
import com.elvefen.faces.android.ui.video.VideoRecoderActivity;
import com.elvefen.faces.standin.backend.BackendServer;
import com.google.gson.JsonObject;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Pictures from the album and the camera's video go from the chat's attach menu to the friend through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class PictureMessageTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer().start();
        server.trustItInThisJvm();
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
        Activity chat = StartScreens.open(".ui.mms.MsgListActivity", new Intent().putExtra(MsgListActivity.INTENT_CONV_ID, friend), Duration.ofSeconds(1));
        IntentForResult album = ChatTest.attach(chat, R.string.STRID_024_019);
        assertEquals("com.muzhi.camerasdk.PhotoPickActivity", album.intent.getComponent().getClassName());
        assertEquals(200, album.requestCode);
        CameraSdkParameterInfo picked = new CameraSdkParameterInfo();
        picked.setImage_list(new ArrayList<String>(Collections.singletonList(ChatTest.picture("album.jpg"))));
        Shadows.shadowOf(chat).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putExtra("extra_camerasdk_parameter", picked));
        // the chat's camera is the app's own: a hold records a clip (this blank one has no first frame)
        IntentForResult camera = ChatTest.attach(chat, R.string.STRID_067_011_1);
        assertEquals(VideoRecoder2Activity.class.getName(), camera.intent.getComponent().getClassName());
        Activity recorder = Robolectric.buildActivity(VideoRecoder2Activity.class, camera.intent).create().get();
        IntentForResult own = Shadows.shadowOf(recorder).getNextStartedActivityForResult();
        assertEquals(VideoRecoderActivity.class.getName(), own.intent.getComponent().getClassName());
        Shadows.shadowOf(recorder).receiveResult(own.intent, Activity.RESULT_OK, new Intent().putExtra("filename", ChatTest.clip("recorded.mp4")));
        Shadows.shadowOf(chat).receiveResult(camera.intent, Shadows.shadowOf(recorder).getResultCode(), Shadows.shadowOf(recorder).getResultIntent());
        GroupChatTest.waitFor("both reach the friend", () -> server.store().messagesOf(friend).size() == 2);
        Set<String> kinds = new HashSet<>();
        for (JsonObject kept : server.store().messagesOf(friend)) {
            JsonObject info = kept.getAsJsonObject("msg").getAsJsonObject("info");
            kinds.add(info.getAsJsonObject("body").get("type").getAsString());
            assertTrue(server.store().uploadedFile(info.get("url").getAsString()).length > 0);
        }
        assertEquals(new HashSet<>(Arrays.asList("Image", "Video")), kinds);
    }
}
