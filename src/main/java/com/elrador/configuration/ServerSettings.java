package com.elrador.configuration;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.remote.ServerAPI;
import com.elrador.utils.APIHelper;

import java.util.Map;

/**
 * Settings the account service hands out (get_settings): where the push channel is.
 */
public class ServerSettings extends Settings
{
	private static final String PUSH_HOST = "server.push.host";
	private static final String PUSH_PORT = "server.push.port";
	private static final String PUSH_SECRET_KEY = "server.push.secretKey";

	/**
	 * The account service has no drive of its own: only home servers are listed and synced.
	 */
	public static boolean includeZumoDrive()
	{
		return false;
	}

	/**
	 * Fetches get_settings for the signed-in user into the preferences; false when there is no
	 * user or the account service cannot be reached (the stored values stay).
	 */
	public static boolean syncFromServer()
	{
		UserCredentials credentials = UserSettings.getCredentials();
		if ( null == prefs || null == credentials )
			return false;

		try
		{
			Map<String, Object> settings = ServerAPI.getInstance().getSettings( credentials.getToken(), credentials.getUserAuthSecret() );
			if ( null == settings )
				return false;

			prefs.put( PUSH_HOST, APIHelper.getValue( settings, "push_host", "" ) );
			prefs.putInt( PUSH_PORT, APIHelper.getIntValue( settings, "push_port", -1 ) );
			prefs.put( PUSH_SECRET_KEY, APIHelper.getValue( settings, "push_secret_key", "" ) );
			savePrefs();
			return true;
		}
		catch ( RemoteServerException e )
		{
			return false;
		}
	}

	public static String getPushServerHost()
	{
		return ( null == prefs ) ? null : prefs.get( PUSH_HOST, null );
	}

	public static int getPushServerPort()
	{
		return ( null == prefs ) ? -1 : prefs.getInt( PUSH_PORT, -1 );
	}

	public static String getPushServerSecretKey()
	{
		return ( null == prefs ) ? null : prefs.get( PUSH_SECRET_KEY, null );
	}

	public static void clearServerSettings()
	{
		if ( null != prefs )
		{
			prefs.remove( PUSH_HOST );
			prefs.remove( PUSH_PORT );
			prefs.remove( PUSH_SECRET_KEY );
		}
	}
}
