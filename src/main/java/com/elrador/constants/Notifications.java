/*
 * Pairs four status-change action names with the extra keys that carry their details, such as
 * whether the service started, sign-in state, user name, server fields and metadata type.
 */
package com.elrador.constants;

/**
 * Constants used by intents to transmit status changes. 
 */
public final class Notifications {
	
	public static final String ONLINE_STATUS_CHANGED = "com.elrador.droid.status.ONLINE_STATUS_CHANGED";
	public static final String SERVICE_STATUS_CHANGED = "com.elrador.droid.status.SERVICE_STATUS_CHANGED";
	public static final String EXTRA_SERVICE_STARTED_KEY = "com.elrador.droid.status.serviceStarted";

	public static final String SIGNIN_STATUS_CHANGED = "com.elrador.droid.status.SIGNIN_STATUS_CHANGED";
	public static final String EXTRA_SIGNED_IN_KEY = "com.elrador.droid.status.signedIn";
	public static final String EXTRA_USER_NAME_KEY = "com.elrador.droid.status.userName";
	
	/**
	 * Server and metadata extras use a different prefix from the action names; sender and receiver
	 * must use these exact strings.
	 */
	public static final String EXTRA_SERVER_NAME_KEY = "com.elrador.local.server.driveName";
	public static final String EXTRA_SERVER_STATUS_KEY = "com.elrador.local.server.serverStatus";
	public static final String EXTRA_SERVER_ID_KEY = "com.elrador.local.server.serverId";
	
	public static final String METADATA_CHANGED = "com.elrador.droid.status.METADATA_CHANGED";
	public static final String EXTRA_METADATA_TYPE_KEY = "com.elrador.local.server.serverMetadata";
}
