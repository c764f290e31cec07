/*
 * Shows a consent screen whose tip text carries two tappable phrases, and swaps the activity's
 * whole content to a web page for either document. The string currentPage records which of the
 * three screens is up. Each show method sets it, calls setContentView and then looks up that
 * layout's views again, because views from the previous layout are gone. Back presses read
 * currentPage: on the consent screen they raise a warning dialog, and on either document page they
 * rebuild the consent screen.
 */
package com.yl.alertor;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class AuthorizationActivity extends AppCompatActivity {
	Button acceptButton;
	Button denyButton;
	Button backButton;
	TextView tipsView;
	TextView titleView;
	WebView webView;
	/**
	 * Empty until onCreate shows the consent screen, then holds "auth_page", "privacyPolicy_page"
	 * or "userAgreement_page", which onKeyDown compares against.
	 */
	String currentPage = "";
	CustomAlertDialog warningDialog = null;

	final void showAuthorizationPage() {
		currentPage = "auth_page";
		setContentView(R.layout.authorization);
		acceptButton = findViewById(R.id.acceptButton);
		acceptButton.setOnClickListener(new AcceptClickListener(this));
		denyButton = findViewById(R.id.denyButton);
		denyButton.setOnClickListener(new DenyClickListener(this));
		String tipsText = getResources().getString(R.string.authorization_tips);
		String keyText = getResources().getString(R.string.authorization_tips_key1);
		String keyText2 = getResources().getString(R.string.authorization_tips_key2);
		// Each key phrase is found by its first occurrence in the tips string, and its spans cover
		// exactly that run; e.g. a 6-character phrase found at index 10 gets spans over 10 to 16.
		int start = tipsText.indexOf(keyText);
		int start2 = tipsText.indexOf(keyText2);
		SpannableString ssText = new SpannableString(tipsText);
		// Three spans share each range: a PolicyLinkSpan or AgreementLinkSpan built with this
		// activity, an 18 size whose true flag makes the unit density-independent pixels, and blue
		// text.
		ssText.setSpan(new PolicyLinkSpan(this), start, start + keyText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		AbsoluteSizeSpan ass = new AbsoluteSizeSpan(18, true);
		ssText.setSpan(ass, start, start + keyText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		ForegroundColorSpan fcs = new ForegroundColorSpan(Color.BLUE);
		ssText.setSpan(fcs, start, start + keyText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		ssText.setSpan(new AgreementLinkSpan(this), start2, start2 + keyText2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		ass = new AbsoluteSizeSpan(18, true);
		ssText.setSpan(ass, start2, start2 + keyText2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		fcs = new ForegroundColorSpan(Color.BLUE);
		ssText.setSpan(fcs, start2, start2 + keyText2.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		tipsView = findViewById(R.id.authorization_tv_tips);
		tipsView.setHighlightColor(Color.TRANSPARENT);
		// LinkMovementMethod is what lets clickable spans in a TextView react to taps; the
		// transparent highlight keeps a tapped phrase from showing a coloured background.
		tipsView.setMovementMethod(LinkMovementMethod.getInstance());
		tipsView.setText(ssText);
	}

	public void showPrivacyPolicy() {
		currentPage = "privacyPolicy_page";
		setContentView(R.layout.web);
		titleView = findViewById(R.id.web_tv_title);
		titleView.setText(R.string.privacyPolicy);
		backButton = findViewById(R.id.web_btn_back);
		ViewGroup.LayoutParams layoutParams = this.backButton.getLayoutParams();
		// Layout-param widths are raw pixels, so 120 is not scaled for screen density.
		layoutParams.width = 120;
		this.backButton.setLayoutParams(layoutParams);
		backButton.setOnClickListener(new PolicyBackListener(this));
		webView = findViewById(R.id.web_wv_content);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.setWebViewClient(new PolicyWebViewClient(this));
		webView.setWebChromeClient(new PolicyChromeClient(this));
		Configuration config = getResources().getConfiguration();
		// Only the locale's country code is checked, so a device set to Chinese with a country
		// other than "CN" gets the non-Chinese page.
		if (config.locale.getCountry().equals("CN")) {
			webView.loadUrl("http://203.0.113.10:8080" + "/alertor_policy_zh.html");
		} else {
			webView.loadUrl("http://203.0.113.10:8080" + "/alertor_policy.html");
		}
	}

	public void showUserAgreement() {
		currentPage = "userAgreement_page";
		setContentView(R.layout.web);
		titleView = findViewById(R.id.web_tv_title);
		titleView.setText(R.string.userAgreement);
		backButton = findViewById(R.id.web_btn_back);
		ViewGroup.LayoutParams layoutParams = this.backButton.getLayoutParams();
		layoutParams.width = 120;
		this.backButton.setLayoutParams(layoutParams);
		backButton.setOnClickListener(new AgreementBackListener(this));
		webView = findViewById(R.id.web_wv_content);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.setWebViewClient(new AgreementWebViewClient(this));
		webView.setWebChromeClient(new AgreementChromeClient(this));
		Configuration config = getResources().getConfiguration();
		if (config.locale.getCountry().equals("CN")) {
			webView.loadUrl("http://203.0.113.10:8080" + "/alertor_agreement_zh.html");
		} else {
			webView.loadUrl("http://203.0.113.10:8080" + "/alertor_agreement.html");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this activity with the application singleton before any content is shown;
		// ExitAppTask's exit call goes through the same singleton.
		YLApplication.getInstance().addActivity(this);
		showAuthorizationPage();
	}

	class ExitAppTask implements Runnable {
		@Override
		public void run() {
			YLApplication.getInstance().exit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On the consent screen each back press builds and shows a new warning dialog; on a
		// document page it rebuilds the consent screen. Other keys do nothing here, and false is
		// returned in every case.
		if (keyCode == KeyEvent.KEYCODE_BACK && currentPage.equals("auth_page")) {
			CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(this);
			builder.setTitle(R.string.notice);
			builder.setMessage(R.string.authorization_warn);
			builder.setPositiveButton(R.string.ok, new OkClickListener(this));
			builder.setNegativeButton(R.string.exit_app2, new ExitClickListener(this));
			warningDialog = builder.create();
			warningDialog.show();
		} else if (keyCode == KeyEvent.KEYCODE_BACK && (currentPage.equals("privacyPolicy_page") || currentPage.equals("userAgreement_page"))) {
			showAuthorizationPage();
		}
		return false;
	}
}
