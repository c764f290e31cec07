package com.yl.alertor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, as strings in its SharedPreferences.
 */
public class ConfigUtils {

	private static final String PREFS_NAME = "config";

	private static SharedPreferences prefs() {
		return YLApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * @return the stored value, or "" when the key has none
	 */
	public static String getData(String key) {
		return prefs().getString(key, "");
	}

	public static void saveData(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}
}
