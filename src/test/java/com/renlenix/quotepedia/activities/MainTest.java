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
import android.widget.EditText;
import android.widget.ToggleButton;

import com.renlenix.quotepedia.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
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
		ShadowSensorManager sensors = shadowOf((SensorManager) main.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		for (float value : new float[] { 0, delta }) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { value, value, value }).build());
			Thread.sleep(150);
		}
		settle(main);
	}

	/**
	 * Searches on a tab, picks the first match and pages past the first page of its quotes.
	 */
	private Main searchAndPage(int tab, int textBox, int search, String typed, String match)
			throws Exception {
		Main main = startMain();
		click(main, tab);
		((EditText) main.findViewById(textBox)).setText(typed);
		click(main, search);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(match, shadowOf(dialog).getItems()[0]);
		shadowOf(dialog).clickOnItem(0);
		settle(main);
		assertEquals(match, text(main, textBox));

		Set<String> quotes = new HashSet<String>();
		quotes.add(text(main, R.id.quote));
		for (int i = 0; i < 5; i++) {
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
		assertEquals("Albert Einstein ", text(main, R.id.author));

		((EditText) main.findViewById(R.id.author_text)).setText("nobody at all");
		click(main, R.id.author_search);
		assertEquals("No results found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void topicSearchPicksASubjectAndPagesThroughItsQuotes() throws Exception {
		Main main = searchAndPage(R.id.topic_tab, R.id.topic_text, R.id.topic_search, "wisdom", "Wisdom");
		assertEquals(null, text(main, R.id.more_topic));
	}

	@Test
	public void sourceSearchPicksASourceAndPagesThroughItsQuotes() throws Exception {
		Main main = searchAndPage(R.id.source_tab, R.id.source_text, R.id.source_search, "hamlet", "Hamlet");
		assertEquals("William Shakespeare ", text(main, R.id.author));
		assertEquals(null, text(main, R.id.more_source));
	}

	@Test
	public void moreByLinkOpensTheAuthorTabAndFetches() throws Exception {
		Main main = startMain();
		click(main, R.id.right);
		String author = text(main, R.id.author);
		click(main, R.id.more_author);
		assertTrue(((ToggleButton) main.findViewById(R.id.author_tab)).isChecked());
		assertEquals(author.trim(), text(main, R.id.author_text));
		assertEquals(author, text(main, R.id.author));
		assertEquals(null, text(main, R.id.more_author));
	}

	@Test
	public void fullTextSearchShowsAMatchingQuote() throws Exception {
		ActivityController<Main> controller = start(new Intent());
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " Imagination "));
		settle(controller.get());
		assertTrue(text(controller.get(), R.id.quote).toLowerCase().contains("imagination"));
	}

	@Test
	public void unreachableServiceGivesToastsAndArrowsFollowTheManager() throws Exception {
		ActivityController<Main> controller = start(new Intent());
		Main main = controller.get();
		MqlReadStub.stop();
		try {
			controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "love"));
			settle(main);
			assertEquals("Problem fetching quote", ShadowToast.getTextOfLatestToast());
			assertFalse(main.findViewById(R.id.left).isEnabled());
			assertTrue(main.findViewById(R.id.right).isEnabled());

			click(main, R.id.author_tab);
			((EditText) main.findViewById(R.id.author_text)).setText("twain");
			click(main, R.id.author_search);
			assertEquals("Search failed :(", ShadowToast.getTextOfLatestToast());
		} finally {
			MqlReadStub.start();
		}
	}
}
