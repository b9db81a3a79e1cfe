package com.elrador.droid.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.elrador.api.R;
import com.elrador.droid.ZumoDroid;

import java.io.File;

/**
 * Internal:
 * 	/data/data/<package>/app_<name>
 * 
 * External:
 * 	<external cache dir>/<name>, downloads in the public Downloads directory
 *
 */
public class Storage {

	public static final String TAG = Storage.class.getSimpleName();
	
	/**
	 * The minimum file size (in bytes) required to perform a download of arbitrary files.
	 */
	public static final long MIN_FILE_DOWNLOAD_SIZE = 5 * 1024 * 1024;
	
	/**
	 * The minimum file size (in bytes) required to perform a download of music files. 
	 */
	public static final long MIN_SONG_DOWNLOAD_SIZE = MIN_FILE_DOWNLOAD_SIZE;
	
	/**
	 * The minimum file size (in bytes) required to perform a download of video files. 
	 */
	public static final long MIN_VIDEO_DOWNLOAD_SIZE = 50 * 1024 * 1024;
    
	/**
	 * Returned by the external size methods when no storage is mounted.
	 */
	public static final int ERROR = -1;

	/**
	 * Each type names a subdirectory. The mode is used only when the internal directory is created
	 * through getDir.
	 */
	public enum StorageType {
		Cache("cache", Context.MODE_PRIVATE), 
		AlbumArt("artwork", Context.MODE_PRIVATE),
		Capture("capture", Context.MODE_PRIVATE),
		Downloads("download", Context.MODE_PRIVATE),
		Thumbnail("thumbnail", Context.MODE_PRIVATE),
		Other("other", Context.MODE_PRIVATE),
		Uploads("upload", Context.MODE_PRIVATE);
		
		StorageType(String directory, int securityMode) {
			this.directory = directory;
			this.securityMode = securityMode;
		}

		private String directory;
		private int securityMode;
		
		public String getDirectory() {
			return directory;
		}
		public int getSecurityMode() {
			return securityMode;
		}
	}
	
	/**
	 * Returns true if the external storage device is available.
	 * The volume may or may not be removable.
	 */
	public static boolean isExternalStorageAvailable() {
		// Only MEDIA_MOUNTED counts, so read-only media is reported as unavailable.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/** Returns available internal storage of the device in bytes. **/
	public static long getAvailableInternalStorageSize() {
	    File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    // Both factors are long, so the product does not overflow int. For example, 4096 bytes ×
	    // 1,000,000 blocks is 4,096,000,000.
	    long blockSize = stat.getBlockSize();
	    long availableBlocks = stat.getAvailableBlocks();
	    return availableBlocks*blockSize;
	}
	
	/** Returns total internal storage of the device in bytes. **/
	public static long getTotalInternalStorageSize() {
	    File path = Environment.getDataDirectory();
	    StatFs stat = new StatFs(path.getPath());
	    long blockSize = stat.getBlockSize();
	    long totalBlocks = stat.getBlockCount();
	    return totalBlocks*blockSize;
	}
	
	/** Returns available external storage of the device in bytes. **/
	public static long getAvailableExternalStorageSize() {
		long size;
		if (isExternalStorageAvailable()) {
		    File path = Environment.getExternalStorageDirectory();
		    StatFs stat = new StatFs(path.getPath());
		    long blockSize = stat.getBlockSize();
		    long availableBlocks = stat.getAvailableBlocks();
		    size = availableBlocks*blockSize;
		}
		else {
			size = ERROR;
		}
		
		return size;
	}
	
	/** Returns total external storage of the device in bytes. **/
	public static long getTotalExternalStorageSize() {
		long size;
		if (isExternalStorageAvailable()) {
		    File path = Environment.getExternalStorageDirectory();
		    StatFs stat = new StatFs(path.getPath());
		    long blockSize = stat.getBlockSize();
		    long totalBlocks = stat.getBlockCount();
		    size = totalBlocks*blockSize;
		}
		else {
			size = ERROR;
		}
		
		return size;
	}
	
	/**
	 * Returns the external directory when media is mounted and it can be created, and the internal
	 * one otherwise. A null type gives null.
	 */
	public static File getStorageDirectory(StorageType storageType) {
		File returnDir = null;
		
		if (storageType == null) {
			// Invalid type
			returnDir = null;
		}
		else if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Log.i(TAG, "External storage unavailable; using internal storage...");
			returnDir = getInternalStorageDirectory(storageType);
		} 
		else 
		{
			returnDir = getExternalStorageDirectory(storageType);
			// A plain file at the directory path is removed so that mkdirs can create the
			// directory.
			if (returnDir.exists() && returnDir.isFile()) {
				Log.i(TAG, "Storage directory " + returnDir.getAbsolutePath() + 
						" already exists as a file; replacing...");
				returnDir.delete();
			}
			// mkdirs returns false for a directory that already exists, so exists() separates that
			// case from a failure.
			if (!returnDir.mkdirs() && !returnDir.exists()) {
				Log.i(TAG, "Error making external storage directories " + returnDir.getAbsolutePath() + 
						"; using internal storage...");
				returnDir = getInternalStorageDirectory(storageType);
			}
		}
		
		return returnDir;
	}

	public static File getInternalStorageDirectory(StorageType storageType) {
		if (storageType == null) {
			return null;
		}
		return ZumoDroid.getAppContext().getDir(
				storageType.getDirectory(), 
				storageType.getSecurityMode());
	}

	private static File getExternalStorageDirectoryPath(File base, StorageType storageType) {
		return new File(base, storageType.getDirectory());
	}
	
	public static File getExternalStorageDirectory(StorageType storageType) {
		if (storageType == null) {
			return null;
		}
		
		// Downloads go to an app-named folder in the public Downloads directory. The other types
		// go under the external cache directory.
		if (storageType.equals(StorageType.Downloads)) {
			return new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS), 
					ZumoDroid.getAppContext().getResources().getString(R.string.app_name));
		}
		else {			
			return getExternalStorageDirectoryPath(ZumoDroid.getAppContext().getExternalCacheDir(), 
					storageType);
		}
	}
}
