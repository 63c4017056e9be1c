/*
 * Exercises the chat background screen under Robolectric, opening it each time with a conversation
 * id in the pid extra. A picture is fed back through the shadow activity's result for the picker
 * or camera intent the screen started, and then done is pressed. Saved choices are read from
 * BgImgDao. Its rows persist across tests, so a chat's current background is its last row, and
 * each test uses its own conversation id. The storage test points external storage at the folder
 * SDCardUtil's root lives in, reports no free blocks, and expects a refusal toast with the screen
 * left open.
 */
package com.elvefen.faces.android.ui.becomes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.becomes.db.BgImageBean;
import com.elvefen.faces.android.ui.becomes.db.BgImgDao;
import com.elvefen.faces.android.utility.SDCardUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A user picks one of the built-in backgrounds for a chat and saves it for that chat; a photo with no room left to keep it is refused. */
@RunWith(RobolectricTestRunner.class)
public class ChatBackgroundTest {
    @Test
    public void aBuiltInBackgroundIsSetForTheChat() throws Exception {
        // A real 8x8 PNG file on disk, so the screen gets a path it can actually read.
        File picture = File.createTempFile("chatbg", ".png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The conversation id goes in the pid extra; the saved row below must carry it.
        Activity screen = StartScreens.open(".ui.becomes.SetMsgListBgImgActivity", new Intent().putExtra("pid", "conv-42"), Duration.ofSeconds(1));
        // The built-in choice starts the picker for a result, which the shadow records without
        // running it.
        screen.findViewById(R.id.ll_os_phone).performClick();
        ShadowActivity shadow = shadowOf(screen);
        // The recorded start must be the built-in background picker.
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(OsBgImgActivity.class.getName(), picker.intent.getComponent().getClassName());
        // Answers the picker as if a picture was chosen: RESULT_OK, with the file's path under the
        // imgpath extra.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("imgpath", picture.getPath()));
        // Lets the screen finish handling the result before done is pressed.
        StartScreens.idle(Duration.ofSeconds(1));
        // Done saves the choice, sets RESULT_OK and finishes the screen.
        screen.findViewById(R.id.btn_next).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The last row is read because rows written by other tests stay in the table.
        List<BgImageBean> saved = BgImgDao.queryAll();
        assertEquals("conv-42", saved.get(saved.size() - 1).getBg_image_conv_id());
        assertEquals(picture.getPath(), saved.get(saved.size() - 1).getPath());
    }

    @Test
    public void aNewBackgroundTakesThePlaceOfTheChatsOldOne() throws Exception {
        // An older background already stored for the same chat, which the new choice has to
        // replace.
        BgImgDao.insertShop(new BgImageBean(null, "conv-45", "/chat/backgrounds/beach.png"));
        File picture = File.createTempFile("chatbg", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity screen = StartScreens.open(".ui.becomes.SetMsgListBgImgActivity", new Intent().putExtra("pid", "conv-45"), Duration.ofSeconds(1));
        screen.findViewById(R.id.ll_os_phone).performClick();
        ShadowActivity shadow = shadowOf(screen);
        // Same flow as above, with the picker answered in one step.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("imgpath", picture.getPath()));
        StartScreens.idle(Duration.ofSeconds(1));
        screen.findViewById(R.id.btn_next).performClick();

        // Collects every path stored for conv-45; a list holding only the new path means the old
        // row is gone.
        List<String> kept = new ArrayList<>();
        for (BgImageBean bean : BgImgDao.queryAll()) {
            if ("conv-45".equals(bean.getBg_image_conv_id())) {
                kept.add(bean.getPath());
            }
        }
        assertEquals(Arrays.asList(picture.getPath()), kept);
    }

    @Test
    public void doneWithoutAPictureKeepsTheChatsBackground() throws Exception {
        // The chat starts out with a saved background, which done with no picture must keep.
        BgImgDao.insertShop(new BgImageBean(null, "conv-44", "/chat/backgrounds/beach.png"));
        // as GroupManagerActivity opens it
        Activity screen = StartScreens.open(".ui.becomes.SetMsgListBgImgActivity", new Intent().putExtra("pid", "conv-44").putExtra("mBgFileName", ""), Duration.ofSeconds(1));
        // Done is pressed with no picture chosen.
        screen.findViewById(R.id.btn_next).performClick();

        assertTrue(screen.isFinishing());
        String shown = null; // as MsgListActivity.getConvBgImg reads it: the chat's last row
        for (BgImageBean bean : BgImgDao.queryAll()) {
            if ("conv-44".equals(bean.getBg_image_conv_id())) {
                shown = bean.getPath();
            }
        }
        assertEquals("/chat/backgrounds/beach.png", shown);
    }

    @Test
    public void aPhotoTheFullStorageCannotKeepIsRefusedInWords() throws Exception {
        // SDCardUtil fixes its paths once per JVM (a device runs one app per process): this app's files folder is put where they point
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(SDCardUtil.ROOT_PATH).getParentFile().getParentFile().getParentFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0); // the storage is full
        // Both permissions are granted, so the camera button starts capture instead of asking for
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = StartScreens.open(".ui.becomes.SetMsgListBgImgActivity", new Intent().putExtra("pid", "conv-43"), Duration.ofSeconds(1));
        screen.findViewById(R.id.ll_carmer).performClick();
        ShadowActivity shadow = shadowOf(screen);
        // The camera is started for a result, and the shadow records that start.
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The Uri the screen put in EXTRA_OUTPUT, where the capture is expected to be written.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = screen.getContentResolver().openOutputStream(photo)) { // the camera app writes its photo
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An empty result intent, because the photo itself is already at the output Uri.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        StartScreens.idle(Duration.ofSeconds(1));

        // The refusal comes as this toast string, and the screen stays open.
        assertEquals(screen.getString(R.string.STRID_000_051), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
