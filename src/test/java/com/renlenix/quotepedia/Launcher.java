/*
 * Drives the app from launch under Robolectric and prints what it sees. It starts the local
 * mqlread stub, sets up Splash, prints its donate text and waits up to 20 seconds for Splash to
 * start another activity. It then tears Splash down, starts Main with that intent, settles it and
 * prints MainScreen's description. Nothing is asserted; the output is the result.
 */
package com.renlenix.quotepedia;

import android.content.Intent;
import android.widget.TextView;

import com.renlenix.quotepedia.activities.Main;
import com.renlenix.quotepedia.activities.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.MqlReadStub;

/**
 * The start: does what the phone's launcher does and prints what Main then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		MqlReadStub.start();
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		System.out.println("Splash shows: " + ((TextView) splash.get().findViewById(R.id.donate)).getText());
		Intent intent = MainScreen.waitForStartedActivity(splash.get(), 20000);
		splash.pause().stop().destroy();
		System.out.println("Splash started: " + intent);
		Main main = MainScreen.start(intent).get();
		System.out.println("Main shows:\n" + MainScreen.describe(main));
	}
}
