package com.elrador.exceptions;

import java.io.IOException;

/**
 * Exception used to indicate that a request was cancelled.
 * 
 */
public class RequestCancelled extends IOException {
	private static final long serialVersionUID = -2788082483929048521L;

	/**
	 * Subclass of IOException, so handlers catching IOException also receive cancellations.
	 */
	public RequestCancelled() {
		super();
	}

	public RequestCancelled(String detailMessage) {
		super(detailMessage);
	}
}
