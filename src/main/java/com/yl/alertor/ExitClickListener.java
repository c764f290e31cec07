/*
 * Dismisses the dialog it is attached to, then runs the activity's ExitAppTask directly on the
 * calling thread.
 */
package com.yl.alertor;

import android.content.DialogInterface;

/**
 * Exit in the consent warning: exits the app.
 */
class ExitClickListener implements DialogInterface.OnClickListener {
	private final AuthorizationActivity activity;

	ExitClickListener(AuthorizationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The which code is not checked, so any button given this listener exits.
		dialog.dismiss();
		activity.new ExitAppTask().run();
	}
}
