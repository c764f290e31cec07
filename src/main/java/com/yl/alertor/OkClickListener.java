package com.yl.alertor;

import android.content.DialogInterface;

/**
 * OK in the consent warning: closes the warning and stays on the tips.
 */
class OkClickListener implements DialogInterface.OnClickListener {
	private final AuthorizationActivity activity;

	OkClickListener(AuthorizationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.warningDialog.dismiss();
	}
}
