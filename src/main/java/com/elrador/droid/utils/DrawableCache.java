/*
 * Process-wide, size-bounded cache of Drawables keyed by strings, reached through a lazily created
 * singleton. The two-part overloads join their keys by plain concatenation, so ("ab", "c") and
 * ("a", "bc") hit the same entry, and (12L, "x") matches the single key "12x".
 */
package com.elrador.droid.utils;

import android.graphics.drawable.Drawable;

import com.elrador.utils.LRUCache;

public class DrawableCache {

	/**
	 * Entry limit handed to the LRUCache.
	 */
	private static final int MAX_LRU_CACHE_SIZE = 300;

	private static DrawableCache mInstance = null;

	/**
	 * Static but assigned in the private constructor, so it is set only once getInstance has run.
	 */
	private static LRUCache<String, Drawable> mDrawableCache;

	public static DrawableCache getInstance() {
		if (mInstance == null) {
			mInstance = new DrawableCache();
		}

		return mInstance;
	}

	private DrawableCache() {
		mDrawableCache = new LRUCache<String, Drawable>(MAX_LRU_CACHE_SIZE);
	}

	public Drawable get(String key) {
		return mDrawableCache.get(key);
	}

	public void put(String key, Drawable drawable) {
		mDrawableCache.put(key, drawable);
	}
	
	public Drawable get(String key1, String key2) {
		return mDrawableCache.get(key1+key2);
	}
	
	public void put(String key1, String key2, Drawable drawable) {
		mDrawableCache.put(key1+key2, drawable);
	}
	
	public Drawable get(long key1, String key2) {
		return mDrawableCache.get(String.valueOf(key1)+key2);
	}
	
	public void put(long key1, String key2, Drawable drawable) {
		mDrawableCache.put(String.valueOf(key1)+key2, drawable);
	}

}
