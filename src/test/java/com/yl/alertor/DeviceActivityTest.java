/*
 * Drives DeviceActivity under Robolectric against a local AlarmService. Each mode icon is checked
 * to change only after the service answers, then to ask for confirmation, then to store its sound
 * and mute pair on the service. The key background is checked to follow state reports, and the
 * authorize button to build a QR code whose four dash-joined parts decrypt to version, serial,
 * user and server time. A slave is checked to see neither the QR button nor the modes. Tests that
 * need the service link BOX to "owner" first, and each test ends its controller through pause,
 * stop and destroy.
 */
package com.yl.alertor;

import static com.yl.alertor.AlarmService.BOX;
import static com.yl.alertor.AlarmService.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The box screen, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

	/**
	 * Stores the box's authorization under "<sn>_authorization" before the activity exists, so the
	 * value is in place when setup builds the screen. The extras match the ones a box-list tap
	 * passes. setup() runs create, start and resume, so callers get a visible activity.
	 */
	private static ActivityController<DeviceActivity> open(String authorization) {
		ConfigUtils.saveData(BOX + "_authorization", authorization);
		Intent intent = new Intent().putExtra("sn", BOX).putExtra("boxname", "Front")
				.putExtra("sound", "1").putExtra("allowsend", "1").putExtra("hw", "on");
		return Robolectric.buildActivity(DeviceActivity.class, intent).setup();
	}

	/**
	 * Answers the resource id that Robolectric recorded when the drawable was loaded, so icon and
	 * background checks can compare against R.drawable constants.
	 */
	private static int shown(android.graphics.drawable.Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	@Test
	public void modesSendTheirSettingsAndTheKeyFollowsTheBoxState() throws Exception {
		// try-with-resources closes the service even when an assertion fails, so the next test
		// starts from a fresh one.
		try (AlarmService service = new AlarmService()) {
			HttpUtils http = AlarmService.signIn("owner");
			http.Command("linkdev", new String[] { "owner", BOX });
			// Gives the screen a starting sound and mute state before it opens.
			ConfigUtils.saveData(BOX + "_pushstate_sound", "1");
			ConfigUtils.saveData(BOX + "_pushstate_mute", "0");
			ActivityController<DeviceActivity> controller = open("master");
			DeviceActivity activity = controller.get();

			// Each row holds the icon id, the pressed drawable it must end on, the confirmation
			// text, and the expected "sound-mute" pair. Alert mode, for example, must leave "2-1"
			// and the final sound mode restores "1-1".
			Object[][] modes = {
					{ R.id.alert_mode, R.drawable.absent_pressed, R.string.switch_to_alert_mode, "2-1" },
					{ R.id.mute_mode, R.drawable.mute_pressed, R.string.switch_to_mute_mode, "0-0" },
					{ R.id.quiet_mode, R.drawable.donotdisturb_pressed, R.string.switch_to_quiet_mode, "0-0" },
					{ R.id.sound_mode, R.drawable.liveing_pressed, R.string.switch_to_sound_mode, "1-1" } };
			for (Object[] mode : modes) {
				ImageView icon = activity.findViewById((Integer) mode[0]);
				icon.performClick();
				// Checking right after the click shows the icon is not switched synchronously;
				// waitFor then polls until the service's answer sets the pressed drawable.
				assertNotEquals("the click waits for no answer", mode[1], shown(icon.getDrawable()));
				waitFor(() -> mode[1].equals(shown(icon.getDrawable())));
				CustomAlertDialog confirm = (CustomAlertDialog) ShadowDialog.getLatestDialog();
				assertEquals(activity.getString((Integer) mode[2]),
						((TextView) confirm.findViewById(R.id.dialog_message)).getText().toString());
				confirm.findViewById(R.id.dialog_positive).performClick();
				assertFalse(confirm.isShowing());
				// boxstatus is split on '-', so indexes 3 and 4 are the two mode values the
				// confirmation sent; after sound mode they join to "1-1".
				String[] status = http.Command_str("boxstatus", new String[] { BOX }).split("-");
				assertEquals(mode[3], status[3] + "-" + status[4]);
			}

			View key = activity.findViewById(R.id.device_op);
			// Each report changes the box state on the service, and the key background is polled
			// because the screen picks up the change asynchronously.
			service.report(BOX, "state", "open");
			waitFor(() -> shown(key.getBackground()) == R.drawable.key_on);
			service.report(BOX, "state", "offline");
			waitFor(() -> shown(key.getBackground()) == R.drawable.key_offline);
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void theQrCodeHoldsTheEncryptedVersionSerialUserAndServerTime() throws Exception {
		try (AlarmService service = new AlarmService()) {
			AlarmService.signIn("owner").Command("linkdev", new String[] { "owner", BOX });
			ActivityController<DeviceActivity> controller = open("master");
			controller.get().findViewById(R.id.accredit_device).performClick();
			// A null dialog right after the click shows that the QR dialog waits for the service's
			// answer.
			assertNull("the click waits for no answer", ShadowDialog.getLatestDialog());
			waitFor(() -> ShadowDialog.getLatestDialog() != null);
			CustomAlertDialog3 dialog = (CustomAlertDialog3) ShadowDialog.getLatestDialog();
			Bitmap image = ((BitmapDrawable) dialog.findViewById(R.id.iv_qr_image).getBackground()).getBitmap();
			int[] pixels = new int[image.getWidth() * image.getHeight()];
			image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();

			String[] parts = text.split("-");
			assertEquals(4, parts.length);
			// Every field must decrypt under this fixed DES key: it is decoded from Base64,
			// decrypted, then read as UTF-8.
			byte[] key = Base64.decode("5SVXYXMjOG0=", Base64.DEFAULT);
			String[] plain = new String[4];
			for (int i = 0; i < 4; i++) {
				plain[i] = new String(AlarmService.des(Cipher.DECRYPT_MODE, key, Base64.decode(parts[i], Base64.DEFAULT)), "UTF-8");
			}
			assertEquals("v1", plain[0]);
			assertEquals(BOX, plain[1]);
			assertEquals("owner", plain[2]);
			// The fourth field has the same yyyy/MM/dd HH:mm:ss shape that timeinfo returns.
			assertTrue(plain[3].matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
			dialog.findViewById(R.id.qr_ok).performClick();
			assertFalse(dialog.isShowing());
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void aSlaveGetsNoQrButtonOrModesAndTheButtonsOpenTheirScreens() {
		// Runs without an AlarmService, because only local visibility and navigation are checked.
		ActivityController<DeviceActivity> controller = open("slave");
		DeviceActivity activity = controller.get();
		assertEquals(View.GONE, activity.findViewById(R.id.accredit_device).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.mode_zone).getVisibility());

		activity.findViewById(R.id.dev_log).performClick();
		Intent log = shadowOf(activity).getNextStartedActivity();
		assertEquals(LogActivity.class.getName(), log.getComponent().getClassName());
		assertEquals(BOX, log.getStringExtra("sn"));
		activity.findViewById(R.id.dev_changesetting).performClick();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(BoxSettingActivity.class.getName(), settings.getComponent().getClassName());
		// The settings screen receives the authorization as "mode", and the box screen must finish
		// itself after opening it.
		assertEquals("slave", settings.getStringExtra("mode"));
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void backFinishes() {
		ActivityController<DeviceActivity> controller = open("master");
		// Only the ACTION_DOWN back event is dispatched, and that alone must finish the activity.
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
	}
}
