package com.elrador.configuration;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of the settings classes: one app-wide key/value store kept in Android's shared
 * preferences. prefs stays null until init is called.
 */
public class Settings
{
	private static final String PREFS_NAME = "settings";

	protected static Prefs prefs;

	public static synchronized void init(Context context)
	{
		prefs = new Prefs( context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE ) );
	}

	/**
	 * Writes reach memory at once and the disk in the background; this blocks until they are on
	 * disk.
	 */
	public static void savePrefs()
	{
		if ( null != prefs )
			prefs.sp.edit().commit();
	}

	protected static class Prefs
	{
		private final SharedPreferences sp;

		Prefs(SharedPreferences sp)
		{
			this.sp = sp;
		}

		public String get(String key, String def)
		{
			return sp.getString( key, def );
		}

		public void put(String key, String value)
		{
			sp.edit().putString( key, value ).apply();
		}

		public int getInt(String key, int def)
		{
			return sp.getInt( key, def );
		}

		public void putInt(String key, int value)
		{
			sp.edit().putInt( key, value ).apply();
		}

		public long getLong(String key, long def)
		{
			return sp.getLong( key, def );
		}

		public void putLong(String key, long value)
		{
			sp.edit().putLong( key, value ).apply();
		}

		public void remove(String key)
		{
			sp.edit().remove( key ).apply();
		}

		/** A copy, so callers may remove keys while they walk it. */
		public String[] keys()
		{
			return sp.getAll().keySet().toArray( new String[0] );
		}
	}
}
