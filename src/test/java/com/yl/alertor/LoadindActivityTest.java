/*
 * Runs the splash activity, which signs in by itself, opens the box list and finishes. With a
 * phone number set, the first run registers "<number>_ylalertor", sets the JPush alias and
 * baseurl, and shows the first-use toast. A second run logs in again with a new token and shows no
 * toast. With no service running, the run ends after three toasts, the last being the network
 * error followed by the exiting text.
 */
package com.yl.alertor;

import static com.yl.alertor.AlarmService.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import cn.jpush.android.api.JPushInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The sign-in splash, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoadindActivityTest {

	private static String text(int id) {
		return YLApplication.getInstance().getString(id);
	}

	/**
	 * Polls with peek, which leaves the started intent queued, and then takes it. The splash must
	 * already be finishing by then.
	 */
	private static Intent signInAndWait() throws InterruptedException {
		LoadindActivity activity = Robolectric.setupActivity(LoadindActivity.class);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void aFirstRunRegistersAndOpensTheBoxListAndALaterRunLogsStraightIn() throws Exception {
		shadowOf(YLApplication.getInstance().getSystemService(TelephonyManager.class)).setLine1Number("13800000000");
		try (AlarmService service = new AlarmService()) {
			Intent next = signInAndWait();
			assertEquals(SmartwifiActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("13800000000_ylalertor", ConfigUtils.getData("username"));
			assertEquals("13800000000_ylalertor", JPushInterface.getAlias());
			assertEquals(AlarmService.BASE_URL, ConfigUtils.getData("baseurl"));
			assertTrue(ShadowToast.showedToast(text(R.string.first_use)));

			String token = ConfigUtils.getData("access_token");
			ShadowToast.reset();
			next = signInAndWait();
			assertEquals(SmartwifiActivity.class.getName(), next.getComponent().getClassName());
			// A changed token proves a fresh login rather than reuse of the stored token.
			assertNotEquals(token, ConfigUtils.getData("access_token"));
			assertFalse(ShadowToast.showedToast(text(R.string.first_use)));
		}
	}

	@Test
	public void withTheServiceDownItRetriesOnceThenShowsTheErrorAndExits() throws Exception {
		// No AlarmService is started here, so every request fails.
		LoadindActivity activity = Robolectric.setupActivity(LoadindActivity.class);
		waitFor(activity::isFinishing);
		assertEquals(3, ShadowToast.shownToastCount());
		// The last toast joins network_error and exiting with a newline and a run of indenting
		// spaces.
		assertEquals(text(R.string.network_error) + "\n       " + text(R.string.exiting), ShadowToast.getTextOfLatestToast());
	}
}
