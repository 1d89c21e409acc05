/*
 * Refreshes the home-screen widget with one quote on a background thread. On creation the service
 * starts a thread that first shows a loading message with refresh disabled. The thread then
 * fetches a random quote unless the static quote field already holds one, shows that quote or a ?
 * placeholder, clears the field and stops the service. setView rebuilds the whole RemoteViews each
 * time and pushes it to every instance of QuoteWidget.
 */
package com.renlenix.quotepedia.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.renlenix.quotepedia.R;
import com.renlenix.quotepedia.activities.Main;
import com.renlenix.quotepedia.managers.FreebaseQuoteManagerException;
import com.renlenix.quotepedia.managers.QuoteManager;
import com.renlenix.quotepedia.managers.RandomQuoteManagerFactory;
import com.renlenix.quotepedia.pojo.Quote;
import com.renlenix.quotepedia.utils.LogUtil;

public class WidgetUpdaterService extends Service {

	private static String TAG = WidgetUpdaterService.class.getSimpleName();
	
	/**
	 * A quote stored here before the thread runs is shown instead of a random one; the thread
	 * resets the field to null after each update.
	 */
	public static Quote quote = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		// The fetch runs off the main thread. Because work starts in onCreate, a start request
		// that arrives while the service is still alive does not start a second thread.
		new FetchAndSetThread().start();
	}
	
	private class FetchAndSetThread extends Thread {
		@Override
		public void run() {
			LogUtil.i(TAG, TAG + " called.");
			
			// update widget with loading screen
			setView(getQuote("Loading...", "Please wait."), false, false);
			
			if (WidgetUpdaterService.quote == null)
				WidgetUpdaterService.quote = getRandomQuote();
			
			if (WidgetUpdaterService.quote != null) {
				setView(WidgetUpdaterService.quote, true, true);
			} else {
				LogUtil.e(TAG, "Null random quote returned in widget");
				// Passing false for link keeps the placeholder from carrying a quote id, while
				// refresh stays enabled so the user can retry.
				setView(getQuote("?", ""), false, true);
			}
			
			WidgetUpdaterService.quote = null;
			
			// Ends the service once the widget shows its final view.
			stopSelf();
		}
	}
	
	private Quote getQuote(String author, String text) {
		Quote q = new Quote();
		q.setAuthorName(author);
		q.setText(text);
		return q;
	}

	private void setView(Quote r, boolean link, boolean enableRefresh) {
		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget);
		
		// Attached to the refresh button only while refresh is disabled.
		PendingIntent emptyPendingIntent = 
			PendingIntent.getActivity(this, 0, null, 0);
		
		remoteViews.setTextViewText(R.id.author, r.getAuthorName());
		remoteViews.setTextViewText(R.id.text, r.getText());
		
		if (enableRefresh) {
			Intent active = new Intent(this, QuoteWidget.class);
			active.setAction(QuoteWidget.ACTION_REFRESH);
			PendingIntent actionPendingIntent = 
				PendingIntent.getBroadcast(this, 0, active, 0);
			remoteViews.setOnClickPendingIntent(R.id.refresh, actionPendingIntent);
			remoteViews.setImageViewResource(R.id.refresh, R.drawable.refresh);
		} else {
			remoteViews.setOnClickPendingIntent(R.id.refresh, emptyPendingIntent);
			remoteViews.setImageViewResource(R.id.refresh, R.drawable.refresh_disabled);
		}
		
		Intent mainIntent = new Intent(this, Main.class);
		mainIntent.setAction(QuoteWidget.ACTION_CLICK);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (link) {
			// Only a real quote adds its id as the quoteId extra.
			mainIntent.putExtra("quoteId", r.getId());
		}
		PendingIntent quotePendingIntent = PendingIntent
		    .getActivity(this, 0, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.quote, quotePendingIntent);
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);  
		ComponentName thisWidget = new ComponentName(this, QuoteWidget.class);
		appWidgetManager.updateAppWidget(thisWidget, remoteViews);
	}
	
	/**
	 * Returns null when the manager throws its checked exception; the thread then shows the ?
	 * placeholder.
	 */
	private Quote getRandomQuote() {
		QuoteManager qm = RandomQuoteManagerFactory.create();
		Quote r = null;
		try {
			r = qm.getRandom();
		} catch (FreebaseQuoteManagerException e) {
			LogUtil.e(TAG, "Problem fetching random quote from widget", e);
		}
		return r;
	}
	
}
