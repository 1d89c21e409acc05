/*
 * Records an uncaught exception in a private file named stack.trace and offers to mail it on a
 * later run. The constructor captures whichever default handler is installed at that moment.
 * uncaughtException builds a text report of the exception, its direct cause and device details,
 * writes it, and then hands the crash to the captured handler. checkForErrorsAndEmail, given an
 * Activity, reads the file back, opens an e-mail chooser containing it and deletes it.
 */
package com.renlenix.quotepedia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Crash detection and error reporting.
 * Stores a custom error file on the phone, then passes the exception on to the
 * default handler.
 */
public class TopExceptionHandler implements UncaughtExceptionHandler {

	/**
	 * Used to write the report file and, through its application context, to look up package info.
	 */
	private Context context = null;
	private UncaughtExceptionHandler defaultUEH;

	public TopExceptionHandler(Context context) {
		this.context = context;
		// The handler must be created before it is installed as the default. Otherwise it would
		// capture itself and pass each crash back to itself.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		StackTraceElement[] arr = e.getStackTrace();
		// Report layout: the exception line, its stack frames indented by four spaces, a Cause
		// section, then a System Info section.
		String report = e.toString() + "\n\n";
		report += "--------- Stack trace ---------\n\n";
		for (int i = 0; i < arr.length; i++) {
			report += "    " + arr[i].toString() + "\n";
		}
		report += "\n--------- Cause ---------\n\n";
		
		// Only the immediate cause is reported; causes nested deeper are left out.
		Throwable cause = e.getCause();
		if (cause != null) {
			report += cause.toString() + "\n\n";
			arr = cause.getStackTrace();
			for (int i = 0; i < arr.length; i++) {
				report += "    " + arr[i].toString() + "\n";
			}
		}
		report += "\n--------- System Info ---------\n\n";
		report += getOtherInfo(context.getApplicationContext());

		try {
			// MODE_PRIVATE truncates any earlier file, so only the latest crash report is kept.
			FileOutputStream trace = context.openFileOutput("stack.trace",
					Context.MODE_PRIVATE);
			trace.write(report.getBytes());
			trace.close();
		} catch (IOException ioe) {
			LogUtil.e(TopExceptionHandler.class.getSimpleName(),
					"Problem writing Error File", ioe);
		}

		// Reached even when writing failed with an IOException, so the platform's usual crash
		// handling still runs.
		defaultUEH.uncaughtException(t, e);
	}

	/**
	 * Checks whether an error file exists. If so, offers to e-mail its
	 * contents (crash log and system info) and then deletes the file.
	 * 
	 * @param act
	 */
	public static void checkForErrorsAndEmail(Activity act) {    	
		// A missing file throws FileNotFoundException, which is the normal no-crash case and is
		// only logged at info level.
		try {
			String trace = "";
			BufferedReader reader = new BufferedReader(new InputStreamReader(act.openFileInput("stack.trace")));
			String line = null;
			while ((line = reader.readLine()) != null) {
				trace += line + "\n";
			}
			reader.close();

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			String subject = "Quotepedia Crash Report - " + getVersion(act);
			String body = "Quotepedia appears to have crashed at some point - sorry!\n"
					+ "Send this crash report to help me fix this issue.\n\n" 
					+ trace + "\n\n";

			sendIntent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "developer@app.example" });
			sendIntent.putExtra(Intent.EXTRA_TEXT, body);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendIntent.setType("message/rfc822");

			act.startActivity(Intent.createChooser(sendIntent, "Title:"));
			// The file is deleted right after the chooser starts, whether or not the user actually
			// sends the mail.
			act.deleteFile("stack.trace");
		} catch (FileNotFoundException fnfe) {
			LogUtil.i(TopExceptionHandler.class.getSimpleName(), 
					"No error file not found");
		} catch (IOException ioe) {
			LogUtil.e(TopExceptionHandler.class.getSimpleName(),
					"Problem checking for Error File", ioe);
		}
	}

	/**
	 * Falls back to ? when the package lookup fails.
	 */
	private static String getVersion(Context context) {
		PackageManager pm = context.getPackageManager();
		String s = "?";
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			s = pi.versionName;
		}
		catch (NameNotFoundException e) {
		}
		return s;
	}

	/**
	 * Function retrieving other various system info pertaining to errors
	 * 
	 * @param context
	 */
	private String getOtherInfo(Context context) {
		StringBuffer buffer = new StringBuffer();

		PackageManager pm = context.getPackageManager();
		try {
			// If this lookup fails, the version and package lines are left out and the rest of the
			// report still follows.
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			buffer.append("VersionName: " + pi.versionName + "\n");
			buffer.append("PackageName: " + pi.packageName + "\n");
		} catch (NameNotFoundException e) {
		}

		buffer.append("PhoneModel: " + android.os.Build.MODEL + "\n");
		buffer.append("AndroidVersion: " + android.os.Build.VERSION.RELEASE + "\n");
		buffer.append("Board: " + android.os.Build.BOARD + "\n");
		buffer.append("Brand: " + android.os.Build.BRAND + "\n");
		buffer.append("Device: " + android.os.Build.DEVICE + "\n");
		buffer.append("Display: " + android.os.Build.DISPLAY + "\n");
		buffer.append("Fingerprint: " + android.os.Build.FINGERPRINT + "\n");
		buffer.append("Host: " + android.os.Build.HOST + "\n");
		buffer.append("ID: " + android.os.Build.ID + "\n");
		buffer.append("Display: " + android.os.Build.DISPLAY + "\n");
		buffer.append("Model: " + android.os.Build.MODEL + "\n");
		buffer.append("Product: " + android.os.Build.PRODUCT + "\n");
		buffer.append("Tags: " + android.os.Build.TAGS + "\n");
		buffer.append("Time: " + android.os.Build.TIME + "\n");
		buffer.append("Type: " + android.os.Build.TYPE + "\n");
		buffer.append("User: " + android.os.Build.USER + "\n");
		
		// Free and total space on the data partition, in bytes. It is blocks times block size,
		// computed in long; for example, 4096-byte blocks and 250000 free blocks give 1024000000.
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();

		long availableMemory = availableBlocks * blockSize;
		buffer.append("AvailableMemory: " + availableMemory + "\n");

		long totalBlocks = stat.getBlockCount();
		long totalMemory = totalBlocks * blockSize;
		buffer.append("TotalMemory: " + totalMemory + "\n");
		
		return buffer.toString();
	}
}
