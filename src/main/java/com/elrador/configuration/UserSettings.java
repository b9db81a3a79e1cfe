/*
 * Persists the signed-in user's token, secret, email and name under keys scoped to the current
 * brand domain, and supplies fixed client preferences such as the cache limits. Credentials are
 * returned only when both token and secret are non-empty.
 */
package com.elrador.configuration;

import com.elrador.api.authentication.UserCredentials;

import org.apache.commons.lang.StringUtils;

public class UserSettings extends Settings
{
	public static UserCredentials getCredentials()
	{
		if ( null == prefs )
			return null;

		String token = getUserSetting( "token" );
		String secret = getUserSetting( "secret" );
		String email = getUserSetting( "email" );
		String name = getUserSetting( "name" );

		// Missing keys read as "" (or as null without a store). Incomplete credentials therefore
		// remove all four stored values as a side effect and return null, while email and name may
		// still be empty.
		if ( StringUtils.isEmpty( token ) || StringUtils.isEmpty( secret ) )
		{
			clearCredentials();
			return null;
		}

		return new UserCredentials( token, secret, email, name );
	}

	public static void setCredentials(UserCredentials credentials)
	{
		// A null field removes its key rather than storing null.
		setUserSetting( "token", credentials.getToken() );
		setUserSetting( "secret", credentials.getUserAuthSecret() );
		setUserSetting( "email", credentials.getEmail() );
		setUserSetting( "name", credentials.getUsername() );

		savePrefs();
	}

	public static void clearCredentials()
	{
		setUserSetting( "token", null );
		setUserSetting( "secret", null );
		setUserSetting( "email", null );
		setUserSetting( "name", null );

		savePrefs();
	}

	public static boolean highQualityAudio()
	{
		return false;
	}

	public static long getFileCacheLimit()
	{
		// Cast before multiplying: 200 * 1024 * 1024 = 209,715,200 bytes, the same limit reused
		// for thumbnails and album art.
		return (long) 200 * 1024 * 1024; // 200 MB
	}

	public static long getThumbnailCacheLimit()
	{
		return getFileCacheLimit();
	}

	public static long getAlbumArtCacheLimit()
	{
		return getFileCacheLimit();
	}

	public static boolean shouldClearNotificationOnPause()
	{
		return true;
	}

	private static String getUserKey(String tail)
	{
		// Tail token with domain d gives user.d.token, so each domain keeps its own values.
		return "user." + BrandSettings.getCurrentDomain() + "." + tail;
	}

	private static void setUserSetting(String userKey, String value)
	{
		if ( null != prefs )
		{
			if ( null == value )
				prefs.remove( getUserKey( userKey ) );
			else
				prefs.put( getUserKey( userKey ), value );
		}
	}

	private static String getUserSetting(String userKey)
	{
		String results = null;
		if ( null != prefs )
			results = prefs.get( getUserKey( userKey ), "" );

		return results;
	}
}
