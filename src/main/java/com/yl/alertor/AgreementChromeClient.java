package com.yl.alertor;

/**
 * Opens a link that asks for a new window in the user-agreement page's own web view.
 */
class AgreementChromeClient extends PolicyChromeClient {

	AgreementChromeClient(AuthorizationActivity activity) {
		super(activity);
	}
}
