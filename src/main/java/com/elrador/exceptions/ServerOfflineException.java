/*
 * Signals that a server could not be reached; isConnectivityIssue reports it true, and no error
 * code is set.
 */
package com.elrador.exceptions;

public class ServerOfflineException extends RemoteServerException {
	private static final long serialVersionUID = -1238436713153519261L;
	
	public ServerOfflineException(final String text) {
		this(text, null);
	}
	
	public ServerOfflineException(final String text, final Throwable throwable) {
		super(text, throwable);
	}
}
