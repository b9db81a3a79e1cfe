package com.elrador.configuration;

/**
 * Where the account service is, and the brand names shown for it. The account domain is a
 * setting ("host:port"): runs and tests point it at this machine through setCurrentDomain before
 * the first request.
 */
public class BrandSettings extends Settings
{
	private static final String CURRENT_DOMAIN = "brand.currentDomain";
	private static final String DEFAULT_DOMAIN = "localhost:8080";

	/** Set before the preferences exist (tests, the start command); wins over the stored value. */
	private static String currentDomain;

	public static String getCurrentDomain()
	{
		if ( null != currentDomain )
			return currentDomain;
		if ( null != prefs )
			return prefs.get( CURRENT_DOMAIN, DEFAULT_DOMAIN );
		return DEFAULT_DOMAIN;
	}

	/**
	 * Stored users are kept per domain, so another domain shows another sign-in.
	 */
	public static void setCurrentDomain(String domain)
	{
		currentDomain = domain;
		if ( null != prefs )
		{
			prefs.put( CURRENT_DOMAIN, domain );
			savePrefs();
		}
	}

	/**
	 * The public web site (forgot-password page); the account service's own host here.
	 */
	public static String getDomain()
	{
		return getCurrentDomain();
	}

	public static String getZumoDriveBrandName()
	{
		return "Elrador";
	}
}
