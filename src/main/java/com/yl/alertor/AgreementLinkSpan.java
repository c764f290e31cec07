package com.yl.alertor;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * The user-agreement link in the tips: shows the agreement page.
 */
class AgreementLinkSpan extends ClickableSpan {
	private final AuthorizationActivity activity;

	AgreementLinkSpan(AuthorizationActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View widget) {
		activity.showUserAgreement();
	}
}
