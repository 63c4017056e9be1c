/*
 * Replaces the signature database file with new content read from a stream, keeping a copy of the
 * old file until the native updateDB call reports success. update closes the inherited helper,
 * copies mallist to mallist_backup, buffers the whole stream and calls updateDB. It deletes the
 * backup on success. Its finally block renames any remaining backup back over the database and
 * reloads the signatures if they are not loaded.
 */
package com.ralsavo.antivirus.sdk.av.impl;

import android.content.Context;

import com.ralsavo.antivirus.sdk.av.AvErrorType;
import com.ralsavo.antivirus.sdk.av.AvException;
import com.ralsavo.utility.LCLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

public class DefaultAvSignatureDBWithRawUpdater extends DefaultAvSignatureDB
{
    public DefaultAvSignatureDBWithRawUpdater() {
        super();
    }
    
    public DefaultAvSignatureDBWithRawUpdater(final Context context) throws AvException {
        super(context);
    }
    
    /**
     * Copies the whole source over the target: a missing target is created, FileOutputStream
     * truncates an existing one, and transferFrom writes sourceChannel.size() bytes starting at
     * position 0.
     */
    private void copyFile(final File source, final File target) throws IOException {
        if (!target.exists()) {
            target.createNewFile();
        }
        final FileInputStream fileInputStream = new FileInputStream(source);
        final FileOutputStream fileOutputStream = new FileOutputStream(target);
        final FileChannel sourceChannel = fileInputStream.getChannel();
        final FileChannel targetChannel = fileOutputStream.getChannel();
        targetChannel.transferFrom(sourceChannel, 0L, sourceChannel.size());
        sourceChannel.close();
        targetChannel.close();
    }
    
    @Override
    public boolean update(final InputStream inputStream) throws AvException {
        final File databasePath = this.context.getDatabasePath("mallist");
        final File backupPath = this.context.getDatabasePath("mallist_backup");
        AvException ex = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            try {
                if (databasePath.exists()) {
                    // The loaded helper is closed before the copy, so the backup is taken while
                    // the database is not in use by this object.
                    if (this.helper != null && this.helper.isLoaded()) {
                        this.helper.close();
                    }
                    try {
                        this.copyFile(databasePath, backupPath);
                    }
                    catch (IOException copyEx) {
                        backupPath.delete();
                        throw copyEx;
                    }
                    LCLog.d("Backup old signature!");
                    LCLog.d("mallist.exists() = " + databasePath.exists());
                    LCLog.d("mallist.length() = " + databasePath.length());
                    LCLog.d("mallist_bak.exists() = " + backupPath.exists());
                    LCLog.d("mallist_bak.length() = " + backupPath.length());
                }
                byteArrayOutputStream = new ByteArrayOutputStream();
                // The stream is read in 16 KB chunks until read returns -1, and the whole update
                // is held in memory, which is why OutOfMemoryError is caught below.
                final byte[] buf = new byte[16384];
                while (true) {
                    final int read = inputStream.read(buf, 0, buf.length);
                    if (read == -1) {
                        break;
                    }
                    byteArrayOutputStream.write(buf, 0, read);
                }
                byteArrayOutputStream.flush();
                // The native call gets the database path, the buffered bytes and their length; a
                // false result leaves the backup in place for restoration.
                final boolean updated = this.updateDB(databasePath.getAbsolutePath(), byteArrayOutputStream.toByteArray(), byteArrayOutputStream.size());
                LCLog.d("Copy new signature!");
                LCLog.d("mallist.exists() = " + databasePath.exists());
                LCLog.d("mallist.length() = " + databasePath.length());
                LCLog.d("mallist_bak.exists() = " + backupPath.exists());
                LCLog.d("mallist_bak.length() = " + backupPath.length());
                // Deleting the backup here is what keeps the finally block from restoring the old
                // file.
                if (updated) {
                    backupPath.delete();
                    LCLog.d("Delete old signature!");
                    LCLog.d("mallist.exists() = " + databasePath.exists());
                    LCLog.d("mallist.length() = " + databasePath.length());
                    LCLog.d("mallist_bak.exists() = " + backupPath.exists());
                    LCLog.d("mallist_bak.length() = " + backupPath.length());
                }
                return updated;
            }
            catch (IOException ioEx) {
                throw new AvException(AvErrorType.AV_SIGNATURE_UPDATE_FAILURE, ioEx);
            }
            catch (OutOfMemoryError outOfMemoryError) {
                throw new AvException(AvErrorType.AV_SIGNATURE_UPDATE_FAILURE, outOfMemoryError);
            }
        }
        finally {
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                }
                catch (IOException closeEx) {
                    // A close failure is kept and thrown only after restoration and reload; thrown
                    // from finally, it replaces the return value or any exception already in
                    // flight.
                    ex = new AvException(AvErrorType.AV_SIGNATURE_UPDATE_FAILURE, closeEx);
                }
            }
            // a backup still present means the update did not succeed: restore it
            if (backupPath.exists()) {
                backupPath.renameTo(databasePath);
                LCLog.d("Recovery old signature!");
                LCLog.d("mallist.exists() = " + databasePath.exists());
                LCLog.d("mallist.length() = " + databasePath.length());
                LCLog.d("mallist_bak.exists() = " + backupPath.exists());
                LCLog.d("mallist_bak.length() = " + backupPath.length());
            }
            // Reloading reopens whichever file is now at mallist, new or restored.
            if (!this.isLoaded()) {
                this.load();
            }
            if (ex != null) {
                throw ex;
            }
        }
    }
    
    private native boolean updateDB(final String p0, final byte[] p1, final long p2);
}
