/*
 * Opens LogActivity for BOX, linked to "owner", and waits until the list adapter shows the
 * service's three records. Deleting by long-press, by the remove button and by menu item 1 must
 * each reach the service. records() confirms this by counting records through a separate getlog
 * call, independent of the screen. A slave's long-press is refused, and re-running the load task
 * must still end with three rows.
 */
package com.yl.alertor;

import static com.yl.alertor.AlarmService.BOX;
import static com.yl.alertor.AlarmService.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The log, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

	/**
	 * Hands the activity back through a one-element array because the method returns the list. It
	 * polls because the records load asynchronously and the adapter is null until they arrive.
	 */
	private static ListView open(AlarmService service, String authorization, LogActivity[] activity) throws Exception {
		AlarmService.signIn("owner").Command("linkdev", new String[] { "owner", BOX });
		ConfigUtils.saveData(BOX + "_authorization", authorization);
		activity[0] = Robolectric.buildActivity(LogActivity.class, new Intent().putExtra("sn", BOX).putExtra("boxname", "Front")).setup().get();
		ListView list = activity[0].findViewById(R.id.LogList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		return list;
	}

	/**
	 * Uses a new client so the count comes from the service rather than from the adapter.
	 */
	private static int records() throws Exception {
		HttpUtils http = new HttpUtils(YLApplication.getInstance());
		http.Command("getlog", new String[] { BOX });
		return new JSONObject(http._unlockLog).getJSONArray("message").length();
	}

	@Test
	public void listsTheRecordsAndRemovesThemThroughTheService() throws Exception {
		try (AlarmService service = new AlarmService()) {
			LogActivity[] activity = new LogActivity[1];
			ListView list = open(service, "master", activity);
			// Each row map holds a drawable id under "LogImage": row 0 shows status_on and row 1
			// shows status_off.
			assertEquals(R.drawable.status_on, ((Map<?, ?>) list.getAdapter().getItem(0)).get("LogImage"));
			assertEquals(R.drawable.status_off, ((Map<?, ?>) list.getAdapter().getItem(1)).get("LogImage"));

			// Long-pressing row 1 and confirming removes it, after which the former third row,
			// shown with status_on, moves up to row 1.
			list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
			waitFor(() -> list.getAdapter().getCount() == 2);
			assertEquals(R.drawable.status_on, ((Map<?, ?>) list.getAdapter().getItem(1)).get("LogImage"));
			assertEquals(2, records());

			activity[0].findViewById(R.id.log_remove).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog2_positive).performClick();
			waitFor(() -> list.getAdapter().getCount() == 1);
			assertEquals(1, records());

			// Menu item 1 removes the remaining record, and the test waits until its dialog
			// closes.
			shadowOf(activity[0]).clickMenuItem(1);
			waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
			assertEquals(0, records());
		}
	}

	@Test
	public void aReloadTellsTheListOfEachChange() throws Exception {
		try (AlarmService service = new AlarmService()) {
			LogActivity[] activity = new LogActivity[1];
			ListView list = open(service, "master", activity);
			// getLogTask is an inner class, so it is built through the activity instance. Laying
			// the list out one pixel taller makes ListView check its adapter, which throws if the
			// reload changed the contents without notifying the list.
			activity[0].new getLogTask(activity[0]).execute();
			list.layout(0, 0, list.getWidth(), list.getHeight() + 1);
			waitFor(() -> list.getAdapter().getCount() == 3);
		}
	}

	@Test
	public void aSlaveGetsNoDeleteDialog() throws Exception {
		try (AlarmService service = new AlarmService()) {
			ListView list = open(service, "slave", new LogActivity[1]);
			// Returning false means the long-press is not consumed and no delete dialog opens.
			assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		}
	}
}
