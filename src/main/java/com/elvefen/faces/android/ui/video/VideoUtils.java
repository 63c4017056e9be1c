/*
 * Crops, scales and re-encodes videos through the supplied VideoEditor, and pulls a video's first
 * frame as a Bitmap or JPEG file. Both compress methods share one path: check the source exists,
 * probe its size with MediaInfo, set the encoder bitrate on the editor, build an ffmpeg-style -vf
 * filter string, then run the command with executeAutoSwitch. They return null when the file is
 * missing or cannot be probed. The frame helpers use MediaMetadataRetriever and release it once
 * the frame is taken.
 */
package com.elvefen.faces.android.ui.video;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.lansosdk.videoeditor.LanSongFileUtil;
import com.lansosdk.videoeditor.MediaInfo;
import com.lansosdk.videoeditor.VideoEditor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VideoUtils {
    /**
     * 执行视频压缩
     *
     * @param srcVideo 待压缩视频
     * @param outFile 输出视频的最大边长
     * @return 视频缩放处理过程中的一些状态
     */
    public static String executeVideoCompress(VideoEditor videoEditor, final String srcVideo, final int outFile,final int bit) {
        // Passes every argument unchanged to the square crop variant, so the output is square
        // rather than aspect-preserving.
        return executeSqureVideoCompress(videoEditor, srcVideo, outFile, bit);
    }

    /**
     * 视频方形压缩 先裁剪再缩放，类似于压缩成正方形
     */
    public static String executeSqureVideoCompress(VideoEditor videoEditor, final String srcVideo, final int outFile,final int bit){
        // A missing file or a failed prepare() falls through to the final null, so callers must
        // treat null as "nothing was run".
        if(LanSongFileUtil.fileExist(srcVideo)){
            //执行缩放操作
            MediaInfo info = new MediaInfo(srcVideo);

            if(info.prepare()){
                // The bitrate is set on the caller's editor before the command is built and stays
                // on that editor instance afterwards.
                videoEditor.setEncodeBitRate(bit);

                int width = info.getWidth();
                int height = info.getHeight();

                // The crop side is the shorter edge, so the crop always fits inside the frame.
                int squareWH = Math.min(width, height);

                int cropW = squareWH, cropH = squareWH;     // 需要裁剪的寛高，正方形
                int startX = 0, startY = 0;                 // 裁剪的起点

                // On Kirin devices both the crop side and the later scale side are reduced with
                // make16Before.
                if(VideoEditor.isQiLinSoc()){
                    // 麒麟芯片：裁剪及缩放的边长向下取16的倍数
                    cropW = VideoEditor.make16Before(squareWH);
                    cropH = VideoEditor.make16Before(squareWH);
                    squareWH = cropW;
                }

                // 画面为长方形，按照长方形中心将宽裁掉
                if(width > height){
                    // For 1920x1080 this gives startX = 420, so the 1080-wide crop is centred
                    // horizontally.
                    startX = (width - height) / 2;
                }
                // 画面为长方形，按照长方形中心将高裁掉
                else if(width < height){
                    startY = (height - width) / 2;
                }

                // 裁剪
                String cropStr = String.format(Locale.US, "crop=%d:%d:%d:%d", cropW, cropH, startX, startY);
                // 缩放
                squareWH = squareWH > outFile ? outFile : squareWH;
                // squareWH was capped at outFile just above, so with outFile 720 a 1920x1080
                // source gives "crop=1080:1080:420:0,scale=720:720".
                String scaleStr = String.format(Locale.US, ",scale=%d:%d",squareWH,squareWH);
                String videoFilterStr = cropStr + scaleStr;

                // The command forces the lansoh264_dec decoder for input and copies the audio
                // stream without re-encoding. No output path is added here; the result of
                // executeAutoSwitch is returned as is.
                List<String> cmdList=new ArrayList<>();
                cmdList.add("-vcodec");
                cmdList.add("lansoh264_dec");
                cmdList.add("-i");
                cmdList.add(srcVideo);// 输入文件
                cmdList.add("-vf");
                cmdList.add(videoFilterStr);
                cmdList.add("-acodec");
                cmdList.add("copy");
                return videoEditor.executeAutoSwitch(cmdList);
            }
        }
        return null;
    }


    /**
     * 缩放视频，使较短的一边等于指定长度，以达到压缩的目的
     * 较长的一边按比例缩放后向下取16的倍数
     *
     * @param srcVideo 原始视频
     * @param outFile  缩放后较短一边的长度
     * @return 视频缩放处理过程中的一些状态
     */
    public static String executeVideoScaleCompress(VideoEditor videoEditor, final String srcVideo, final int outFile,final int bit) {
        if (LanSongFileUtil.fileExist(srcVideo)) {
            //执行缩放操作
            MediaInfo info = new MediaInfo(srcVideo);

            if (info.prepare()) {
                videoEditor.setEncodeBitRate(bit);

                int width = info.getWidth();
                int height = info.getHeight();

                int outWidth, outHeight; // 缩放后的宽高

                // The shorter edge becomes outFile and the longer edge keeps the aspect ratio. For
                // 1280x720 with outFile 480, outWidth = 1280 * 480 / 720 = 853 before
                // make16Before.
                if (width >= height) { // 宽大于高
                    // Casting to double before dividing keeps the ratio from truncating to an
                    // integer.
                    outWidth = (int) (width * (((double) outFile) / height));
                    outHeight = outFile;
                    outWidth = VideoEditor.make16Before(outWidth);//将结果向下取16的倍数。比如结果为m=481,则m=481/16 = 30 , m=30*16=480.  取小不取大。
                } else {
                    outWidth = outFile;
                    outHeight = (int) (height * (((double) outFile) / width));
                    outHeight = VideoEditor.make16Before(outHeight); //将结果向下取16的倍数。比如结果为m=481,则m=481/16 = 30 , m=30*16=480.  取小不取大。
                }

                //scale过滤配置
                String videoFilterStr = String.format(Locale.US, "scale=%d:%d", outWidth, outHeight);

                List<String> cmdList=new ArrayList<>();
                cmdList.add("-vcodec");
                cmdList.add("lansoh264_dec");
                cmdList.add("-i");
                cmdList.add(srcVideo);// 输入文件
                cmdList.add("-vf");
                cmdList.add(videoFilterStr);
                cmdList.add("-acodec");
                cmdList.add("copy");
                return videoEditor.executeAutoSwitch(cmdList);
            }
        }
        return null;
    }

    /**
     * 从mp4视频中获取第一帧为bitmap保存到指定路径
     */
    public static String getVideoFirstFramePhotoPath(String mP4Path,String photoPath){
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(mP4Path);
        // Time 0 is in microseconds. The retriever returns null when no frame can be decoded.
        Bitmap bimap = mmr.getFrameAtTime(0);
        File f = new File(photoPath);
        try {
            // A clip with no first frame (not a video, or none to decode) has no thumbnail.
            if (bimap == null) {
                return null;
            }
            // An existing file is deleted first. The FileOutputStream below creates the file again
            // in either branch.
            if (f.exists()) {
                f.delete();
            } else {
                f.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(f);
            bimap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // The pixels are freed as soon as the JPEG is written. Exceptions are only printed, so
            // photoPath is returned whenever a frame was decoded.
            bimap.recycle();

            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block releases the retriever on every path, including the early null
            // return.
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return photoPath;
    }

    /**
     *  从mp4视频中获取第一帧
     */
    public static Bitmap getVideoFirstFramePhotoPath(String mP4Path){
        Bitmap bimap ;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(mP4Path);
        // The returned Bitmap, possibly null, is owned by the caller, which must recycle it.
        bimap = mmr.getFrameAtTime(0);
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  bimap ;
    }
}
