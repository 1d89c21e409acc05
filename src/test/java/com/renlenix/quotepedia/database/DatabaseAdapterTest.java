/*
 * Robolectric test of DatabaseAdapter on the application context. It saves one fixed quote twice
 * as STARRED and twice as HISTORY, then checks how many rows of each type remain and how deleting
 * by id and type, and by type alone, affects them.
 */
package com.renlenix.quotepedia.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renlenix.quotepedia.pojo.Quote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAdapterTest {

	private final DatabaseAdapter db = new DatabaseAdapter(RuntimeEnvironment.getApplication());

	/**
	 * Every call builds a new but equal quote with id /m/q1, so only the type differs between the
	 * saved copies.
	 */
	private static Quote quote(QuoteType type) {
		Quote q = new Quote();
		q.setId("/m/q1");
		q.setText("Knowledge is power.");
		q.setAuthorId("/en/francis_bacon");
		q.setAuthorName("Francis Bacon");
		q.setQuoteType(type);
		return q;
	}

	@Test
	public void starredQuotesAreStoredOnceAndHistoryEveryTime() {
		db.saveQuote(quote(QuoteType.STARRED));
		db.saveQuote(quote(QuoteType.STARRED));
		db.saveQuote(quote(QuoteType.HISTORY));
		db.saveQuote(quote(QuoteType.HISTORY));
		assertEquals(1, db.getAllQuotes(QuoteType.STARRED).size());
		assertEquals(2, db.getAllQuotes(QuoteType.HISTORY).size());

		// Deleting by id and type removes every copy of that type and leaves the other type.
		assertTrue(db.deleteQuote(quote(QuoteType.HISTORY)));
		// The second delete finds no history rows left and returns false.
		assertFalse(db.deleteQuote(quote(QuoteType.HISTORY)));
		assertEquals(Quote.class, db.getQuote(quote(QuoteType.STARRED)).getClass());
		// deleteQuotes returns the number of rows it removed, here the one starred copy.
		assertEquals(1, db.deleteQuotes(QuoteType.STARRED));
		assertNull(db.getQuote(quote(QuoteType.STARRED)));
	}
}
