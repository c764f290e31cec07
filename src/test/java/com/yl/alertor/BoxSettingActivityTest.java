package com.yl.alertor;

import static com.yl.alertor.AlarmService.BOX;
import static com.yl.alertor.AlarmService.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The box settings, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BoxSettingActivityTest {

	/**
	 * The keys are saved before the activity is built, because the push window shown right after
	 * setup comes from them.
	 */
	private static BoxSettingActivity open() {
		ConfigUtils.saveData(BOX + "_authorization", "master");
		ConfigUtils.saveData(BOX + "_pushstate_sound", "1");
		ConfigUtils.saveData(BOX + "_forget_sound", "1");
		ConfigUtils.saveData(BOX + "_pushtime_sound", "08:30~22:00");
		// The mode "sound" matches the "_sound" suffix of the seeded keys, which the first test
		// later expects to change.
		Intent intent = new Intent().putExtra("sn", BOX).putExtra("boxname", "Front").putExtra("sound", "1")
				.putExtra("allowsend", "1").putExtra("hw", "on").putExtra("mode", "sound");
		return Robolectric.buildActivity(BoxSettingActivity.class, intent).setup().get();
	}

	private static void save(BoxSettingActivity activity, String name) {
		((EditText) activity.findViewById(R.id.new_box_name)).setText(name);
		activity.findViewById(R.id.new_name_save).performClick();
	}

	@Test
	public void theNameSwitchesAndWindowAreSavedThroughTheService() throws Exception {
		try (AlarmService service = new AlarmService()) {
			HttpUtils http = AlarmService.signIn("owner");
			// Links BOX to owner as "Front", so the service holds the name the save later changes.
			http.Command("linkdev2", new String[] { "owner", BOX, "Front" });
			// The view list key uses "owner" because signIn stored that username.
			ConfigUtils.saveData("owner_viewlist", "[{\"ItemTitle\":\"Front\",\"ItemText\":\"" + BOX + "\"}]");
			BoxSettingActivity activity = open();
			assertEquals("08:30~22:00", ((TextView) activity.findViewById(R.id.push_time)).getText().toString());

			// A name the screen rejects and an empty name each produce their own toast.
			save(activity, "Front door");
			assertEquals(activity.getString(R.string.nick_requirement), ShadowToast.getTextOfLatestToast());
			save(activity, "");
			assertEquals(activity.getString(R.string.all_empty), ShadowToast.getTextOfLatestToast());

			((TimePicker) activity.findViewById(R.id.start_time)).setHour(7);
			((TimePicker) activity.findViewById(R.id.start_time)).setMinute(15);
			((TimePicker) activity.findViewById(R.id.end_time)).setHour(21);
			((Switch) activity.findViewById(R.id.push_switch)).setChecked(false);
			((Switch) activity.findViewById(R.id.forget_switch)).setChecked(false);
			save(activity, "Garage");
			// The latest toast is still all_empty, so the save returns before the service answers,
			// and success is reported later on the main looper.
			assertEquals("the save waits for no answer", activity.getString(R.string.all_empty), ShadowToast.getTextOfLatestToast());
			waitFor(() -> activity.getString(R.string.setting_su).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("[{\"ItemTitle\":\"Garage\",\"ItemText\":\"" + BOX + "\"}]", ConfigUtils.getData("owner_viewlist"));
			assertEquals("0", ConfigUtils.getData(BOX + "_pushstate_sound"));
			assertEquals("0", ConfigUtils.getData(BOX + "_forget_sound"));
			// The start picker set to 7:15 and the end picker with only its hour set to 21 are
			// stored as HH:mm joined by '~'.
			assertEquals("07:15~21:00", ConfigUtils.getData(BOX + "_pushtime_sound"));
			assertEquals("0", ConfigUtils.getData(BOX + "_forget"));
			String[] status = http.Command_str("boxstatus", new String[] { BOX }).split("-");
			// In the service's status, sound (field 3) stays 1 while allowsend (field 4) follows
			// the push switch to 0, and field 5 holds the new window.
			assertEquals("1-0-07:15~21:00", status[3] + "-" + status[4] + "-" + status[5]);
			// linksync is retried with an empty serial list until the service's answer carries the
			// new name.
			waitFor(() -> http.Command("linksync", new String[] { "owner", "" }) && http.response.contains("Garage"));

			// A successful save opens DeviceActivity with the new name and allowsend "0", and
			// finishes the settings screen.
			Intent device = shadowOf(activity).getNextStartedActivity();
			assertEquals(DeviceActivity.class.getName(), device.getComponent().getClassName());
			assertEquals("Garage", device.getStringExtra("boxname"));
			assertEquals("0", device.getStringExtra("allowsend"));
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void backReturnsToTheBoxWithoutUnsavedSwitches() {
		BoxSettingActivity activity = open();
		((Switch) activity.findViewById(R.id.push_switch)).setChecked(false);
		activity.findViewById(R.id.name_back).performClick();
		Intent device = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeviceActivity.class.getName(), device.getComponent().getClassName());
		// allowsend is still the intent's "1" although the push switch was unchecked, because
		// nothing was saved.
		assertEquals("1", device.getStringExtra("allowsend"));
		assertTrue(activity.isFinishing());
	}
}
