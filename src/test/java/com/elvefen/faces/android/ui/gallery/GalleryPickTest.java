/*
 * Tests the gallery picker screens against MediaStoreRows. Before each test, three PNGs are
 * written to DCIM/Trip on mounted external storage and registered as image rows. openTheFolder
 * starts GalleryThumbnailsMainActivity with a pick limit in Freepp's config, waits for Trip to be
 * listed, taps it and builds the folder screen from the intent that tap started. cells lays out a
 * grid so its children exist, and tick clicks a checkbox. Screens are built one by one, so the
 * test hands each result back itself with receiveResult.
 */
package com.elvefen.faces.android.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.start.StartScreens;
import com.elvefen.faces.android.system.Freepp;
import com.elvefen.faces.android.utility.GalleryUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The user opens a folder of the phone's pictures in the gallery, ticks two and confirms; the caller gets them. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPickTest {
    /**
     * Paths of the three pictures in insert order, IMG_0001 first.
     */
    private final List<String> photos = new ArrayList<>();

    @Before
    public void aFolderOfPhotos() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers MediaStoreRows under the authority "media", so MediaStore URIs resolve to it.
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
        File trip = new File(Environment.getExternalStorageDirectory(), "DCIM/Trip");
        trip.mkdirs();
        byte[] picture = Files.readAllBytes(new File(getClass().getResource("/moment-picture.png").toURI()).toPath());
        for (int i = 1; i <= 3; i++) {
            File photo = new File(trip, "IMG_000" + i + ".png");
            Files.write(photo.toPath(), picture);
            // as the camera app records each picture it takes
            ContentValues row = new ContentValues();
            row.put(MediaStore.Images.Media.DATA, photo.getPath());
            // Dates 1700000000001 to ...003, so the third picture is the newest; the newest-first
            // orders asserted below rest on this.
            row.put(MediaStore.Images.Media.DATE_TAKEN, 1700000000000L + i);
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
            photos.add(photo.getPath());
        }
    }

    /** The cells a grid shows, in order. */
    private static List<View> cells(Activity screen, int gridId) {
        GridView grid = screen.findViewById(gridId);
        // Without a measure and layout the grid makes no child views and getChildCount is 0.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) cells.add(grid.getChildAt(i));
        return cells;
    }

    private Activity gallery;
    private Intent toFolder;

    /** Opens the gallery as a caller allowing at most {@code max} pictures, then the folder "Trip". */
    private Activity openTheFolder(int max) throws Exception {
        // as the moment post screen opens the gallery
        Freepp.getConfig().put("key.gallery.select.max", max);
        // An empty selection list, as from a caller with nothing picked yet.
        Intent open = new Intent().putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, new ArrayList<>());
        gallery = StartScreens.open(".ui.gallery.GalleryThumbnailsMainActivity", open, Duration.ofMillis(200));
        // Polls up to 100 times, 20 ms each, for the folder list to load and show Trip.
        for (int i = 0; i < 100 && !StartScreens.visibleTexts(gallery).contains("Trip"); i++) {
            Thread.sleep(20);
            StartScreens.idle(Duration.ofMillis(20));
        }
        // "(3)" is the folder's picture count; the message lists all visible texts if it is
        // missing.
        assertTrue(StartScreens.visibleTexts(gallery).toString(), StartScreens.visibleTexts(gallery).contains("(3)"));
        // the first cell takes a photo; the second is the folder
        cells(gallery, R.id.grdview_gallery_main).get(1).findViewById(R.id.iv_gallery_main_image_item).performClick();
        // The folder screen is started for a result; its intent is kept so the result can be
        // routed back.
        toFolder = shadowOf(gallery).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(GalleryThumbnailsItemActivity.class, toFolder).setup().get();
    }

    private static CheckBox tick(Activity folder, int index) {
        // The checkbox is returned so a test can see whether the tick was refused.
        CheckBox box = cells(folder, R.id.grdview_gallery_child).get(index).findViewById(R.id.chk_gallery_child_item);
        box.performClick();
        return box;
    }

    @Test
    public void twoPhotosTickedInAFolderGoBackToTheCaller() throws Exception {
        Activity folder = openTheFolder(9);
        assertEquals(3, cells(folder, R.id.grdview_gallery_child).size());
        tick(folder, 0);
        tick(folder, 2);
        folder.findViewById(R.id.layout_gallery_commit).performClick();
        assertTrue(folder.isFinishing());

        // Hands the folder's result to the gallery as the system would; the gallery then finishes
        // with the picks.
        shadowOf(gallery).receiveResult(toFolder, shadowOf(folder).getResultCode(), shadowOf(folder).getResultIntent());
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // newest first: the third picture, then the first
        assertEquals(Arrays.asList(photos.get(2), photos.get(0)),
                shadowOf(gallery).getResultIntent().getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST));
    }

    @Test
    public void aPictureOverTheCallersLimitIsNotTicked() throws Exception {
        Activity folder = openTheFolder(1);
        tick(folder, 0);
        CheckBox second = tick(folder, 1);
        // With a limit of 1 the second tick is refused and a dialog shows.
        assertFalse(second.isChecked());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theLimitDialogTheDeleteButtonAndTheCountersReadRight() throws Exception {
        Activity folder = openTheFolder(2);
        tick(folder, 0);
        tick(folder, 1);
        // the third picture full-screen, ticked over the limit
        cells(folder, R.id.grdview_gallery_child).get(2).findViewById(R.id.iv_gallery_child_image_item).performClick();
        Activity browser = Robolectric.buildActivity(GalleryThumbnailsWindowsAllActivity.class,
                shadowOf(folder).getNextStartedActivityForResult().intent).setup().get();
        browser.findViewById(R.id.chk_delete).performClick();
        // The limit of 2 set by openTheFolder appears in the dialog's text.
        assertEquals("You can pick up to 2 items.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_gallerydialog_message)).getText().toString());
        // the picked pictures previewed from the folder's bar
        ((ViewGroup) folder.findViewById(R.id.lv_gallery_image_select)).getChildAt(0).performClick();
        Activity preview = Robolectric.buildActivity(GalleryThumbnailsWindowsActivity.class,
                shadowOf(folder).getNextStartedActivityForResult().intent).setup().get();
        // visibleTexts lists every text the screen shows, in order.
        assertEquals(Arrays.asList("1", "/", "2", "Delete", "OK", "2", "/", "2"), StartScreens.visibleTexts(preview));
        // two pictures in the report's editor, as the report screen opens it
        Activity editor = Robolectric.buildActivity(GalleryThumbnailsWindowsEditActivity.class, new Intent()
                .putExtra("extra_camerasdk_parameter", new com.muzhi.camerasdk.model.CameraSdkParameterInfo())
                .putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, new ArrayList<>(photos.subList(0, 2)))).setup().get();
        assertEquals(Arrays.asList("1", "/", "2", "Delete"), StartScreens.visibleTexts(editor));
    }

    @Test
    public void aTickedVideoPreviewedFromTheBarOpensAtThatVideo() throws Exception {
        // a video in the same folder, with the thumbnail the media store made for it
        File trip = new File(photos.get(0)).getParentFile();
        File video = new File(trip, "VID_0001.mp4");
        Files.write(video.toPath(), new byte[16]);
        File thumb = new File(trip.getParentFile(), ".thumbnails/VID_0001.png");
        thumb.getParentFile().mkdirs();
        Files.copy(new File(photos.get(0)).toPath(), thumb.toPath());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, video.getPath());
        // Taken after all three pictures (...009 against ...001 to ...003).
        row.put(MediaStore.Video.Media.DATE_TAKEN, 1700000000009L);
        // parseId reads the row's _id back from the returned URI; the thumbnail row refers to the
        // video through it as VIDEO_ID.
        long id = android.content.ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row));
        ContentValues thumbRow = new ContentValues();
        thumbRow.put(MediaStore.Video.Thumbnails.VIDEO_ID, id);
        thumbRow.put(MediaStore.Video.Thumbnails.DATA, thumb.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, thumbRow);

        Freepp.getConfig().put("key.gallery.select.max", 9);
        // The folder screen is opened directly with the folder name, skipping the main gallery.
        Activity folder = Robolectric.buildActivity(GalleryThumbnailsItemActivity.class, new Intent()
                .putExtra(GalleryUtils.GALLERY_FOLDER_DATA, "Trip")
                .putStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST, new ArrayList<>())).setup().get();
        // the three pictures, then the video
        assertEquals(4, cells(folder, R.id.grdview_gallery_child).size());
        tick(folder, 0);
        // Cell 0 is the newest picture, photos.get(2), and cell 3 is the video.
        tick(folder, 3);
        ((ViewGroup) folder.findViewById(R.id.lv_gallery_image_select)).getChildAt(1).performClick();
        // Tapping the bar's second entry opens the preview at index 1 of the ticked list, the
        // video.
        Intent preview = shadowOf(folder).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList(photos.get(2), video.getPath()),
                preview.getStringArrayListExtra(GalleryUtils.GALLERY_THUMBNAILS_SELECT_LIST));
        assertEquals(1, preview.getIntExtra(GalleryUtils.GALLERY_THUMBNAILS_NO, -1));
    }

    @Test
    public void aPageAskingForAlbumsOnlyOpensNoCameraFromTheFirstCell() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // as a web page's chooseImage with the album source only opens the gallery
        Freepp.getConfig().put("key.gallery.select.max", 9);
        // Turns on the app's own camera, so a camera cell would open a screen inside the app that
        // the assert below would see.
        Freepp.getConfig().put("use.diy.camera", true);
        gallery = StartScreens.open(".ui.gallery.GalleryThumbnailsMainActivity",
                new Intent().putExtra("intent.image.source", 2), Duration.ofMillis(200));
        for (int i = 0; i < 100 && !StartScreens.visibleTexts(gallery).contains("Trip"); i++) {
            Thread.sleep(20);
            StartScreens.idle(Duration.ofMillis(20));
        }
        // no camera cell: the first cell is the folder
        View first = cells(gallery, R.id.grdview_gallery_main).get(0);
        GridView grid = gallery.findViewById(R.id.grdview_gallery_main);
        // performItemClick goes through the grid's item click listener, as a tap would; since
        // nothing is started, no camera opened.
        grid.performItemClick(first, 0, grid.getItemIdAtPosition(0));
        assertNull(shadowOf(gallery).getNextStartedActivityForResult());
    }
}
