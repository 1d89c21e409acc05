/*
 * Pages through the quotes that match one search and serves them in random order. Subclasses
 * supply two query templates: one lists quotes for searchString, the other searches for candidate
 * items that setSearch can turn into searchString. Each time the pool runs dry the next page is
 * fetched, and the cursor in the reply decides whether more pages remain.
 */
package com.renlenix.quotepedia.managers;

import com.renlenix.quotepedia.freebase.FreebaseException;
import com.renlenix.quotepedia.freebase.FreebaseHelper;
import com.renlenix.quotepedia.freebase.FreebaseRequest;
import com.renlenix.quotepedia.freebase.FreebaseResponse;
import com.renlenix.quotepedia.pojo.IdNamePair;
import com.renlenix.quotepedia.pojo.Quote;
import com.renlenix.quotepedia.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SearchBaseQuoteManager extends QuoteManager {

	private static final String TAG = SearchBaseQuoteManager.class
			.getSimpleName();
	/**
	 * Index of the last page requested; -1 means none yet, so the first fetch asks for page 0.
	 */
	private int page = -1;
	/**
	 * Cleared once Freebase returns the cursor string false, which ends paging.
	 */
	private boolean hasNextPage = true;
	private List<Quote> quotePool = new ArrayList<Quote>();
	/**
	 * Clock-seeded source for choosing which pooled quote to serve next.
	 */
	private Random rnd = new Random(System.currentTimeMillis());
	/**
	 * Set by the constructor or by setSearch. When it is null, hasNext depends only on quotes
	 * already held.
	 */
	protected String searchString;

	public SearchBaseQuoteManager(String searchString) {
		this.searchString = searchString;
	}

	protected abstract String getQuery(String searchString) throws IOException;

	protected abstract String getSearchQuery(String searchString)
			throws IOException;

	public abstract void setSearch(IdNamePair searchItem);

	@Override
	protected Quote getNextQuote() throws FreebaseQuoteManagerException {
		if (quotePool.isEmpty()) {
			LogUtil.i(TAG, "No quotes.");
			// The page number advances before the fetch, so a retry after an exception asks for
			// the following page.
			page++;
			List<Quote> qs = getQuotesByX(searchString, page);
			// An empty page leaves the pool empty, and null is returned below.
			quotePool.addAll(qs);
		} else {
			LogUtil.i(TAG, "Too few quotes.");

		}

		// Removes a random pooled quote: with 3 pooled, nextInt(3) picks index 0, 1 or 2.
		return !quotePool.isEmpty() ? quotePool.remove(rnd.nextInt(quotePool.size())) : null;
	}

	// next prev
	@Override
	public boolean hasNext() {
		// True while forward history or pooled quotes remain, or while another page may exist for
		// a non-null search string.
		return !nextQuotes.isEmpty() || !quotePool.isEmpty()
				|| (hasNextPage && searchString != null);
	}

	@Override
	public boolean hasPrev() {
		return !prevQuotes.empty();
	}

	private List<Quote> getQuotesByX(String id, int page)
			throws FreebaseQuoteManagerException {
		List<Quote> quotes = new ArrayList<Quote>();
		try {
			FreebaseRequest req = new FreebaseRequest();
			String query = getQuery(id);
			req.setQuery(query);
			req.setPage(page);
			FreebaseResponse res = FreebaseHelper.mqlread(req);
			// Only an explicit cursor of false ends paging; a reply without a cursor leaves
			// hasNextPage unchanged.
			if (res.getCursor() != null) {
				hasNextPage = !res.getCursor().equals("false");
			}
			if (res != null) {
				if (!res.isError() && res.getResult() != null) {
					JSONArray result = res.getResult();
					for (int i = 0; i < result.length(); i++) {
						JSONObject obj = (JSONObject) result.get(i);
						Quote quote = JsonUtils.jsonObjectToQuote(obj);
						quotes.add(quote);
					}
				}
			}
		} catch (IOException e) {
			LogUtil.e(TAG, "Unable to get quote", e);
			throw new FreebaseQuoteManagerException(e);
		} catch (FreebaseException e) {
			LogUtil.e(TAG, "Unable to get quote", e);
			throw new FreebaseQuoteManagerException(e);
		} catch (JSONException e) {
			LogUtil.e(TAG, "Unable to get quote", e);
			throw new FreebaseQuoteManagerException(e);
		}
		return quotes;
	}

	@Override
	public List<IdNamePair> search(String searchString)
			throws FreebaseQuoteManagerException {
		List<IdNamePair> results = new ArrayList<IdNamePair>();
		try {
			FreebaseRequest req = new FreebaseRequest();
			String query = getSearchQuery(searchString);
			req.setQuery(query);
			// Only the first page of candidate items is requested.
			req.setPage(0);
			FreebaseResponse res = FreebaseHelper.mqlread(req);
			if (res != null) {
				if (!res.isError() && res.getResult() != null) {
					JSONArray result = res.getResult();
					for (int i = 0; i < result.length(); i++) {
						JSONObject obj = (JSONObject) result.get(i);
						IdNamePair topic = JsonUtils.jsonObjectToIdNamePair(obj);
						results.add(topic);
					}
				}
			}
		} catch (IOException e) {
			LogUtil.e(TAG, "Unable to get topic", e);
			throw new FreebaseQuoteManagerException(e);
		} catch (FreebaseException e) {
			LogUtil.e(TAG, "Unable to get topic", e);
			throw new FreebaseQuoteManagerException(e);
		} catch (JSONException e) {
			LogUtil.e(TAG, "Unable to get topic", e);
			throw new FreebaseQuoteManagerException(e);
		}

		return results;
	}

	/**
	 * Also resets paging so the next getNext starts again at page 0; searchString is kept.
	 */
	public void reset() {
		super.reset();
		page = -1;
		hasNextPage = true;
		// A Stack is a List, so it can stand in for the ArrayList pool.
		quotePool = new Stack<Quote>();
	}
}
