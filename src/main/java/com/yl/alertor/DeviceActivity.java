/*
 * Shows and changes the alarm mode of one device. onCreate reads the serial, box name, hardware,
 * sound and push state from the launching Intent and fills in any missing per-device preferences
 * in ConfigUtils, all keyed by the serial. It then works out the current mode and calls startUp to
 * build the UI. Each of the four mode images sends a "setalarm" command through SetalarmTask, and
 * a Runnable updates mode, the highlighted image and the preferences only when the server accepts
 * it. A background thread polls "boxstate" every two seconds while the screen is started, and
 * QrGenerateTask builds the string shown as a QR code.
 */
package com.yl.alertor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;
import com.yl.qr_code.EncodingHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *@ClassName: DeviceActivity
 *@Description: 设备设置
 **/
public class DeviceActivity extends Activity {

	/**
	 * One instance is shared by the polling thread, SetalarmTask and QrGenerateTask, and the
	 * poller reads its state_response after Command returns.
	 */
	HttpUtils httpUtils;
	Button deviceBack;
	Button deviceOp;
	Button btnDeviceLog;
	Button btnChangeSetting;
	Button qrcodeCreate;
	LinearLayout llModeZone;
	TextView tvDevTitle;
	TextView tvDevNotice;
	ImageView ivQuietMode;
	ImageView ivMuteMode;
	ImageView ivSoundMode;
	ImageView ivAlertMode;
	
	CustomAlertDialog3 showQR;
	String devName;
	String hwState;
	String ringState;
	String boxName;
	String pushState;
	/**
	 * Holds "quiet", "mute", "sound", "alert" or "slave"; it is set in onCreate and afterwards
	 * only by a mode switch's success Runnable, and setModeImageBackgroundColor highlights from
	 * it.
	 */
	String mode;
	String forgetState;
	String pushTime;
	String authorization; //"master" or "slave"
	/**
	 * active makes the poll loop send requests only between onStart and onStop, while thread_Alive
	 * ends the loop for good once onDestroy clears it.
	 */
	boolean active=false;
	boolean thread_Alive=true;
	private CustomAlertDialog cadb = null;
	/**
	 * Passed as the key to each desencrypt call in QrGenerateTask.
	 */
	private static final String staticKey="5SVXYXMjOG0=";
	
	/**
	 * Called on the worker thread by QrGenerateTask, once for each field placed in the QR string.
	 */
	public native String desencrypt(String key,String data);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with YLApplication, so the back button and onKeyDown can remove the screen
		// again through finishActivity.
		YLApplication.getInstance().addActivity(this);
		
		httpUtils = new HttpUtils(getApplicationContext());
		
		Intent it=getIntent();
		// For a device that is not a slave, the "sound" and "hw" extras must be present, because
		// ringState and hwState are later compared with equals.
		devName=it.getStringExtra("sn");
		boxName=it.getStringExtra("boxname");
		hwState=it.getStringExtra("hw");
		ringState=it.getStringExtra("sound");
		pushState=it.getStringExtra("allowsend");
    	
		// An empty stored value counts as unset, so a default is written only then and existing
		// user settings are kept.
		if(ConfigUtils.getData(devName+"_forget").equals(""))
			ConfigUtils.saveData(devName+"_forget", "1");
		forgetState=ConfigUtils.getData(devName+"_forget");
		
    	//授权方式 master:主控终端  slave:手机从设备
    	authorization=ConfigUtils.getData(devName+"_authorization");
    	
