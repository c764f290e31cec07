package com.yl.alertor;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the open activities so that the app can close them all at once.
 */
public class YLApplication extends Application {

	private static YLApplication instance;
	private final List<Activity> activityList = new ArrayList<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static YLApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * Drops the activity from the list; the caller finishes it.
	 */
	public void finishActivity(Activity activity) {
		activityList.remove(activity);
	}

	/**
	 * Finishes every listed activity.
	 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}
}
