package com.yl.alertor;

/**
 * Keeps the links of the user-agreement page inside its web view.
 */
class AgreementWebViewClient extends PolicyWebViewClient {

	AgreementWebViewClient(AuthorizationActivity activity) {
		super(activity);
	}
}
