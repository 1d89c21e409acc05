/*
 * Robolectric tests that drive Main through MainScreen against the local mqlread stub. Each click
 * fails on a disabled view and then settles the main looper until the progress bar hides, so every
 * assertion sees a finished fetch or search; text returns null for a view that is not VISIBLE. The
 * tests cover random paging and shakes, author, topic and source searches with paging, full-text
 * search, failures with the stub stopped, starring through DatabaseAdapter, sharing and copying,
 * the author links, and the shake threshold chosen in settings.
 */
package com.renlenix.quotepedia.activities;

import static com.renlenix.quotepedia.MainScreen.click;
import static com.renlenix.quotepedia.MainScreen.settle;
import static com.renlenix.quotepedia.MainScreen.start;
import static com.renlenix.quotepedia.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.ListPreference;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renlenix.quotepedia.R;
import com.renlenix.quotepedia.database.DatabaseAdapter;
import com.renlenix.quotepedia.database.QuoteType;
import com.renlenix.quotepedia.pojo.Quote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import stubs.MqlReadStub;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * An empty intent starts Main with no search query and no extras.
	 */
	private Main startMain() throws Exception {
		return start(new Intent()).get();
	}

	@Test
	public void randomArrowsStepForwardAndBackAndAShakeFetches() throws Exception {
		Main main = startMain();
		click(main, R.id.right);
		String first = text(main, R.id.quote);
		assertNotNull(first);
		click(main, R.id.right);
		// After two forward steps the left arrow is enabled, and stepping back shows the first
		// quote again, so Main keeps a history of shown quotes.
		assertTrue(main.findViewById(R.id.left).isEnabled());
		click(main, R.id.left);
		assertEquals(first, text(main, R.id.quote));

		// A shake replaces the forward history: back then leads to the quote before it.
		shake(main, 10);
		click(main, R.id.left);
		assertEquals(first, text(main, R.id.quote));
	}

	/**
	 * Sends two accelerometer samples 150 ms apart whose axes each changed by delta.
	 */
	static void shake(Main main, float delta) throws InterruptedException {
		// The shadow lets the test hand events straight to whatever listeners Main has registered
		// with the sensor manager.
		ShadowSensorManager sensors = shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// A baseline sample with every axis at zero, then one with every axis at delta, so the
		// change on each axis is exactly delta.
		for (float value : new float[] { 0, delta }) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { value, value, value }).build());
			Thread.sleep(150);
		}
		// settle returns only once the progress bar is hidden, so any fetch the shake started has
		// finished before the caller asserts.
		settle(main);
	}

	/**
	 * Searches on a tab and picks the first match.
	 */
	private Main searchAndPick(int tab, int textBox, int search, String typed) throws Exception {
		Main main = startMain();
		// The tab must be enabled; click throws otherwise.
		click(main, tab);
		((EditText) main.findViewById(textBox)).setText(typed);
		click(main, search);
		// Matches are listed in an AlertDialog; index 0 picks the first, and settle then waits for
		// the picked entry's quotes to load.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle(main);
		return main;
	}

	/**
	 * Searches on a tab, picks the first match and pages past the first page of its quotes.
	 */
	private Main searchAndPage(int tab, int textBox, int search, String typed, String match)
			throws Exception {
		Main main = searchAndPick(tab, textBox, search, typed);
		// After a pick the search box holds the match's full name, not what was typed.
		assertEquals(match, text(main, textBox));

		// A set of texts, so repeats collapse and its size counts distinct quotes.
		Set<String> quotes = new HashSet<String>();
		quotes.add(text(main, R.id.quote));
		for (int i = 0; i < 5; i++) {
			// The right arrow has to stay enabled for all five steps, so Main must move on to a
			// further page once the first five quotes are used up.
			assertTrue(main.findViewById(R.id.right).isEnabled());
			click(main, R.id.right);
			quotes.add(text(main, R.id.quote));
		}
		// Six different quotes: more than one page of five.
		assertEquals(6, quotes.size());
		return main;
	}

	@Test
	public void authorSearchPicksAPersonAndPagesThroughTheirQuotes() throws Exception {
		Main main = searchAndPage(R.id.author_tab, R.id.author_text, R.id.author_search, "einstein",
				"Albert Einstein");
		// The expected author line carries a trailing space, as Main shows it.
		assertEquals("Albert Einstein ", text(main, R.id.author));

		((EditText) main.findViewById(R.id.author_text)).setText("nobody at all");
		// A search with no matches ends in a toast instead of a list.
		click(main, R.id.author_search);
		assertEquals("No results found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void topicSearchPicksASubjectAndPagesThroughItsQuotes() throws Exception {
		Main main = searchAndPage(R.id.topic_tab, R.id.topic_text, R.id.topic_search, "wisdom", "Wisdom");
		// While paging the chosen topic, the More link for that topic is not visible.
		assertEquals(null, text(main, R.id.more_topic));
	}

	@Test
	public void sourceSearchPicksASourceAndPagesThroughItsQuotes() throws Exception {
		Main main = searchAndPage(R.id.source_tab, R.id.source_text, R.id.source_search, "hamlet", "Hamlet");
		// A source's quotes show the author of the source; the More link for the source being
		// paged is not visible.
		assertEquals("William Shakespeare ", text(main, R.id.author));
		assertEquals(null, text(main, R.id.more_source));
	}

	@Test
	public void moreByLinkOpensTheAuthorTabAndFetches() throws Exception {
		Main main = startMain();
		click(main, R.id.right);
		String author = text(main, R.id.author);
		click(main, R.id.more_author);
		// The More link switches to the author tab, fills its box with the author line trimmed of
		// its trailing space, and loads that author's quotes; the link itself is then hidden.
		assertTrue(((ToggleButton) main.findViewById(R.id.author_tab)).isChecked());
		assertEquals(author.trim(), text(main, R.id.author_text));
		assertEquals(author, text(main, R.id.author));
		assertEquals(null, text(main, R.id.more_author));
	}

	@Test
	public void fullTextSearchShowsAMatchingQuote() throws Exception {
		ActivityController<Main> controller = start(new Intent());
		// The search is delivered to the already running Main; the check lowercases the shown
		// text, so the match may have any capitalization.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " Imagination "));
		settle(controller.get());
		assertTrue(text(controller.get(), R.id.quote).toLowerCase().contains("imagination"));
	}

	@Test
	public void unreachableServiceGivesToastsAndArrowsFollowTheManager() throws Exception {
		ActivityController<Main> controller = start(new Intent());
		Main main = controller.get();
		// With the stub stopped every request fails; finally restarts it so later tests find it
		// running.
		MqlReadStub.stop();
		try {
			controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "love"));
			settle(main);
			assertEquals("Problem fetching quote", ShadowToast.getTextOfLatestToast());
			// After the failed fetch there is nothing to go back to, so left is disabled, while
			// right stays enabled for another attempt.
			assertFalse(main.findViewById(R.id.left).isEnabled());
			assertTrue(main.findViewById(R.id.right).isEnabled());

			click(main, R.id.author_tab);
			((EditText) main.findViewById(R.id.author_text)).setText("twain");
			click(main, R.id.author_search);
			// A failed author search gives a toast different from the one for no results.
			assertEquals("Search failed :(", ShadowToast.getTextOfLatestToast());
		} finally {
			MqlReadStub.start();
		}
	}

	@Test
	public void starringStoresTheQuoteAndTheStarShowsTheStoredState() throws Exception {
		Main main = startMain();
		click(main, R.id.right);
		click(main, R.id.star);
		assertEquals("Quote starred", ShadowToast.getTextOfLatestToast());
		List<Quote> starred = new DatabaseAdapter(main).getAllQuotes(QuoteType.STARRED);
		assertEquals(1, starred.size());
		// The database keeps the bare text; the screen wraps it in the curly quotes U+201C and
		// U+201D.
		assertEquals(text(main, R.id.quote), "\u201c" + starred.get(0).getText() + "\u201d");

		// Random quotes may repeat: step on to another one.
		String starredQuote = text(main, R.id.quote);
		do {
			click(main, R.id.right);
		} while (starredQuote.equals(text(main, R.id.quote)));
		// Stepping away unchecks the star and stepping back checks it again, so the star follows
		// what is stored for the quote shown.
		assertFalse(((CheckBox) main.findViewById(R.id.star)).isChecked());
		click(main, R.id.left);
		assertTrue(((CheckBox) main.findViewById(R.id.star)).isChecked());

		// Clicking the checked star deletes the stored row, leaving no starred quotes.
		click(main, R.id.star);
		assertEquals("Quote unstarred", ShadowToast.getTextOfLatestToast());
		assertEquals(0, new DatabaseAdapter(main).getAllQuotes(QuoteType.STARRED).size());
	}

	@Test
	public void starredTabListsTheStarredQuotesNewestFirst() throws Exception {
		Main main = startMain();
		// With nothing starred, the starred button gives a toast instead of a list.
		click(main, R.id.starred);
		assertEquals("No starred quotes yet", ShadowToast.getTextOfLatestToast());

		click(main, R.id.random_tab);
		List<String> shown = new ArrayList<String>();
		// Two different quotes are starred; each is inserted at index 0, so shown ends up newest
		// first, as the dialog is expected to list them.
		for (int i = 0; i < 2; i++) {
			do {
				click(main, R.id.right);
			} while (shown.contains(text(main, R.id.quote)));
			click(main, R.id.star);
			shown.add(0, text(main, R.id.quote));
		}
		click(main, R.id.starred);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's items are the stored texts without curly quotes, which is why the check
		// wraps them.
		CharSequence[] items = shadowOf(dialog).getItems();
		assertEquals(shown.get(0), "\u201c" + items[0] + "\u201d");
		assertEquals(shown.get(1), "\u201c" + items[1] + "\u201d");
		// Item 1 is the older starred quote, and picking it shows that quote in Main.
		shadowOf(dialog).clickOnItem(1);
		settle(main);
		assertEquals(shown.get(1), text(main, R.id.quote));
	}

	@Test
	public void shareSendsTheQuoteAndTappingItCopiesIt() throws Exception {
		Main main = startMain();
		click(main, R.id.right);
		String quote = text(main, R.id.quote);
		String author = text(main, R.id.author);

		click(main, R.id.share);
		// Share starts a chooser wrapping an ACTION_SEND intent.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text drops the outer curly quotes and trims the author: a screen showing “Q”
		// with author "A " shares Q, a newline, then "- A".
		assertEquals(quote.substring(1, quote.length() - 1) + "\n- " + author.trim(),
				send.getStringExtra(Intent.EXTRA_TEXT));

		// Tapping the quote copies the screen text as shown, curly quotes and the author's
		// trailing space kept, and reports it with a toast.
		click(main, R.id.quote);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(quote + "\n- " + author, clipboard.getText().toString());
		assertEquals("Quote copied to clipboard", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aQuoteShowsItsAuthorInTheScriptFontAndLinksToTheArticleAndTheMarket() throws Exception {
		Main main = searchAndPick(R.id.author_tab, R.id.author_text, R.id.author_search, "einstein");
		// The author line's typeface comes from the asset path fonts/FREESCPT.TTF.
		assertEquals("fonts/FREESCPT.TTF", shadowOf(((TextView) main.findViewById(R.id.author)).getTypeface())
				.getFontDescription().getFamilyName());
		// The Wikipedia button opens the article address taken from the picked author's quote.
		click(main, R.id.wikipedia);
		assertEquals("http://en.wikipedia.org/w/index.php?curid=736",
				shadowOf(main).getNextStartedActivity().getDataString());

		// Mark Twain's quotes have no article.
		((EditText) main.findViewById(R.id.author_text)).setText("twain");
		click(main, R.id.author_search);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle(main);
		// With no article the Wikipedia button is GONE, not only disabled.
		assertEquals(View.GONE, main.findViewById(R.id.wikipedia).getVisibility());

		// The pen button opens a market search for the publisher given in the expected address.
		click(main, R.id.author_pen);
		assertEquals("market://search?q=pub:\"Sample Publisher\"", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void settingsChooseTheShakeThresholdMainUsesAfterResuming() throws Exception {
		ActivityController<Main> controller = start(new Intent());
		Main main = controller.get();
		click(main, R.id.right);
		// Menu item 0 opens PreferencesActivity; the started intent is then run by hand as the
		// system would.
		assertTrue(shadowOf(main).clickMenuItem(0));
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());

		// Main is paused while preferences run and resumed after, so a threshold read on resume
		// picks up the new value.
		controller.pause();
		PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, settings).setup().get();
		ListPreference sensitivity = (ListPreference) preferences.findPreference(PreferencesActivity.PREF_KEY_SENSITIVITY);
		assertEquals("[Low, Medium, High]", Arrays.toString(sensitivity.getEntries()));
		// Index 0 is the entry Low.
		sensitivity.setValueIndex(0);
		controller.resume();

		// A shake of about 1000, over the default 700, is under the chosen 1200.
		String quote = text(main, R.id.quote);
		shake(main, 5);
		// The quote stays the same, so the shake started no fetch.
		assertEquals(quote, text(main, R.id.quote));
	}
}
