/*
 * Tests the sticker store against a BackendServer seeded in startServer with two packages: CATS
 * with two stickers and DOGS with one, each sticker a solid-colour PNG drawn by picture. All tests
 * share that server, so packages that one test adds (BIRDS, fish, owls) stay listed for the tests
 * after it, and list sizes are checked only as lower bounds. Together the tests cover downloading
 * a package and sending its sticker, fetching a friend's sticker from a package the phone lacks,
 * the panel's repeated requests for an empty list, a failed download of an unknown package, and
 * the panel's saved tab. Waits poll StickerManager, the views and the server's message store
 * through GroupChatTest.waitFor.
 */
package com.elvefen.faces.android.ui.mms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.mms.conv.GroupChatTest;
import com.elvefen.faces.standin.backend.BackendServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;

/** The sticker store lists the stand-in's packages; a package is downloaded and a sticker from it is sent. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS talks to the stand-in
public class StickerStoreTest {
    /**
     * Package ids are the keys both the app and the server use; a sticker's id is its package id
     * plus "_" and a number, CATS + "_1" being the one the first cell sends.
     */
    private static final String CATS = "a1b2c3d4-0000-4000-8000-000000000001";
    private static final String DOGS = "a1b2c3d4-0000-4000-8000-000000000002";
    /**
     * Not published in startServer: a test adds it only after the phone has stored the list, so
     * the phone's list lacks it.
     */
    private static final String BIRDS = "a1b2c3d4-0000-4000-8000-000000000003";
    private static BackendServer server;

    /** A sticker as its publisher draws it: a small picture of one colour. */
    static byte[] picture(java.awt.Color colour) throws Exception {
        // 64x64 RGB filled with one colour, then PNG-encoded in memory so it can be handed to
        // addStickerPackage as bytes.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        server = new BackendServer().start();
        server.trustItInThisJvm();
        // Each byte array after the author becomes one sticker of the package, giving CATS two and
        // DOGS one; the first test waits for exactly two installed CATS stickers.
        server.store().addStickerPackage(CATS, "Cats", "Ann", picture(java.awt.Color.ORANGE), picture(java.awt.Color.GRAY));
        server.store().addStickerPackage(DOGS, "Dogs", "Bob", picture(java.awt.Color.BLACK));
    }

    @After
    public void letTheAppsAnswersFinish() throws Exception {
        com.elvefen.faces.android.ui.contact.ServerSession.letTheAppsAnswersFinish();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aPackageFromTheStoreIsDownloadedAndItsStickerSentAndAFriendsStickerShown() throws Exception {
        // the device's storage card, mounted with room
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Registers 1000 blocks in total, free and available at the storage directory, so a
        // free-space check finds room.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        GroupChatTest.pointTheAppAt(server);
        String ann = GroupChatTest.signUp();
        String me = GroupChatTest.signUp();
        GroupChatTest.openThePushSocket(server); // the sticker goes out on this account's socket, not one a test before left open
        Activity store = StartScreens.open(".ui.mms.sticker.StickerStoreActivity", null, Duration.ofSeconds(1));
        ListView packages = store.findViewById(R.id.store_stick_list);
        GroupChatTest.waitFor("both packages are listed", () -> packages.getAdapter().getCount() >= 2); // and the newer one if published yet
        // The rows' pictures load separately from the list, so the test waits until the CATS
        // entry's topic image and snapshot are both files on disk.
        GroupChatTest.waitFor("the rows' pictures are fetched", () -> {
            com.elvefen.faces.android.entity.StickerPackage cats = com.elvefen.faces.android.manager.impl.StickerManager.getInstance().queryStickerPackage(CATS);
            return cats.topicImg != null && new java.io.File(cats.topicImg).isFile() && cats.snapShort != null && new java.io.File(cats.snapShort).isFile();
        });
        // The CATS row is found by pkgName, because the number and order of rows depend on what
        // other tests published.
        int cats = -1;
        for (int i = 0; i < packages.getAdapter().getCount(); i++) {
            if (CATS.equals(((com.elvefen.faces.android.entity.StickerPackage) packages.getAdapter().getItem(i)).pkgName)) {
                cats = i;
            }
        }
        // The click starts the detail screen; Robolectric only records that start, so the test
        // opens the recorded intent itself.
        packages.performItemClick(null, cats, cats);
        android.content.Intent open = org.robolectric.Shadows.shadowOf(store).getNextStartedActivity();
        Activity detail = StartScreens.open(open.getComponent().getClassName(), open, Duration.ofSeconds(1));
        detail.findViewById(R.id.sticker_download_button).performClick();
        // Two, matching the two pictures CATS was published with.
        GroupChatTest.waitFor("the package's stickers are installed", () -> com.elvefen.faces.android.manager.impl.StickerManager.getInstance().getStickerListByStickerPkg(CATS).size() == 2);
        // the panel's tab shows the package's icon from its zip
        GroupChatTest.waitFor("the icon is installed", () -> {
            com.elvefen.faces.android.entity.StickerPackage installed = com.elvefen.faces.android.manager.impl.StickerManager.getInstance().queryDownloadStickerPackage(CATS);
            return installed != null && installed.pkgIcon != null && new java.io.File(installed.pkgIcon).isFile();
        });

        // The chat can only be opened on a conversation, so one with the other account is created
        // first.
        com.elvefen.faces.android.manager.nim.MessageManager.getInstance().addSingleConv(ann, me);
        Activity chat = StartScreens.open(".ui.mms.MsgListActivity", new android.content.Intent()
                .putExtra(MsgListActivity.INTENT_CONV_ID, ann), Duration.ofSeconds(1));
        chat.findViewById(R.id.btn_choose_face).performClick();
        StartScreens.idle(Duration.ofSeconds(1));
        // The panel's tabs are tagged with their package id, so the CATS tab is found by tag
        // anywhere in the window.
        chat.getWindow().getDecorView().findViewWithTag(CATS).performClick();
        StartScreens.idle(Duration.ofSeconds(1));
        android.widget.GridView stickers = ChatTest.findGrid(chat.findViewById(R.id.pager));
        // The first cell of the CATS page is its first sticker, which must reach the server as
        // CATS + "_1".
        stickers.performItemClick(stickers.getChildAt(0), 0, 0);
        GroupChatTest.waitFor("ann gets the sticker", () -> server.store().messagesOf(ann).size() == 1);
        assertEquals(CATS + "_1", server.store().messagesOf(ann).get(0).getAsJsonObject("msg").getAsJsonObject("info").getAsJsonObject("body").get("stktype").getAsString());

        // ann sends one from her dogs, which this phone lacks: it is fetched for its row
        org.json.JSONObject msg = new org.json.JSONObject().put("pid", me).put("time", "2026-12-12T10:00:00.000")
                .put("body", new org.json.JSONObject().put("type", "Sticker").put("stktype", DOGS + "_1"))
                .put("info", new org.json.JSONObject().put("src", ann).put("dst", me).put("mid", "m-dog"));
        // The message is fed to the parser wrapped as {"msg": ...} in an array, as an answer would
        // carry it; src is the other account and dst this one, so it arrives as an incoming
        // sticker from DOGS, a package this phone never downloaded.
        com.elvefen.faces.android.http.ProcessGetMessageResults.getInstance().parseMsgResults(new org.json.JSONArray().put(new org.json.JSONObject().put("msg", msg)), me);
        GroupChatTest.waitFor("the friend's sticker is fetched", () -> com.elvefen.faces.android.manager.impl.StickerManager.getInstance().loadSticker(DOGS + "_1") != null);
        // loadSticker returns the entry once it has been fetched, and its stickerPath must name a
        // real file.
        assertTrue(new java.io.File(com.elvefen.faces.android.manager.impl.StickerManager.getInstance().loadSticker(DOGS + "_1").stickerPath).isFile());
    }

    /** A friend sends a sticker from a package published after this phone stored the store's list: its detail is fetched and it is downloaded there. */
    @Test
    public void aFriendsStickerFromAPackageNewerThanThePhonesListOpensItsDetailWhichDownloadsIt() throws Exception {
        ChatTest.mountStorage();
        GroupChatTest.pointTheAppAt(server);
        String ann = GroupChatTest.signUp();
        String me = GroupChatTest.signUp();
        com.elvefen.faces.android.manager.nim.MessageManager.getInstance().addSingleConv(ann, me);
        Activity chat = StartScreens.open(".ui.mms.MsgListActivity", new android.content.Intent()
                .putExtra(MsgListActivity.INTENT_CONV_ID, ann), Duration.ofSeconds(1));
        // BIRDS must be published only after this wait, so the list on the phone lacks the package
        // of the sticker that comes next.
        GroupChatTest.waitFor("the store's list is stored", () -> com.elvefen.faces.android.manager.impl.StickerManager.getInstance().queryStickerPackage(CATS) != null);
        server.store().addStickerPackage(BIRDS, "Birds", "Cy", picture(java.awt.Color.BLUE));
        org.json.JSONObject msg = new org.json.JSONObject().put("pid", me).put("time", "2026-12-12T10:00:00.000")
                .put("body", new org.json.JSONObject().put("type", "Sticker").put("stktype", BIRDS + "_1"))
                .put("info", new org.json.JSONObject().put("src", ann).put("dst", me).put("mid", "m-bird"));
        com.elvefen.faces.android.http.ProcessGetMessageResults.getInstance().parseMsgResults(new org.json.JSONArray().put(new org.json.JSONObject().put("msg", msg)), me);
        // The row's sticker view being shown means the sticker was fetched even though its package
        // is missing from the stored list.
        GroupChatTest.waitFor("the friend's sticker is fetched and shown in its row", () -> chat.findViewById(R.id.img_sticker) != null && chat.findViewById(R.id.img_sticker).isShown());
        // A tap on the message starts the package's detail screen, which is opened here from the
        // recorded intent.
        chat.findViewById(R.id.layout_mms_content).performClick();
        android.content.Intent open = org.robolectric.Shadows.shadowOf(chat).getNextStartedActivity();
        Activity detail = StartScreens.open(open.getComponent().getClassName(), open, Duration.ofSeconds(1));
        android.widget.TextView download = detail.findViewById(R.id.sticker_download_button);
        GroupChatTest.waitFor("the package's title is shown", () -> "Birds".equals(((android.widget.TextView) detail.findViewById(R.id.title)).getText().toString()));
        // Both the head image and the content image must be 120-pixel bitmaps, not the error
        // placeholder.
        GroupChatTest.waitFor("its pictures are shown", () -> shows120x120(detail.findViewById(R.id.sticker_headimg)) && shows120x120(detail.findViewById(R.id.sticker_context_img)));
        // Before the download the button reads STRID_059_005; after it, the same button must read
        // STRID_059_003, which the next wait checks together with the installed package.
        assertEquals(detail.getString(R.string.STRID_059_005), download.getText().toString());
        download.performClick();
        GroupChatTest.waitFor("the package is installed and the detail says so", () -> com.elvefen.faces.android.manager.impl.StickerManager.getInstance().queryDownloadStickerPackage(BIRDS) != null
                && detail.getString(R.string.STRID_059_003).equals(download.getText().toString()));
        // a package the server does not know: the detail stops waiting for it
        StartScreens.open(open.getComponent().getClassName(), new android.content.Intent().putExtra("StickerPackageName", "a1b2c3d4-0000-4000-8000-0000000000ff"), Duration.ofSeconds(1));
        GroupChatTest.waitFor("the progress dialog goes", () -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    /** With no package published, a chat's sticker panel asks for the list again on each answer: chats opened and closed as on a phone stop asking, so one answer leads to at most one more request. */
    @Test
    @SuppressWarnings("unchecked")
    public void closedChatsStickerPanelsStopAskingForTheStoresList() throws Exception {
        // The server's published list is reached by reflection on BackendStore's stickerPackages
        // field and emptied in place; the copy in kept is added back in the finally block, so
        // later tests still see every package.
        java.lang.reflect.Field field = com.elvefen.faces.standin.backend.BackendStore.class.getDeclaredField("stickerPackages");
        field.setAccessible(true);
        java.util.List<Object> published = (java.util.List<Object>) field.get(server.store());
        java.util.List<Object> kept = new java.util.ArrayList<>(published);
        published.clear(); // none published yet
        java.util.concurrent.atomic.AtomicInteger answers = new java.util.concurrent.atomic.AtomicInteger();
        // Counts the messages with one what-code posted on the sticker topic; returning false
        // leaves them unmarked as handled, as a Handler.Callback does.
        android.os.Handler.Callback listAnswers = m -> {
            if (m.what == 9050009) answers.incrementAndGet();
            return false;
        };
        try {
            // The list stored in the database is deleted, so each chat's panel finds none and asks
            // the server.
            new com.elvefen.faces.android.db.dao.StickerPkgDao().deleteStickerPkg(); // a new install: no list stored
            com.elvefen.faces.android.ui.contact.ServerSession.unsubscribeTheLastTestsScreens(); // a new process: no panel of the tests before
            GroupChatTest.pointTheAppAt(server);
            String ann = GroupChatTest.signUp();
            String me = GroupChatTest.signUp();
            com.elvefen.faces.android.manager.nim.MessageManager.getInstance().addSingleConv(ann, me);
            // Three chats are set up, idled for a second and destroyed in turn; a panel that
            // outlived its chat would still be subscribed for the answers that follow.
            for (int i = 0; i < 3; i++) { // the chat opened and closed again
                org.robolectric.android.controller.ActivityController<MsgListActivity> chat = org.robolectric.Robolectric.buildActivity(MsgListActivity.class,
                        new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), MsgListActivity.class).putExtra(MsgListActivity.INTENT_CONV_ID, ann)).setup();
                StartScreens.idle(Duration.ofSeconds(1));
                chat.pause().stop().destroy();
            }
            // Subscribed only after the chats are gone, and two more seconds are run so that
            // answers already under way are counted before the baseline is read.
            com.elvefen.faces.android.manager.impl.UiEventCenter.subscribe("STICKER_IN_EVENT_CENTER", listAnswers);
            runFor(2000); // the last answers come in
            int before = answers.get();
            com.elvefen.faces.android.manager.impl.StickerManager.getInstance().getAllStickerPkg(true); // one list asked for, as the store does
            GroupChatTest.waitFor("its answer", () -> answers.get() > before);
            runFor(3000);
            // At most two answers after the baseline: the one to the single getAllStickerPkg call,
            // and one more for the further request it may lead to.
            assertTrue("answers after one: " + (answers.get() - before), answers.get() - before <= 2);
        } finally {
            com.elvefen.faces.android.manager.impl.UiEventCenter.unSubscribe("STICKER_IN_EVENT_CENTER", listAnswers);
            // The packages are restored even when an assertion fails, since the server is shared
            // with the rest of the class.
            published.addAll(kept);
        }
    }

    /** The detail of a package the server does not know, on a phone as the README start has it (no storage card): Download fails with the download's toast. */
    @Test
    public void theDownloadOfAPackageTheServerDoesNotKnowToasts() throws Exception {
        // No storage card is mounted, unlike in the other tests.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
        GroupChatTest.pointTheAppAt(server);
        GroupChatTest.signUp();
        Activity detail = StartScreens.open(".ui.mms.sticker.StickerDetailActivity", new android.content.Intent().putExtra("StickerPackageName", "a1b2c3d4-0000-4000-8000-0000000000fe"), Duration.ofSeconds(1));
        GroupChatTest.waitFor("the progress dialog goes", () -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        detail.findViewById(R.id.sticker_download_button).performClick();
        // Idling lets the failed download post its toast before the latest toast's text is
        // compared.
        StartScreens.idle(Duration.ofSeconds(1));
        assertEquals(detail.getString(R.string.STRID_000_051), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** A chat opened again after a newer package came in: the panel's saved tab now holds that package, shown from its first page, and a tap there sends its sticker. */
    @Test
    public void aStickerIsSentFromTheSavedTabAfterANewerPackageTookItsPlace() throws Exception {
        String fish = "a1b2c3d4-0000-4000-8000-000000000004";
        String owls = "a1b2c3d4-0000-4000-8000-000000000005";
        // Nine colours give nine distinct pictures, one per sticker.
        java.awt.Color[] colours = {java.awt.Color.RED, java.awt.Color.GREEN, java.awt.Color.BLUE, java.awt.Color.CYAN, java.awt.Color.PINK,
                java.awt.Color.YELLOW, java.awt.Color.MAGENTA, java.awt.Color.WHITE, java.awt.Color.DARK_GRAY};
        byte[][] nine = new byte[9][];
        for (int i = 0; i < 9; i++) {
            nine[i] = picture(colours[i]);
        }
        server.store().addStickerPackage(fish, "Fish", "Di", nine); // two pages of the panel
        server.store().addStickerPackage(owls, "Owls", "Ed", picture(java.awt.Color.LIGHT_GRAY));
        ChatTest.mountStorage();
        GroupChatTest.pointTheAppAt(server);
        String ann = GroupChatTest.signUp();
        String me = GroupChatTest.signUp();
        GroupChatTest.openThePushSocket(server);
        com.elvefen.faces.android.manager.impl.StickerManager stickers = com.elvefen.faces.android.manager.impl.StickerManager.getInstance();
        // The store's list is fetched and the fish zip downloaded directly through StickerManager,
        // before any chat is open.
        stickers.getAllStickerPkg(true);
        GroupChatTest.waitFor("the store's list is stored", () -> stickers.queryStickerPackage(owls) != null);
        stickers.retriveZipPkg(fish, false);
        GroupChatTest.waitFor("the fish are installed", () -> stickers.queryDownloadStickerPackage(fish) != null);
        com.elvefen.faces.android.manager.nim.MessageManager.getInstance().addSingleConv(ann, me);
        android.content.Intent toAnn = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), MsgListActivity.class)
                .putExtra(MsgListActivity.INTENT_CONV_ID, ann);
        // The first chat is driven by an ActivityController so it can be paused, stopped and
        // destroyed after its panel was left on the fish's second page.
        org.robolectric.android.controller.ActivityController<MsgListActivity> first = org.robolectric.Robolectric.buildActivity(MsgListActivity.class, toAnn).setup();
        StartScreens.idle(Duration.ofSeconds(1));
        first.get().findViewById(R.id.btn_choose_face).performClick();
        StartScreens.idle(Duration.ofSeconds(1));
        // Selects the fish tab by its package-id tag.
        first.get().getWindow().getDecorView().findViewWithTag(fish).performClick();
        StartScreens.idle(Duration.ofSeconds(1));
        ((android.support.v4.view.ViewPager) first.get().findViewById(R.id.pager)).setCurrentItem(1); // the fish's second page
        first.pause().stop().destroy(); // the chat left there
        stickers.retriveZipPkg(owls, false); // the newest download takes the fish's tab
        GroupChatTest.waitFor("the owls are installed", () -> stickers.queryDownloadStickerPackage(owls) != null);
        // A copy of the same intent opens the chat again.
        Activity chat = StartScreens.open(".ui.mms.MsgListActivity", new android.content.Intent(toAnn), Duration.ofSeconds(1));
        chat.findViewById(R.id.btn_choose_face).performClick();
        StartScreens.idle(Duration.ofSeconds(1));
        // The grid shown when the panel opens: its first cell must be the owls' first sticker, so
        // the saved tab now holds the owls and shows page one rather than the fish's second page.
        android.widget.GridView shown = ChatTest.findGrid(chat.findViewById(R.id.pager));
        shown.performItemClick(shown.getChildAt(0), 0, 0);
        GroupChatTest.waitFor("ann gets the owl", () -> server.store().messagesOf(ann).size() == 1);
        assertEquals(owls + "_1", server.store().messagesOf(ann).get(0).getAsJsonObject("msg").getAsJsonObject("info").getAsJsonObject("body").get("stktype").getAsString());
    }

    /** Lets the app and the stand-in run for a while, the app's clock moving on. */
    private static void runFor(long millis) throws Exception {
        // The deadline is wall-clock time; each round sleeps 20 ms for background threads and then
        // advances the main looper by 20 ms, so the app's clock keeps pace with the real one.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            StartScreens.idle(Duration.ofMillis(20));
        }
    }

    /** The view shows a picture the stand-in draws (120x120), not the 8x8 error placeholder. */
    private static boolean shows120x120(android.widget.ImageView view) {
        // Only the width is compared: any BitmapDrawable 120 pixels wide passes, and a drawable of
        // another type fails.
        return view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 120;
    }
}
