package com.elrador.exceptions;

/**
 * The server refused the request's input (for example a sign-up with an e-mail already taken);
 * the message is the server's reason, shown to the user.
 */
public class ServerValidationException extends RemoteServerException {
	private static final long serialVersionUID = 1L;

	public ServerValidationException(final String text) {
		super(text);
	}
}
