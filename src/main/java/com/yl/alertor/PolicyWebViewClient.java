package com.yl.alertor;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the links of the privacy-policy page inside its web view.
 */
class PolicyWebViewClient extends WebViewClient {

	PolicyWebViewClient(AuthorizationActivity activity) {
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}
}
