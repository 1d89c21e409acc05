/*
 * Holds the fields of one mqlread reply as FreebaseHelper fills them through the setters. Only
 * getResult, getCursor and isError read anything back; code, page, messages, transactionId and
 * status are written and kept but never returned. A reply counts as an error unless its code is
 * exactly "/api/status/ok".
 */
package com.renlenix.quotepedia.freebase;

import org.json.JSONArray;

/**
 * The parts of an mqlread reply that FreebaseHelper reads.
 */
public class FreebaseResponse {

	private String code;
	private JSONArray result;
	private int page;
	private String cursor;
	private JSONArray messages;
	private String transactionId;
	private String status;

	public void setCode(String code) {
		this.code = code;
	}

	public void setResult(JSONArray result) {
		this.result = result;
	}

	public JSONArray getResult() {
		return result;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setCursor(String cursor) {
		this.cursor = cursor;
	}

	/**
	 * The string "false" once the last page has been read.
	 */
	public String getCursor() {
		return cursor;
	}

	public void setMessages(JSONArray messages) {
		this.messages = messages;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isError() {
		// equals is called on the constant, so a code that was never set, and is null, counts as
		// an error instead of throwing.
		return !"/api/status/ok".equals(code);
	}
}
