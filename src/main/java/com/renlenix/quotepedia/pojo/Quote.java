/*
 * A plain mutable record of one quote: its id and text, the author's id, name and optional
 * Wikipedia link, the source's id and name, a subject, and the QuoteType under which it is stored.
 * Every field starts null and no setter checks its value. Quote does not override equals or
 * hashCode, so two quotes with the same fields are still different objects in sets and maps.
 */
package com.renlenix.quotepedia.pojo;

import com.renlenix.quotepedia.database.QuoteType;

public class Quote {

	private String id;
	private String text;
	private String authorId;
	private String authorName;
	private String authorWikipediaUrl;
	private String sourceId;
	private String sourceName;
	private String subject;
	private QuoteType quoteType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getAuthorId() {
		return authorId;
	}

	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getAuthorWikipediaUrl() {
		return authorWikipediaUrl;
	}

	public void setAuthorWikipediaUrl(String authorWikipediaUrl) {
		this.authorWikipediaUrl = authorWikipediaUrl;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public QuoteType getQuoteType() {
		return quoteType;
	}

	public void setQuoteType(QuoteType quoteType) {
		this.quoteType = quoteType;
	}

	@Override
	public String toString() {
		// For example a quote with id /m/q, text Q and author A prints as /m/q "Q" - A; a null
		// field prints as the word null.
		return id + " \"" + text + "\" - " + authorName;
	}
}
