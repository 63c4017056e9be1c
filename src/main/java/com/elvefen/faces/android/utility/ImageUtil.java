package com.elvefen.faces.android.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.elvefen.faces.android.R;
import com.elvefen.faces.android.entity.moment.Attachment;
import com.elvefen.faces.android.entity.nim.IItem;
import com.elvefen.faces.android.manager.nim.AvatarManager;
import com.elvefen.faces.android.system.Freepp;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmap work (decode, scale, mask, save) and the app's image loading into views, on
 * Universal Image Loader (local files, drawables, URLs) and Picasso (CircleTransform).
 */
public class ImageUtil {
    private static final String TAG = ImageUtil.class.getSimpleName();

    /** Longest side of a picture that is sent or posted. */
    private static final int SEND_MAX_SIDE = 1920;
    /** Longest side of a thumbnail shown in a list. */
    private static final int THUMBNAIL_MAX_SIDE = 320;

    // ---------------------------------------------------------------- loading into views

    private static ImageLoader loader() {
        ImageLoader loader = ImageLoader.getInstance();
        // The default configuration on the application context is set only when nothing has
        // initialised the singleton yet, so a configuration set up earlier elsewhere is kept.
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(Freepp.context));
        }
        return loader;
    }

    private static DisplayImageOptions.Builder baseOptions() {
        // Memory cache on, EXIF orientation applied, and the image decoded exactly to the target
        // size rather than by a power of two. RGB_565 takes 2 bytes per pixel instead of 4 but has
        // no alpha, so transparency comes only from the masks below, which draw into new ARGB_8888
        // bitmaps.
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565);
    }

    /** Options that show the given drawable while loading, on failure and for an empty uri. */
    public static DisplayImageOptions getSimpleOptions(int resId) {
        // The same drawable for loading, failure and an empty uri, so a missing avatar file (a
        // null uri) shows the default.
        return baseOptions().showImageOnLoading(resId).showImageOnFail(resId).showImageForEmptyUri(resId).build();
    }

    private static DisplayImageOptions getSimpleOptions(Drawable drawable) {
        return baseOptions().showImageOnLoading(drawable).showImageOnFail(drawable).showImageForEmptyUri(drawable).build();
    }

    private static String fileUri(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return path.startsWith("file://") ? path : "file://" + path;
    }

    private static void display(String tag, ImageView view, String uri, DisplayImageOptions options) {
        // A null view is ignored before anything is logged or loaded.
        if (view == null) {
            return;
        }
        Print.d(tag, "display " + uri);
        loader().displayImage(uri, view, options);
    }

    /** Shows a local file; the drawable stands in while loading and when the file can't be read. */
    public static void imageLoaderDisplayByPath(String tag, ImageView view, String path, int resId) {
        display(tag, view, fileUri(path), getSimpleOptions(resId));
    }

    public static void imageLoaderDisplayByPath(String tag, ImageView view, String path, Drawable placeHolder) {
        display(tag, view, fileUri(path), getSimpleOptions(placeHolder));
    }

    /** Shows a picture from the network. */
    public static void imageLoaderDisplayUrl(String tag, ImageView view, String url, int resId) {
        display(tag, view, url, getSimpleOptions(resId));
    }

    /** Shows a drawable resource, with another one on failure. */
    public static void imageLoaderDisplayDrawble(String tag, ImageView view, int resId, int defaultResId) {
        display(tag, view, "drawable://" + resId, getSimpleOptions(defaultResId));
    }

    /** Shows a local file decoded no larger than the given size. */
    public static void imageLoaderDisplayByPathWithSize(String tag, ImageView view, String path, ImageSize size,
            int resId) {
        if (view == null) {
            return;
        }
        // SizedAware makes the loader decode to size instead of the view's measured size.
        loader().displayImage(fileUri(path), new SizedAware(view, size), getSimpleOptions(resId));
    }

    /**
     * Shows a local file decoded no larger than the given size, cut to the mask drawable's shape
     * when maskResId is a drawable (-1: no mask).
     */
    public static void imageLoaderDisplayByPathWithSizeAndMask(String tag, ImageView view, String path, ImageSize size,
            int resId, final int maskResId) {
        if (view == null) {
            return;
        }
        loader().displayImage(fileUri(path), new SizedAware(view, size), getSimpleOptions(resId),
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                        // The loader's own bitmap is left untouched because it stays in the memory
                        // cache; the view gets a new masked copy instead. A maskResId of -1 skips
                        // the mask.
                        if (maskResId != -1 && loadedImage != null && v instanceof ImageView) {
                            ((ImageView) v).setImageBitmap(maskBitmap(loadedImage, maskResId));
                        }
                    }
                });
    }

    /**
     * Shows a moment attachment's picture; once it has loaded, a thumbnail of it is kept on disk and
     * recorded as the attachment's local thumbnail, so the next showing reads the small file.
     */
    public static void imageLoaderDisplayByPathWithCallBack(String tag, ImageView view, String path,
            Attachment attachment, Drawable placeHolder) {
        if (view == null) {
            return;
        }
        // Anything starting with "http", https included, goes to the loader as a URL; everything
        // else is taken as a local path.
        String uri = path != null && path.startsWith("http") ? path : fileUri(path);
        loader().displayImage(uri, view, getSimpleOptions(placeHolder), new ThumbnailKeeper(attachment));
    }

    public static void imageLoaderDisplayByPathWithSizeAndCallback(String tag, ImageView view, String path,
            ImageSize size, Attachment attachment, Drawable placeHolder) {
        if (view == null) {
            return;
        }
        loader().displayImage(fileUri(path), new SizedAware(view, size), getSimpleOptions(placeHolder),
                new ThumbnailKeeper(attachment));
    }

    public static void imageLoaderDisplayByPathWithSizeAndCallback(String tag, ImageView view, String path,
            ImageSize size, Attachment attachment, int resId) {
        if (view == null) {
            return;
        }
        loader().displayImage(fileUri(path), new SizedAware(view, size), getSimpleOptions(resId),
                new ThumbnailKeeper(attachment));
    }

    /** Shows the avatar file of an id (its thumbnail if there is one), else the default for the id. */
    public static void imageLoaderAvatar(String tag, ImageView view, IItem item) {
        if (item == null) {
            return;
        }
        imageLoaderDispalyAvatar(tag, view, item, AvatarManager.getDefaultAvatar(item.getItemId()));
    }

    /** Shows the avatar of an id decoded no larger than size x size. */
    public static void imageLoaderAvatar(String tag, ImageView view, String id, int size) {
        if (view == null || id == null) {
            return;
        }
        int defaultRes = AvatarManager.getDefaultAvatar(id);
        // avatarFile gives null when neither file exists; fileUri(null) is null, and the options
        // then show defaultRes.
        String path = avatarFile(id);
        loader().displayImage(fileUri(path), new SizedAware(view, new ImageSize(size, size)), getSimpleOptions(defaultRes));
    }

    /** Shows the avatar file of an item, with the given default when it has none. */
    public static void imageLoaderDispalyAvatar(String tag, ImageView view, IItem item, int defaultResId) {
        if (view == null || item == null) {
            return;
        }
        display(tag, view, fileUri(avatarFile(item.getItemId())), getSimpleOptions(defaultResId));
    }

    /**
     * Shows the avatar when its file is here; otherwise shows the default and asks AvatarManager to
     * download it (it does nothing when the item has no avatar url or the download already runs).
     */
    public static void showOrDownloadAvatar(String tag, ImageView view, IItem item) {
        if (view == null || item == null) {
            return;
        }
        // Null means that neither the thumbnail nor the original avatar is on disk.
        if (avatarFile(item.getItemId()) == null) {
            view.setImageResource(AvatarManager.getDefaultAvatar(item.getItemId()));
            AvatarManager.getInstance().downloadAvatar(item, item.getItemAvatarVer());
        } else {
            imageLoaderAvatar(tag, view, item);
        }
    }

    private static String avatarFile(String id) {
        // The thumbnail wins when both exist; the original is used only when there is no
        // thumbnail.
        String thumb = AvatarManager.getAvatarThumbPath(id);
        if (new File(thumb).exists()) {
            return thumb;
        }
        String original = AvatarManager.getAvatarPath(id);
        if (new File(original).exists()) {
            return original;
        }
        return null;
    }

    /** Drops an image (a uri, or a file path) from the loader's memory and disk caches. */
    public static void cleanImageLoaderCache(String uri) {
        if (uri == null) {
            return;
        }
        ImageLoader l = loader();
        // Both caches are keyed by the uri that was given to displayImage.
        MemoryCacheUtils.removeFromCache(uri, l.getMemoryCache());
        DiskCacheUtils.removeFromCache(uri, l.getDiskCache());
        if (!uri.startsWith("file://")) {
            MemoryCacheUtils.removeFromCache("file://" + uri, l.getMemoryCache());
            DiskCacheUtils.removeFromCache("file://" + uri, l.getDiskCache());
        }
    }

    /** An ImageView target whose decode size is fixed. */
    private static class SizedAware extends ImageViewAware {
        private final ImageSize size;

        SizedAware(ImageView view, ImageSize size) {
            super(view);
            this.size = size;
        }

        @Override
        public int getWidth() {
            // A null size falls back to the view's own size; getHeight does the same.
            return size != null ? size.getWidth() : super.getWidth();
        }

        @Override
        public int getHeight() {
            return size != null ? size.getHeight() : super.getHeight();
        }
    }

    /**
     * Loader listener bound to one moment attachment: after a load it scales the picture down,
     * writes it among the moment images and records the path on the attachment.
     */
    private static class ThumbnailKeeper extends SimpleImageLoadingListener {
        private final Attachment attachment;

        ThumbnailKeeper(Attachment attachment) {
            this.attachment = attachment;
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Works once per attachment: when a local thumbnail is already recorded, the loaded
            // picture is not scaled again.
            if (attachment == null || loadedImage == null || !TextUtils.isEmpty(attachment.getThumbnailImageLocal())) {
                return;
            }
            String thumbPath = SDCardUtil.MOMENTS_IMAGES_SAVE_PATH + "thumb_" + attachment.getMomentId() + "_"
                    + attachment.getAttachId() + ".jpg";
            // A 1280x960 picture gives 320x240; one that already fits within 320 keeps its size.
            Map<String, Integer> size = getThumbnailResize(loadedImage.getWidth(), loadedImage.getHeight());
            Bitmap thumb = Bitmap.createScaledBitmap(loadedImage, size.get("width"), size.get("height"), true);
            try {
                saveBitmapAndNoRelease(thumbPath, thumb);
                attachment.setThumbnailImageLocal(thumbPath);
            } catch (Exception e) {
                Print.w(TAG, "keep thumbnail failed", e);
            } finally {
                // createScaledBitmap can return its source when the size does not change, and that
                // source is the loader's cached bitmap, so it must not be recycled here.
                if (thumb != loadedImage) {
                    safeReleaseBitmap(thumb);
                }
            }
        }
    }

    /** Picasso transformation that cuts a picture to the largest centred circle. */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // Picasso expects the source to be recycled when a new bitmap is returned and left
            // alone when the same one is returned; key() lets its cache tell this result apart
            // from untransformed ones.
            Bitmap result = toRoundBitmap(source);
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            return "circle";
        }
    }

    // ---------------------------------------------------------------- decoding

    public static void safeReleaseBitmap(Bitmap bitmap) {
        // Null and already recycled bitmaps are ignored, so it can be called twice on the same
        // bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static Bitmap decodePath(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        // Decoded at full size with no sampling; the result is also null when the file is not an
        // image.
        return BitmapFactory.decodeFile(path);
    }

    /** Decodes a stream and closes it. */
    public static Bitmap decodePath(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            // The stream is closed even when decoding throws.
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /** True when the file is an image that BitmapFactory can read. */
    public static boolean isBitmap(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return false;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is used; outWidth and outHeight stay -1 when
        // the file can't be decoded.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return o.outWidth > 0 && o.outHeight > 0;
    }

    private static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // For a missing or unreadable file outWidth and outHeight are -1; computeSampleSize then
        // gives 1 and getThumbnailResize falls back to 320 x 320.
        BitmapFactory.decodeFile(path, o);
        return o;
    }

    /** The largest power of two by which the picture can be shrunk and still be at least maxSide on its long side. */
    public static int getClosestResampleSize(int width, int height, int maxSide) {
        int resample = 1;
        int longSide = Math.max(width, height);
        // A maxSide of 0 or less means no limit, so the result is 1.
        if (maxSide <= 0) {
            return resample;
        }
        // For 4000x3000 with maxSide 1000: 2000 >= 1000 gives 2, 1000 >= 1000 gives 4, and 500
        // stops the loop, so the result is 4 with a long side of 1000.
        while (longSide / (resample * 2) >= maxSide) {
            resample *= 2;
        }
        return resample;
    }

    /** The sample size at which a width x height picture fits into reqWidth x reqHeight (0 = no limit). */
    public static int computeSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        if (reqWidth <= 0 && reqHeight <= 0) {
            return sample;
        }
        // Doubles while either limited side would still be at least its limit after halving. For
        // 4000x3000 into 1000x1000 this gives 2, then 4 (1000 >= 1000), and stops at 500 and 375,
        // so the decode is 1000x750. A side whose limit is 0 is not looked at.
        while ((reqWidth > 0 && width / (sample * 2) >= reqWidth) || (reqHeight > 0 && height / (sample * 2) >= reqHeight)) {
            sample *= 2;
        }
        return sample;
    }

    /** The rotation (0, 90, 180, 270) that the picture's EXIF orientation asks for. */
    public static int getExifOrientation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // Mirrored and transposed orientations fall to the default and give 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            // Any failure, such as a file ExifInterface can't read, counts as no rotation.
            return 0;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees == 0) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        // The filter flag smooths the rotated pixels; for 90 and 270 degrees, width and height
        // swap.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        if (rotated != bitmap) {
            // The source is recycled when a new bitmap came back, so callers use only the returned
            // one.
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Decodes a file shrunk by a power of two so that it is not much larger than width x height,
     * upright by its EXIF orientation. Null when the file can't be read.
     */
    public static Bitmap decodeThumbBitmapForFile(String path, int width, int height) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options o = bounds(path);
        if (o.outWidth <= 0 || o.outHeight <= 0) {
            return null;
        }
        // The sample is computed on the stored size, before rotation: a 4000x3000 file tagged for
        // 90 degrees and asked for 1000x1000 decodes at 1000x750 and comes back 750x1000.
        o.inSampleSize = computeSampleSize(o.outWidth, o.outHeight, width, height);
        o.inJustDecodeBounds = false;
        return rotate(BitmapFactory.decodeFile(path, o), getExifOrientation(path));
    }

    /**
     * Reads the stored thumbnail when there is one, else decodes the original small and stores that
     * as the thumbnail for the next time.
     */
    public static Bitmap decodeThumbBitmapForFileAndDB(String path, String thumbPath, int width, int height) {
        if (!TextUtils.isEmpty(thumbPath) && new File(thumbPath).exists()) {
            // A thumbnail file that exists but doesn't decode falls through to the original, and
            // the new thumbnail then overwrites it.
            Bitmap thumb = decodePath(thumbPath);
            if (thumb != null) {
                return thumb;
            }
        }
        Bitmap bitmap = decodeThumbBitmapForFile(path, width, height);
        if (bitmap != null && !TextUtils.isEmpty(thumbPath)) {
            try {
                // The bitmap is returned whether or not the thumbnail could be saved;
                // saveBitmapAndNoRelease logs its own write errors and returns null.
                saveBitmapAndNoRelease(thumbPath, bitmap);
            } catch (Exception e) {
                Print.w(TAG, "save thumbnail failed " + thumbPath, e);
            }
        }
        return bitmap;
    }

    /** Same as {@link #decodeThumbBitmapForFile}, the gallery's name for it. */
    public static Bitmap converImgToBitmap(Context context, String path, int width, int height) {
        return decodeThumbBitmapForFile(path, width, height);
    }

    public static Drawable converImgToDrawable(String path, int width, int height) {
        Bitmap bitmap = decodeThumbBitmapForFile(path, width, height);
        if (bitmap == null) {
            return null;
        }
        // Built with the app's resources, so the drawable takes the screen density into account.
        return new BitmapDrawable(Freepp.context.getResources(), bitmap);
    }

    /** Decodes an image from the assets, shrunk to about width x height. */
    public static Bitmap getAssetImg(Context context, String name, int width, int height) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // The bounds pass reads this stream forward, so the pixels are read from a second
            // opening of the same asset.
            InputStream in = context.getAssets().open(name);
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            o.inSampleSize = computeSampleSize(o.outWidth, o.outHeight, width, height);
            o.inJustDecodeBounds = false;
            in = context.getAssets().open(name);
            try {
                return BitmapFactory.decodeStream(in, null, o);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Print.w(TAG, "asset image " + name, e);
            return null;
        }
    }

    // ---------------------------------------------------------------- scaling

    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            // Proportions are not kept. A null bitmap or a size of 0 or less returns the input
            // unchanged, and a result of the same size may be the input itself.
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Decodes a file to fit in width x height, keeping its proportions. */
    public static Bitmap resizeBitmap(String path, int width, int height) {
        Bitmap bitmap = decodeThumbBitmapForFile(path, width, height);
        if (bitmap == null) {
            return null;
        }
        // Two stages: a power-of-two decode, then an exact scale. A 4000x3000 file into 1920x1920
        // decodes at 2000x1500; the scale is min(0.96, 1.28) = 0.96, which gives 1920x1440.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Never enlarges: a picture already inside the box comes back as decoded.
        if (scale >= 1f) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /** Decodes a file at 1 / factor of its size (factor from {@link #get2DResizeFactor}). */
    public static Bitmap resizeBitmap(String path, int factor) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        // BitmapFactory rounds a sample size that is not a power of two down to one; a factor of 0
        // or less decodes at full size.
        o.inSampleSize = Math.max(1, factor);
        return rotate(BitmapFactory.decodeFile(path, o), getExifOrientation(path));
    }

    /** The power-of-two factor by which the file must shrink to fit in width x height. */
    public static int get2DResizeFactor(String path, int width, int height) {
        BitmapFactory.Options o = bounds(path);
        return computeSampleSize(o.outWidth, o.outHeight, width, height);
    }

    /** Decodes a file so that it fits exactly in width x height (scaled down, never up). */
    public static Bitmap resizeBitmapForce(String path, int width, int height) {
        return resizeBitmap(path, width, height);
    }

    /**
     * The scale that brings the bitmap's width to targetWidth, at most maxFactor (1: never
     * enlarged). 1 for a null bitmap.
     */
    public static float get1DResizeFactor(Bitmap bitmap, int maxFactor, int targetWidth) {
        if (bitmap == null || bitmap.getWidth() <= 0 || targetWidth <= 0) {
            return 1f;
        }
        // A 200-pixel-wide bitmap with target 600 and maxFactor 2 gives min(2, 3) = 2; with
        // maxFactor 1 it gives 1.
        return Math.min((float) maxFactor, (float) targetWidth / bitmap.getWidth());
    }

    /**
     * Scales the bitmap by factor and saves it as a PNG (keeping transparency) at path; the
     * bitmap is recycled. Null when there is no bitmap or it can't be written.
     */
    public static File resizeBitmap(Bitmap bitmap, String path, float factor) {
        if (bitmap == null) {
            return null;
        }
        Bitmap scaled = bitmap;
        // A factor of 0 or less, or exactly 1, saves the bitmap at its own size.
        if (factor > 0 && factor != 1f) {
            scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)),
                    Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
        }
        try {
            return write(path, scaled, Bitmap.CompressFormat.PNG, 100);
        } catch (IOException e) {
            Print.w(TAG, "save resized bitmap failed " + path, e);
            return null;
        } finally {
            // Both are released even when writing fails. When scaled is the same bitmap, the
            // second call finds it recycled and does nothing.
            safeReleaseBitmap(scaled);
            safeReleaseBitmap(bitmap);
        }
    }

    /** Thumbnail size ("width", "height") of a picture file: its long side at most 320 pixels. */
    public static Map<String, Integer> getThumbnailResize(String path) {
        BitmapFactory.Options o = bounds(path);
        return getThumbnailResize(o.outWidth, o.outHeight);
    }

    private static Map<String, Integer> getThumbnailResize(int width, int height) {
        Map<String, Integer> size = new HashMap<String, Integer>();
        if (width <= 0 || height <= 0) {
            // Without readable sizes, the thumbnail is taken as 320 square.
            size.put("width", THUMBNAIL_MAX_SIDE);
            size.put("height", THUMBNAIL_MAX_SIDE);
            return size;
        }
        // Never enlarges: 1280x960 gives scale 0.25 and 320x240, while 200x100 gives scale 1 and
        // stays 200x100. Each side is at least 1 pixel.
        float scale = Math.min(1f, (float) THUMBNAIL_MAX_SIDE / Math.max(width, height));
        size.put("width", Math.max(1, Math.round(width * scale)));
        size.put("height", Math.max(1, Math.round(height * scale)));
        return size;
    }

    /** Scales a bitmap to the given width, keeping its proportions. */
    public static Bitmap zoomImageWithWidth(Bitmap bitmap, int width) {
        if (bitmap == null || width <= 0) {
            return bitmap;
        }
        // Integer arithmetic: 800x600 scaled to width 400 gives a height of 600*400/800 = 300, and
        // very thin results are held at 1 pixel.
        return Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
    }

    /** Scales a bitmap to the given height, keeping its proportions. */
    public static Bitmap zoomImageWithHeight(Bitmap bitmap, int height) {
        if (bitmap == null || height <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * height / bitmap.getHeight()), height, true);
    }

    /**
     * A chat picture for its bubble: the file scaled so its long side is width, but never narrower
     * than minWidth, cut to the bubble drawable picId (0 or -1: no bubble).
     */
    public static Bitmap zoomPicture(String path, int width, int minWidth, int picId) {
        // Decoded within a width x width box first, then scaled exactly by the passes below.
        Bitmap bitmap = decodeThumbBitmapForFile(path, width, width);
        if (bitmap == null) {
            return null;
        }
        Bitmap zoomed;
        if (bitmap.getWidth() >= bitmap.getHeight()) {
            // Landscape or square: the width becomes the larger of width and minWidth.
            zoomed = zoomImageWithWidth(bitmap, Math.max(width, minWidth));
        } else {
            zoomed = zoomImageWithHeight(bitmap, width);
            // Portrait: the height becomes width, and a result narrower than minWidth is widened
            // with its proportions kept, so it grows taller than width. A 50x300 picture with
            // width 300 and minWidth 100 ends at 100x600.
            if (zoomed.getWidth() < minWidth) {
                Bitmap wider = zoomImageWithWidth(zoomed, minWidth);
                if (wider != zoomed) {
                    zoomed.recycle();
                }
                zoomed = wider;
            }
        }
        // Only intermediate bitmaps are recycled; the zoom methods can hand back the same bitmap,
        // and these checks keep it alive.
        if (zoomed != bitmap) {
            bitmap.recycle();
        }
        // maskBitmap draws into a new bitmap, so the unmasked one is recycled.
        if (picId > 0) {
            Bitmap masked = maskBitmap(zoomed, picId);
            zoomed.recycle();
            return masked;
        }
        return zoomed;
    }

    // ---------------------------------------------------------------- shapes

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            // A BitmapDrawable's own bitmap is returned, not a copy, so recycling the result also
            // empties the drawable.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable without an intrinsic size (-1, such as a colour) is drawn into 1 x 1.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The largest centred circle of a bitmap, as a new bitmap. */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);
        Matrix m = new Matrix();
        // Moves the shader so that the centred square lies under the circle: 400x300 gives a size
        // of 300 and a shift of 50 pixels to the left. The source is left to the caller.
        m.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(m);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }

    /** A bitmap with corners rounded by an eighth of its short side; the source is recycled. */
    public static Bitmap cutImgToRoundCorner(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float r = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
        // r is an eighth of the short side, so 400x300 gives 37.5. The rounded rectangle is drawn
        // first as the shape, and SRC_IN then keeps the bitmap's pixels only where that shape is.
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        bitmap.recycle();
        return out;
    }

    /** The bitmap cut to the shape of a mask drawable (its opaque part), at the bitmap's size. */
    public static Bitmap maskBitmap(Bitmap bitmap, int maskResId) {
        if (bitmap == null) {
            return null;
        }
        Drawable mask = Freepp.context.getResources().getDrawable(maskResId);
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // The mask is stretched to the bitmap's size, so a bubble or slot mask fits any picture.
        mask.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        mask.draw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN draws the picture only where the mask has drawn, with the mask's alpha, so the
        // result is transparent outside the shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
        // The source bitmap is not recycled; the caller owns both bitmaps.
        return out;
    }

    /**
     * The bitmap cut to a mask for one slot of a group icon; the slot's mask drawable already has
     * the slot's shape, so the position only names it in the log.
     */
    public static Bitmap maskBitmap(Bitmap bitmap, int maskResId, int position) {
        Print.d(TAG, "mask slot " + position);
        return maskBitmap(bitmap, maskResId);
    }

    /** The bitmap cut to a chat bubble: the sent one when isSend, else the received one. */
    public static Bitmap maskBitmap(Bitmap bitmap, boolean isSend) {
        return maskBitmap(bitmap, isSend ? R.drawable.message_detail_bg_bubble_send_n
                : R.drawable.message_detail_bg_bubble_receive_n);
    }

    // ---------------------------------------------------------------- saving

    private static File write(String path, Bitmap bitmap, Bitmap.CompressFormat format, int quality) throws IOException {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            throw new IOException("nothing to save to " + path);
        }
        File file = new File(path);
        File dir = file.getParentFile();
        // Missing parent folders are made first.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            // compress reports failure by returning false rather than throwing; this is turned
            // into an IOException so every caller sees one kind of failure.
            if (!bitmap.compress(format, quality, out)) {
                throw new IOException("compress failed " + path);
            }
            out.flush();
        } finally {
            // The stream is closed on every path, also after a failed compress.
            out.close();
        }
        return file;
    }

    /** Saves the bitmap as a JPEG (quality 80) and recycles it. */
    public static File saveBitmap(Bitmap bitmap, String path) throws IOException {
        try {
            return write(path, bitmap, Bitmap.CompressFormat.JPEG, 80);
        } finally {
            // Recycled even when writing fails, so callers don't use the bitmap after this call.
            safeReleaseBitmap(bitmap);
        }
    }

    /** Saves the bitmap, as a PNG (keeping transparency, e.g. a masked avatar) when isPng, else as a JPEG. */
    public static boolean saveBitmap(String path, Bitmap bitmap, boolean isPng) {
        try {
            // PNG is lossless, so its quality value changes nothing; JPEG uses 80. The bitmap is
            // not recycled.
            write(path, bitmap, isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, isPng ? 100 : 80);
            return true;
        } catch (IOException e) {
            Print.w(TAG, "save bitmap failed " + path, e);
            return false;
        }
    }

    /** Saves the bitmap as a JPEG (quality 80) and leaves it to the caller; null when it can't be written. */
    public static File saveBitmapAndNoRelease(String path, Bitmap bitmap) {
        try {
            return write(path, bitmap, Bitmap.CompressFormat.JPEG, 80);
        } catch (IOException e) {
            Print.w(TAG, "save bitmap failed " + path, e);
            return null;
        }
    }

    /** Saves the bitmap at full quality and leaves it to the caller. */
    public static File saveBitmapNoCompression(String path, Bitmap bitmap) throws IOException {
        // JPEG at quality 100, so no transparency is kept.
        return write(path, bitmap, Bitmap.CompressFormat.JPEG, 100);
    }

    /** Writes a copy of a picture file no larger than 1920 pixels on its long side; false when it can't. */
    public static boolean compressFile(String srcPath, String destPath) {
        // resizeBitmap also turns the picture upright by its EXIF tag, so the copy needs no
        // orientation tag.
        Bitmap bitmap = resizeBitmap(srcPath, SEND_MAX_SIDE, SEND_MAX_SIDE);
        if (bitmap == null) {
            return false;
        }
        try {
            // saveBitmap recycles the bitmap whether or not the write works.
            saveBitmap(bitmap, destPath);
            return true;
        } catch (IOException e) {
            Print.w(TAG, "compress failed " + srcPath, e);
            return false;
        }
    }

    /**
     * Makes the file to send for a picked or taken picture: a copy in the image folder no larger
     * than 1920 pixels. Null when the picture can't be read.
     */
    public static File createFile(String path, int requestCode) {
        Print.d(TAG, "createFile for request " + requestCode + ": " + path);
        // Named by the current time in milliseconds; requestCode only goes to the log.
        String dest = SDCardUtil.IMAGE_PATH + "IMG_" + System.currentTimeMillis() + ".jpg";
        return compressFile(path, dest) ? new File(dest) : null;
    }
}
