package com.yl.alertor;

import android.view.View;

/**
 * Back button of the policy page: returns to the tips.
 */
class PolicyBackListener implements View.OnClickListener {
	private final AuthorizationActivity activity;

	PolicyBackListener(AuthorizationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showAuthorizationPage();
	}
}