    	// A slave device skips all preference seeding; mode "slave" highlights no image and
    	// startUp hides the QR button and the mode zone.
    	if(authorization.equals("slave"))
    	{
    		mode="slave";
    	}
    	else
    	{
	    	// Per-mode defaults: quiet starts with push off, alert with push on, and both get the
	    	// time window "00:00~00:00".
	    	if(ConfigUtils.getData(devName+"_pushstate_quiet").equals(""))
				ConfigUtils.saveData(devName+"_pushstate_quiet", "0");
	    	if(ConfigUtils.getData(devName+"_pushtime_quiet").equals(""))
				ConfigUtils.saveData(devName+"_pushtime_quiet", "00:00~00:00");
	    	if(ConfigUtils.getData(devName+"_forget_quiet").equals(""))
				ConfigUtils.saveData(devName+"_forget_quiet", "0");
	    	if(ConfigUtils.getData(devName+"_pushstate_alert").equals(""))
				ConfigUtils.saveData(devName+"_pushstate_alert", "1");
	    	if(ConfigUtils.getData(devName+"_pushtime_alert").equals(""))
				ConfigUtils.saveData(devName+"_pushtime_alert", "00:00~00:00");
	    	if(ConfigUtils.getData(devName+"_forget_alert").equals(""))
				ConfigUtils.saveData(devName+"_forget_alert", "1");
	    	// If either the sound or the mute push value is missing, both are overwritten with the
	    	// push state from the Intent. For example, a stored sound "0" with no mute value
	    	// becomes whatever "allowsend" carried.
	    	if(ConfigUtils.getData(devName+"_pushstate_sound").equals("") || ConfigUtils.getData(devName+"_pushstate_mute").equals(""))
	    	{
				ConfigUtils.saveData(devName+"_pushstate_sound", pushState);
				ConfigUtils.saveData(devName+"_pushstate_mute", pushState);
	    	}
	    	// Sound and mute copy the device-wide "_pushtime" value when there is one, and
	    	// otherwise get the default window.
	    	if(ConfigUtils.getData(devName+"_pushtime_sound").equals("") || ConfigUtils.getData(devName+"_pushtime_mute").equals(""))
	    	{
	    		if(ConfigUtils.getData(devName+"_pushtime").equals(""))
	    		{
					ConfigUtils.saveData(devName+"_pushtime_sound", "00:00~00:00");
					ConfigUtils.saveData(devName+"_pushtime_mute", "00:00~00:00");
	    		}
	    		else
	    		{
	    			ConfigUtils.saveData(devName+"_pushtime_sound", ConfigUtils.getData(devName+"_pushtime"));
					ConfigUtils.saveData(devName+"_pushtime_mute", ConfigUtils.getData(devName+"_pushtime"));
	    		}
	    	}
	    	// Sound and mute take the device-wide "_forget" value seeded earlier in onCreate.
	    	if(ConfigUtils.getData(devName+"_forget_sound").equals("") || ConfigUtils.getData(devName+"_forget_mute").equals(""))
	    	{
				if(ConfigUtils.getData(devName+"_forget").equals(""))
				{
					ConfigUtils.saveData(devName+"_forget_sound", "1");
					ConfigUtils.saveData(devName+"_forget_mute", "1");
				}
				else
				{
					ConfigUtils.saveData(devName+"_forget_sound", ConfigUtils.getData(devName+"_forget"));
					ConfigUtils.saveData(devName+"_forget_mute", ConfigUtils.getData(devName+"_forget"));
				}
	    	}
	    	//免打扰标记  0:非免打扰状态  1:免打扰状态
	    	if(ConfigUtils.getData(devName+"_donotdisturb").equals(""))
				ConfigUtils.saveData(devName+"_donotdisturb", "0");
	    	
	    	//闹钟模式
	    	if(ringState.equals("0") && ConfigUtils.getData(devName+"_donotdisturb").equals("1"))
	    	{
	    		// The server's ring state "0" is sent for both quiet and mute, so only the stored
	    		// do-not-disturb flag "1" tells them apart. Ring "0" with flag "0" falls through
	    		// to mute.
	    		mode="quiet";
	    	}
	    	else if(ringState.equals("2"))
	    	{
				mode="alert";
	    	}
	    	else if(ringState.equals("1"))
	    	{
				mode="sound";
	    	}
	    	else
	    	{
	    		mode="mute";
	    	}
	    	
	    	// Clearing the flag outside quiet keeps a later ring state "0" from being read as
	    	// quiet.
	    	if(!mode.equals("quiet"))
			{
				ConfigUtils.saveData(devName+"_donotdisturb", "0");
			}
    	}
    		
