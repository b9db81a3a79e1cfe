/*
 * Copies a raw resource or an APK asset into a file under the Other storage directory and
 * remembers that file by name. Both public getters check the shared static map first. On a miss,
 * they open the stream and pass it to copyStreamToFile, which writes the file and records it in
 * the map, so later requests for that name skip the copy.
 */
package com.elrador.droid.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.elrador.utils.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AssetHelper {

	/**
	 * Keyed by resource name or asset path; only copyStreamToFile adds entries, and only after a
	 * copy finishes.
	 */
	public static Map<String, File> assetCache = new HashMap<String, File>();

	public static File getRawResourceFile(Context context, int resourceId, String resourceName) throws IOException {
		// The lookup uses resourceName rather than resourceId, so two ids given the same name
		// share one file.
		File assetFile = assetCache.get(resourceName);
		if (assetFile == null) {
			InputStream is = context.getResources().openRawResource(resourceId);
			assetFile = copyStreamToFile(is, resourceName);
		}
		return assetFile;
	}

	public static File getAssetFile(AssetManager am, String path) throws IOException {
		File assetFile = assetCache.get(path);
		if (assetFile == null) {
			InputStream is = am.open(path);
			assetFile = copyStreamToFile(is, path);
		}
		return assetFile;
	}

	private static File copyStreamToFile(InputStream is, String path) throws IOException {
		File assetFile = null;
		if (is != null) {
			String fileExt = StringUtils.substringAfterLast(path, ".");
			if (fileExt != null) {
				fileExt = "." + fileExt;
			}

			assetFile = new File(Storage.getStorageDirectory(Storage.StorageType.Other), path);
			assetFile.deleteOnExit();

			File parentDir = assetFile.getParentFile();
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}

			// The nested finally blocks close the output stream and then the input stream even
			// when the copy throws; the map is then left unchanged and the exception propagates.
			try {
				// Writes are buffered 102,400 bytes (100 * 1024) at a time.
				OutputStream os = new BufferedOutputStream(new FileOutputStream(assetFile), 100 * 1024);
				try {
					StreamUtils.copyStream(is, os);
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}
			assetCache.put(path, assetFile);
		}
		return assetFile;
	}

}
