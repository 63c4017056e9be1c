/*
 * Static file helpers sit in a companion object marked @JvmStatic, so Java callers can use them as
 * FileUtil.method() without an instance. The helpers copy files through NIO channels, delete files
 * and directories recursively, read a whole file into a byte array, read a file's size, ask the
 * media scanner to scan a file, look up a MediaStore file path, and check external storage. Apart
 * from TAG they share no state, so they can be called in any order. Most failures are logged and
 * turned into empty or zero results instead of being thrown; fileCopy is the exception and throws
 * IOException.
 */
package com.elvefen.faces.android.utility

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import org.cybergarage.util.Debug
import org.cybergarage.util.StringUtil

class FileUtil {

    companion object {

        private val TAG = FileUtil::class.java.simpleName

        @JvmStatic
        @Throws(IOException::class)
        fun fileCopy(from: File, to: File) {
            val fcIn = FileInputStream(from).channel
            val fcOut = FileOutputStream(to).channel
            try {
                val size = from.length()
                var position: Long = 0
                while (position < size) {
                    // transferTo may move fewer bytes than asked for, so position advances by the
                    // count actually moved, at most 1 MiB per call; a 2.5 MiB file takes at least
                    // three calls.
                    position += fcIn.transferTo(position, 1024L * 1024, fcOut)
                }
            } finally {
                fcIn.close()
                fcOut.close()
            }
        }

        /**
         * Delete file
         *
         * @param fileName file path to be deleted
         */
        @JvmStatic
        fun deleteFile(fileName: String) {
            if (TextUtils.isEmpty(fileName)) {
                return
            }

            deleteFile(File(fileName))
        }

        /**
         * Delete file
         *
         * @param file file to be deleted
         */
        @JvmStatic
        fun deleteFile(file: File?) {
            // Null, missing or non-writable targets are ignored silently, and no result is
            // reported to the caller.
            if (file == null || !file.canWrite() || !file.exists())
                return

            // Children are deleted first because File.delete does not remove a directory that
            // still has entries; the recursion covers nested subdirectories.
            if (file.isDirectory) {
                val files = file.listFiles()
                if (files != null) {
                    for (f in files) {
                        deleteFile(f)
                    }
                }
            }

            file.delete()
        }

        /**
         * Delete folder
         *
         * @param folderPath folder path to be deleted
         */
        @JvmStatic
        fun deleteFold(folderPath: String) {
            if (TextUtils.isEmpty(folderPath)) {
                return
            }

            // Same behaviour as deleteFile(String), so a folder path is removed with everything
            // inside it.
            deleteFile(File(folderPath))
        }

        @JvmStatic
        fun load(fileName: String): ByteArray {
            var bytes: ByteArray

            try {
                val fin = FileInputStream(fileName)
                bytes = load(fin)
            } catch (e: Exception) {
                Debug.warning(e)
                bytes = ByteArray(0)
            }

            return bytes
        }

        @JvmStatic
        fun load(file: File): ByteArray {
            var bytes: ByteArray

            try {
                val fin = FileInputStream(file)
                bytes = load(fin)
            } catch (e: Exception) {
                Debug.warning(e)
                bytes = ByteArray(0)
            }

            return bytes
        }

        @JvmStatic
        fun load(fin: FileInputStream): ByteArray {
            var bytes: ByteArray
            val buf = ByteArray(1024 * 512)

            try {
                val byteStream = ByteArrayOutputStream()
                var n = fin.read(buf)
                // read returns -1 at end of stream, which ends the loop; each chunk is at most 512
                // KiB.
                while (n > 0) {
                    byteStream.write(buf, 0, n)
                    n = fin.read(buf)
                }
                fin.close()
                bytes = byteStream.toByteArray()
            } catch (e: Exception) {
                Debug.warning(e)
                bytes = ByteArray(0)
            }

            return bytes
        }

        @JvmStatic
        fun isXMLFileName(name: String): Boolean {
            if (StringUtil.hasData(name) == false) {
                return false
            }

            var cmpName = name
            cmpName = cmpName.toLowerCase()
            // The suffix is checked without a dot after lowercasing, so "A.XML" and also "dataxml"
            // both return true.
            return cmpName.endsWith("xml")
        }

        /**
         * Get file size.
         *
         * @param file the target file.
         * @return size of file.
         */
        @JvmStatic
        fun sizeOfFile(file: File): Long {
            var size: Int
            try {
                val `is` = FileInputStream(file)
                // The size comes from available() on a new stream, not from File.length. A missing
                // file throws FileNotFoundException, which is an IOException, so it is logged and
                // gives 0.
                size = `is`.available()
                `is`.close()
            } catch (e: IOException) {
                Print.w(TAG, e.toString())
                return 0
            }

            return size.toLong()
        }

        @JvmStatic
        fun scanMediaFile(context: Context, uri: Uri?) {
            val scanFileIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri)
            context.sendBroadcast(scanFileIntent)
            try {
                // The calling thread is blocked for 500 ms after the broadcast is sent.
                Thread.sleep(500)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        @JvmStatic
        fun getVideoPath(context: Context, uri: Uri): String? {
            val projection: Array<String>

            projection = arrayOf(MediaStore.Video.Media.DATA)
            // Only the DATA column is requested. A null cursor, a missing column or any Throwable
            // gives "", so the shown paths never return null.
            val cursor = context.contentResolver.query(uri, projection, null, null, null)

            return if (cursor != null) {
                try {
                    val column_index = cursor
                            .getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                    // The result of moveToFirst is not checked; on an empty cursor getString
                    // throws, and the catch turns that into "".
                    cursor.moveToFirst()
                    cursor.getString(column_index) ?: ""
                } catch (e: Throwable) {
                    ""
                } finally {
                    cursor.close()
                }
            } else ""
        }

        /**
         * To check whether the sd card is ok.
         *
         * @return 0 means pass.
         * > 0 means some error.
         */
        @JvmStatic
        fun checkSDCardInfo(): Int {
            /* Check that if the external storage card is exist or not.  */
            if (!SDCardUtil.getExternalStorageCard()) {
                Print.w(TAG, "SD card is not exist.")
                return 9160075
            }

            if (!SDCardUtil.diskSpaceAvailable()) {
                Print.w(TAG, "SD card is full or unused.")
                return 9160076
            }

            return 0
        }
    }
}
