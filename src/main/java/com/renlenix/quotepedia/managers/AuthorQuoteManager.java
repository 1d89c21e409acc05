/*
 * Quote source for one author. search finds people by name, setSearch stores the chosen person's
 * id, and that id fills the author quote template for each paged fetch.
 */
package com.renlenix.quotepedia.managers;

import com.renlenix.quotepedia.pojo.IdNamePair;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class AuthorQuoteManager extends SearchBaseQuoteManager {

	public AuthorQuoteManager(String searchString) {
		super(searchString);
	}

	@Override
	protected String getQuery(String searchString) throws IOException {
		// The id replaces the placeholder as plain text, unlike the name in getSearchQuery, which
		// is JSON-quoted.
		return IOUtils.toString(
				FreebaseQuoteManager.class
						.getResource("/freebase/author_quote_query.json"))
				.replace("%author_id%", searchString);
	}

	@Override
	protected String getSearchQuery(String searchString) throws IOException {
		// Replacing the quoted placeholder with JSONObject.quote keeps names that contain quotes
		// or backslashes valid JSON.
		return IOUtils.toString(
				FreebaseQuoteManager.class
						.getResource("/freebase/person_query.json"))
				.replace("\"%person_name%\"", JSONObject.quote(searchString));
	}

	@Override
	public void setSearch(IdNamePair searchItem) {
		this.searchString = searchItem.getId();
	}

}
