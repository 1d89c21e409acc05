/*
 * Records the WebView user agent string once at process start and serves it statically through
 * getUserAgent. The same startup also installs a handler for uncaught exceptions on every thread.
 */
package com.renlenix.quotepedia;

import android.app.Application;
import android.webkit.WebView;

import com.renlenix.quotepedia.utils.TopExceptionHandler;

public class QuotesApplication extends Application
{

    /**
     * getUserAgent returns this value until onCreate replaces it, so callers that run earlier get
     * this initial string.
     */
    private static String userAgent = "tst";

    @Override
    public void onCreate()
    {
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(
                this));

        final WebView webView = new WebView(getApplicationContext());

        userAgent = webView.getSettings().getUserAgentString();
        // The WebView exists only to read its default settings, so it is destroyed right away to
        // free its resources.
        webView.destroy();
    }

    @Override
    public void onTerminate()
    {
    }

    public static String getUserAgent()
    {
        return userAgent;
    }

}
