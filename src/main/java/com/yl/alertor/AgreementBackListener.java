package com.yl.alertor;

/**
 * Back button of the agreement page: returns to the tips.
 */
class AgreementBackListener extends PolicyBackListener {

	AgreementBackListener(AuthorizationActivity activity) {
		super(activity);
	}
}
