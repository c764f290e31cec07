/*
 * Screen that edits one device's nickname, push window and forget switch, opened with the serial,
 * name, sound code, push flag, hw value and mode as intent extras. onCreate resolves the working
 * flags from those extras and from ConfigUtils keys chosen by role and mode, then startUp fills
 * the views from them and wires the listeners. Switches edit only pushTemp and forgetTemp, and the
 * pickers rebuild pushTime through setPushTime. Saving sends linkupdate when the serial is found
 * in the stored view list, then setalarm, whose success commits and stores the flags and returns
 * to DeviceActivity.
 */
package com.yl.alertor;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import org.json.JSONArray;

public class BoxSettingActivity extends Activity {

	HttpUtils		httpUtils;
	LinearLayout	pushSetting, alarmSwitchLayout;
	TextView		tvPushTime;
	TimePicker		startTime, endTime;
	Switch			pushSwitch, forgetSwitch;
	EditText		etDeviceSN, etNewName;

	/**
	 * pushTemp and forgetTemp hold the unsaved switch positions while pushState and forgetState
	 * keep the committed ones; after startUp, pushTime is only rebuilt by setPushTime.
	 */
	String	devName, boxName, ringState, pushState, hwState, mode, pushTemp, forgetTemp, pushTime = "", forgetState, authorization, dingdongState, alarmState;
	boolean	active	= false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		YLApplication.getInstance().addActivity(this);

		httpUtils = new HttpUtils(getApplicationContext());

		Intent intent = getIntent();
		devName = intent.getStringExtra("sn");
		boxName = intent.getStringExtra("boxname");
		ringState = intent.getStringExtra("sound");
		pushState = intent.getStringExtra("allowsend");
		hwState = intent.getStringExtra("hw");
		mode = intent.getStringExtra("mode");

		// Role and forget flag are stored per serial; the role decides below whether the sound
		// code or the stored mode drives the flags.
		forgetState = ConfigUtils.getData(devName + "_forget");
		authorization = ConfigUtils.getData(devName + "_authorization");

		// For "slave" the sound code splits into two flags: "0" gives both off, "1" dingdong on,
		// "2" alarm on, any other value both off plus an error toast; the push flag stays as
		// passed and the window comes from the shared _pushtime key.
		if (authorization.equals("slave")) {

			if (ringState.equals("0")) {
				dingdongState = "0";
				alarmState = "0";
			} else if (ringState.equals("1")) {
				dingdongState = "1";
				alarmState = "0";
			} else if (ringState.equals("2")) {
				dingdongState = "0";
				alarmState = "1";
			} else {
				dingdongState = "0";
				alarmState = "0";
				Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			}

			pushTime = ConfigUtils.getData(devName + "_pushtime");

		} else {

			// Other roles follow the mode: "quiet" forces everything off with a 00:00~00:00
			// window, "mute", "sound" and "alert" load push flag, forget flag and window from
			// mode-suffixed keys, and an unknown mode takes the quiet values plus an error toast.
			if (mode.equals("quiet")) {// 静默模式
				dingdongState = "0";
				alarmState = "0";
				pushState = "0";
				forgetState = "0";
				pushTime = "00:00~00:00";
			} else if (mode.equals("mute")) {// 静音模式
				dingdongState = "0";
				alarmState = "0";
				pushState = ConfigUtils.getData(devName + "_pushstate_mute");
				forgetState = ConfigUtils.getData(devName + "_forget_mute");
				pushTime = ConfigUtils.getData(devName + "_pushtime_mute");
			} else if (mode.equals("sound")) {// 提示音模式
				dingdongState = "1";
				alarmState = "0";
				pushState = ConfigUtils.getData(devName + "_pushstate_sound");
				forgetState = ConfigUtils.getData(devName + "_forget_sound");
				pushTime = ConfigUtils.getData(devName + "_pushtime_sound");
			} else if (mode.equals("alert")) {// 告警模式
				dingdongState = "0";
				alarmState = "1";
				pushState = ConfigUtils.getData(devName + "_pushstate_alert");
				forgetState = ConfigUtils.getData(devName + "_forget_alert");
				pushTime = ConfigUtils.getData(devName + "_pushtime_alert");
			} else {
				dingdongState = "0";
				alarmState = "0";
				pushState = "0";
				forgetState = "0";
				pushTime = "00:00~00:00";
				Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
			}

		}

