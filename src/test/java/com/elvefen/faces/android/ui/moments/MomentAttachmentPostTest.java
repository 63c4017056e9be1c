package com.elvefen.faces.android.ui.moments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.moment.Moment;
import com.elvefen.faces.android.manager.impl.MomentsManager;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.standin.backend.BackendServer;
import com.google.gson.JsonObject;
import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pictures, a voice recording or a video chosen on the post screen are uploaded with the moment to the server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MomentAttachmentPostTest {
    /**
     * Shared by every test in the class: started once before the first test and stopped after the
     * last, so its store can hold earlier tests' data, and each test reads only its own account's
     * moments.
     */
    private static BackendServer server;
    /**
     * The value StandInAccount.signUp returned for this test's account, used to look up both the
     * posted and the locally stored moments.
     */
    private String me;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInAccount.startServer();
    }

    /**
     * Runs after each test so that work the app started against the server ends before the next
     * test or the server stop.
     */
    @After
    public void letTheAppsAnswersFinish() throws Exception {
        com.elvefen.faces.android.ui.contact.ServerSession.letTheAppsAnswersFinish();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signedIn() throws Exception {
        // External storage must look mounted and have space figures registered before the app's
        // folders and the test files are written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        // Granted up front so that permission checks in the screens pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        SDCardUtil.createNomedioFile(); // the app's media folders, as its start makes them
        me = StandInAccount.signUp(server);
    }

    /** Opens the post screen the way the feed's buttons do (send_way) and returns it. */
    private static Activity openPost(int sendWay) throws Exception {
        // send_way picks which picker the post screen starts: in these tests 1 leads to the photo
        // picker, 3 to the voice recorder and 0 to the video recorder.
        return StartScreens.open(".ui.moments.MomentPostTextActivity", new Intent().putExtra("send_way", sendWay), Duration.ofSeconds(1));
    }

    /**
     * Writes the bytes to a file at the external storage root, replacing any file of that name,
     * and returns the file.
     */
    private static File file(String name, byte[] content) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(f.toPath(), content);
        return f;
    }

    private List<JsonObject> posted() {
        return server.store().momentContentsOf(me);
    }

    @Test
    public void twoPicturesGoUpWithTheMoment() throws Exception {
        // Both pictures get the same bytes, so the one url fetched back must serve exactly those
        // bytes whichever picture it belongs to.
        byte[] first = Files.readAllBytes(new File(getClass().getResource("/moment-picture.png").toURI()).toPath());
        File a = file("lake.png", first);
        File b = file("hill.png", first);
        Activity post = openPost(1);
        // the photo picker answers with the two pictures the user chose
        Intent picker = shadowOf(post).getNextStartedActivityForResult().intent;
        CameraSdkParameterInfo chosen = new CameraSdkParameterInfo();
        chosen.setImage_list(new ArrayList<>(Arrays.asList(a.getPath(), b.getPath())));
        // receiveResult matches the picker intent to the request the screen is waiting on and
        // delivers the chosen paths under extra_camerasdk_parameter.
        shadowOf(post).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("extra_camerasdk_parameter", chosen));
        // Tapping post starts the upload, and the assertion then polls until the server holds at
        // least one moment.
        post.findViewById(R.id.iv_momn_do_post).performClick();
        assertTrue("nothing posted", StandInAccount.await(() -> !posted().isEmpty()));

        JsonObject attachment = posted().get(0).getAsJsonObject("attachment");
        // Several pictures go up as one attachment of type tar, whose value holds url and
        // thumbnail arrays. Only the first url is fetched back, and two thumbnails are expected,
        // matching the two pictures chosen.
        assertEquals("tar", attachment.get("type").getAsString());
        String url = attachment.getAsJsonObject("value").getAsJsonArray("url").get(0).getAsString();
        assertArrayEquals(first, server.store().file(url));
        assertEquals(2, attachment.getAsJsonObject("value").getAsJsonArray("thumbnail").size());
        // the app keeps the moment under the server's id with the server's picture urls
        assertTrue(StandInAccount.await(() -> {
            List<Attachment> stored = storedAttachments(); // read once: the app rewrites the moment as answers come
            // The server's file url for an empty name serves as the prefix: a first path starting
            // with it shows the local picture paths were replaced by server urls.
            return stored.size() == 2 && String.valueOf(stored.get(0).getPath()).startsWith(server.fileUrl(""));
        }));
    }

    @Test
    public void aPostedPictureStaysInTheUsersGallery() throws Exception {
        File lake = file("lake.png", Files.readAllBytes(new File(getClass().getResource("/moment-picture.png").toURI()).toPath()));
        // Posting must not delete the picked source file from external storage.
        Activity post = pickedFromTheGallery(lake);
        post.findViewById(R.id.iv_momn_do_post).performClick();
        assertTrue("nothing posted", StandInAccount.await(() -> !posted().isEmpty()));
        assertTrue(lake.exists());
    }

    @Test
    public void aDiscardedMomentLeavesItsPictureInTheUsersGallery() throws Exception {
        File lake = file("lake.png", Files.readAllBytes(new File(getClass().getResource("/moment-picture.png").toURI()).toPath()));
        Activity post = pickedFromTheGallery(lake);
        // Back brings up a dialog, and its positive button discards the moment. The screen must
        // then be finishing while the picked file still exists.
        post.findViewById(R.id.momn_back_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartScreens.idle(Duration.ZERO);
        assertTrue(post.isFinishing());
        assertTrue(lake.exists());
    }

    /** Opens the post screen's photo picker, which answers with the given picture. */
    private static Activity pickedFromTheGallery(File picture) throws Exception {
        // Same steps as the first test's picker answer, but with a single path.
        Activity post = openPost(1);
        Intent picker = shadowOf(post).getNextStartedActivityForResult().intent;
        CameraSdkParameterInfo chosen = new CameraSdkParameterInfo();
        chosen.setImage_list(new ArrayList<>(Arrays.asList(picture.getPath())));
        shadowOf(post).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("extra_camerasdk_parameter", chosen));
        return post;
    }

    @Test
    public void aVoiceMomentIsRecordedAndGoesUpWithItsLength() throws Exception {
        Activity post = openPost(3);
        Intent toRecorder = shadowOf(post).getNextStartedActivityForResult().intent;
        // Robolectric does not launch an activity started for a result, so the recorder is opened
        // here from the component named in the post screen's intent, with that intent as its own.
        Activity recorder = StartScreens.open(toRecorder.getComponent().getClassName(), toRecorder, Duration.ZERO);
        recorder.findViewById(R.id.momn_audio_record_btn).performClick();
        TextView counter = recorder.findViewById(R.id.time_counter);
        assertTrue("recording", StandInAccount.await(() -> !"00:00".contentEquals(counter.getText()))); // a second or more
        // Stop and then send make the recorder set its result intent, whose audio_filePath names
        // the file it wrote.
        recorder.findViewById(R.id.momn_audio_record_stop_btn).performClick();
        recorder.findViewById(R.id.momn_audio_record_send_btn).performClick();
        Intent recorded = shadowOf(recorder).getResultIntent();
        // what the microphone gave, in the file the recorder wrote; the device's player reads it as 7 seconds long
        byte[] voice = "....ftypM4A recorded voice".getBytes("UTF-8");
        File recording = new File(recorded.getStringExtra("audio_filePath"));
        // The recorded file is overwritten with known bytes, and ShadowMediaPlayer is told that
        // this path plays for 7000 ms. The posted duration must therefore read 00:07, and the
        // uploaded bytes must equal these.
        Files.write(recording.toPath(), voice);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording.getPath()), new ShadowMediaPlayer.MediaInfo(7000, 0));
        // The recorder's own result code and intent are handed back to the post screen as if the
        // recorder had finished.
        shadowOf(post).receiveResult(toRecorder, shadowOf(recorder).getResultCode(), recorded);
        post.findViewById(R.id.iv_momn_do_post).performClick();
        assertTrue("nothing posted", StandInAccount.await(() -> !posted().isEmpty()));

        JsonObject attachment = posted().get(0).getAsJsonObject("attachment");
        assertEquals("audio", attachment.get("type").getAsString());
        assertEquals("00:07", attachment.getAsJsonObject("value").get("duration").getAsString());
        assertArrayEquals(voice, server.store().file(attachment.getAsJsonObject("value").get("url").getAsString()));
    }

    @Test
    public void aVideoFromTheRecorderGoesUpWithAThumbnail() throws Exception {
        byte[] video = "....ftypmp42 recorded video".getBytes("UTF-8");
        File clip = file("clip.mp4", video);
        // Only the first frame's path and its uploaded url matter here; its content is not
        // checked.
        File firstFrame = file("clip.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        Activity post = openPost(0);
        // the app's own recorder answers with the clip and its first frame
        Intent recorder = shadowOf(post).getNextStartedActivityForResult().intent;
        // The recorder's answer carries the clip path under filename and the frame path under
        // VideoFirstFramePhoto.
        shadowOf(post).receiveResult(recorder, Activity.RESULT_OK,
                new Intent().putExtra("filename", clip.getPath()).putExtra("VideoFirstFramePhoto", firstFrame.getPath()));
        post.findViewById(R.id.iv_momn_do_post).performClick();
        assertTrue("nothing posted", StandInAccount.await(() -> !posted().isEmpty()));

        JsonObject attachment = posted().get(0).getAsJsonObject("attachment");
        assertEquals("video", attachment.get("type").getAsString());
        // A video's url value is one comma-joined string, with the video url first and the
        // thumbnail url second; the stored-attachment check below relies on that order.
        String[] urls = attachment.getAsJsonObject("value").get("url").getAsString().split(",");
        assertArrayEquals(video, server.store().file(urls[0]));
        // the app keeps the server's video and thumbnail urls
        assertTrue(StandInAccount.await(() -> {
            List<Attachment> stored = storedAttachments(); // read once: the app rewrites the moment as answers come
            return stored.size() == 1 && urls[1].equals(stored.get(0).getThumbnailImagePath()) && urls[0].equals(stored.get(0).getPath());
        }));
    }

    /**
     * The attachments of the account's first locally stored moment. The result is an empty list
     * when there is no moment or its list is null, so the polling callers can test the size
     * safely.
     */
    private List<Attachment> storedAttachments() {
        List<Moment> mine = MomentsManager.getInstance().getMomentsOfSomeone("", me);
        if (mine.isEmpty() || mine.get(0).getAttachList() == null) return new ArrayList<>();
        return mine.get(0).getAttachList();
    }
}
