package com.yl.alertor;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Opens a link that asks for a new window in the privacy-policy page's own web view.
 */
class PolicyChromeClient extends WebChromeClient {

	PolicyChromeClient(AuthorizationActivity activity) {
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		String url = view.getHitTestResult().getExtra();
		if (url != null) {
			view.loadUrl(url);
		}
		return false;
	}
}
