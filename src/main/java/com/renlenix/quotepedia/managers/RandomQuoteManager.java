/*
 * Endless random quote browser backed by the shared RandomQuotesQueue. When the queue is empty,
 * the calling thread either fetches a batch itself or waits for a fetch already running. When the
 * queue holds fewer than 1500 quotes, a background thread tops it up while a queued quote is
 * returned at once.
 */
package com.renlenix.quotepedia.managers;

import com.renlenix.quotepedia.pojo.Quote;
import com.renlenix.quotepedia.utils.LogUtil;

import java.util.List;
import java.util.Stack;

public class RandomQuoteManager extends QuoteManager {

	private static final String TAG = RandomQuoteManager.class.getSimpleName();
	private static final int MINIMUM_QUOTE_COUNT = 1500;
	/**
	 * volatile so the polling loop and the background thread see each other's changes to the flag.
	 */
	private volatile boolean fetching = false;

	public Quote getRandom() throws FreebaseQuoteManagerException {
		if (currentQuote != null) {
			prevQuotes.push(currentQuote);
		}
		// A random jump discards forward history, so a later getNext fetches new quotes.
		nextQuotes = new Stack<Quote>();
		currentQuote = getNextQuote();
		return currentQuote;
	}	
	
	protected Quote getNextQuote() throws FreebaseQuoteManagerException {
		int size = RandomQuotesQueue.size();
		if (size == 0) {
			LogUtil.i(TAG, "No quotes.");
			if (fetching) {
				// Polls every half second until the other fetch ends; interrupts are logged and
				// the wait goes on.
				while (fetching) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						LogUtil.e(TAG, "Interrupted", e);
					}
				}
			} else {
				try {
					fetching = true;
					List<Quote> randomQuotes = FreebaseQuoteManager.getRandomQuotes();
					RandomQuotesQueue.put(randomQuotes);
				} finally {
					// Cleared in finally so a failed fetch does not leave later callers waiting
					// forever.
					fetching = false;
				}
			}
		} else if (size < MINIMUM_QUOTE_COUNT) {
			// begin async fetching
			if (!fetching) {
				fetching = true;
				LogUtil.i(TAG, "Too few quotes.");
				new Thread() {

					@Override
					public void run() {
						try {
							List<Quote> quotes = FreebaseQuoteManager.getRandomQuotes();
							RandomQuotesQueue.put(quotes);
						} catch (FreebaseQuoteManagerException e) {
							LogUtil.e(TAG, "Unable to get random quotes", e);
						} finally {
							fetching = false;
						}
					}
				}.start();
			}
		}
		
		// Can return null if the fetch added nothing or another thread emptied the queue first.
		return RandomQuotesQueue.remove();
	}

	public boolean hasNext() {
		return true;
	}

}
