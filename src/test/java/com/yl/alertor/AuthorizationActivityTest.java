/*
 * Drives AuthorizationActivity under Robolectric without a network. Links in the tips are clicked
 * by calling the first span of a given class directly. Pages are checked by the web view's last
 * loaded URL, and back is sent as a key down and up pair. The tests cover the default and zh-rCN
 * page addresses, leaving a page by its button and by the back key, accept starting
 * LoadindActivity, the warning dialog's two buttons and deny.
 */
package com.yl.alertor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The consent screen. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizationActivityTest {

	/**
	 * A span is clicked by calling its onClick with the tips view as the widget; if the tips hold
	 * no span of that class, index 0 throws ArrayIndexOutOfBoundsException.
	 */
	private static void clickLink(AuthorizationActivity activity, Class<?> span) {
		TextView tips = activity.findViewById(R.id.authorization_tv_tips);
		Spanned text = (Spanned) tips.getText();
		((android.text.style.ClickableSpan) text.getSpans(0, text.length(), span)[0]).onClick(tips);
	}

	private static String loadedUrl(AuthorizationActivity activity) {
		// The shadow records the URL passed to loadUrl without fetching it.
		return shadowOf((WebView) activity.findViewById(R.id.web_wv_content)).getLastLoadedUrl();
	}

	/**
	 * An activity's default key handling acts on back at the up event that follows a tracked down,
	 * so both events are sent.
	 */
	private static void pressBack(AuthorizationActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void linksOpenTheirPagesAndBackReturnsToTheTips() {
		AuthorizationActivity activity = Robolectric.setupActivity(AuthorizationActivity.class);
		clickLink(activity, PolicyLinkSpan.class);
		assertEquals("http://203.0.113.10:8080/alertor_policy.html", loadedUrl(activity));
		activity.findViewById(R.id.web_btn_back).performClick();
		// The tips view being found again means the content was switched back from the web page.
		assertNotNull(activity.findViewById(R.id.authorization_tv_tips));

		clickLink(activity, AgreementLinkSpan.class);
		assertEquals("http://203.0.113.10:8080/alertor_agreement.html", loadedUrl(activity));
		// Back on a web page returns to the tips instead of raising the warning or finishing.
		pressBack(activity);
		assertNotNull(activity.findViewById(R.id.authorization_tv_tips));
		assertFalse(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void aChineseLocaleGetsTheChinesePages() {
		AuthorizationActivity activity = Robolectric.setupActivity(AuthorizationActivity.class);
		clickLink(activity, PolicyLinkSpan.class);
		assertEquals("http://203.0.113.10:8080/alertor_policy_zh.html", loadedUrl(activity));
		activity.findViewById(R.id.web_btn_back).performClick();
		clickLink(activity, AgreementLinkSpan.class);
		assertEquals("http://203.0.113.10:8080/alertor_agreement_zh.html", loadedUrl(activity));
	}

	@Test
	public void acceptGoesOnToSignIn() {
		AuthorizationActivity activity = Robolectric.setupActivity(AuthorizationActivity.class);
		activity.findViewById(R.id.acceptButton).performClick();
		// Robolectric records the started intent instead of launching it.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoadindActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backWarnsThenOkStaysAndExitCloses() {
		AuthorizationActivity activity = Robolectric.setupActivity(AuthorizationActivity.class);
		pressBack(activity);
		// The latest dialog is the warning that back raised on the tips.
		CustomAlertDialog warning = (CustomAlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		// Here the positive button keeps the user on the tips: the warning closes and the activity
		// stays.
		warning.findViewById(R.id.dialog_positive).performClick();
		assertFalse(warning.isShowing());
		assertFalse(activity.isFinishing());

		pressBack(activity);
		// A second back raises a fresh dialog, whose negative button must carry the exit_app2
		// label.
		warning = (CustomAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.exit_app2),
				((TextView) warning.findViewById(R.id.dialog_negative)).getText().toString());
		warning.findViewById(R.id.dialog_negative).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void denyExits() {
		AuthorizationActivity activity = Robolectric.setupActivity(AuthorizationActivity.class);
		activity.findViewById(R.id.denyButton).performClick();
		assertTrue(activity.isFinishing());
	}
}
