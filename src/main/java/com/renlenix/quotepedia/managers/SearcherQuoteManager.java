/*
 * Quote source for a free-text search. The search text itself, JSON-quoted, fills the quote query,
 * so quotes are fetched without choosing an item first.
 */
package com.renlenix.quotepedia.managers;

import com.renlenix.quotepedia.pojo.IdNamePair;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class SearcherQuoteManager extends SearchBaseQuoteManager {

	public SearcherQuoteManager(String searchString) {
		super(searchString);
	}

	@Override
	protected String getQuery(String searchString) throws IOException {
		return IOUtils.toString(
				FreebaseQuoteManager.class
						.getResource("/freebase/search_quote_query.json"))
				.replace("\"%name%\"", JSONObject.quote(searchString));
	}

	/**
	 * Empty, so choosing an item never changes the text search.
	 */
	@Override
	public void setSearch(IdNamePair searchItem) {
	}

	@Override
	protected String getSearchQuery(String searchString) throws IOException {
		return null;
	}
}
