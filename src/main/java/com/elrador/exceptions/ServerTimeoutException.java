/*
 * Signals that a server request timed out; isConnectivityIssue returns true for it, and neither
 * constructor sets an error code.
 */
package com.elrador.exceptions;

public class ServerTimeoutException extends RemoteServerException {
	private static final long serialVersionUID = -6639286224076110408L;
	
	public ServerTimeoutException(final String text, final Throwable throwable) {
		super(text, throwable);
	}
	
	public ServerTimeoutException(final String text) {
		super(text);
	}
}
