/*
 * Checked exception that FreebaseHelper.mqlread throws when no response arrives or the reply's
 * JSON cannot be parsed, optionally wrapping the cause.
 */
package com.renlenix.quotepedia.freebase;

public class FreebaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public FreebaseException() {
		super();
	}

	public FreebaseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public FreebaseException(String detailMessage) {
		super(detailMessage);
	}

	public FreebaseException(Throwable throwable) {
		super(throwable);
	}

}
