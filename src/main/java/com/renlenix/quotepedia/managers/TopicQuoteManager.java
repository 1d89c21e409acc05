/*
 * Quote source for one topic. search finds topics by name, and each paged fetch fills the topic
 * quote template with the chosen topic.
 */
package com.renlenix.quotepedia.managers;

import com.renlenix.quotepedia.pojo.IdNamePair;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class TopicQuoteManager extends SearchBaseQuoteManager {

	public TopicQuoteManager(String searchString) {
		super(searchString);
	}

	@Override
	protected String getQuery(String searchString) throws IOException {
		return IOUtils.toString(
				FreebaseQuoteManager.class
						.getResource("/freebase/topic_quote_query.json"))
				.replace("%topic%", searchString);
	}

	@Override
	protected String getSearchQuery(String searchString) throws IOException {
		return IOUtils.toString(
				FreebaseQuoteManager.class
						.getResource("/freebase/topic_query.json"))
				.replace("\"%topic_name%\"", JSONObject.quote(searchString));
	}

	@Override
	public void setSearch(IdNamePair searchItem) {
		// Unlike the author and source managers, this stores the chosen item's name rather than
		// its id, and getQuery inserts it unquoted.
		this.searchString = searchItem.getName();
	}
}
