/*
 * Builds the fixed storage paths the app uses for images, audio, video, stickers, moments and
 * avatars, and offers helpers to check external storage state and free space. Paths under
 * ROOT_PATH sit in the app's own external files directory, while the EXTERNAL_ROOT_* paths sit
 * under the shared external storage directory from getESD. Every constant is computed once during
 * class initialisation, so getESDString and getSystemPhotoPath already run then, and the latter
 * may create the public Pictures folder as a side effect. createNomedioFile creates the media
 * folders and drops a .nomedia marker into each so Android's media scanner skips them, and
 * getMediaPathByMime plus getTempFileWithEncode turn a type label and file name into a File under
 * those folders.
 */
package com.elvefen.faces.android.utility;

import android.os.Environment;
import android.os.StatFs;

import com.elvefen.faces.android.system.FreeppApplication;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public class SDCardUtil {
    /**
     * Name of the empty marker file that Android's media scanner treats as "do not index this
     * folder".
     */
    public static final String FILE_NOMEDIO = ".nomedia";
    /**
     * Resolved at class load, so FreeppApplication.getInstance() must already return the running
     * application before any member of this class is touched; the trailing separator lets
     * subfolder names be appended directly.
     */
    public static final String ROOT_PATH = FreeppApplication.getInstance().getExternalFilesDir(null) + File.separator;

    /**
     * Read from the EXTERNAL_STORAGE environment variable at class load, not from getESD like the
     * four paths below.
     */
    public static final String     SDCARD_PATH = System.getenv("EXTERNAL_STORAGE") + "/FreePP/";
    /**
     * getESDString has no trailing separator, so each suffix starts with "/", e.g.
     * "/storage/emulated/0" becomes "/storage/emulated/0/FreePP/Images/".
     */
    public static final String EXTERNAL_ROOT_IMAGE_PATH    = String.format("%s%s", getESDString(), "/FreePP/Images/");
    public static final String EXTERNAL_ROOT_AUDIO_PATH    = String.format("%s%s", getESDString(), "/FreePP/Audios/");
    public static final String EXTERNAL_ROOT_ANYFILE_PATH  = String.format("%s%s", getESDString(), "/FreePP/Files/");
    public static final String EXTERNAL_ROOT_VIDEO_PATH    = String.format("%s%s", getESDString(), "/FreePP/Videos/");

    public static final String IMAGE_PATH = String.format("%simages/", ROOT_PATH);
    /**
     * Unlike its neighbours this path has no trailing slash, so a separator must be added before
     * appending a file name.
     */
    public static final String IMAGE_CACHE_PATH = String.format("%simages/cache", ROOT_PATH);
    public static final String AUDIO_PATH = String.format("%saudio/", ROOT_PATH);
    /**
     * FILE_PATH and ANYFILE_PATH both resolve to ROOT_PATH + "file/", so they name one folder.
     */
    public static final String FILE_PATH = String.format("%sfile/", ROOT_PATH);
    public static final String AVATAR_PATH = String.format("%savatars/", ROOT_PATH);
    public static final String SPECIAL_SERVICE_PATH = String.format("%sspec/", ROOT_PATH);

    public static final String STICKER_PATH = ROOT_PATH + "sticker/";
    public static final String STICKER_PACKAGE_SPLIT_FLAG = "_";
    public static final String STICKER_TEMP_PKG_NAME = "temp_pkg";

    public static final String THUMBNAIL_PATH = ROOT_PATH + "thumbnail/";
    public static final String ANYFILE_PATH = ROOT_PATH + "file/";
    public static final String VIDEO_PATH = ROOT_PATH + "video/";
    /**
     * Nested in STICKER_PATH, giving ROOT_PATH + "sticker/temp/".
     */
    public static final String STICKER_TEMPFILE_PATH = String.format("%stemp/", STICKER_PATH);
    public static final String SAVE_IMAGE_NEW_PATH = String.format("%sCamera/", ROOT_PATH);

    /**
     * Same folder as IMAGE_PATH.
     */
    public static final String GRAFFITI_SAVE_PATH         = String.format("%simages/", ROOT_PATH);
    public static final String MOMENTS_ROOT_SAVE_PATH      = String.format("%smoments/", ROOT_PATH);
    /**
     * The moments folders are children of MOMENTS_ROOT_SAVE_PATH, e.g. ROOT_PATH +
     * "moments/images/".
     */
    public static final String MOMENTS_IMAGES_SAVE_PATH    = String.format("%simages/", MOMENTS_ROOT_SAVE_PATH);
    public static final String MOMENTS_AUDIOS_SAVE_PATH    = String.format("%saudios/", MOMENTS_ROOT_SAVE_PATH);
    public static final String MOMENTS_VIDEO_SAVE_PATH     = String.format("%svideos/", MOMENTS_ROOT_SAVE_PATH);
    public static final String MOMENTS_AUDIOS_RECORD_PATH  = String.format("%srecord/", MOMENTS_ROOT_SAVE_PATH);

    public static final String HOLA_AVANTAR_PATH              = String.format(Locale.US, "%savantars/", ROOT_PATH);
    /**
     * The thumbnail and original folders nest under HOLA_AVANTAR_PATH, e.g. ROOT_PATH +
     * "avantars/thumbnail/".
     */
    public static final String HOLA_AVANTAR_THUMBNAIL_PATH    = String.format(Locale.US, "%sthumbnail/", HOLA_AVANTAR_PATH);
    public static final String HOLA_AVANTAR_ORIGINAL_PATH     = String.format(Locale.US, "%soriginal/", HOLA_AVANTAR_PATH);

    /**
     * A file-name prefix, not a folder: the photo path has no trailing slash, so "/" is inserted
     * and callers append the rest of the name after "FreePP_MNT_Cover_".
     */
    public static final String MOMENTS_COVER_PATH  = String.format("%s/FreePP_MNT_Cover_", getSystemPhotoPath());

    /**
     * True only when the state is exactly MEDIA_MOUNTED; a read-only mount or removed card gives
     * false.
     */
    public static boolean getExternalStorageCard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Creates the public Pictures directory when missing; the mkdirs result is ignored and the
     * absolute path is returned either way.
     */
    public static String getSystemPhotoPath() {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!path.exists()) {
            path.mkdirs();
        }
        return path.getAbsolutePath();
    }

    /**
     * Matches exact, case-sensitive labels; "AnyFile" and every unknown label fall back to
     * ANYFILE_PATH, and a null label throws NullPointerException from the string switch.
     */
    public static String getMediaPathByMime(String mediaMime)
    {
        switch (mediaMime)
        {
            case "Audio":
                return AUDIO_PATH;

            case "Video":
                return VIDEO_PATH;

            case "AnyFile":
                return ANYFILE_PATH;

            default:
                return ANYFILE_PATH;
        }
    }

    /**
     * UTF-8 URL encoding keeps the name one path segment, e.g. "a b/c.mp3" with "Audio" gives
     * AUDIO_PATH + "a+b%2Fc.mp3"; only the File object is built, nothing is created on disk, and
     * null is returned only if encoding throws.
     */
    public static File getTempFileWithEncode(String fileName, String mimeType)
    {
        File retFile = null;

        try {
            String encodeName = URLEncoder.encode(fileName, "UTF-8");
            String path = getMediaPathByMime(mimeType) + encodeName;

            retFile = new File(path);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return retFile;
    }

    /**
     * Reads the external storage root with StatFs and reports space only when more than one block
     * is available, so a single free block counts as full.
     */
    public static boolean diskSpaceAvailable() {
        final File path = getESD();
        if (path == null) {
            return false;
        }
        final StatFs stat = new StatFs(path.getAbsolutePath());
        long availableBlocks = stat.getAvailableBlocks();
        return (availableBlocks > 1) ? true : false;
    }

    /**
     * Free bytes are available blocks times block size, both held as long so the product does not
     * overflow int, e.g. 1000 blocks of 4096 bytes give 4,096,000; any state other than
     * MEDIA_MOUNTED gives 0.
     */
    public static long getSdcardFreeSize() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File path = getESD();
            StatFs statfs = new StatFs(path.getPath());
            // 获取SDCard上每个block的SIZE
            long nBlocSize = statfs.getBlockSize();
            // 获取可供程序使用的Block的数量
            long nAvailaBlock = statfs.getAvailableBlocks();
            // 计算SDCard剩余大小Byte
            long nSDFreeSize = nAvailaBlock * nBlocSize;

            return nSDFreeSize;
        }
        return 0;
    }

    /**
     * Returns the directory without a trailing separator.
     */
    public static String getESDString() {
        return getESD().toString();
    }

    public static File getESD() {
        File esd = Environment.getExternalStorageDirectory();
        return esd;
    }
    /**
     * Does nothing unless storage is mounted; the nine folder paths (two naming the same folder)
     * are created before any marker, because createNewFile throws IOException when the parent is
     * missing, and any exception stops the remaining steps and is only printed.
     */
    public static void createNomedioFile() {
        try {
            if(!getExternalStorageCard()){
                return;
            }
            File imagePath = new File(IMAGE_PATH);
            File audioPath = new File(AUDIO_PATH);
            File filePath = new File(FILE_PATH);
            File momentsImagePath = new File(MOMENTS_IMAGES_SAVE_PATH);
            File momentsAudiosPath = new File(MOMENTS_AUDIOS_SAVE_PATH);
            File thumbnailPath = new File(THUMBNAIL_PATH);
            File avatarPath = new File(AVATAR_PATH);
            File videoPath  = new File(VIDEO_PATH);
            File anyFilePath = new File(ANYFILE_PATH);
            // The exists checks make repeated calls harmless, since existing folders and markers
            // are left alone.
            if (!imagePath.exists()) {
                imagePath.mkdirs();
            }
            if (!audioPath.exists()) {
                audioPath.mkdirs();
            }
            if (!filePath.exists()) {
                filePath.mkdirs();
            }
            if (!momentsImagePath.exists()) {
                momentsImagePath.mkdirs();
            }
            if (!momentsAudiosPath.exists()) {
                momentsAudiosPath.mkdirs();
            }
            if (!thumbnailPath.exists()) {
                thumbnailPath.mkdirs();
            }
            if (!avatarPath.exists()) {
                avatarPath.mkdirs();
            }
            if (!videoPath.exists()) {
                videoPath.mkdirs();
            }
            if (!anyFilePath.exists()) {
                anyFilePath.mkdirs();
            }

            // FILE_NOMEDIO is appended directly because each of these paths ends in a separator.
            File imageNoMedia = new File(String.format("%s%s", IMAGE_PATH,FILE_NOMEDIO));
            File audioNoMedia = new File(String.format("%s%s", AUDIO_PATH,FILE_NOMEDIO));
            File fileNoMedia = new File(String.format("%s%s", FILE_PATH,FILE_NOMEDIO));
            File momentsImageNoMedia = new File(String.format("%s%s", MOMENTS_IMAGES_SAVE_PATH,FILE_NOMEDIO));
            File momentsAudioNoMedia = new File(String.format("%s%s", MOMENTS_AUDIOS_SAVE_PATH,FILE_NOMEDIO));
            File thumbnailNoMedia = new File(String.format("%s%s", THUMBNAIL_PATH,FILE_NOMEDIO));
            File avatarNoMedia = new File(String.format("%s%s", AVATAR_PATH,FILE_NOMEDIO));
            File videoNoMedia = new File(String.format("%s%s", VIDEO_PATH,FILE_NOMEDIO));
            File anyFileNoMedia = new File(String.format("%s%s", ANYFILE_PATH,FILE_NOMEDIO));
            if (!imageNoMedia.exists()) {
                imageNoMedia.createNewFile();
            }
            if (!audioNoMedia.exists()) {
                audioNoMedia.createNewFile();
            }
            if (!fileNoMedia.exists()) {
                fileNoMedia.createNewFile();
            }
            if (!momentsImageNoMedia.exists()) {
                momentsImageNoMedia.createNewFile();
            }
            if (!momentsAudioNoMedia.exists()) {
                momentsAudioNoMedia.createNewFile();
            }
            if (!thumbnailNoMedia.exists()) {
                thumbnailNoMedia.createNewFile();
            }
            if (!avatarNoMedia.exists()) {
                avatarNoMedia.createNewFile();
            }
            if (!videoNoMedia.exists()) {
                videoNoMedia.createNewFile();
            }
            if (!anyFileNoMedia.exists()) {
                anyFileNoMedia.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
