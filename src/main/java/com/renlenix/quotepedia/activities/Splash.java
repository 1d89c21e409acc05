/*
 * Shows a splash screen for up to five seconds, then opens Main, while a second thread fetches a
 * random quote in the background. onDestroy sets a volatile flag that the timer thread polls, so
 * leaving early skips the launch of Main.
 */
package com.renlenix.quotepedia.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renlenix.quotepedia.R;
import com.renlenix.quotepedia.managers.FreebaseQuoteManagerException;
import com.renlenix.quotepedia.managers.RandomQuoteManagerFactory;
import com.renlenix.quotepedia.utils.LogUtil;
import com.renlenix.quotepedia.utils.TopExceptionHandler;

public class Splash extends Activity{
	private static final String TAG = Splash.class.getSimpleName();
	/**
	 * The time in milliseconds. The loop adds 100 per sleep, so 5000 gives at most 50 wake-ups.
	 */
	private static int SPLASH_TIME = 5000;
	/**
	 * These flags are volatile because the timer thread reads them while the UI thread writes
	 * cancelled in onDestroy.
	 */
	private volatile boolean running = true;
	private volatile boolean cancelled = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before the layout is set, so reports of errors from an earlier run are handled
		// first.
		TopExceptionHandler.checkForErrorsAndEmail(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		Button donateButton = (Button) findViewById(R.id.donate);
		donateButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				Uri uri = Uri.parse("market://search?q=pname:com.renlenix.donate");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
				// Finishing leads to onDestroy, which sets cancelled, so the timer thread ends
				// without starting Main.
				finish();
			}
		});
		// Fork off another thread to prefetch random quotes
		new Thread(){
			public void run(){
				try{
					// A failed fetch is only logged, so the splash and the later launch of Main go
					// ahead anyway.
					RandomQuoteManagerFactory.create().getNext();
				}
				catch (FreebaseQuoteManagerException e){
					LogUtil.e(TAG, "Splash couldnt get random quotes", e);
				}
			}
		}.start();
		 Thread splashTread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    while(running && (waited < SPLASH_TIME) && !cancelled) {
                        sleep(100);
                        if(running) {
                            waited += 100;
                        }
                    }
                } catch(InterruptedException e) {
                	// do nothing
                } finally {
                    running = false;
                    // This sits in finally, so the splash closes whether the wait timed out, was
                    // cancelled or was interrupted.
                    finish();
                    // Cancelled is true only after onDestroy has run, so Main opens only when the
                    // wait ran out or was interrupted.
                    if(cancelled){
                    	// do nothing
                    }
                    else{
                    	// invoke the main activity
                    	Intent i = new Intent(getApplicationContext(), Main.class);
                    	startActivity(i);
                    }
                }
            }
        };
        splashTread.start();
	}
	
	@Override 
    public void onDestroy() { 
		  // Log the task id of this activity
        LogUtil.i(TAG, "onDestroy called: " + TAG + " Taskid=" + this.getTaskId());
        // The timer thread sees this flag within one 100 ms sleep and stops waiting.
        cancelled = true;
        super.onDestroy();
    }
}
