package com.elvefen.faces.android.ui.becomes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.ui.becomes.db.BgImageBean;
import com.elvefen.faces.android.ui.becomes.db.BgImgDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** A user picks one of the built-in backgrounds for a chat and saves it for that chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatBackgroundTest {
    @Test
    public void aBuiltInBackgroundIsSetForTheChat() throws Exception {
        File picture = File.createTempFile("chatbg", ".png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity screen = StartScreens.open(".ui.becomes.SetMsgListBgImgActivity", new Intent().putExtra("pid", "conv-42"), Duration.ofSeconds(1));
        screen.findViewById(R.id.ll_os_phone).performClick();
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(OsBgImgActivity.class.getName(), picker.intent.getComponent().getClassName());
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("imgpath", picture.getPath()));
        StartScreens.idle(Duration.ofSeconds(1));
        screen.findViewById(R.id.btn_next).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        List<BgImageBean> saved = BgImgDao.queryAll();
        assertEquals("conv-42", saved.get(saved.size() - 1).getBg_image_conv_id());
        assertEquals(picture.getPath(), saved.get(saved.size() - 1).getPath());
    }
}