		// Leaving without saving passes back pushState, so switch changes that were never
		// confirmed by setalarm are dropped.
		pushTemp = pushState;
		forgetTemp = forgetState;

		startUp();
	}

	@Override
	protected void onDestroy() {
		active = false;
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		active = true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		active = false;
		super.onStop();
	}

	/**
	 * Reads devName, boxName, mode, pushState, forgetState and pushTime, so it must run after
	 * onCreate has set them.
	 */
	public void startUp() {

		setContentView(R.layout.change_setting);

		etDeviceSN = findViewById(R.id.device_sn);
		etNewName = findViewById(R.id.new_box_name);
		Button btnNameBack = findViewById(R.id.name_back);
		Button btnSaveName = findViewById(R.id.new_name_save);

		pushSetting = findViewById(R.id.push_setting);
		startTime = findViewById(R.id.start_time);
		endTime = findViewById(R.id.end_time);
		tvPushTime = findViewById(R.id.push_time);
		pushSwitch = findViewById(R.id.push_switch);
		forgetSwitch = findViewById(R.id.forget_switch);

		// The type is parsed as hex after dropping a leading 0x or 0X, e.g. "0x0A12" gives 2578
		// and sub_type (2578 >> 8) & 0xFF = 10; a non-hex value throws NumberFormatException out
		// of startUp.
		String dev_type = ConfigUtils.getData(devName + "_dev_type");
		if (!(dev_type.equals(""))) {
			String dev_type_tmp = dev_type.replaceAll("^0[x|X]", "");
			int dev_type_int = Integer.parseInt(dev_type_tmp, 16);
			int sub_type = (dev_type_int >> 8) & 0xFF;
		}

		etDeviceSN.setText(devName);
		// Without a key listener the serial field shows its text but cannot be edited.
		etDeviceSN.setKeyListener(null);
		etNewName.setText(boxName);
		etNewName.setSelection(boxName.length());

		startTime.setIs24HourView(true);
		endTime.setIs24HourView(true);

		// Only a "0" push flag unchecks the switch and disables the pickers; other values leave
		// them as the layout defines. Quiet mode also locks the switch off.
		if (pushState.equals("0")) {
			pushSwitch.setChecked(false);
			setPushTimeEnabled(false);
			if (mode.equals("quiet")) {
				pushSwitch.setEnabled(false);
			}
		}

		if (mode.equals("alert")) {
			pushSwitch.setEnabled(false);
		}

		// Same pattern for the forget switch: "0" unchecks it, quiet mode locks it, and alert mode
		// below locks it in any state.
		if (forgetState.equals("0")) {
			forgetSwitch.setChecked(false);
			if (mode.equals("quiet")) {
				forgetSwitch.setEnabled(false);
			}
		}

		if (mode.equals("alert")) {
			forgetSwitch.setEnabled(false);
		}

		// A non-empty window must look like "08:30~22:00", giving start 8:30 and end 22:00; a
		// value lacking "~" or ":" throws while indexing the split parts.
		if (pushTime.equals("")) {
			startTime.setCurrentHour(0);
			startTime.setCurrentMinute(0);
			endTime.setCurrentHour(0);
			endTime.setCurrentMinute(0);
		} else {
			String[] pushTimes = pushTime.split("~");
			String[] pushFromParts = pushTimes[0].split(":");
			startTime.setCurrentHour(Integer.parseInt(pushFromParts[0]));
			startTime.setCurrentMinute(Integer.parseInt(pushFromParts[1]));
			String[] pushToParts = pushTimes[1].split(":");
			endTime.setCurrentHour(Integer.parseInt(pushToParts[0]));
			endTime.setCurrentMinute(Integer.parseInt(pushToParts[1]));
		}

		// The change listeners are attached only below, so this call is what rebuilds pushTime in
		// padded form and sets the label.
		setPushTime();

		btnNameBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent localIntent = new Intent();
				localIntent.setClass(BoxSettingActivity.this, DeviceActivity.class);
				localIntent.putExtra("sn", devName);
				localIntent.putExtra("boxname", boxName);
				localIntent.putExtra("sound", ringState);
				localIntent.putExtra("allowsend", pushState);
				localIntent.putExtra("hw", hwState);
				startActivity(localIntent);
				YLApplication.getInstance().finishActivity(BoxSettingActivity.this);
				finish();
			}
		});

		btnSaveName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// flag turns true for any non-blank name, whether or not the serial is found in
				// the view list.
				boolean flag = false;
				etNewName.clearFocus();
				// A colon, space, comma, double quote or single quote rejects the name with a
				// toast and sends nothing.
				if (etNewName.getText().toString().contains(":") || etNewName.getText().toString().contains(" ") || etNewName.getText().toString().contains(",") || etNewName.getText().toString().contains("\"") || etNewName.getText().toString().contains("'")) {
					Toast.makeText(BoxSettingActivity.this, R.string.nick_requirement, Toast.LENGTH_SHORT).show();
				} else {
					if (!etNewName.getText().toString().trim().equals("")) {
						flag = true;
						// The view list is a JSON array under "<username>_viewlist"; the entry
						// whose ItemText equals the serial gets the new ItemTitle, boxName follows
						// and linkupdate is sent. The array is written back even when no entry
						// matched; an empty list skips all of this.
						String tmplist = ConfigUtils.getData(ConfigUtils.getData("username") + "_viewlist");
						if (!tmplist.equals("")) {
							try {
								JSONArray ja = new JSONArray(tmplist);
								int length = ja.length();
								for (int i = 0; i < length; i++) {
									if (devName.equals(ja.getJSONObject(i).getString("ItemText"))) {
										ja.getJSONObject(i).put("ItemTitle", etNewName.getText().toString());
										boxName = etNewName.getText().toString();
										new LinkupdateTask().execute(devName, boxName);
										break;
									}
								}
								ConfigUtils.saveData(ConfigUtils.getData("username") + "_viewlist", ja.toString());
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(BoxSettingActivity.this, R.string.setting_nickname_failed, Toast.LENGTH_SHORT).show();
								return;
							}
						}
					}

					if (!flag) {
						Toast.makeText(BoxSettingActivity.this, R.string.all_empty, Toast.LENGTH_SHORT).show();
					} else {
						// The two flags fold back into the sound code: both off "0", dingdong "1",
						// alarm "2", any other pair "0".
						if (dingdongState.equals("0") && alarmState.equals("0")) {
							ringState = "0";
						} else if (dingdongState.equals("1") && alarmState.equals("0")) {
							ringState = "1";
						} else if (dingdongState.equals("0") && alarmState.equals("1")) {
							ringState = "2";
						} else {
							ringState = "0";
						}

						// setalarm is sent as username, serial, sound code, push flag, forget flag,
						// window. Its result arrives in onPostExecute; state and storage change only
						// on true.
						new SetalarmTask(new Runnable() {
							@Override
							public void run() {
								// Stores under the same keys onCreate reads: _pushtime for a
								// slave, mode-suffixed keys for mute, sound and alert, none for
								// quiet or an unknown mode; _forget is written in every case.
								pushState = pushTemp;
								forgetState = forgetTemp;
								if (authorization.equals("slave")) {
									ConfigUtils.saveData(devName + "_pushtime", pushTime);
								} else if (mode.equals("mute")) {
									ConfigUtils.saveData(devName + "_pushstate_mute", pushState);
									ConfigUtils.saveData(devName + "_forget_mute", forgetState);
									ConfigUtils.saveData(devName + "_pushtime_mute", pushTime);
								} else if (mode.equals("sound")) {
									ConfigUtils.saveData(devName + "_pushstate_sound", pushState);
									ConfigUtils.saveData(devName + "_forget_sound", forgetState);
									ConfigUtils.saveData(devName + "_pushtime_sound", pushTime);
								} else if (mode.equals("alert")) {
									ConfigUtils.saveData(devName + "_pushstate_alert", pushState);
									ConfigUtils.saveData(devName + "_forget_alert", forgetState);
									ConfigUtils.saveData(devName + "_pushtime_alert", pushTime);
								}
								ConfigUtils.saveData(devName + "_forget", forgetState);

								Toast.makeText(BoxSettingActivity.this, R.string.setting_su, Toast.LENGTH_SHORT).show();
								Intent localIntent = new Intent();
								localIntent.setClass(BoxSettingActivity.this, DeviceActivity.class);
								localIntent.putExtra("sn", devName);
								localIntent.putExtra("boxname", boxName);
								localIntent.putExtra("sound", ringState);
								localIntent.putExtra("allowsend", pushState);
								localIntent.putExtra("hw", hwState);
								startActivity(localIntent);
								YLApplication.getInstance().finishActivity(BoxSettingActivity.this);
								finish();
							}
						}).execute(ConfigUtils.getData("username"), devName, ringState, pushTemp, forgetTemp, pushTime);
					}

				}
			}
		});

		// Each picker change rebuilds pushTime and the label, so the window sent on save matches
		// the pickers.
		startTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				setPushTime();
			}
		});

		endTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				setPushTime();
			}
		});

		// Switch changes touch only the temp copies and the pickers' enabled state.
		pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					pushTemp = "1";
					setPushTimeEnabled(true);
				} else {
					pushTemp = "0";
					setPushTimeEnabled(false);
				}
			}
		});

		forgetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					forgetTemp = "1";
				} else {
					forgetTemp = "0";
				}
			}
		});
	}

	/**
	 * Disabling keeps the picker times, so pushTime is still sent when the push flag is "0".
	 */
	public void setPushTimeEnabled(boolean enable) {

		startTime.setEnabled(enable);
		endTime.setEnabled(enable);

		if (enable) {
			pushSetting.setBackgroundColor(getResources().getColor(R.color.white));
		} else {
			pushSetting.setBackgroundColor(getResources().getColor(R.color.bg_gray));
		}
	}

	/**
	 * Zero-pads both times into "HH:MM~HH:MM", e.g. 8:05 and 22:30 give "08:05~22:30"; equal start
	 * and end, such as quiet mode's 00:00~00:00, show the whole-day text instead.
	 */
	public void setPushTime() {

		String pushFromHr, pushFromMin, pushToHr, pushToMin, pushFrom, pushTo;

		if (startTime.getCurrentHour() < 10) {
			pushFromHr = "0" + startTime.getCurrentHour();
		} else {
			pushFromHr = "" + startTime.getCurrentHour();
		}

		if (startTime.getCurrentMinute() < 10) {
			pushFromMin = "0" + startTime.getCurrentMinute();
		} else {
			pushFromMin = "" + startTime.getCurrentMinute();
		}

		if (endTime.getCurrentHour() < 10) {
			pushToHr = "0" + endTime.getCurrentHour();
		} else {
			pushToHr = "" + endTime.getCurrentHour();
		}

		if (endTime.getCurrentMinute() < 10) {
			pushToMin = "0" + endTime.getCurrentMinute();
		} else {
			pushToMin = "" + endTime.getCurrentMinute();
		}

		pushFrom = pushFromHr + ":" + pushFromMin;
		pushTo = pushToHr + ":" + pushToMin;

		pushTime = pushFrom + "~" + pushTo;

		if (pushFrom.equals(pushTo)) {
			tvPushTime.setText(R.string.setting_push_wholeday);
		} else {
			tvPushTime.setText(pushTime);
		}
	}

	/**
	 * Back leaves like the name-back button, with committed values; false is returned for every
	 * key, so none is reported as consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handle the back button
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent localIntent = new Intent();
			localIntent.setClass(this, DeviceActivity.class);
			localIntent.putExtra("sn", devName);
			localIntent.putExtra("boxname", boxName);
			localIntent.putExtra("sound", ringState);
			localIntent.putExtra("allowsend", pushState);
			localIntent.putExtra("hw", hwState);
			startActivity(localIntent);
			YLApplication.getInstance().finishActivity(this);
			finish();
		}
		return false;
	}

	/**
	 * Sends setalarm off the main thread; the callback runs on the main thread only for a true
	 * result, while false shows a network error and keeps the screen open with its unsaved values.
	 */
	private class SetalarmTask extends AsyncTask<String, Void, Boolean> {
		private Runnable onSuccess;

		SetalarmTask(Runnable onSuccess) {
			this.onSuccess = onSuccess;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return httpUtils.Command("setalarm", params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				Toast.makeText(BoxSettingActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			} else {
				onSuccess.run();
			}
		}
	}

	/**
	 * The result is ignored, so a failed rename still leaves the stored view list and boxName
	 * changed.
	 */
	private class LinkupdateTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			return httpUtils.Command("linkupdate", params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}
	}
}
