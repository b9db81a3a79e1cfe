package com.elrador.exceptions;

import java.io.IOException;

/**
 * Exception used to indicate that there was a problem connecting to the Zumo server.
 * 
 */
public class RemoteServerException extends IOException {
	private static final long serialVersionUID = 1L;

	/**
	 * Value of errorCode when the caller supplied none.
	 */
	public static final int CODE_NOT_SET = 0;

	private final int errorCode;

	public RemoteServerException(String message, Throwable throwable, int errorCode) {
		super(message);
		this.errorCode = errorCode;
		// The cause is set only when one is given, so the other constructors leave it unset.
		if (throwable != null) {
			initCause(throwable);
		}
	}

	public RemoteServerException(String message, int errorCode) {
		this(message, null, errorCode);
	}

	public RemoteServerException(String message, Throwable throwable) {
		this(message, throwable, CODE_NOT_SET);
	}

	public RemoteServerException(String message) {
		this(message, null, CODE_NOT_SET);
	}

	public RemoteServerException() {
		this(null, null, CODE_NOT_SET);
	}
	
	public int errorCode() {
		return errorCode;
	}

	/**
	 * True when the server could not be reached (offline, timeout, socket error, or an I/O
	 * failure underneath), so the same request may succeed later.
	 */
	public boolean isConnectivityIssue() {
		return this instanceof ServerOfflineException || this instanceof ServerTimeoutException
				|| this instanceof ServerSocketException
				|| (getCause() instanceof IOException && !(getCause() instanceof RemoteServerException));
	}
}
