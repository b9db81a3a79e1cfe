/*
 * Stores one client update record (type, URL, version) in the inherited prefs store and rebuilds
 * it on read; passing a null UpdateInfo removes the three keys instead.
 */
package com.elrador.configuration;

import com.elrador.api.parcelable.UpdateInfo;

public class UpdateSettings extends Settings
{
	private static final String UPDATE_TYPE = "update.client.type";
	private static final String UPDATE_URL = "update.client.url";
	private static final String UPDATE_VERSION = "update.client.version";

	public static void clearUpdateSettings()
	{
		if ( null != prefs )
		{
			prefs.remove( UPDATE_URL );
			prefs.remove( UPDATE_TYPE );
			prefs.remove( UPDATE_VERSION );
		}
	}

	public static void setUpdateInfo(UpdateInfo info)
	{
		if ( null == info )
		{
			clearUpdateSettings();
			return;
		}

		if ( null != prefs )
		{
			prefs.put( UPDATE_URL, info.getUpdateUrl() );
			prefs.put( UPDATE_VERSION, info.getUpdateVersion() );
			// Stored by enum ordinal, so reordering the UpdateType constants changes how saved
			// values are read back.
			prefs.putInt( UPDATE_TYPE, info.getUpdateType().ordinal() );
			savePrefs();
		}
	}

	public static UpdateInfo getUpdateInfo()
	{
		UpdateInfo results = null;
		if ( null != prefs )
		{
			// The default -1 marks that no update is saved, which gives a null result; a missing
			// URL or version is read as null.
			int typeInt = prefs.getInt( UPDATE_TYPE, -1 );
			if ( typeInt >= 0 )
			{
				UpdateInfo.UpdateType type = UpdateInfo.UpdateType.getUpdateType( typeInt );
				String url = prefs.get( UPDATE_URL, null );
				String version = prefs.get( UPDATE_VERSION, null );
				results = new UpdateInfo( type, url, version );
			}
		}
		return results;
	}
}
