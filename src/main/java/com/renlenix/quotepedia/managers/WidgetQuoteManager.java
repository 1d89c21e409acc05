/*
 * Builds a lookup query for one id by reading a JSON template from the classpath and replacing
 * each %id% with the given string; the search-query step returns null and setSearch ignores its
 * argument.
 */
package com.renlenix.quotepedia.managers;

import com.renlenix.quotepedia.pojo.IdNamePair;

import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class WidgetQuoteManager extends SearchBaseQuoteManager {

	public WidgetQuoteManager(String searchString) {
		super(searchString);
	}

	@Override
	protected String getQuery(String searchString) throws IOException {
		return IOUtils.toString(FreebaseQuoteManager.class.getResource("/freebase/id_quote_query.json"))
		.replace("%id%", searchString);
	}

	@Override
	protected String getSearchQuery(String searchString) throws IOException {
		return null;
	}

	@Override
	public void setSearch(IdNamePair ip) {
	}

}
