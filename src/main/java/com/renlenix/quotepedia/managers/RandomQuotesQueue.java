/*
 * Process-wide pool of fetched random quotes, guarded by the class lock. remove takes a random
 * element rather than the oldest, and returns null when the pool is empty.
 */
package com.renlenix.quotepedia.managers;

import com.renlenix.quotepedia.pojo.Quote;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RandomQuotesQueue {

	private static List<Quote> quotes = new ArrayList<Quote>();

	public static synchronized Quote remove() {
		Random rnd = new Random(System.currentTimeMillis());
		return quotes.size() == 0 ? null : quotes.remove(rnd
				.nextInt(quotes.size()));
	}

	public static synchronized void put(List<Quote> quotesList) {
		quotes.addAll(quotesList);
	}

	public static synchronized int size() {
		return quotes.size();
	}
}
