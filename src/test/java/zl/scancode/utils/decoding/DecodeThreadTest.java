/*
 * Runs DecodeThread on synthetic frames. The result handler lives on its own HandlerThread and
 * copies each reply into a queue. decode() posts R.id.decode with the frame and its size to the
 * thread's handler, then waits for that reply. A centred QR code must come back as
 * decode_succeeded with its text, and a blank grey frame as decode_failed.
 */
package zl.scancode.utils.decoding;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;

import com.elvefen.faces.android.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zl.scancode.utils.camera.CameraManager;

/**
 * The scan screen's decode thread reads camera frames (YUV, luminance first) with ZXing.
 */
@RunWith(RobolectricTestRunner.class)
public class DecodeThreadTest {

    private final BlockingQueue<Message> results = new ArrayBlockingQueue<>(4);
    private DecodeThread decodeThread;
    private int width;
    private int height;

    @Before
    public void setUp() {
        CameraManager.init(RuntimeEnvironment.getApplication());
        // No camera is opened, so frames are the screen's size (landscape, as the camera gives them).
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        width = Math.max(metrics.widthPixels, metrics.heightPixels);
        height = Math.min(metrics.widthPixels, metrics.heightPixels);

        HandlerThread screen = new HandlerThread("screen");
        screen.start();
        Handler resultHandler = new Handler(screen.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles msg once handleMessage returns, which would
                // clear what and obj before the test thread reads them.
                results.add(Message.obtain(msg));
            }
        };
        decodeThread = new DecodeThread(resultHandler, null, null);
        decodeThread.start();
    }

    /** A grey frame with the matrix drawn in black in its middle. */
    private byte[] frame(BitMatrix code) {
        // The luminance plane is width*height bytes, followed by half as many chroma bytes: at
        // 800x480 that is 384000 + 192000 = 576000. Only the luminance is drawn; the chroma stays
        // zero.
        byte[] yuv = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(yuv, 0, width * height, (byte) 0xC0);
        // Centres the code: a 200x200 matrix on an 800x480 frame starts at left 300, top 140. The
        // offsets assume the matrix fits inside the frame.
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Set modules become black (0) and clear ones white (0xFF), so the writer's blank
                // margin shows as a white border against the grey.
                yuv[(top + y) * width + left + x] = code.get(x, y) ? 0 : (byte) 0xFF;
            }
        }
        return yuv;
    }

    private Message decode(byte[] yuv) throws InterruptedException {
        decodeThread.getHandler().obtainMessage(R.id.decode, width, height, yuv).sendToTarget();
        // Null when no reply came within five seconds, which then fails the test with a
        // NullPointerException at result.what.
        return results.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void frameShowingQrCodeIsDecoded() throws Exception {
        BitMatrix code = new QRCodeWriter().encode("http://qrcode.example/qrc/?fp=P1234567", BarcodeFormat.QR_CODE, 200, 200);

        Message result = decode(frame(code));

        assertEquals(R.id.decode_succeeded, result.what);
        assertEquals("http://qrcode.example/qrc/?fp=P1234567", ((Result) result.obj).getText());
    }

    @Test
    public void frameWithoutCodeAsksForTheNextFrame() throws Exception {
        // A 1x1 matrix with its one module clear: a single white pixel in a grey frame, nothing
        // ZXing can read.
        Message result = decode(frame(new BitMatrix(1)));

        assertEquals(R.id.decode_failed, result.what);
    }
}
