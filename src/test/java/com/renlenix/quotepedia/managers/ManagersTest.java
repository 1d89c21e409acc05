/*
 * Tests of this package's helpers against fixed JSON and the local mqlread stub. JsonUtils turns
 * an mqlread object into a Quote; AuthorQuoteManager pages through an author's quotes and can be
 * reset; SearcherQuoteManager searches text that holds double quotes; RandomQuotesQueue is filled
 * from one thread while the test thread empties it.
 */
package com.renlenix.quotepedia.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renlenix.quotepedia.pojo.Quote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MqlReadStub;

@RunWith(RobolectricTestRunner.class)
public class ManagersTest {

	@Test
	public void onlyWikipediaArticlesBecomeLinksAndSourceIsOptional() throws Exception {
		// The article's source_uri is not a Wikipedia address, source is null and subjects is
		// empty, so the link, source name and subject all stay null.
		Quote q = JsonUtils.jsonObjectToQuote(new JSONObject("{\"name\":\"Q\",\"id\":\"/m/q\",\"source\":null,"
				+ "\"subjects\":[],\"author\":[{\"id\":\"/en/a\",\"name\":\"A\","
				+ "\"/common/topic/article\":{\"source_uri\":\"http://elsewhere/1\"}}]}"));
		assertNull(q.getAuthorWikipediaUrl());
		assertNull(q.getSourceName());
		assertNull(q.getSubject());
	}

	@Test
	public void pagingEndsAfterTheLastPage() throws Exception {
		MqlReadStub.start();
		// Mark Twain has five quotes: one page of five, and the cursor ends there.
		AuthorQuoteManager manager = new AuthorQuoteManager("/en/mark_twain");
		for (int i = 0; i < 5; i++) {
			assertTrue(manager.hasNext());
			assertEquals("Mark Twain", manager.getNext().getAuthorName());
		}
		assertFalse(manager.hasNext());

		// reset starts the paging over, so hasNext is true again.
		manager.reset();
		assertTrue(manager.hasNext());
	}

	@Test
	public void quoteMarksInTheSearchTextAreSearchedAsText() throws Exception {
		MqlReadStub.start();
		// The searched text holds its own double quotes, and the first result must still contain
		// the words.
		assertTrue(new SearcherQuoteManager("\"something to say\"").getNext().getText().contains("something to say"));
	}

	@Test
	public void theRandomPoolLosesNoQuoteWhileAFetchAddsAndTheScreenTakes() throws Exception {
		List<Quote> fetched = new ArrayList<Quote>();
		// Fifty thousand distinct Quote objects give a lost put or a double take many chances to
		// show up.
		for (int i = 0; i < 50000; i++) {
			fetched.add(new Quote());
		}
		Thread fetch = new Thread(() -> {
			for (Quote q : fetched) {
				RandomQuotesQueue.put(Collections.singletonList(q));
			}
		});
		// An identity set, since Quote does not override equals, so each object is counted as
		// itself.
		Set<Quote> taken = Collections.newSetFromMap(new IdentityHashMap<Quote, Boolean>());
		fetch.start();
		// Takes while the producer is alive and then drains what is left; the final check is that
		// every quote put was taken.
		while (fetch.isAlive() || RandomQuotesQueue.size() > 0) {
			taken.add(RandomQuotesQueue.remove());
		}
		assertTrue(taken.containsAll(fetched));
	}
}
