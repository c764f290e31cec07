/*
 * Stand-in for Huawei's push receiver base: there is no Huawei push service here. It turns its
 * own broadcasts into the callbacks that a subclass overrides:
 *   com.huawei.android.push.intent.REGISTRATION, extra "device_token" (byte[]) -> onToken
 *   com.huawei.android.push.intent.RECEIVE, extra "msg_data" (byte[])          -> onPushMsg
 *   com.huawei.android.push.intent.CLICK, extras handed on; "click_btn" true    -> onEvent,
 *       NOTIFICATION_CLICK_BTN, else NOTIFICATION_OPENED
 *   com.huawei.intent.action.PUSH_STATE, extra "push_state" (boolean)           -> onPushState
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

public abstract class PushReceiver extends BroadcastReceiver {

	public enum Event {
		NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		String action = intent.getAction();
		if ("com.huawei.android.push.intent.REGISTRATION".equals(action)) {
			onToken(context, new String(extras.getByteArray("device_token"), StandardCharsets.UTF_8), extras);
		} else if ("com.huawei.android.push.intent.RECEIVE".equals(action)) {
			onPushMsg(context, extras.getByteArray("msg_data"), extras);
		} else if ("com.huawei.android.push.intent.CLICK".equals(action)) {
			onEvent(context, extras.getBoolean("click_btn") ? Event.NOTIFICATION_CLICK_BTN : Event.NOTIFICATION_OPENED, extras);
		} else if ("com.huawei.intent.action.PUSH_STATE".equals(action)) {
			onPushState(context, extras.getBoolean("push_state"));
		}
	}

	public void onToken(Context context, String token, Bundle extras) {
	}

	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		return false;
	}

	public void onEvent(Context context, Event event, Bundle extras) {
	}

	public void onPushState(Context context, boolean pushState) {
	}
}
