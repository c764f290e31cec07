package com.yl.alertor;

import android.view.View;

/**
 * Back button of the agreement page: returns to the tips.
 */
class AgreementBackListener implements View.OnClickListener {
	private final AuthorizationActivity activity;

	AgreementBackListener(AuthorizationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showAuthorizationPage();
	}
}
