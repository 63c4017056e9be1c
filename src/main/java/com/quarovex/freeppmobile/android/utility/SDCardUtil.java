/*
 * Builds the app's folder layout under the external storage root and checks storage mount state
 * and free space. Every path constant is computed once at class load from getESDString, so the
 * constants keep the storage directory as it was at that moment. createNomedioFile uses these
 * paths to create the image, audio, file and moments-image folders. It then puts a .nomedia marker
 * in each one so that media scanners skip them.
 */
package com.quarovex.freeppmobile.android.utility;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class SDCardUtil {

    /**
     * Static fields initialize in textual order, and later constants build on ROOT_PATH, so
     * ROOT_PATH must stay declared before them.
     */
    public static final String ROOT_PATH        = String.format("%s%s", getESDString(), "/freepp/mobile/");
    public static final String IMAGE_PATH       = String.format("%simages/", ROOT_PATH);
    /**
     * Unlike the other folder paths, this one has no trailing slash, so code appending a file name
     * must add the separator itself.
     */
    public static final String IMAGE_CACHE_PATH = String.format("%simages/cache", ROOT_PATH);
    public static final String AUDIO_PATH       = String.format("%saudio/", ROOT_PATH);
    public static final String FILE_PATH        = String.format("%sfile/", ROOT_PATH);
    public static final String VCARD_AVANTAR_PATH = String.format("%svcard_avantars/", ROOT_PATH);
    public static final String SPECIAL_SERVICE_PATH = String.format("%sspec/", ROOT_PATH);
    /**
     * Uses plain concatenation instead of String.format; the result has the same form as the other
     * paths.
     */
    public static final String STICKER_PATH        = ROOT_PATH + "sticker/";
    public static final String THUMBNAIL_PATH      = ROOT_PATH + "thumbnail/";
    public static final String STICKER_TEMPFILE_PATH = String.format("%stemp/", STICKER_PATH);
    
    public static final String FILE_NOMEDIO       = ".nomedia";
    
    public static final String SAVE_IMAGE_NEW_PATH =String.format("%sCamera/", ROOT_PATH);
    
    //涂鸦图片保存目录
    public static final String GRAFFITI_SAVE_PATH = String.format("%simages/", ROOT_PATH);
    //Moments 路径
    public static final String MOMENTS_ROOT_SAVE_PATH = String.format("%smoments/", ROOT_PATH);
    /**
     * With the current ROOT_PATH this resolves to ROOT_PATH + "moments/images/".
     */
    public static final String MOMENTS_IMAGES_SAVE_PATH = String.format("%simages/", MOMENTS_ROOT_SAVE_PATH);
    public static final String MOMENTS_AUDIOS_SAVE_PATH = String.format("%saudios/", MOMENTS_ROOT_SAVE_PATH);
    public static final String MOMENTS_AUDIOS_RECORD_PATH = String.format("%srecord/", MOMENTS_ROOT_SAVE_PATH);
    
    /**
     * 判断SDcard是否插入
     */
    public static boolean getExternalStorageCard() {
        // Returns true only for MEDIA_MOUNTED; a read-only mount or removed card gives false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 判断SDCard剩余空间是否足够
     */
    public static boolean diskSpaceAvailable() {
        // Mount state is not checked here; the result depends only on whether StatFs reports more
        // than one available block.
        boolean havingSpace = false;
        File mSDCardDirectory = getESD();
        if (mSDCardDirectory != null) {
            StatFs stats = new StatFs(mSDCardDirectory.getAbsolutePath());
            // Requiring more than one block means a volume with exactly one free block counts as
            // full.
            if (stats.getAvailableBlocks() > 1) {
                havingSpace = true;
            }
        }
        return havingSpace;
    }
    /**
     * 获取SDCard剩余空间大小
     */
    public static long getSdcardFreeSize() {
        // Returns 0 when storage is not mounted, rather than throwing.
        String state = Environment.getExternalStorageState();

        long    nSDFreeSize = 0;

        if (state.equals(Environment.MEDIA_MOUNTED)) {

            File path = getESD();

            StatFs sf = new StatFs(path.getPath());

            long    nBlocSize = sf.getBlockSize();

            long    nAvailaBlock = sf.getAvailableBlocks();

            // Both factors are long, so the product cannot overflow int; for example, 1000 blocks
            // of 4096 bytes gives 4,096,000 bytes.
            nSDFreeSize = nAvailaBlock*nBlocSize;

        }

        return  nSDFreeSize;
    }
    /**
     * 获取SDCard 路径
     */
    public static String getESDString() {
        return getESD().toString();
    }
    /**
     * 获取SDCard file
     */
    public static File getESD() {
        return Environment.getExternalStorageDirectory();
    }
    
    /**
     * 创建nomedia文件
     */
    public static void createNomedioFile() {
        
        // Any exception is caught and printed, so a failure partway through can leave some folders
        // or markers missing without the caller knowing.
        try {
            if(SDCardUtil.getExternalStorageCard()) {
                File image_file_dir  = new File(SDCardUtil.IMAGE_PATH);
                File audio_file_dir  = new File(SDCardUtil.AUDIO_PATH);  
                File file_file_dir   = new File(SDCardUtil.FILE_PATH);
                File moment_images_file_dir  = new File(MOMENTS_IMAGES_SAVE_PATH);
                
                // Folders are created before the markers because createNewFile throws IOException
                // when the parent directory does not exist.
                if(!image_file_dir.exists()) image_file_dir.mkdirs();
                if(!audio_file_dir.exists()) audio_file_dir.mkdirs();
                if(!file_file_dir.exists()) file_file_dir.mkdirs();
                if(!moment_images_file_dir.exists()) moment_images_file_dir.mkdirs();
                
                File file_image = new File(String.format("%s%s", SDCardUtil.IMAGE_PATH, SDCardUtil.FILE_NOMEDIO));
                File file_audio = new File(String.format("%s%s", SDCardUtil.AUDIO_PATH, SDCardUtil.FILE_NOMEDIO));
                File file_file  = new File(String.format("%s%s", SDCardUtil.FILE_PATH, SDCardUtil.FILE_NOMEDIO));
                File file_moment_image = new File(String.format("%s%s", SDCardUtil.MOMENTS_IMAGES_SAVE_PATH, SDCardUtil.FILE_NOMEDIO));
                
                
                // Each existence check makes repeated calls harmless, since existing markers are
                // left alone.
                if(!file_image.exists()) file_image.createNewFile();
                if(!file_audio.exists()) file_audio.createNewFile();
                if(!file_file.exists())  file_file.createNewFile();
                if(!file_moment_image.exists()) file_moment_image.createNewFile();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        
    }
}
