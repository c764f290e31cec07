/*
 * Receives push SDK callbacks: a data message may play a bundled alert sound, notification events
 * and connection-state changes become "action.updateUI" intents carrying a "log" text for
 * registered listeners, and each new token is saved through ConfigUtils. The ringtone and the
 * locale it was built for are static, so every receiver instance shares one cached sound.
 */
package com.yl.alertor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class HuaweiReceiver extends PushReceiver {
	/**
	 * Static, so listeners reach every receiver instance; dispatchIntent reads it only while
	 * holding lock.
	 */
	private static List<IntentListener> listeners = new ArrayList();
	private static final Object lock = new Object();
	private AudioManager audioManager;
	private static Ringtone ringtone = null;
	private static String locale = "CN";

	public interface IntentListener {
		public void onIntent(Intent intent);
	}

	/**
	 * The cached ringtone is rebuilt when none exists yet or the locale string differs from the
	 * one it was built for. Example: "zh_CN" picks alert_cn, while "en_US", "en_CN" or "" pick
	 * alert_other, since containing "en" or lacking "CN" selects the second resource. Focus is
	 * requested as a transient, duckable gain on the music stream and abandoned as soon as play()
	 * returns.
	 */
	public synchronized void playSound(Context ctx, String currentlocal) {
		if (ringtone == null || !currentlocal.equals(HuaweiReceiver.locale)) {
			HuaweiReceiver.locale = currentlocal;
			// bundled alert sound; the second resource is used for non-Chinese locales
			Uri uri = Uri.parse("android.resource://"
					+ ctx.getPackageName() + "/" + R.raw.alert_cn);
			if (currentlocal.contains("en") || !currentlocal.contains("CN")) {
				uri = Uri.parse("android.resource://"
						+ ctx.getPackageName() + "/" + R.raw.alert_other);
			}
			ringtone = RingtoneManager.getRingtone(ctx, uri);
			if (ringtone == null) {
				Log.w("alertor", "mRingtone is null");
			}
		}
		// Nothing happens while the sound is still playing, so repeated pushes do not restart it.
		if (!ringtone.isPlaying()) {
			audioManager = (AudioManager) ctx
					.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager == null) {
				Log.w("alertor", "mAudioManager is null");
			}
			int result = audioManager.requestAudioFocus(null,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				Log.w("alertor", "start to play sound");
				ringtone.play();
			} else {
				Log.w("alertor", "failed to get focus grant");
			}
			audioManager.abandonAudioFocus(null);
		}
	}

	@Override
	public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
		Intent intent = new Intent();
		intent.setAction("action.updateUI");
		int notifyId = 0;
		// Only opened or button-click events carry a notification to cancel; for other events
		// notifyId stays 0 and the log text reports 0.
		if (PushReceiver.Event.NOTIFICATION_OPENED.equals(event) || PushReceiver.Event.NOTIFICATION_CLICK_BTN.equals(event)) {
			notifyId = extras.getInt("pushNotifyId", 0);
			if (0 != notifyId) {
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
			}
		}
		String title = extras.getString("pushMsg");
		String content = "Received event,notifyId:" + notifyId + " msg:" + title;
		intent.putExtra("log", content);
		// Listeners are notified before the superclass handler runs.
		dispatchIntent(intent);
		super.onEvent(context, event, extras);
	}

	@Override
	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		try {
			String content = new String(msg, "UTF-8");
			Log.w("alertor", content);
			JSONObject jsonObject = new JSONObject(content);
			String alarm = "1";
			String local = "";
			if (jsonObject.length() > 0) {
				local = jsonObject.getString("local");
				alarm = jsonObject.getString("sound");
			}
			
			if (alarm.equals("1")) {
				Log.w("alertor","begin to playSound");
				playSound(context, local);
			}
			
		} catch (Exception ex) {
			Log.w("alertor", ex.toString());
		}
		
		return false;
	}

	@Override
	public void onToken(Context context, String token, Bundle extras) {
		// Each token delivery overwrites the stored token and empties the "firstsync" entry.
		ConfigUtils.saveData("huawei_push_token", token);
		ConfigUtils.saveData("firstsync", "");
	}

	@Override
	public void onPushState(Context context, boolean pushState) {
		Log.w("alertor", "pushState: " + pushState);
		Intent intent = new Intent();
		intent.setAction("action.updateUI");
		String content = "The Push connection status is:" + pushState;
		intent.putExtra("log", content);
		dispatchIntent(intent);
	}

	private static void dispatchIntent(Intent intent) {
		synchronized (lock) {
			Iterator<IntentListener> iterator = listeners.iterator();

			while (iterator.hasNext()) {
				IntentListener listener = iterator.next();
				if (listener != null) {
					listener.onIntent(intent);
				}
			}
		}
	}
}
