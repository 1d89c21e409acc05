/*
 * Robolectric tests of QuoteWidget and WidgetUpdaterService. The Host shadow passes each update
 * for the provider to every widget id and records the author line the update shows. Creating a
 * widget leads to an updater start; runUpdater runs that service by hand until it stops itself and
 * returns the widget's view. The tests check the loading text followed by a fetched author, that
 * refresh starts the updater again, that clicking the quote opens Main on it, and that the widget
 * shows the quote Main has just shown.
 */
package com.renlenix.quotepedia.widget;

import static com.renlenix.quotepedia.MainScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.renlenix.quotepedia.MainScreen;
import com.renlenix.quotepedia.R;
import com.renlenix.quotepedia.activities.Main;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubs.MqlReadStub;

/**
 * The Host shadow replaces the AppWidgetManager shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.Host.class)
public class WidgetTest {

	/**
	 * The home screen: an update for the provider reaches each of its widgets. It also notes the
	 * author line that each update shows.
	 */
	@Implements(AppWidgetManager.class)
	public static class Host extends ShadowAppWidgetManager {
		/**
		 * Static, so it is shared by all tests, and setUp clears it before each one.
		 */
		static final List<String> authors = new ArrayList<String>();

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// ids[0] is read, so at least one widget must exist when an update arrives; with
			// several, only the first one's author line is recorded.
			int[] ids = getAppWidgetIds(provider);
			// The array form lets the base shadow apply the views to each widget id.
			updateAppWidget(ids, views);
			authors.add(widgetText(getViewFor(ids[0]), R.id.author));
		}
	}

	private Application app;
	private ShadowAppWidgetManager widgets;
	private int widgetId;

	@Before
	public void setUp() throws Exception {
		MqlReadStub.start();
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		Host.authors.clear();
		// Creating the widget runs the provider's update, which starts the updater that runUpdater
		// then picks up.
		widgetId = widgets.createWidget(QuoteWidget.class, R.layout.widget);
	}

	/**
	 * Does what the system does with a startService intent for the updater, and waits for the
	 * widget to show its result.
	 */
	private View runUpdater() throws InterruptedException {
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(WidgetUpdaterService.class.getName(), service.getComponent().getClassName());
		WidgetUpdaterService updater = Robolectric.buildService(WidgetUpdaterService.class, service).create().get();
		// Polls at most 200 times at 50 ms, about ten seconds, then returns whatever the widget
		// shows.
		for (int i = 0; i < 200 && !shadowOf(updater).isStoppedBySelf(); i++) {
			Thread.sleep(50);
		}
		return widgets.getViewFor(widgetId);
	}

	private static String widgetText(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	@Test
	public void updateShowsAQuoteWhoseClickOpensItInMain() throws Exception {
		// Adding the widget updates it, which starts the updater.
		View widget = runUpdater();
		String quote = widgetText(widget, R.id.text);
		// Exactly two updates: a Loading... placeholder, then the fetched author line.
		assertEquals(Arrays.asList("Loading...", widgetText(widget, R.id.author)), Host.authors);
		assertNotEquals("?", widgetText(widget, R.id.author));

		// The refresh button's broadcast reaches QuoteWidget, which starts the updater again.
		assertNull(shadowOf(app).peekNextStartedService());
		widget.findViewById(R.id.refresh).performClick();
		// Idling the main looper lets the refresh broadcast reach QuoteWidget.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WidgetUpdaterService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		widget.findViewById(R.id.quote).performClick();
		Intent click = shadowOf(app).getNextStartedActivity();
		// Main opens on the quote that the widget showed, wrapped in curly quotes.
		Main main = MainScreen.start(click).get();
		assertEquals("\u201c" + quote + "\u201d", text(main, R.id.quote));
	}

	@Test
	public void showsTheQuoteMainHasJustShown() throws Exception {
		runUpdater();
		Main main = MainScreen.start(new Intent()).get();
		MainScreen.click(main, R.id.right);
		// runUpdater asserts a fresh updater start, so Main's step forward must have started one,
		// and the widget then shows Main's quote.
		assertEquals(text(main, R.id.quote), "\u201c" + widgetText(runUpdater(), R.id.text) + "\u201d");
	}
}
