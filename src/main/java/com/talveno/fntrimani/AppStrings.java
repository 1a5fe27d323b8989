/*
 * Looks up a screen's display label through the package manager, using the class names listed in
 * the app's resources.
 */
package com.talveno.fntrimani;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class AppStrings {

	private AppStrings() {
	}

	/**
	 * The label of the activity at activityIndex of R.array.activity_000_classes, or the app's
	 * name when the index names no activity.
	 */
	public static String getName(Context context, int activityIndex) {
		PackageManager pm = context.getPackageManager();
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		// A negative or too large index skips the lookup; a listed class that the package manager
		// cannot find is logged and also falls back to the app's label.
		if (activityIndex >= 0 && activityIndex < classNames.length) {
			try {
				// Array entries are relative to the package, which is prefixed with a dot to form
				// the full class name.
				ComponentName component = new ComponentName(context.getPackageName(), 
					context.getPackageName() + "." + classNames[activityIndex]);
				return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
