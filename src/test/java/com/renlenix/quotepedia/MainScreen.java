package com.renlenix.quotepedia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renlenix.quotepedia.activities.Main;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.MqlReadStub;

/**
 * Test helper: starts Main as the system does and lets its worker threads and handlers run.
 */
public class MainScreen {

	public static ActivityController<Main> start(Intent intent) throws IOException {
		MqlReadStub.start();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, intent).setup();
		settle(controller.get());
		return controller;
	}

	/**
	 * Runs the main looper until the progress bar is hidden again, as Main's cleanup does once a
	 * fetch or search has ended.
	 */
	public static void settle(Main main) {
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (main.findViewById(R.id.progress).getVisibility() != View.VISIBLE) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("Main still busy");
	}

	/**
	 * Waits up to millis for the activity to start another one; null if it starts none.
	 */
	public static Intent waitForStartedActivity(Activity activity, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		Intent started = null;
		while (started == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			started = shadowOf(activity).getNextStartedActivity();
		}
		return started;
	}

	/**
	 * Clicks a view as a user can: only while it is enabled.
	 */
	public static void click(Main main, int id) {
		View view = main.findViewById(id);
		if (!view.isEnabled()) {
			throw new AssertionError("Disabled: " + main.getResources().getResourceEntryName(id));
		}
		view.performClick();
		settle(main);
	}

	public static String text(Main main, int id) {
		View view = main.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	/**
	 * What Main shows: the quote and author, its "More" links and the latest toast.
	 */
	public static String describe(Main main) {
		return "Quote:  " + text(main, R.id.quote) + "\nAuthor: " + text(main, R.id.author)
				+ "\nLinks:  " + text(main, R.id.more_author) + " | " + text(main, R.id.more_topic) + " | "
				+ text(main, R.id.more_source) + "\nToast:  " + ShadowToast.getTextOfLatestToast();
	}
}
