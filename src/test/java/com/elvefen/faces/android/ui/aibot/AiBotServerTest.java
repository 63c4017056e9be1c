package com.elvefen.faces.android.ui.aibot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.EditText;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.AiBotProfile;
import com.elvefen.faces.android.manager.nim.MessageManager;
import com.elvefen.faces.android.manager.nim.AiBotProfileManager;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.ui.mms.MsgListActivity;
import com.elvefen.faces.android.ui.mms.conv.GroupChatTest;
import com.elvefen.faces.android.ui.moments.StandInAccount;
import com.elvefen.faces.android.utility.SDCardUtil;
import com.elvefen.faces.standin.backend.BackendServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

/** A user names a new AI bot and teaches it its automatic reply; the server keeps the bot. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AiBotServerTest {
    /**
     * Started once in startServer and stopped in stopServer; every test's account lives on this
     * one server.
     */
    private static BackendServer server;
    /**
     * The pid returned by signUp for the current test. It is both the bot owner's key on the
     * server and the local profile id.
     */
    private String me;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInAccount.startServer();
    }

    @After
    public void letTheAppsAnswersFinish() throws Exception {
        // Lets the app's outstanding server answers finish before the next test signs up another
        // account.
        com.elvefen.faces.android.ui.contact.ServerSession.letTheAppsAnswersFinish();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signedIn() throws Exception {
        me = StandInAccount.signUp(server);
    }

    private AiBotProfile myBot() {
        // Stays null until the app has stored the bot locally, which is why the tests await a
        // non-null result after naming.
        return AiBotProfileManager.getInstance().queryAiBotProfileByPid(me);
    }

    /** Types the nickname on the first creation screen and taps Next; returns the screen. */
    private Activity nameTheBot(String nickname) throws Exception {
        // The short idle only lets the screen finish starting. The bot is created asynchronously
        // after the Next click, so callers must await myBot().
        Activity nick = StartScreens.open(".ui.aibot.AiBotCreateNickActivity", null, Duration.ofMillis(200));
        ((EditText) nick.findViewById(R.id.edtNickname)).setText(nickname);
        nick.findViewById(R.id.btnNext).performClick();
        return nick;
    }

    @Test
    public void aBotIsMadeWithTheNicknameTyped() throws Exception {
        Activity nick = nameTheBot("Robbie");
        assertTrue("no bot stored", StandInAccount.await(() -> myBot() != null));
        JsonObject kept = server.store().profileBotOf(me);
        assertEquals("Robbie", kept.get("nickname").getAsString());
        // The bot id the server assigned must be the one kept locally.
        assertEquals(kept.get("bid").getAsString(), myBot().getBid());
        // next the user picks the bot's avatar
        assertEquals(AiBotCreateAvatarActivity.class.getName(), StartScreens.nextStartedActivity());
        assertTrue(nick.isFinishing());
    }

    @Test
    public void theCroppedAvatarIsUploadedAndKeptWithTheBot() throws Exception {
        nameTheBot("Robbie");
        assertTrue(StandInAccount.await(() -> myBot() != null));
        // Drains the avatar screen's start left by naming, so the later nextStartedActivity call
        // sees only what the avatar step starts.
        StartScreens.nextStartedActivity();
        // The avatar screen writes under the app's media folders, so storage is mounted and the
        // folders are made before it opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SDCardUtil.createNomedioFile(); // the app's media folders, as its start makes them
        AiBotCreateAvatarActivity avatar = (AiBotCreateAvatarActivity)
                StartScreens.open(".ui.aibot.AiBotCreateAvatarActivity", null, Duration.ofMillis(200));
        // the crop screen hands its picture back through Freepp.cropped
        Freepp.cropped = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        // Request code 333 with RESULT_OK and an empty intent makes the screen take
        // Freepp.cropped, set just above, as its avatar.
        avatar.onActivityResult(333, Activity.RESULT_OK, new Intent());
        avatar.findViewById(R.id.btn_next).performClick();
        // Exactly one upload of kind "bothead" must reach the server for this account.
        assertTrue("no avatar uploaded", StandInAccount.await(() -> server.store().uploadsOf(me, "bothead").size() == 1));
        assertTrue(StandInAccount.await(() -> myBot().getAvatar().getL() != null));
        assertTrue(myBot().getAvatar().getL().startsWith(server.fileUrl("")));
        assertEquals(AiBotHomeActivity.class.getName(), StartScreens.nextStartedActivity());
    }

    @Test
    public void aBotIsTaughtItsAutomaticReply() throws Exception {
        nameTheBot("Robbie");
        assertTrue(StandInAccount.await(() -> myBot() != null));
        Activity reply = StartScreens.open(".ui.aibot.AiBotSetReplyActivity", null, Duration.ofMillis(200));
        // Turns automatic reply on; the tick on checkbox_msg below selects receiving a message as
        // its occasion.
        reply.findViewById(R.id.iv_auto_state).performClick();
        ((EditText) reply.findViewById(R.id.et_content)).setText("Out hiking, back tonight");
        reply.findViewById(R.id.checkbox_msg).findViewById(R.id.checkedimg).performClick();
        reply.findViewById(R.id.btn_save).performClick();
        // The screen finishes only once the save has gone through. If it stays open, the await
        // fails with "the screen stays".
        assertTrue("the screen stays", StandInAccount.await(reply::isFinishing));

        JsonObject kept = server.store().profileBotOf(me);
        assertEquals("Out hiking, back tonight", kept.get("replyContent").getAsString());
        assertTrue(kept.get("isAutoReply").getAsBoolean());
        // The ticked message occasion is kept on the server as replyScene.receivemsg.
        assertTrue(kept.getAsJsonObject("replyScene").get("receivemsg").getAsBoolean());
        assertTrue(myBot().isIsAutoReply());
    }

    @Test
    public void aFriendsMessageIsAnsweredByMyBotWithItsTaughtReply() throws Exception {
        nameTheBot("Robbie");
        assertTrue(StandInAccount.await(() -> myBot() != null));
        Activity reply = StartScreens.open(".ui.aibot.AiBotSetReplyActivity", null, Duration.ofMillis(200));
        reply.findViewById(R.id.iv_auto_state).performClick();
        ((EditText) reply.findViewById(R.id.et_content)).setText("Out hiking, back tonight");
        reply.findViewById(R.id.checkbox_msg).findViewById(R.id.checkedimg).performClick();
        reply.findViewById(R.id.btn_save).performClick();
        assertTrue(StandInAccount.await(reply::isFinishing));

        // The app must point at this server, with its daemon bound, before the friend's push
        // socket is opened.
        GroupChatTest.pointTheAppAt(server); // the daemon bound, for the friend's push socket
        String friend = GroupChatTest.signUp(); // the friend, on this app now, writes to me from her chat with me
        GroupChatTest.openThePushSocket(server);
        MessageManager.getInstance().addSingleConv(me, friend);
        // After the friend signs up, the chat is opened with my pid as its conversation id, so the
        // message goes from her to me.
        Activity chat = StartScreens.open(".ui.mms.MsgListActivity", new Intent().putExtra(MsgListActivity.INTENT_CONV_ID, me), Duration.ofSeconds(1));
        ((EditText) chat.findViewById(R.id.Editor_msg_content)).setText("are you there?");
        chat.findViewById(R.id.btn_send).performClick();
        // my bot's reply is pushed to her app, which keeps it and shows it in her chat
        GroupChatTest.waitForPushed("the reply in her chat", () -> StartScreens.visibleTexts(chat).contains("Out hiking, back tonight"));
        // Her store holds exactly two messages: her question and my bot's reply.
        assertEquals(2, server.store().messagesOf(friend).size());

        String asked = server.store().messagesOf(friend).get(0).getAsJsonObject("msg").getAsJsonObject("info").get("mid").getAsString();
        // Index 1 is the reply in both stores. The friend receives it, and I, the bot's owner, get
        // it as my own message.
        for (String side : new String[]{friend, me}) { // the sender gets it, and the owner as its own message
            JsonObject info = server.store().messagesOf(side).get(1).getAsJsonObject("msg").getAsJsonObject("info");
            // the app lists the messages of one second by id: the reply's comes after the question's
            assertTrue(info.get("mid").getAsString().compareTo(asked) > 0);
            assertEquals(me, info.get("from").getAsString());
            assertEquals(friend, info.get("peer").getAsString());
            assertEquals("Out hiking, back tonight", info.getAsJsonObject("body").get("value").getAsString());
            // The reply is marked as a bot auto-reply on both sides.
            assertTrue(info.get("isBotAutoReply").getAsBoolean());
        }
    }

    @Test
    public void anAutomaticReplyWithoutAnyOccasionIsNotSent() throws Exception {
        nameTheBot("Robbie");
        assertTrue(StandInAccount.await(() -> myBot() != null));
        Activity reply = StartScreens.open(".ui.aibot.AiBotSetReplyActivity", null, Duration.ofMillis(200));
        reply.findViewById(R.id.iv_auto_state).performClick();
        ((EditText) reply.findViewById(R.id.et_content)).setText("Out hiking");
        // no occasion (message, call, video, group) is ticked: the screen says so and sends nothing
        reply.findViewById(R.id.btn_save).performClick();
        // The half-second idle gives a save request time to be sent, so the null replyContent
        // below shows that none was.
        StartScreens.idle(Duration.ofMillis(500));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(reply.isFinishing());
        assertNull(server.store().profileBotOf(me).get("replyContent"));
    }
}
