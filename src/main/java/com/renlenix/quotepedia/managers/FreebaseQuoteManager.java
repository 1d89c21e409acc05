/*
 * Fetches a batch of random quotes from Freebase. It fills the random-quote query template with
 * the start and end strings of one range from a fixed list, and asks for a random page among the
 * first four. The range list is built lazily once and shared by all callers, and each object in
 * the result array is converted with JsonUtils. I/O, Freebase and JSON failures are logged and
 * rethrown as FreebaseQuoteManagerException.
 */
package com.renlenix.quotepedia.managers;

import com.renlenix.quotepedia.freebase.FreebaseException;
import com.renlenix.quotepedia.freebase.FreebaseHelper;
import com.renlenix.quotepedia.freebase.FreebaseRequest;
import com.renlenix.quotepedia.freebase.FreebaseResponse;
import com.renlenix.quotepedia.pojo.Quote;
import com.renlenix.quotepedia.pojo.RandomRange;
import com.renlenix.quotepedia.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreebaseQuoteManager {
	
	private static final String TAG = FreebaseQuoteManager.class.getSimpleName();
	
	/**
	 * Null until getRandomRanges first runs, then holds the same list for the life of the class.
	 */
	private static List<RandomRange> randomRanges;

	public static List<Quote> getRandomQuotes() throws FreebaseQuoteManagerException {

		List<Quote> randomQuotes = new ArrayList<Quote>();

		try {
			FreebaseRequest req = new FreebaseRequest();
			String query = IOUtils.toString(FreebaseQuoteManager.class.getResource("/freebase/random_quote_query.json"));
			// Seeded from the clock, so two calls within the same millisecond pick the same range
			// and page.
			Random rnd = new Random(System.currentTimeMillis());
			List<RandomRange> rr = getRandomRanges();
			// Every range is equally likely: with the 45 entries below, each has a 1 in 45 chance.
			// The third RandomRange argument plays no part in this choice.
			RandomRange currentRange = rr.get(rnd.nextInt(rr.size()));
			query = query.replace("%start%", currentRange.getStart());
			query = query.replace("%end%", currentRange.getEnd());
			req.setQuery(query);
			// nextInt(4) yields 0 to 3, so only the first four result pages of a range are ever
			// requested.
			int page = rnd.nextInt(4);
			req.setPage(page);
			LogUtil.d(TAG, "start = " + currentRange.getStart()+", end = "+currentRange.getEnd()+", page = "+page);
			FreebaseResponse res = FreebaseHelper.mqlread(req);
			// An error response, or one without a result, leaves the list empty instead of
			// throwing, so callers can receive zero quotes.
			if (res != null) {
				if (!res.isError() && res.getResult() != null) {
					JSONArray result = res.getResult();
					for (int i = 0; i < result.length(); i++) {
						// Each element is expected to be a JSON object with the fields that
						// JsonUtils.jsonObjectToQuote reads.
						JSONObject obj = (JSONObject) result.get(i);
						Quote quote = JsonUtils.jsonObjectToQuote(obj);
						randomQuotes.add(quote);
					}
				}
			}
		} catch (IOException e) {
			LogUtil.e(TAG, "Unable to get random quote",e);
			throw new FreebaseQuoteManagerException(e);
		} catch (FreebaseException e) {
			LogUtil.e(TAG, "Unable to get random quote",e);
			throw new FreebaseQuoteManagerException(e);
		} catch (JSONException e) {
			LogUtil.e(TAG, "Unable to get random quote",e);
			throw new FreebaseQuoteManagerException(e);
		}

		return randomQuotes;
	}
	
	/**
	 * Synchronized so that concurrent first calls, such as one from the background fetch thread in
	 * RandomQuoteManager, build the list only once.
	 */
	private static synchronized List<RandomRange> getRandomRanges(){
		if (randomRanges==null) {
			randomRanges = new ArrayList<RandomRange>();
			// Consecutive entries chain, each end being the next start, so the ranges run from the
			// first start to the last end without gaps.
			randomRanges.add(new RandomRange("a","a m",5));
			randomRanges.add(new RandomRange("a m","aa",7));
			randomRanges.add(new RandomRange("aa","an d",7));
			randomRanges.add(new RandomRange("an d","b",6));
			randomRanges.add(new RandomRange("b","c",6));
			randomRanges.add(new RandomRange("c","d",6));
			randomRanges.add(new RandomRange("d","e",5));
			randomRanges.add(new RandomRange("e","f",7));
			randomRanges.add(new RandomRange("f","g",7));
			randomRanges.add(new RandomRange("g","h",4));
			randomRanges.add(new RandomRange("h","i",10));
			randomRanges.add(new RandomRange("i","i h",7));
			randomRanges.add(new RandomRange("i h","i t",6));
			randomRanges.add(new RandomRange("i t","if m",5));
			randomRanges.add(new RandomRange("if m","il",6));
			randomRanges.add(new RandomRange("il","it",7));
			randomRanges.add(new RandomRange("it","j",11));
			randomRanges.add(new RandomRange("j","l",2));
			randomRanges.add(new RandomRange("l","m",8));
			randomRanges.add(new RandomRange("m","mn",6));
			randomRanges.add(new RandomRange("mn","n",4));
			randomRanges.add(new RandomRange("n","no n",4));
			randomRanges.add(new RandomRange("no n","o",5));
			randomRanges.add(new RandomRange("o","op",6));
			randomRanges.add(new RandomRange("op","p",3));
			randomRanges.add(new RandomRange("p","q",8));
			randomRanges.add(new RandomRange("q","s",3));
			randomRanges.add(new RandomRange("s","sn",4));
			randomRanges.add(new RandomRange("sn","t",5));
			randomRanges.add(new RandomRange("t","the c",6));
			randomRanges.add(new RandomRange("the c","the g",7));
			randomRanges.add(new RandomRange("the g","the k",5));
			randomRanges.add(new RandomRange("the k","the n",5));
			randomRanges.add(new RandomRange("the n","the q",5));
			randomRanges.add(new RandomRange("the q","the t",4));
			randomRanges.add(new RandomRange("the t","the z",6));
			randomRanges.add(new RandomRange("the z","thes",9));
			randomRanges.add(new RandomRange("thes","ti",5));
			randomRanges.add(new RandomRange("ti","w",11));
			randomRanges.add(new RandomRange("w","we k",6));
			randomRanges.add(new RandomRange("we k","what",4));
			randomRanges.add(new RandomRange("what","when",4));
			randomRanges.add(new RandomRange("when","whx",7));
			randomRanges.add(new RandomRange("whx","y",4));
			randomRanges.add(new RandomRange("y","zz",6));
		}
		return randomRanges;
	}
}
