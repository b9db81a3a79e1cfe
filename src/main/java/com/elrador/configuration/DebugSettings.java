package com.elrador.configuration;

/**
 * Developer switches, set to the values of a user's build.
 */
public class DebugSettings
{
	public static void potentiallyWaitForDebugger()
	{
		// A user's build never waits for a debugger (android.os.Debug.waitForDebugger).
	}

	public static boolean shouldExportDatabaseOnLaunch()
	{
		return false;
	}

	public static boolean shouldBlockUnsupportedDevices()
	{
		return true;
	}

	public static boolean enableUploads()
	{
		return true;
	}

	public static boolean shouldStandaloneIncludeCombinedAggregateNodes()
	{
		return true;
	}

	public static boolean shouldForceRelayProxy()
	{
		return false;
	}

	public static boolean shouldForceTranscode()
	{
		return false;
	}

	public static boolean forceDataSaverMode()
	{
		return false;
	}
}
