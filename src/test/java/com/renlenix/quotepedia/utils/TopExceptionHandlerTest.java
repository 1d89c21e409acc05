/*
 * Tests the handler for uncaught exceptions. A thread that dies of one must leave stack.trace in
 * the app's files directory. The next start of Main, and then of Splash, must offer that trace in
 * a mail chooser and delete the file.
 */
package com.renlenix.quotepedia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renlenix.quotepedia.MainScreen;
import com.renlenix.quotepedia.activities.Splash;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TopExceptionHandlerTest {

	private final File trace = new File(RuntimeEnvironment.getApplication().getFilesDir(), "stack.trace");

	/**
	 * A thread dies of an exception that nothing catches.
	 */
	private void crash() throws InterruptedException {
		// The exception escapes run, so the thread's uncaught-exception handler runs before join
		// returns and the file can be checked at once.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		thread.start();
		thread.join();
		assertTrue(trace.exists());
	}

	private void assertReportMailed(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("java.lang.IllegalStateException: boom"));
		// The file is gone once the report is offered, which is why a second crash is needed
		// before the Splash check.
		assertFalse(trace.exists());
	}

	@Test
	public void aCrashIsOfferedByMailAtTheNextStartOfMainAndOfSplash() throws Exception {
		crash();
		assertReportMailed(shadowOf(MainScreen.start(new Intent()).get()).getNextStartedActivity());

		crash();
		assertReportMailed(shadowOf(Robolectric.buildActivity(Splash.class).setup().get()).getNextStartedActivity());
	}
}
