/*
 * Checked exception the quote managers throw when fetching or parsing quotes fails, mostly
 * wrapping the underlying I/O, Freebase or JSON exception as its cause.
 */
package com.renlenix.quotepedia.managers;

public class FreebaseQuoteManagerException extends Exception {

	private static final long serialVersionUID = 1L;

	public FreebaseQuoteManagerException() {
		super();
	}

	public FreebaseQuoteManagerException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public FreebaseQuoteManagerException(String detailMessage) {
		super(detailMessage);
	}

	public FreebaseQuoteManagerException(Throwable throwable) {
		super(throwable);
	}

}
