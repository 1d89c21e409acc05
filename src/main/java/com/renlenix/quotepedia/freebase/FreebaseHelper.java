/*
 * Sends an MQL read query to Freebase over HTTP and turns the JSON reply into a FreebaseResponse.
 * The request's string form is URL-encoded into the mqlread query parameter and the body is
 * fetched as text. Only fields present in the reply are copied: result, page and cursor on an ok
 * code, messages on an error code, and transaction id and status in every case.
 */
package com.renlenix.quotepedia.freebase;

import com.renlenix.quotepedia.utils.ResourceFetcher;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>FreebaseHelper</code> is a helper class for interacting with
 * Freebase's web services.
 */
public class FreebaseHelper {

	public static final String REST_SERVICE_URL = "http://api.freebase.com/api/service";
	public static final String IMAGE_SERVICE_URL = "http://img.freebase.com/api/trans/raw";

	public static FreebaseResponse mqlread(FreebaseRequest req)
			throws FreebaseException {
		try {
			// The single-argument URLEncoder.encode uses the platform default character encoding.
			String response = ResourceFetcher.getString(REST_SERVICE_URL
					+ "/mqlread?query=" + URLEncoder.encode(req.toString()));

			if (response == null) {
				throw new FreebaseException(
						"No response retrieved from Freebase");
			}

			FreebaseResponse fr = new FreebaseResponse();

			JSONObject root = new JSONObject(response);

			// A reply with any other code, or with no code, yields a response carrying only the
			// code, transaction id and status that are present.
			if (root.has("code")) {
				String code = root.getString("code");
				fr.setCode(code);
				if ("/api/status/ok".equals(code)) {
					if (root.has("result")) {
						fr.setResult(root.getJSONArray("result"));
					}
					if (root.has("page")) {
						fr.setPage(root.getInt("page"));
					}
					if (root.has("cursor")) {
						fr.setCursor(root.getString("cursor"));
					}
				} else if ("/api/status/error".equals(code)) {
					if (root.has("message")) {
						fr.setMessages(root.getJSONArray("message"));
					}
				}
			}

			if (root.has("transaction_id")) {
				fr.setTransactionId(root.getString("transaction_id"));
			}
			if (root.has("status")) {
				fr.setStatus(root.getString("status"));
			}

			return fr;
		} catch (JSONException e) {
			throw new FreebaseException("Error parsing Freebase response", e);
		}

	}

}
