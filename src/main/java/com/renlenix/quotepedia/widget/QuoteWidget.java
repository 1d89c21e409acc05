/*
 * Widget provider that starts WidgetUpdaterService whenever the system requests an update or a
 * broadcast with the refresh action arrives.
 */
package com.renlenix.quotepedia.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class QuoteWidget extends AppWidgetProvider {

	public static String ACTION_REFRESH = "refresh";
	public static String ACTION_CLICK = "clicked";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		runService(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(ACTION_REFRESH)) {
			runService(context);
		}
		// The base class still receives every intent, including refresh, so standard widget
		// callbacks such as onUpdate are still dispatched.
		super.onReceive(context, intent);
	}

	private void runService(Context context) {
		Intent i = new Intent(context, WidgetUpdaterService.class);
		context.startService(i);
	}
}
