package com.yl.alertor;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * The privacy-policy link in the tips: shows the policy page.
 */
class PolicyLinkSpan extends ClickableSpan {
	private final AuthorizationActivity activity;

	PolicyLinkSpan(AuthorizationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View widget) {
		activity.showPrivacyPolicy();
	}
}
