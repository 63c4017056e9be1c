/*
 * Tests GalleryPhotoView and its GalleryPhotoViewAttacher in a plain Robolectric activity, with a
 * 400x400 view holding a 200x100 bitmap. The attacher's display rect gives where the bitmap is
 * drawn, so fit, zoom and pan are checked as rectangles. A tap is checked through the value the
 * view passes to its click callback.
 */
package com.elvefen.faces.android.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elvefen.faces.android.ui.gallery.widget.GalleryPhotoView;
import com.elvefen.faces.android.ui.gallery.widget.GalleryPhotoViewAttacher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GalleryPhotoViewTest {

    private GalleryPhotoView photo;
    /**
     * The last value passed to the click callback; 0 until a tap is reported.
     */
    private int clicked;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        photo = new GalleryPhotoView(activity);
        activity.setContentView(photo);
        // Measured and laid out by hand so the view is 400x400 before an attacher computes its
        // fit.
        photo.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        photo.layout(0, 0, 400, 400);
        photo.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void aPhotoIsFittedAndZoomsAroundTheFingers() {
        GalleryPhotoViewAttacher attacher = new GalleryPhotoViewAttacher(photo);
        RectF fitted = attacher.getDisplayRect();
        // 200x100 scaled by 2 to fill the 400 width gives 400x200, centred: top = (400 - 200) / 2
        // = 100.
        assertEquals(new RectF(0, 100, 400, 300), fitted);

        attacher.zoomTo(2, 200, 200);
        // Zoom 2 about (200, 200) gives 800x400: left = 200 - 2 × (200 - 0) = -200, top = 200 - 2
        // × (200 - 100) = 0.
        assertEquals(new RectF(-200, 0, 600, 400), attacher.getDisplayRect());

        attacher.setTranslate(50, 0);
        // Expected to move the zoomed rect 50 px right: -200 + 50 = -150.
        assertEquals(-150f, attacher.getDisplayRect().left, 0.01f);
    }

    @Test
    public void aTapOnThePhotoIsReported() {
        photo.getImageCilckediblle(new GalleryPhotoView.ImageCilckediblle() {
            @Override
            public void getImageCilcked(int what) {
                clicked = what;
            }
        });
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart; idling 500 ms lets any delayed tap
        // callback run.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(GalleryPhotoView.TAP, clicked);
    }

    @Test
    public void aPhotoTheSizeOfTheViewIsShownAsItIs() {
        photo.setImageBitmap(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        GalleryPhotoViewAttacher attacher = new GalleryPhotoViewAttacher(photo);
        // A bitmap the size of the view needs scale 1 and no offset.
        assertEquals(new RectF(0, 0, 400, 400), attacher.getDisplayRect());
    }
}
