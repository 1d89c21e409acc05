/*
 * Robolectric tests of Splash. Before each start, the private static SPLASH_TIME is set by
 * reflection to a shorter time. One test checks that the timer starts Main, whose random tab is
 * then checked, and finishes Splash; the other checks that a donate click opens a market search,
 * finishes Splash, and that Main is never started once Splash is destroyed.
 */
package com.renlenix.quotepedia.activities;

import static com.renlenix.quotepedia.MainScreen.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ToggleButton;

import com.renlenix.quotepedia.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	private ActivityController<Splash> controller;

	/**
	 * Starts the splash with a shorter timer.
	 */
	private void startSplash(int millis) throws Exception {
		// Set before setup so the Splash about to be built runs its timer with the new value.
		Field time = Splash.class.getDeclaredField("SPLASH_TIME");
		time.setAccessible(true);
		time.set(null, millis);
		controller = Robolectric.buildActivity(Splash.class).setup();
	}

	@Test
	public void opensMainAfterItsTimer() throws Exception {
		startSplash(300);
		// The 2000 ms wait outlasts the 300 ms timer.
		Intent started = waitForStartedActivity(controller.get(), 2000);
		assertEquals(Main.class.getName(), started.getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
		Main main = Robolectric.buildActivity(Main.class, started).setup().get();
		assertTrue(((ToggleButton) main.findViewById(R.id.random_tab)).isChecked());
	}

	@Test
	public void donateOpensTheMarketAndMainNeverStarts() throws Exception {
		startSplash(1500);
		Splash splash = controller.get();
		splash.findViewById(R.id.donate).performClick();
		Intent market = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://search?q=pname:com.renlenix.donate", market.getDataString());
		assertTrue(splash.isFinishing());
		// The system destroys a finishing activity.
		controller.pause().stop().destroy();
		// The 2500 ms wait outlasts the 1500 ms timer, so a null result shows the timer never
		// started Main after destroy.
		assertNull(waitForStartedActivity(controller.get(), 2500));
	}
}
