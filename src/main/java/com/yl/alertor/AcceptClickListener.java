package com.yl.alertor;

import android.content.Intent;
import android.view.View;

/**
 * Accept on the consent screen: goes on to the sign-in splash.
 */
class AcceptClickListener implements View.OnClickListener {
	private final AuthorizationActivity activity;

	AcceptClickListener(AuthorizationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.startActivity(new Intent(activity, LoadindActivity.class));
		YLApplication.getInstance().finishActivity(activity);
		activity.finish();
	}
}
