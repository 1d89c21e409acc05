/*
 * Lazily creates one RandomQuoteManager and returns that same instance on every call, so all
 * callers share its history.
 */
package com.renlenix.quotepedia.managers;

public class RandomQuoteManagerFactory {

	private static QuoteManager randomQuoteManager = null;

	public static QuoteManager create() {
		if (randomQuoteManager == null) {
			randomQuoteManager = new RandomQuoteManager();
		}
		return randomQuoteManager;
	}
}
