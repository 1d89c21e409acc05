/*
 * Converts Freebase result objects into Quote and IdNamePair objects. Required fields are read
 * with getters that throw JSONException when they are missing. The source and the author's article
 * are optional, and the article's source URI is rewritten by extractUrl into a Wikipedia page-id
 * URL.
 */
package com.renlenix.quotepedia.managers;

import com.renlenix.quotepedia.pojo.IdNamePair;
import com.renlenix.quotepedia.pojo.Quote;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	public static Quote jsonObjectToQuote(JSONObject o) throws JSONException {
		Quote quote = new Quote();
		quote.setText(o.getString("name"));
		quote.setId(o.getString("id"));
		// isNull is true both for an absent key and for a JSON null, so either case skips the
		// source fields.
		if(!o.isNull("source")){
			JSONObject source = o.getJSONObject("source");
			quote.setSourceId(source.getString("id"));
			quote.setSourceName(source.getString("name"));
		}
		
		JSONArray subjects = o.getJSONArray("subjects");
		// Only the first subject is kept; an empty array leaves the subject unset.
		if(subjects.length()>0)
			quote.setSubject(subjects.get(0).toString());
		// An empty author array throws JSONException here, which fails the whole conversion.
		JSONObject author = o.getJSONArray("author").getJSONObject(0);
		quote.setAuthorId(author.getString("id"));
		quote.setAuthorName(author.getString("name"));
		if (!author.isNull("/common/topic/article")) {
			String link = author.getJSONObject("/common/topic/article")
					.getString("source_uri");
			link = extractUrl(link);
			quote.setAuthorWikipediaUrl(link);
		}
		return quote;
	}

	private static final String WIKIPEDIA_PREFIX = "http://en.wikipedia.org/w/index.php?curid=";
	private static final String SOURCE_PREFIX = "http://wp/en/";

	/**
	 * Swaps the prefix: SOURCE_PREFIX followed by 42 becomes WIKIPEDIA_PREFIX followed by 42. Any
	 * other URI returns null, so the author's URL is then set to null.
	 */
	private static String extractUrl(String source) {
		String url = null;
		if (source.startsWith(SOURCE_PREFIX)) {
			source = source.substring(SOURCE_PREFIX.length());
			url = WIKIPEDIA_PREFIX + source;
		}
		return url;
	}

	public static IdNamePair jsonObjectToIdNamePair(JSONObject o)
			throws JSONException {
		IdNamePair pair = new IdNamePair();
		pair.setId(o.getString("id"));
		pair.setName(o.getString("name"));
		return pair;
	}
}
