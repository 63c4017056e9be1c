/*
 * Each timeRemaining call measures the free space of the recording file's directory, or of the
 * root when there is no file or parent, and converts it to seconds. It then compares that with
 * what the size limit leaves and stores the winning bound; before the first call,
 * currentLowerLimit reports DISK_SPACE_LIMIT.
 */
package com.elvefen.faces.android.ui.mms;

import android.os.StatFs;

import java.io.File;

/**
 * How many seconds of voice can still be recorded at the current bit rate: the lower of what the
 * free storage holds and, once a size limit is set, what the recording file may still grow by.
 * currentLowerLimit tells which of the two that was.
 */
public class RemainingTimeCalculator {

	/** The size limit of the recording file was the lower one. */
	public static final int FILE_SIZE_LIMIT = 1;
	/** The free storage was the lower one. */
	public static final int DISK_SPACE_LIMIT = 2;

	/** Bytes kept free on the storage. */
	private static final long RESERVED_BYTES = 1024 * 1024;

	private int mBitRate = 5900;
	private File mFile;
	/**
	 * A value not above 0 means no size limit, and timeRemaining skips the file bound.
	 */
	private long mMaxBytes = -1;
	private int mLowerLimit = DISK_SPACE_LIMIT;

	/** The encoder's bit rate in bits per second. */
	public void setBitRate(int bitRate) {
		mBitRate = bitRate;
	}

	/** The recording file and the size it must stay below. */
	public void setFileSizeLimit(File file, long maxBytes) {
		mFile = file;
		mMaxBytes = maxBytes;
	}

	/** Seconds left, 0 when none. */
	public long timeRemaining() {
		// Integer division; max(1, ...) keeps a bit rate under 8 from dividing by zero. The
		// default 5900 gives 737 bytes per second.
		long bytesPerSecond = Math.max(1, mBitRate / 8);
		File dir = mFile != null && mFile.getParentFile() != null ? mFile.getParentFile() : new File("/");
		long freeBytes;
		try {
			StatFs fs = new StatFs(dir.getAbsolutePath());
			freeBytes = fs.getAvailableBlocksLong() * fs.getBlockSizeLong() - RESERVED_BYTES;
		} catch (IllegalArgumentException e) {
			// StatFs throws IllegalArgumentException for a path it cannot stat. getUsableSpace
			// gives 0 for such a path, and the negative result is clamped to 0 below.
			freeBytes = dir.getUsableSpace() - RESERVED_BYTES;
		}
		long diskSeconds = Math.max(0, freeBytes) / bytesPerSecond;
		mLowerLimit = DISK_SPACE_LIMIT;
		if (mFile != null && mMaxBytes > 0) {
			// At 737 bytes/s, a 1,000,000-byte limit with 263,000 bytes written leaves 737,000
			// bytes, or 1000 seconds; a file already past the limit gives 0. A tie keeps the disk
			// bound.
			long fileSeconds = Math.max(0, mMaxBytes - mFile.length()) / bytesPerSecond;
			if (fileSeconds < diskSeconds) {
				mLowerLimit = FILE_SIZE_LIMIT;
				return fileSeconds;
			}
		}
		return diskSeconds;
	}

	/** FILE_SIZE_LIMIT or DISK_SPACE_LIMIT, as the last timeRemaining found. */
	public int currentLowerLimit() {
		return mLowerLimit;
	}
}
