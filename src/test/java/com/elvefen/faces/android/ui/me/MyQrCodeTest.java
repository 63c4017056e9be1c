/*
 * Checks that the QR code the profile screen draws decodes back to the current profile id. The
 * account store, the profile store and the config are all given profile p7001 before the screen
 * opens. The screen's bitmap is then read once, right after the open returns. It is copied into an
 * ARGB pixel array and handed to ZXing's QRCodeReader.
 */
package com.elvefen.faces.android.ui.me;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.nim.MyProfile;
import com.elvefen.faces.android.entity.nim.NIMAccount;
import com.elvefen.faces.android.manager.nim.NIMAccountManager;
import com.elvefen.faces.android.manager.nim.NIMProfileManager;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.Freepp;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;

/** The QR code of me: what the screen draws scans back to the current profile. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the app's logo is drawn into the code
public class MyQrCodeTest {
    @Test
    public void myQrCodeScreenShowsACodeThatScansToMyProfileId() throws Exception {
        // a signed-in account with its profile, as the login keeps them
        NIMAccountManager.getInstance().saveAccount(new NIMAccount("u7", "pw", "p7001", "p7001", "886912300007"));
        MyProfile me = new MyProfile();
        me.setPid("p7001");
        me.setName("Amy");
        // The pid matches the account's values and the current-profile key set next. It is also
        // the exact text the decoded code must equal.
        NIMProfileManager.getInstance().addProfile(me);
        Freepp.getConfig().put("key.current.profile.id", "p7001");
        // WelcomeActivity records the screen width at start; the code is drawn 160 px narrower
        Freepp.getCommonConfig().put("key.screen.whit", RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels);

        // Opened with no extras and a 100 ms wait; the next line reads whatever drawable the
        // ImageView holds at that moment.
        Activity mine = StartScreens.open(".ui.me.QRCodeShowActivity", null, Duration.ofMillis(100));
        // The casts assume a BitmapDrawable. Any other drawable fails with a ClassCastException,
        // and none at all with a NullPointerException, not an assertion.
        Bitmap code = ((BitmapDrawable) ((ImageView) mine.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        // Rows are copied with a stride equal to the width, so a 400×400 code gives 160000 packed
        // ARGB ints, the layout RGBLuminanceSource reads.
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE); // the code fills the picture
        // If no code is found, decode throws ZXing's NotFoundException and the test fails.
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))), hints).getText();
        assertEquals("p7001", scanned);
    }
}
