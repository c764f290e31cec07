/*
 * Handles three broadcasts: a received notification may play a bundled alert sound, an opened
 * notification starts MessageActivity with the same extras, and a locale change sends an "update"
 * command for the stored username on a new thread. The sound follows the same locale rule as
 * HuaweiReceiver.playSound but keeps its own static ringtone and locale, so the two receivers
 * cache separately.
 */
package com.yl.alertor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JpushReceiver extends BroadcastReceiver {
	private AudioManager audioManager;
	private static Ringtone ringtone;
	private static String locale = "CN";

	/**
	 * Rebuilds the cached ringtone from the application context only when none exists or the
	 * locale string changed; e.g. "zh_CN" gives alert_cn, while "en_US" or "" give alert_other. If
	 * focus is not granted, nothing plays and nothing is logged.
	 */
	public synchronized void playSound(Context context, String currentlocal) {
		if (ringtone == null || !currentlocal.equals(locale)) {
			locale = currentlocal;
			// bundled alert sound; the second resource is used for non-Chinese locales
			Uri uri = Uri.parse("android.resource://"
					+ context.getPackageName() + "/" + R.raw.alert_cn);
			if (currentlocal.contains("en") || !currentlocal.contains("CN")) {
				uri = Uri.parse("android.resource://"
						+ context.getPackageName() + "/" + R.raw.alert_other);
			}
			ringtone = RingtoneManager.getRingtone(
					context.getApplicationContext(), uri);
		}
		if (!ringtone.isPlaying()) {
			audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			int result = audioManager.requestAudioFocus(null,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				ringtone.play();
			}
			audioManager.abandonAudioFocus(null);
		}
	}

	class LocaleChangeThread extends Thread {
		Context context;

		public LocaleChangeThread(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			super.run();
			HttpUtils httpUtils = new HttpUtils(context);
			String username = ConfigUtils.getData("username");

			boolean result = httpUtils.Command("update", new String[] { username });
			Log.w("test", "local changed:" + result);
		}

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent
				.getAction())) {
			try {
				JSONObject jsonObject;
				String alarm = "1";
				String local = "";
				// A missing or empty extra keeps the defaults, so the sound plays with locale ""
				// and uses alert_other; non-empty JSON lacking "local" or "sound" throws
				// JSONException and no sound plays.
				String msg = bundle.getString("cn.jpush.android.EXTRA");
				if(!StringUtils.isEmpty(msg)){
					jsonObject = new JSONObject(msg);				
					if (jsonObject.length() > 0) {
						local = jsonObject.getString("local");
						alarm = jsonObject.getString("sound");

					}
				}
				if (alarm.equals("1")) {
					playSound(context, local);
				}

			} catch (JSONException e) {
				Log.w("smartalertor", e.toString());
			}

		} else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent
				.getAction())) {
			Intent i = new Intent(context, MessageActivity.class);
			i.putExtras(bundle);
			// A receiver's context is not an activity, so NEW_TASK is needed to start one;
			// CLEAR_TOP finishes activities above an existing MessageActivity in that task.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else if ("android.intent.action.LOCALE_CHANGED".equals(intent
				.getAction())) {

			// The command runs on its own thread so onReceive returns without waiting on
			// HttpUtils; its boolean result is only logged.
			new LocaleChangeThread(context).start();
		}

	}

}
