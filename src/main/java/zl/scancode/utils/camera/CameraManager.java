/*
 * Owns the single process-wide camera for the scan screen and the one-shot requests made on it.
 * init must run before get, openDriver before startPreview, and frame or focus requests only count
 * while the preview runs. Each request stores a handler and message code, which the matching
 * camera callback uses once and then clears. The framing square is computed in preview pixels and
 * cached until the camera closes, so the decoder's crop and the viewfinder's drawing derive from
 * the same square.
 */
package zl.scancode.utils.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * The scan screen's camera: opens the back camera on the preview surface, hands preview frames
 * and focus results to a handler as messages, and cuts the framing rectangle out of a frame for
 * the decoder.
 */
public final class CameraManager {

    /**
     * Bounds on the side of the framing square in preview pixels, applied before the side is
     * capped at the preview's short side.
     */
    private static final int MIN_FRAME_SIZE = 240;
    private static final int MAX_FRAME_SIZE = 720;

    /**
     * Null until init runs, and get returns it as is, so callers must cope with null before init.
     */
    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private Point previewSize;
    private Rect framingRect;
    /**
     * True between startPreview and stopPreview. It makes both calls idempotent and makes requests
     * ignored while the preview is stopped.
     */
    private boolean previewing;

    private Handler previewHandler;
    private int previewMessage;
    private Handler autoFocusHandler;
    private int autoFocusMessage;

    /** Sends one preview frame (data, with width and height as arg1 and arg2) to the waiting handler. */
    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (previewHandler != null && previewSize != null) {
                previewHandler.obtainMessage(previewMessage, previewSize.x, previewSize.y, data).sendToTarget();
                // Cleared after one frame, so a frame reaches only a handler that asked for it,
                // and further callbacks are dropped.
                previewHandler = null;
            }
        }
    };

    /**
     * Same one-shot rule as the preview callback: the focus result goes once to the requesting
     * handler, with success boxed as the message object.
     */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (autoFocusHandler != null) {
                autoFocusHandler.obtainMessage(autoFocusMessage, success).sendToTarget();
                autoFocusHandler = null;
            }
        }
    };

    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold an
     * activity. Later calls keep the first instance.
     */
    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context.getApplicationContext());
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        this.context = context;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open() opens the first back-facing camera and returns null when there is
            // none, which is reported as IOException.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera");
            }
            camera.setPreviewDisplay(holder);
            Camera.Size size = camera.getParameters().getPreviewSize();
            // The size the camera will deliver, in its landscape orientation. Without one, the
            // screen size with the long side first is used instead.
            previewSize = size == null ? screenSize() : new Point(size.width, size.height);
        }
    }

    public void closeDriver() {
        if (camera != null) {
            // The preview is stopped before release so callbacks and pending requests are cleared
            // first. The cached square is dropped so that a later camera with another preview size
            // gets a new one.
            stopPreview();
            camera.release();
            camera = null;
            framingRect = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            // Removing the preview callback before stopping keeps late frames from reaching a
            // handler after the stop.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewHandler = null;
            autoFocusHandler = null;
            previewing = false;
        }
    }

    /** Asks for the next preview frame; it comes to handler as message what. */
    public void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = what;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /** Asks the camera to focus; the result comes to handler as message what. */
    public void requestAutoFocus(Handler handler, int what) {
        if (camera != null && previewing) {
            autoFocusHandler = handler;
            autoFocusMessage = what;
            try {
                camera.autoFocus(autoFocusCallback);
            } catch (RuntimeException e) {
                // A camera without focus still scans; the next focus request follows the message.
                handler.obtainMessage(what, false).sendToTarget();
                autoFocusHandler = null;
            }
        }
    }

    /** The square in the middle of the preview where a code is looked for (preview pixels). */
    public Rect getFramingRect() {
        if (framingRect == null) {
            Point size = previewSize != null ? previewSize : screenSize();
            // The side is three quarters of the short side, clamped to 240..720 and then to the
            // short side itself. For a 1280x720 preview, 720*3/4 = 540 is within bounds, left is
            // (1280-540)/2 = 370 and top is (720-540)/2 = 90, giving (370, 90, 910, 630).
            int side = Math.min(size.x, size.y) * 3 / 4;
            side = Math.max(MIN_FRAME_SIZE, Math.min(MAX_FRAME_SIZE, side));
            // Needed when the 240 minimum exceeds a small preview: for 200x150 the side goes 112,
            // then 240, then 150, so the square never runs off the frame.
            side = Math.min(side, Math.min(size.x, size.y));
            int left = (size.x - side) / 2;
            int top = (size.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    /**
     * The framing square where a view of the given size (the viewfinder over the preview) draws it: the preview
     * fills the view upright, so the square keeps its share of the short side and stays centred.
     */
    public Rect getFramingRectInView(int width, int height) {
        Point size = previewSize != null ? previewSize : screenSize();
        // Scales the square by the view's short side over the preview's short side. With a 540
        // square on a 1280x720 preview and a 1080x1920 view, 540*1080/720 = 810, left is 135 and
        // top is 555. Math.max(1, ...) avoids dividing by zero.
        int side = getFramingRect().width() * Math.min(width, height) / Math.max(1, Math.min(size.x, size.y));
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        return new Rect(left, top, left + side, top + side);
    }

    /** The framing rectangle of a preview frame (YUV, luminance first) for the decoder. */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRect();
        // Clamps the crop into the frame actually delivered, whose size may differ from the one
        // the square was computed for. left and top stay inside, and w and h shrink so the crop
        // never passes the frame edge.
        int left = Math.max(0, Math.min(rect.left, width - 1));
        int top = Math.max(0, Math.min(rect.top, height - 1));
        int w = Math.min(rect.width(), width - left);
        int h = Math.min(rect.height(), height - top);
        // Only the luminance plane is read, that is the frame's first width*height bytes. The last
        // argument asks for no mirror flip.
        return new PlanarYUVLuminanceSource(data, width, height, left, top, w, h, false);
    }

    private Point screenSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Landscape order with the long side as x, matching how the camera reports preview sizes.
        return new Point(Math.max(metrics.widthPixels, metrics.heightPixels),
                Math.min(metrics.widthPixels, metrics.heightPixels));
    }
}
