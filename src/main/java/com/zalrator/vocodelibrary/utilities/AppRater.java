/*
 * Counts launches in a private preferences file and shows a three-button dialog once both a launch
 * count and a time since the first launch are reached; rating or declining stops all further
 * counting, while "Later" restarts the count.
 */
package com.zalrator.vocodelibrary.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zalrator.vocodelibrary.R;

/**
 * Asks the user for a rating once the app has been launched often enough over enough days,
 * until the user has rated or declined.
 */
public class AppRater {
	private static final String PREFERENCES = "apprater";
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	/**
	 * Counts this launch and shows the rating dialog once both thresholds are passed.
	 */
	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs.getBoolean("dontshowagain", false))
			return;

		// The stored count includes this launch, so the seventh call is the first one that can
		// prompt.
		long launchCount = prefs.getLong("launch_count", 0) + 1;
		long firstLaunch = prefs.getLong("date_firstlaunch", 0);
		// Zero marks an unset date; the first call stores the current time and every later call
		// keeps it.
		if (firstLaunch == 0)
			firstLaunch = System.currentTimeMillis();
		prefs.edit().putLong("launch_count", launchCount).putLong("date_firstlaunch", firstLaunch).commit();

		// Three days is 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, and the 24L makes the product
		// long. E.g. a count of 7 and a first launch four days ago pass both tests.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)
			showRateDialog(context, prefs);
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		String appName = context.getString(R.string.app_name);
		new AlertDialog.Builder(context)
			.setTitle("Rate " + appName)
			.setMessage("If you enjoy " + appName + ", please take a moment to rate it. Thanks for your support!")
			.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean("dontshowagain", true).commit();
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + context.getPackageName())));
				}
			})
			.setNeutralButton("Later", new DialogInterface.OnClickListener() {
				// Only the count resets; the first-launch date stays past the limit, so the dialog
				// comes back after seven more launches.
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putLong("launch_count", 0).commit();
				}
			})
			.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean("dontshowagain", true).commit();
				}
			})
			.show();
	}
}
