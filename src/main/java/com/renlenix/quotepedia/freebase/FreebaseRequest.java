package com.renlenix.quotepedia.freebase;

/**
 * An MQL read request: the query and the result page to fetch.
 */
public class FreebaseRequest {

	private String query;
	private int page;

	public void setQuery(String query) {
		this.query = query;
	}

	public void setPage(int page) {
		this.page = page;
	}

	/**
	 * The mqlread envelope, for example {"query":[{...}],"page":2}.
	 */
	@Override
	public String toString() {
		return "{\"query\":" + query + ",\"page\":" + page + "}";
	}
}
