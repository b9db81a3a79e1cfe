/*
 * Caches Drawables in a SoftHashMap sized by HARD_CACHE_SIZE, reached through a lazily created
 * singleton; lookups cast stored values back to Drawable.
 */
package com.elrador.droid.utils;

import android.graphics.drawable.Drawable;

/**
 * Same key scheme as DrawableCache, backed by a SoftHashMap. Its accessors are synchronized on the
 * single instance; getInstance is synchronized on the class.
 */
public class SoftDrawableCache {

	private static final int HARD_CACHE_SIZE = 50;
	
	private static SoftDrawableCache mInstance = null;

	/**
	 * Static yet assigned by the constructor; because getInstance builds at most one instance, it
	 * is assigned once.
	 */
	private static SoftHashMap mDrawableCache;

	/**
	 * Synchronizing on the class stops two threads from each building an instance and replacing
	 * mDrawableCache.
	 */
	public static synchronized SoftDrawableCache getInstance() {
		if (mInstance == null) {
			mInstance = new SoftDrawableCache();
		}

		return mInstance;
	}

	@SuppressWarnings("unchecked")
	private SoftDrawableCache() {
		mDrawableCache = new SoftHashMap(HARD_CACHE_SIZE);
	}

	public synchronized Drawable get(String key) {
		return (Drawable) mDrawableCache.get(key);
	}

	public synchronized void put(String key, Drawable drawable) {
		mDrawableCache.put(key, drawable);
	}
	
	/**
	 * Concatenated keys mean (7L, "x") and ("7", "x") both resolve to "7x".
	 */
	public synchronized Drawable get(String key1, String key2) {
		return (Drawable) mDrawableCache.get(key1+key2);
	}
	
	public synchronized void put(String key1, String key2, Drawable drawable) {
		mDrawableCache.put(key1+key2, drawable);
	}
	
	public synchronized Drawable get(long key1, String key2) {
		return (Drawable) mDrawableCache.get(String.valueOf(key1)+key2);
	}
	
	public synchronized void put(long key1, String key2, Drawable drawable) {
		mDrawableCache.put(String.valueOf(key1)+key2, drawable);
	}
}
