/*
 * Signals a socket failure while talking to a server; it counts as a connectivity issue, with no
 * error code set.
 */
package com.elrador.exceptions;

public class ServerSocketException extends RemoteServerException {
	private static final long serialVersionUID = -6901342213141381575L;
	
	public ServerSocketException(final String text) {
		this(text, null);
	}
	
	public ServerSocketException(final String text, final Throwable throwable) {
		super(text, throwable);
	}
}
