/*
 * Reports on device storage through Android's Environment and StatFs: whether external storage is
 * mounted, its root path with a trailing separator, the system root, and free bytes. Free space is
 * counted as available blocks minus four, times the block size. The private constructor throws, so
 * the members are used only statically.
 */
package com.melvovik.micarray.audio;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * A utility class to provide storage-related operations.
 */
public final class StorageUtils {
    private StorageUtils() {
        /* cannot be instantiated */
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    //----------------------------------------------------------------------------
    // Function:	isExternalStorageMounted
    //
    // Note:		check SD card mounted or not
    //----------------------------------------------------------------------------
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount reports a different state and yields false.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    //----------------------------------------------------------------------------
    // Function:	getExternalStoragePath
    //
    // Note:		get SD card root directory path
    //----------------------------------------------------------------------------
    public static String getExternalStoragePath() {
        File sd_dir = Environment.getExternalStorageDirectory();
        // The trailing separator lets callers append a file name directly, and getAvailableSize
        // relies on it for its prefix test.
        return sd_dir.getAbsolutePath() + File.separator;
    }

    //----------------------------------------------------------------------------
    // Function:	getAvailableExternalSize
    //
    // Note:		get SD card available size
    //----------------------------------------------------------------------------
    private static long getAvailableExternalSize() {
        String state = Environment.getExternalStorageState();
        String path;
        long remain = 0;
        // When the volume is not mounted the result stays 0 rather than failing.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            path = getExternalStoragePath();
            StatFs statfs = new StatFs(path);
            // Four blocks are held back from the count. With 3 free blocks of 4096 bytes the
            // result is (3-4)·4096 = -4096, so a nearly full volume reports a negative size.
            long nAvailCount = statfs.getAvailableBlocks() - 4L;

            long blockSize = statfs.getBlockSize();
            remain = nAvailCount * blockSize;
        }

        return remain;
    }

    //----------------------------------------------------------------------------
    // Function:	getAvailableSize
    //
    // Note:		get storage available size
    //----------------------------------------------------------------------------
    private static long getAvailableSize(String path) {
        // check sdcard or not
        if (path.startsWith(getExternalStoragePath())) {
            // Any path under the external root is measured on the external volume; every other
            // path is measured on the data directory, whatever volume it actually sits on.
            path = getExternalStoragePath();
        } else {
            path = Environment.getDataDirectory().getAbsolutePath();
        }

        StatFs fs = new StatFs(path);
        long count = fs.getAvailableBlocks() - 4L;
        // This uses the same four-block reserve as getAvailableExternalSize, so the result can
        // also be negative here.
        return fs.getBlockSize() * count;
    }

    //----------------------------------------------------------------------------
    // Function:	getRootDirectoryPath
    //
    // Note:		get root directory
    //----------------------------------------------------------------------------
    private static String getRootDirectoryPath() {
        return Environment.getRootDirectory().getAbsolutePath();
    }

}
