/*
 * Quote source for one source work. search finds sources by name, setSearch stores the chosen
 * source's id, and that id fills the source quote template for each paged fetch.
 */
package com.renlenix.quotepedia.managers;

import com.renlenix.quotepedia.pojo.IdNamePair;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class SourceQuoteManager extends SearchBaseQuoteManager {

	public SourceQuoteManager(String searchString) {
		super(searchString);
	}

	@Override
	protected String getQuery(String searchString) throws IOException {
		// The id replaces the placeholder as plain text, while the name in getSearchQuery is
		// JSON-quoted so that quotes and backslashes stay valid.
		return IOUtils.toString(
				FreebaseQuoteManager.class
						.getResource("/freebase/source_quote_query.json"))
				.replace("%source_id%", searchString);
	}

	@Override
	protected String getSearchQuery(String searchString) throws IOException {
		return IOUtils.toString(
				FreebaseQuoteManager.class
						.getResource("/freebase/source_query.json"))
				.replace("\"%source_name%\"", JSONObject.quote(searchString));
	}

	@Override
	public void setSearch(IdNamePair searchItem) {
		this.searchString = searchItem.getId();
	}
}
