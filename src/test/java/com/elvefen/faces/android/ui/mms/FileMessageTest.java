/*
 * Drives the chat screen end to end against a BackendServer started once for the class. A file is
 * either attached through the chat's UI or sent straight through MessageManager, and each test
 * polls until the server's store holds a message for the friend whose uploaded bytes match the
 * file written on the device. Both tests lean on GroupChatTest's static helpers to point the app
 * at the server, register accounts and poll with a deadline. The server is shared by both tests
 * and stopped after the last one.
 */
package com.elvefen.faces.android.ui.mms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.GridView;

import com.elvefen.faces.android.R;

import com.elvefen.faces.android.entity.nim.BaseMessage;
import com.elvefen.faces.android.entity.nim.ConvMsgConstant;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.mms.conv.GroupChatTest;
import com.elvefen.faces.standin.backend.BackendServer;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** A file picked in the chat's attach menu goes to the friend through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class FileMessageTest {
    /**
     * Shared by every test in the class: set in startServer before the first test and stopped in
     * stopServer after the last.
     */
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer().start();
        // Runs before any test so the app's https requests to this server can complete their
        // handshake.
        server.trustItInThisJvm();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aPickedFileIsUploadedToTheFriend() throws Exception {
        // Repeated in each test because pointTheAppAt rebinds the daemon, resets the command queue
        // and sets host and port on the app's current state.
        GroupChatTest.pointTheAppAt(server);
        // the device's storage card, mounted; the welcome screen made the app's folders on it
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Called after the mount state is set, so the app's folders are made on a card that
        // reports itself mounted.
        com.elvefen.faces.android.utility.SDCardUtil.createNomedioFile();
        // signUp makes each new account the app's only saved account, so the order matters: the
        // account registered last, me, is the sender and friend is only a recipient id.
        String friend = GroupChatTest.signUp();
        String me = GroupChatTest.signUp();
        // Written under the app's files dir so the picker result can hand the chat an absolute
        // path it can read.
        File notes = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        Files.write(notes.toPath(), "meeting notes".getBytes(StandardCharsets.UTF_8));
        // The chat is keyed by the friend's profile id, which is the conversation id of a
        // one-to-one chat.
        Activity chat = StartScreens.open(".ui.mms.MsgListActivity", new Intent().putExtra(MsgListActivity.INTENT_CONV_ID, friend), Duration.ofSeconds(1));
        chat.findViewById(R.id.btn_choose_file).performClick(); // the attach menu
        StartScreens.idle(Duration.ofSeconds(1));
        GridView attach = chat.findViewById(R.id.showview);
        String fileLabel = chat.getString(R.string.STRID_051_008);
        // Finds the attach cell by its label text rather than its position, so a change in cell
        // order does not break the click; every cell carrying the label gets clicked.
        for (int i = 0; i < attach.getChildCount(); i++) {
            java.util.ArrayList<android.view.View> label = new java.util.ArrayList<>();
            attach.getChildAt(i).findViewsWithText(label, fileLabel, android.view.View.FIND_VIEWS_WITH_TEXT);
            if (!label.isEmpty()) {
                attach.performItemClick(attach.getChildAt(i), i, i);
            }
        }
        // the file picker answers with the chosen path
        Intent picker = Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(FileSelectActivity.class.getName(), picker.getComponent().getClassName());
        // Answers the file picker under the extra key filepath; the chat then shows a confirm
        // dialog whose positive button starts the send.
        Shadows.shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("filepath", notes.getAbsolutePath()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls for up to 15 s while the main looper advances, since the upload and the message
        // both go over the network on other threads.
        GroupChatTest.waitFor("the file reaches the friend", () -> !server.store().messagesOf(friend).isEmpty());
        // The first stored message for the friend; its msg.info object carries the sender and the
        // url under which the upload is kept.
        JsonObject info = server.store().messagesOf(friend).get(0).getAsJsonObject("msg").getAsJsonObject("info");
        assertEquals(me, info.get("from").getAsString());
        // The url keys the stored upload, so the bytes are compared with exactly what was written
        // to notes.txt.
        assertArrayEquals("meeting notes".getBytes(StandardCharsets.UTF_8), server.store().uploadedFile(info.get("url").getAsString()));
        GroupChatTest.waitFor("the file message shows as sent", () -> {
            // The sender's own history for this conversation must hold exactly one message whose
            // status has reached sent; both are checked in one poll because the status changes
            // after the upload ends.
            List<?> mine = MessageManager.getInstance().queryHistoryMmsList(friend, me, null, 0, 20, "");
            return mine.size() == 1 && ((BaseMessage) mine.get(0)).getSenderStatus() == ConvMsgConstant.MMS_SEND_STATUS_SENDED;
        });
    }

    @Test
    public void aFileWhoseCopyCannotBeMadeIsUploadedWholeFromWhereItStands() throws Exception {
        GroupChatTest.pointTheAppAt(server);
        // the storage card was mounted after the app's start, so the folder that takes a file's upload copy was never made
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Removes the upload-copy folder and its files so the send has no copy to make; listFiles
        // returns null when the folder does not exist, hence the empty array.
        File folder = new File(com.elvefen.faces.android.utility.SDCardUtil.ANYFILE_PATH);
        for (File left : folder.listFiles() == null ? new File[0] : folder.listFiles()) {
            left.delete();
        }
        folder.delete();
        String friend = GroupChatTest.signUp();
        String me = GroupChatTest.signUp();
        File minutes = new File(RuntimeEnvironment.getApplication().getFilesDir(), "minutes.txt");
        Files.write(minutes.toPath(), "the minutes".getBytes(StandardCharsets.UTF_8));
        // Builds the file message and sends it through MessageManager directly, without the chat
        // screen or a confirm dialog.
        MessageManager.getInstance().sendMms(com.elvefen.faces.android.entity.nim.MessageOfAnyFile.buildSendAnyFileMsg(friend, minutes.getAbsolutePath(), friend, me), "");
        GroupChatTest.waitFor("the file reaches the friend", () -> !server.store().messagesOf(friend).isEmpty());
        JsonObject info = server.store().messagesOf(friend).get(0).getAsJsonObject("msg").getAsJsonObject("info");
        // The upload must still hold the whole file, read from its own location.
        assertArrayEquals("the minutes".getBytes(StandardCharsets.UTF_8), server.store().uploadedFile(info.get("url").getAsString()));
    }
}
