package com.yl.alertor;

import android.view.View;

/**
 * Deny on the consent screen: exits the app.
 */
class DenyClickListener implements View.OnClickListener {
	private final AuthorizationActivity activity;

	DenyClickListener(AuthorizationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.new ExitAppTask().run();
	}
}
