/*
 * Runs on the decode thread's looper. Each decode message carries one preview frame, with width as
 * arg1 and height as arg2. Every frame yields exactly one message back to the result handler,
 * success with the Result or failure without one, and that reply drives the request for the next
 * frame.
 */
package zl.scancode.utils.decoding;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elvefen.faces.android.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Map;

import zl.scancode.utils.camera.CameraManager;

/**
 * Decodes the framing rectangle of each preview frame with ZXing and tells the scan screen's
 * handler whether a code was found.
 */
final class DecodeHandler extends Handler {

    private final Handler resultHandler;
    private final MultiFormatReader multiFormatReader = new MultiFormatReader();

    DecodeHandler(Handler resultHandler, Map<DecodeHintType, Object> hints) {
        this.resultHandler = resultHandler;
        multiFormatReader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == R.id.decode) {
            decode((byte[]) message.obj, message.arg1, message.arg2);
        } else if (message.what == R.id.quit) {
            // Ends this thread's message loop, so DecodeThread.run returns and the thread can be
            // joined.
            Looper.myLooper().quit();
        }
    }

    private void decode(byte[] data, int width, int height) {
        Result rawResult = null;
        PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        try {
            // Tries every format in the hints given once at construction on the cropped, binarized
            // frame. ReaderException only means no code was found.
            rawResult = multiFormatReader.decodeWithState(bitmap);
        } catch (ReaderException re) {
            // no code in this frame
        } finally {
            // reset clears the reader's per-decode state so the next frame starts fresh, whether
            // or not this one decoded.
            multiFormatReader.reset();
        }
        if (rawResult != null) {
            Message.obtain(resultHandler, R.id.decode_succeeded, rawResult).sendToTarget();
        } else {
            Message.obtain(resultHandler, R.id.decode_failed).sendToTarget();
        }
    }
}
