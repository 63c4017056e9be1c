/*
 * A state machine on the scan screen's thread with three states. PREVIEW holds while frames are
 * requested and decoded, SUCCESS after a code is found (requests stop until restart_preview), and
 * DONE once the screen quits. A frame goes from the camera to the decode thread and comes back
 * here as decode_succeeded or decode_failed, and each failure asks for the next frame, so at most
 * one frame is in flight. Focus results loop through auto_focus and request_auto_focus.
 */
package zl.scancode.utils.decoding;

import android.os.Handler;
import android.os.Message;

import com.elvefen.faces.android.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Vector;

import zl.scancode.utils.camera.CameraManager;
import zl.view.activity.CaptureActivity;

/**
 * Runs the scan on the screen's thread: starts the preview and the decode thread, asks for frames
 * until one decodes, keeps the camera focusing, and hands the decoded code to the screen.
 */
public final class CaptureActivityHandler extends Handler {

    private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final CaptureActivity activity;
    private final DecodeThread decodeThread;
    private State state;

    public CaptureActivityHandler(CaptureActivity activity, Vector<BarcodeFormat> decodeFormats, String characterSet) {
        this.activity = activity;
        decodeThread = new DecodeThread(this, decodeFormats, characterSet);
        decodeThread.start();
        // Starts in SUCCESS only so that restartPreviewAndDecode's guard lets the first round
        // through and switches to PREVIEW. The decode thread is started first because the frame
        // request needs its handler.
        state = State.SUCCESS;
        CameraManager.get().startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        if (state == State.DONE) {
            // The screen has paused: late focus and decode results are dropped.
            return;
        }
        if (message.what == R.id.auto_focus) {
            // Focus again a little later for as long as the preview runs.
            if (state == State.PREVIEW) {
                sendEmptyMessageDelayed(R.id.request_auto_focus, AUTO_FOCUS_INTERVAL_MS);
            }
        } else if (message.what == R.id.request_auto_focus) {
            if (state == State.PREVIEW) {
                CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
            }
        } else if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == R.id.decode_succeeded) {
            // Leaving PREVIEW stops both the frame chain, since decode_failed is then ignored, and
            // the focus loop until restart_preview arrives.
            state = State.SUCCESS;
            activity.handleDecode((Result) message.obj, null);
        } else if (message.what == R.id.decode_failed) {
            // No code in that frame: decode the next one.
            if (state == State.PREVIEW) {
                CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
            }
        }
    }

    public void quitSynchronously() {
        // Set first, so anything delivered after this point is dropped by handleMessage.
        state = State.DONE;
        CameraManager.get().stopPreview();
        Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
        try {
            // Waits at most half a second for the decode thread to leave its loop. Any results it
            // posted meanwhile are then removed from this handler's queue.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(R.id.decode_succeeded);
        removeMessages(R.id.decode_failed);
        removeMessages(R.id.auto_focus);
        removeMessages(R.id.request_auto_focus);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
            CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
            activity.drawViewfinder();
        }
    }
}
