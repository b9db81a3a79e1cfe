/*
 * Keeps RemoteFile objects in an LRU cache with string keys, offering three key forms: a single
 * string, two strings, or a long with a string. Each form is built into one composite string, and
 * null string parts are treated as "". The default capacity is 500 entries.
 */
package com.elrador.file;

import com.elrador.utils.LRUCache;

public class RemoteFileCache {

	private static final int MAX_LRU_CACHE_SIZE = 500;

	private LRUCache<String, RemoteFile> fileCache;

	public RemoteFileCache() {
		fileCache = new LRUCache<String, RemoteFile>(MAX_LRU_CACHE_SIZE);
	}

	public RemoteFileCache(int maxCacheSize) {
		fileCache = new LRUCache<String, RemoteFile>(maxCacheSize);
	}

	/**
	 * The string is used as the key unchanged, so get(null) and get("") find the same entry.
	 */
	public RemoteFile get(String keyA) {
		if (keyA == null) {
			keyA = "";
		}
		return fileCache.get(keyA);
	}

	public void put(String keyA, RemoteFile value) {
		if (keyA == null) {
			keyA = "";
		}
		fileCache.put(keyA, value);
	}

	public RemoteFile get(String keyA, String keyB) {
		if (keyA == null) {
			keyA = "";
		}
		if (keyB == null) {
			keyB = "";
		}
		// The length of the first part is prefixed, so ("ab","c") gives "2:abc" and ("a","bc")
		// gives "1:abc".
		return fileCache.get(keyA.length() + ":" + keyA + keyB);
	}

	public void put(String keyA, String keyB, RemoteFile value) {
		if (keyA == null) {
			keyA = "";
		}
		if (keyB == null) {
			keyB = "";
		}
		fileCache.put(keyA.length() + ":" + keyA + keyB, value);
	}

	public RemoteFile get(long keyA, String keyB) {
		if (keyB == null) {
			keyB = "";
		}
		// The long is turned into decimal text before joining. Example: 12 and "ab" give "12#ab".
		return fileCache.get(keyA + "#" + keyB);
	}

	public void put(long keyA, String keyB, RemoteFile value) {
		if (keyB == null) {
			keyB = "";
		}
		fileCache.put(keyA + "#" + keyB, value);
	}

	/**
	 * Builds the same "number#text" key as the long-and-string get and put, so it removes an entry
	 * stored by that put.
	 */
	public void invalidate(long keyA, String keyB) {
		if (keyB == null) {
			keyB = "";
		}
		fileCache.invalidate(keyA + "#" + keyB);
	}

	public void clear() {
		fileCache.clear();
	}
}