		// startUp reads authorization, mode, boxName and hwState, so it must run after they are
		// set above.
		startUp();
	}
	
	@Override
	protected void onDestroy(){
		// The poll loop sees thread_Alive false only after its current two-second sleep.
		active=false;
		thread_Alive=false;
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		// Turns on the poll requests made by the thread started in startUp.
		active=true;
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		active=false;
		super.onStop();
	}
	
	/**
	 * 
	 * @Name:          startUp
	 * @Description: 加载设备模式
	 * @Return:        void
	 */
	public void startUp(){
		// Builds the views, hides the slave-only parts, wires every button and starts the
		// box-state poller.
		setContentView(R.layout.device);
		deviceBack=findViewById(R.id.device_back);
		deviceOp=findViewById(R.id.device_op);
		btnDeviceLog=findViewById(R.id.dev_log);
		btnChangeSetting=findViewById(R.id.dev_changesetting);
		qrcodeCreate=findViewById(R.id.accredit_device);
		llModeZone=findViewById(R.id.mode_zone);
		ivQuietMode=findViewById(R.id.quiet_mode);
		ivMuteMode=findViewById(R.id.mute_mode);
		ivSoundMode=findViewById(R.id.sound_mode);
		ivAlertMode=findViewById(R.id.alert_mode);
		tvDevTitle=findViewById(R.id.device_title);
		tvDevNotice=findViewById(R.id.device_notice);
		
		//隐藏二维码和模式区
		if(authorization.equals("slave"))
		{
			qrcodeCreate.setVisibility(View.GONE);
			llModeZone.setVisibility(View.GONE);
		}
		
		tvDevTitle.setText(boxName);
		
		// Highlights the image for the mode worked out in onCreate.
		setModeImageBackgroundColor(mode);
		
		deviceBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the screen from YLApplication before finishing, the same as the back
				// key.
				YLApplication.getInstance().finishActivity(DeviceActivity.this);
				finish();
			}
		});
		
		btnDeviceLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent localIntent = new Intent();
				localIntent.putExtra("sn", devName);
				localIntent.putExtra("boxname", boxName);
				localIntent.setClass(DeviceActivity.this, LogActivity.class);
				DeviceActivity.this.startActivity(localIntent);
			}
		});
		
		btnChangeSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent localIntent = new Intent();
				// The settings screen gets the current mode and the state values as they stand
				// now.
				localIntent.setClass(DeviceActivity.this, BoxSettingActivity.class);
				localIntent.putExtra("sn", devName);
				localIntent.putExtra("boxname", boxName);
				localIntent.putExtra("sound", ringState);
				localIntent.putExtra("allowsend", pushState);
				localIntent.putExtra("hw", hwState);
				localIntent.putExtra("mode", mode);
				DeviceActivity.this.startActivity(localIntent);
				// This screen closes instead of staying under the settings screen.
				DeviceActivity.this.finish();
			}
		});
		
		qrcodeCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(  
			            "yyyy/MM/dd HH:mm:ss");
			    // The phone's local time is only a fallback; QrGenerateTask replaces it with the
			    // server's timeinfo when that call succeeds.
			    String localTimeinfo = simpleDateFormat.format(new Date());
				// The code is made off the UI thread; QrGenerateTask.onPostExecute shows it.
				new QrGenerateTask().execute("v1",devName,ConfigUtils.getData("username"),localTimeinfo);
			}
		});
		
		ivQuietMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Quiet sends ring "0", push "0", forget "0" and an empty window. The arguments go
				// in the order username, serial, ring, push, forget, time. mode, ringState and
				// pushState change only inside the Runnable, after the server accepts the change.
				if(!mode.equals("quiet"))
				{
					String _ringState="0";
					String _pushState="0";
					forgetState="0";
					pushTime="00:00~00:00";
					new SetalarmTask(new Runnable() {
						public void run()
						{
							mode="quiet";
							setModeImageBackgroundColor(mode);
							ringState=_ringState;
							pushState=_pushState;
							// Saving forget "0" and the do-not-disturb flag "1" lets the next
							// onCreate read ring state "0" as quiet.
							ConfigUtils.saveData(devName+"_forget", "0");
							ConfigUtils.saveData(devName+"_donotdisturb", "1");
							
							cadb = new CustomAlertDialog.Builder(DeviceActivity.this)
							.setTitle(R.string.notice)
							.setMessage(R.string.switch_to_quiet_mode)
							.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									cadb.dismiss();
								}
							}).create();
							// The dialog is skipped if the activity is already finishing, because
							// a dialog shown on a closing window would fail.
							if(!isFinishing())
								cadb.show();
						}
					}).execute(ConfigUtils.getData("username"),devName,_ringState,_pushState,forgetState,pushTime);
				}
			}
		});
		
		ivMuteMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mute also sends ring "0" but uses its own stored push, forget and time values.
				// Its Runnable clears the do-not-disturb flag so ring "0" reads as mute next time.
				if(!mode.equals("mute")){
					String _ringState="0";
					String _pushState=ConfigUtils.getData(devName+"_pushstate_mute");
					forgetState=ConfigUtils.getData(devName+"_forget_mute");
					pushTime=ConfigUtils.getData(devName+"_pushtime_mute");
					new SetalarmTask(new Runnable() {
						public void run()
						{
							mode="mute";
							setModeImageBackgroundColor(mode);
							ringState=_ringState;
							pushState=_pushState;
							ConfigUtils.saveData(devName+"_donotdisturb", "0");
							cadb = new CustomAlertDialog.Builder(DeviceActivity.this)
							.setTitle(R.string.notice)
							.setMessage(R.string.switch_to_mute_mode)
							.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									cadb.dismiss();
								}
							}).create();
							if(!isFinishing())
								cadb.show();
						}
					}).execute(ConfigUtils.getData("username"),devName,_ringState,_pushState,forgetState,pushTime);
				}
			}
		});
		
		ivSoundMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sound sends ring "1" with the push, forget and time values stored for sound.
				if(!mode.equals("sound")){
					String _ringState="1";
					String _pushState=ConfigUtils.getData(devName+"_pushstate_sound");
					forgetState=ConfigUtils.getData(devName+"_forget_sound");
					pushTime=ConfigUtils.getData(devName+"_pushtime_sound");
					new SetalarmTask(new Runnable() {
						public void run()
						{
							mode="sound";
							setModeImageBackgroundColor(mode);
							ringState=_ringState;
							pushState=_pushState;
							ConfigUtils.saveData(devName+"_donotdisturb", "0");
							
							cadb = new CustomAlertDialog.Builder(DeviceActivity.this)
							.setTitle(R.string.notice)
							.setMessage(R.string.switch_to_sound_mode)
							.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									cadb.dismiss();
								}
							}).create();
							if(!isFinishing())
								cadb.show();
						}
					}).execute(ConfigUtils.getData("username"),devName,_ringState,_pushState,forgetState,pushTime);
				}
			}
		});
		
		ivAlertMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Alert sends ring "2" with the push, forget and time values stored for alert.
				if(!mode.equals("alert")){
					String _ringState="2";
					String _pushState=ConfigUtils.getData(devName+"_pushstate_alert");
					forgetState=ConfigUtils.getData(devName+"_forget_alert");
					pushTime=ConfigUtils.getData(devName+"_pushtime_alert");
					new SetalarmTask(new Runnable() {
						public void run()
						{
							mode="alert";
							setModeImageBackgroundColor(mode);
							ringState=_ringState;
							pushState=_pushState;
							ConfigUtils.saveData(devName+"_donotdisturb", "0");
							
							cadb = new CustomAlertDialog.Builder(DeviceActivity.this)
							.setTitle(R.string.notice)
							.setMessage(R.string.switch_to_alert_mode)
							.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									cadb.dismiss();
								}
							}).create();
							if(!isFinishing())
								cadb.show();
						}
					}).execute(ConfigUtils.getData("username"),devName,_ringState,_pushState,forgetState,pushTime);
				}
			}
		});
		
		// Shows the offline key from the Intent's state until the first poll answers.
		if(hwState.equals("off"))
			deviceOp.setBackgroundResource(R.drawable.key_offline);
		
		//检测boxstate
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The request runs on this thread and the view updates go through runOnUiThread.
				// While the screen is stopped the loop only sleeps.
				while(thread_Alive){
					if(active){
						final boolean ret = httpUtils.Command("boxstate", new String[]{devName});
						runOnUiThread(new Runnable(){
							public void run(){
		    	if(ret)
		    	{
		    		// "open" gives key_on and "close" gives key_off, both with hwState "on";
		    		// "offline" gives key_offline with hwState "off". Any other answer, or a
		    		// failed request, shows key_offline and leaves hwState unchanged.
		    		if(httpUtils.state_response.equals("open"))
		    		{
		    			deviceOp.setBackgroundResource(R.drawable.key_on);
						hwState="on";
		    		}
		    		else if(httpUtils.state_response.equals("close"))
		    		{
		    			deviceOp.setBackgroundResource(R.drawable.key_off);
		    			hwState="on";
		    		}
		    		else if(httpUtils.state_response.equals("offline"))
		    		{
		    			deviceOp.setBackgroundResource(R.drawable.key_offline);
		    			hwState="off";
		    		}
		    		else
		    		{
		    			deviceOp.setBackgroundResource(R.drawable.key_offline);
		    		}
		    	}
		    	else
		    	{
		    		deviceOp.setBackgroundResource(R.drawable.key_offline);
		    	}
			}
		});
					}
				try {
					// Sets the two-second poll interval; an interrupt is only printed and the loop
					// carries on.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
						
				}
			}
		}).start();
	}
	
	
	
	/**
	 * 设置模式背景颜色
	 * 
	 * @return void
	 */
	public void setModeImageBackgroundColor(String mode)
	{
		// All four images are reset first so that at most one stays pressed.
		ivQuietMode.setImageResource(R.drawable.donotdisturb_unpressed);
		ivMuteMode.setImageResource(R.drawable.mute_unpressed);
		ivSoundMode.setImageResource(R.drawable.liveing_unpressed);
		ivAlertMode.setImageResource(R.drawable.absent_unpressed);
		
		// An unknown mode shows an error toast, while "slave" leaves all four images unpressed
		// without one.
		if(mode.equals("alert"))
			ivAlertMode.setImageResource(R.drawable.absent_pressed);
		else if(mode.equals("mute"))
			ivMuteMode.setImageResource(R.drawable.mute_pressed);
		else if(mode.equals("quiet"))
			ivQuietMode.setImageResource(R.drawable.donotdisturb_pressed);
		else if(mode.equals("sound"))
			ivSoundMode.setImageResource(R.drawable.liveing_pressed);
		else if(!mode.equals("slave"))
			Toast.makeText(DeviceActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 
	 * @ClassName:     SetalarmTask  
	 * @Description:   设置闹铃
	 */
	private class SetalarmTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * Runs on the UI thread from onPostExecute, and only when the command returns true.
		 */
		Runnable onSuccess;
		
		SetalarmTask(Runnable onSuccess)
		{
			this.onSuccess = onSuccess;
		}
		
		@Override
		protected Boolean doInBackground(String... data)
		{
			// The six strings are passed to the "setalarm" command unchanged, in the order the
			// click handlers give them.
			return httpUtils.Command("setalarm", data);	
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// On failure only a toast appears, and mode and the images keep their old values.
			if(!result)
				Toast.makeText(DeviceActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			else
				onSuccess.run();
		}
	}
	
	/**
	 * 
	 * @ClassName:     QrGenerateTask  
	 * @Description:   二维码生成
	 */
	private class QrGenerateTask extends AsyncTask<String, Void, String>
	{
		String qrVersion;
		String sn;
		String username;
		String timeinfo;
		
		@Override
		protected String doInBackground(String... data)
		{
			// The fields come in the order version, serial, username, local time, as the QR button
			// passes them.
			qrVersion = data[0];
			sn = data[1];
			username = data[2];
			timeinfo = data[3];
			
			String qrVersionDES = desencrypt(staticKey, qrVersion);
			String snDES = desencrypt(staticKey, sn);
			String usernameDES = desencrypt(staticKey, username);
			
			// All four fields are sent, and the answer "false" marks failure, in which case the
			// local time is kept. The toast needs runOnUiThread because this method runs on a
			// worker thread.
			String ServerTimeinfo = httpUtils.Command_str("timeinfo", data); 
			if(!ServerTimeinfo.equals("false"))
				timeinfo = ServerTimeinfo;
			else
				//Toast只能在主线程显示
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(DeviceActivity.this, "无法连接服务器，请检查网络", Toast.LENGTH_SHORT).show();
					}
				});
			String timeinfoDES = desencrypt(staticKey, timeinfo);
			
			// The four transformed fields are joined with "-", giving a string of the form
			// part1-part2-part3-part4.
			return qrVersionDES+"-"+snDES+"-"+usernameDES+"-"+timeinfoDES;
		}
		
		@Override
		protected void onPostExecute(String localCodeString)
		{
			// A screen left while the code was made shows no dialog.
			if(isFinishing())
				return;
			try {
				// If encoding throws WriterException, the error is only printed and no dialog is
				// shown.
				Bitmap qrCodeBitmap = EncodingHandler.createQRCode(localCodeString, 300);
				Drawable qrCodeDrawable = new BitmapDrawable(qrCodeBitmap);
				// The QR button is hidden for slave devices, so this runs with the authorization
				// of a device that is not a slave.
				showQR =  new CustomAlertDialog3.Builder(DeviceActivity.this).setImageView(qrCodeDrawable).setAuthorization(authorization).setOKButton(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showQR.dismiss();
					}
				}).create();
				showQR.show();
			} catch (WriterException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// The back key takes the same path as the back button, and false is returned for every
		// key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			YLApplication.getInstance().finishActivity(this);
			finish();
		}
		return false;
	}
	
	/**
	 * A message with what 1 shows key_off and sets the notice text to "关闭"; any other message is
	 * ignored.
	 */
	final Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what==1){
				deviceOp.setBackgroundResource(R.drawable.key_off);
				tvDevNotice.setText("关闭");
			}
		}
	};
	
}
