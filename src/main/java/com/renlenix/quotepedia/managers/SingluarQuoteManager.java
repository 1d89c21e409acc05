/*
 * Serves one given quote once: the first getNextQuote returns it and clears hasMore, after which
 * hasNext is false and later calls return null.
 */
package com.renlenix.quotepedia.managers;

import com.renlenix.quotepedia.pojo.Quote;

public class SingluarQuoteManager extends QuoteManager {

	private Quote quote;
	private boolean hasMore = true;

	public void setQuote(Quote quote) {
		this.quote = quote;
	}

	@Override
	protected Quote getNextQuote() throws FreebaseQuoteManagerException {
		Quote q = null;
		if (hasMore) {
			hasMore = false;
			q = quote;
		}
		return q;
	}

	@Override
	public boolean hasNext() {
		return hasMore;
	}
}
