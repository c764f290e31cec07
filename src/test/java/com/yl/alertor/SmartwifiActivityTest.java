/*
 * Opens the box list against a local AlarmService and waits for its adapter to hold the synced
 * boxes. The first test links one box to "friend" and grants it to "owner", then links BOX to
 * "owner". It checks the list saved under "owner_viewlist", each box's stored authorization, and
 * the extras a tap passes to DeviceActivity. The second test unlinks a box after the list has
 * loaded, so a tap shows the unlinked toast and opens nothing.
 */
package com.yl.alertor;

import static com.yl.alertor.AlarmService.BOX;
import static com.yl.alertor.AlarmService.OTHER_BOX;
import static com.yl.alertor.AlarmService.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The box list, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SmartwifiActivityTest {

	/**
	 * Polls because the list fills only after the asynchronous sync.
	 */
	private static ListView syncedList(SmartwifiActivity activity, int count) throws InterruptedException {
		ListView list = activity.findViewById(R.id.box_list);
		waitFor(() -> list.getAdapter().getCount() == count);
		return list;
	}

	@Test
	public void listsOwnAndGrantedBoxesAndATapOpensTheBox() throws Exception {
		try (AlarmService service = new AlarmService()) {
			// "owner" must exist before the grant, which otherwise fails with "user not exists".
			// The last signIn then leaves "owner" as the account the list loads for.
			AlarmService.signIn("owner");
			HttpUtils friend = AlarmService.signIn("friend");
			friend.Command("linkdev", new String[] { "friend", OTHER_BOX });
			friend.Command("grant", new String[] { "owner", OTHER_BOX, "Garage", "friend", "" });
			AlarmService.signIn("owner").Command("linkdev2", new String[] { "owner", BOX, "Front" });

			SmartwifiActivity activity = Robolectric.setupActivity(SmartwifiActivity.class);
			ListView list = syncedList(activity, 2);
			// The granted box comes first, and each row stores the nickname as ItemTitle and the
			// serial as ItemText.
			assertEquals("[{\"ItemTitle\":\"Garage\",\"ItemText\":\"" + OTHER_BOX + "\"},{\"ItemTitle\":\"Front\",\"ItemText\":\""
					+ BOX + "\"}]", ConfigUtils.getData("owner_viewlist"));
			assertEquals("master", ConfigUtils.getData(BOX + "_authorization"));
			assertEquals("slave", ConfigUtils.getData(OTHER_BOX + "_authorization"));

			// Position 0 is the granted box; the tap waits on the service before starting
			// anything, so the start is polled.
			list.performItemClick(null, 0, 0);
			waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
			Intent box = shadowOf(activity).getNextStartedActivity();
			assertEquals(DeviceActivity.class.getName(), box.getComponent().getClassName());
			assertEquals(OTHER_BOX, box.getStringExtra("sn"));
			assertEquals("Garage", box.getStringExtra("boxname"));
			assertEquals("1", box.getStringExtra("sound"));
			assertEquals("1", box.getStringExtra("allowsend"));
			// "hw" arrives as "off" here, unlike the "on" that DeviceActivityTest passes in by
			// hand.
			assertEquals("off", box.getStringExtra("hw"));
		}
	}

	@Test
	public void aBoxThatTheServiceNoLongerLinksShowsAToast() throws Exception {
		try (AlarmService service = new AlarmService()) {
			HttpUtils http = AlarmService.signIn("owner");
			http.Command("linkdev", new String[] { "owner", BOX });
			SmartwifiActivity activity = Robolectric.setupActivity(SmartwifiActivity.class);
			ListView list = syncedList(activity, 1);
			// Unlinking after the load leaves the row on screen while the service no longer links
			// the box.
			http.Command("delinkdev", new String[] { "owner", BOX });

			list.performItemClick(null, 0, 0);
			String unlinked = activity.getString(R.string.unlinked);
			waitFor(() -> unlinked.equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}
}
