/*
 * Broadcasts push intents to the app's registered receivers and checks their effects.
 * ShadowMediaPlayer records every player that gets created, so played() can tell which sound, if
 * any, a message started. "zh_CN" gives alert_cn, any other locale or none gives alert_other, and
 * "sound" "0" gives none. The tests also cover token storage, cancelling an opened notification,
 * opening MessageActivity, and the update sent on a locale change.
 */
package com.yl.alertor;

import static com.yl.alertor.AlarmService.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The Huawei and JPush receivers, as the manifest registers them. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiversTest {

	private final Application app = YLApplication.getInstance();
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void recordPlayers() {
		// Gives every data source a 500 ms duration with no preparation delay so players can be
		// built for any uri, and collects each new player's shadow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	private void send(Intent intent) {
		// sendBroadcast only queues the intent; idling the main looper runs the receivers before
		// send returns.
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends the message and answers the alert sound that it started, or null. */
	private DataSource played(Intent intent) {
		players.clear();
		send(intent);
		// Only the first player created is inspected.
		return players.isEmpty() ? null : players.get(0).getDataSource();
	}

	private DataSource sound(int id) {
		// Builds the android.resource uri by numeric id, which must match the form the receiver
		// uses for the two DataSources to be equal.
		return DataSource.toDataSource(app, Uri.parse("android.resource://com.yl.alertor/" + id));
	}

	private static Intent huaweiMessage(String json) {
		return new Intent("com.huawei.android.push.intent.RECEIVE").putExtra("msg_data", json.getBytes(StandardCharsets.UTF_8));
	}

	private static Intent jpushMessage(String json) {
		Intent intent = new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED").putExtra("cn.jpush.android.ALERT", "door");
		// A null json omits the EXTRA entry entirely, rather than sending an empty value.
		return json == null ? intent : intent.putExtra("cn.jpush.android.EXTRA", json);
	}

	@Test
	public void huaweiMessagesPlayTheLocaleSoundAndTokensAreStored() {
		assertEquals(sound(R.raw.alert_cn), played(huaweiMessage("{\"local\":\"zh_CN\",\"sound\":\"1\"}")));
		assertEquals(sound(R.raw.alert_other), played(huaweiMessage("{\"local\":\"en_US\",\"sound\":\"1\"}")));
		assertEquals(null, played(huaweiMessage("{\"local\":\"zh_CN\",\"sound\":\"0\"}")));

		// Registration must store the token and clear "firstsync" to "".
		ConfigUtils.saveData("firstsync", "true");
		send(new Intent("com.huawei.android.push.intent.REGISTRATION").putExtra("device_token", "tok-1".getBytes(StandardCharsets.UTF_8)));
		assertEquals("tok-1", ConfigUtils.getData("huawei_push_token"));
		assertEquals("", ConfigUtils.getData("firstsync"));
	}

	@Test
	public void anOpenedHuaweiNotificationIsCancelled() {
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// Posts notification 7 so that the CLICK carrying pushNotifyId 7 has something to cancel,
		// leaving no notifications.
		notifications.notify(7, new Notification());
		send(new Intent("com.huawei.android.push.intent.CLICK").putExtra("pushNotifyId", 7));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void jpushNotificationsPlayTheLocaleSound() {
		assertEquals(sound(R.raw.alert_cn), played(jpushMessage("{\"local\":\"zh_CN\",\"sound\":\"1\"}")));
		assertEquals(null, played(jpushMessage("{\"local\":\"en_US\",\"sound\":\"0\"}")));
		// A JPush message without EXTRA still plays a sound, and it uses alert_other.
		assertEquals(sound(R.raw.alert_other), played(jpushMessage(null)));
	}

	@Test
	public void anOpenedJpushNotificationShowsTheMessage() {
		send(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
				.putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", "Front door")
				.putExtra("cn.jpush.android.ALERT", "The door was opened"));
		// The receiver starts MessageActivity from the application, and that same intent is then
		// used to build the activity.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
		MessageActivity message = Robolectric.buildActivity(MessageActivity.class, opened).setup().get();
		assertEquals("Front door", ((TextView) message.findViewById(R.id.message_title)).getText().toString());
		assertEquals("The door was opened", ((TextView) message.findViewById(R.id.message_text)).getText().toString());
		message.findViewById(R.id.message_back).performClick();
		assertTrue(message.isFinishing());
	}

	@Test
	public void aLocaleChangeSendsUpdateForTheStoredUser() throws Exception {
		try (AlarmService service = new AlarmService()) {
			// The password is first changed away from "owner". Polling login with "owner" until it
			// succeeds shows that the locale broadcast sent an update setting the password back.
			AlarmService.signIn("owner").Command("update", new String[] { "changed" });
			send(new Intent("android.intent.action.LOCALE_CHANGED"));
			HttpUtils http = new HttpUtils(app);
			waitFor(() -> http.Command("login", new String[] { "owner", "owner" }));
		}
	}
}
