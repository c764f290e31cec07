/*
 * Splash activity that gives the device a lasting username, then logs in to the alarm server on a
 * background task. The username comes from the phone number, else the device ID, else the Wi-Fi
 * MAC address, else 11 random characters. It is stored under "username" and is not derived again
 * once "loginsaved" is set. Login first resolves the server address by DNS if no "baseurl" is
 * stored. If the server rejects the credentials, the app registers and logs in again. Other
 * failures get one retry before the app exits. The canRetry/noRetry flags, the stored config
 * values and httpUtils.err_msg carry state between these tasks.
 */
package com.yl.alertor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoadindActivity extends Activity {
	HttpUtils httpUtils;
	String baseurl=null;
	String port="";
	/**
	 * canRetry allows one retry after a login failure; noRetry is set when the DNS lookup failed,
	 * and it blocks that retry.
	 */
	Boolean canRetry=true, noRetry=false;
	private final TagAliasCallback mAliasCallback = new TagAliasCallback() {

		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
		}
		
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(Integer.valueOf(android.os.Build.VERSION.SDK) == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH || Integer.valueOf(android.os.Build.VERSION.SDK) == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			if(!ConfigUtils.getData("needrestart").equals("false")) {
				ConfigUtils.saveData("needrestart", "false");
				Intent intent = new Intent(this,LoadindActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
		ConfigUtils.saveData("needrestart", "true");
		
		ConfigUtils.saveData("opennotice", "true");
		
		YLApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_loadind);
		//拿到网络访问对象
		httpUtils= new HttpUtils(getApplicationContext());
		
		ConfigUtils.saveData("nUpdate", "");

		
		// An empty "loginsaved" means no username has been saved yet.
		if(ConfigUtils.getData("loginsaved").equals("")) {

			TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = null;
			if (tm == null)
			    device_id = null;
			else 
			    device_id = tm.getLine1Number();
			// isNumeric accepts only digits, so a number such as "+8613..." fails the check and
			// the device ID is tried next.
			if(device_id!=null &&0< device_id.length() && isNumeric(device_id)) {
				device_id+="_ylalertor";
				ConfigUtils.saveData("username", device_id);
				ConfigUtils.saveData("loginsaved", "true");
			} else {
				if (tm == null)
				    device_id = null;
				else 
				    device_id = tm.getDeviceId();
				if(device_id!=null &&0< device_id.length()) {
					device_id+="_ylalertor";
					ConfigUtils.saveData("username", device_id);
					ConfigUtils.saveData("loginsaved", "true");
				} else {
					WifiManager wifiMgr = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
					// tryGetMAC strips the colons, so "00:11:22:33:44:55" becomes "001122334455".
					device_id = tryGetMAC(wifiMgr);
					if(device_id!=null &&0< device_id.length()) {
						device_id+="_ylalertor";
						ConfigUtils.saveData("username", device_id);
						ConfigUtils.saveData("loginsaved", "true");
					} else {
						//尝试打开wifi以读取mac
						boolean isOkWifi = tryOpenWifi(wifiMgr);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						device_id = tryGetMAC(wifiMgr);
						
						if(isOkWifi) {
							tryCloseWifi(wifiMgr);
						}
		
						if(device_id!=null &&0< device_id.length()) {
							device_id+="_ylalertor";
							ConfigUtils.saveData("username", device_id);
							ConfigUtils.saveData("loginsaved", "true");
						} else {
							// Last fallback: 11 characters drawn from 62 letters and digits,
							// giving for example "aB3xK9pQ2mZ_ylalertor".
							device_id = getRandomString(11);
							device_id = device_id + "_ylalertor";
							ConfigUtils.saveData("username", device_id);
							ConfigUtils.saveData("loginsaved", "true");
						}
					}
				}
			}

		}
		
		canRetry = true; 
		noRetry = false; 
		//登录或注册，有需要就先获取baseurl
		new loginTask().execute(ConfigUtils.getData("username"),ConfigUtils.getData("username"));
	}
	
	private boolean getNetAddress() {
		DNSLookupThread dlThread = new DNSLookupThread("api01.alarm-service.example");
		port=":8585";
		try
		{
			LogUtil.saveLog("DNSLookup started");
	        dlThread.start();
			
	        // The 3 s sleep always happens, even if the lookup finishes sooner.
	        Thread.sleep(3000);//缓冲3s
	        dlThread.join(7000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			LogUtil.saveLog("DNSLookup interrupt " + e.getMessage());
		}
		catch (RuntimeException re)
		{
			LogUtil.saveLog("DNSLookup timeout " + re.getMessage());
		}
		finally
		{
			// getIP returns whatever the thread has stored so far, so a lookup still running after
			// the wait counts as a failure.
			dlThread.interrupt();// 请求停止dlThread 线程
			baseurl=dlThread.getIP();
			if(baseurl==null) {
				httpUtils.err_msg = getResources().getString(R.string.network_error);
				LogUtil.saveLog("DNSLookup end and IP is null");
			}
			else
				ConfigUtils.saveData("baseurl", "http://"+baseurl+port+"/api/v1.5/app");
		}
		return baseurl!=null;
	}
	/**
	 * The empty string also matches "[0-9]*", but the caller checks the length first.
	 */
	private boolean isNumeric(String str){ 
	    Pattern pattern = Pattern.compile("[0-9]*"); 
	    Matcher isNum = pattern.matcher(str);
	    return isNum.matches();
	}
	 private static String getRandomString(int length){
        String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < length; i ++){
            // nextInt(62) yields 0 to 61, which covers exactly the indices of str.
            int number = random.nextInt(62);
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }
	/**
	 * Returns true only when it asked Wi-Fi to turn on, so the caller knows whether to turn it off
	 * afterwards.
	 */
	private static boolean tryOpenWifi(WifiManager manager) {
		boolean softOpenWifi = false;
		int state = manager.getWifiState();
		if (state != WifiManager.WIFI_STATE_ENABLED && state != WifiManager.WIFI_STATE_ENABLING) {
			manager.setWifiEnabled(true);
			softOpenWifi = true;
		}
		return softOpenWifi;
	}

	/**
	 * Returns null when there is no connection info or no MAC address.
	 */
	private static String tryGetMAC(WifiManager manager) {
        WifiInfo wifiInfo = manager.getConnectionInfo();
        if(wifiInfo!=null && wifiInfo.getMacAddress()!=null )
        	return wifiInfo.getMacAddress().replaceAll(":", "").trim();
        else
        	return null;
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	private static void tryCloseWifi(WifiManager manager) {
		manager.setWifiEnabled(false);
	}
	
	/**
	 * Back shows a toast and exits the whole app. It returns false, so the event is not marked as
	 * consumed.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Toast.makeText(this, R.string.exit_app, Toast.LENGTH_SHORT).show();
            YLApplication.getInstance().exit();
        }
        return false;

    }
	
	/**
	 * 用于登陆
	 *
	 */
	class loginTask extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected void onPreExecute() {
			Toast.makeText(LoadindActivity.this, R.string.check_network, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result=true;
			
			// DNS is resolved only when no base URL is stored. A DNS failure sets noRetry, so
			// onPostExecute goes straight to the exit path.
			if(ConfigUtils.getData("baseurl").equals("")) {
				result = getNetAddress();
				if(!result)
					noRetry = true;
			}
			if(result) {
				result = httpUtils.Command("login", params);
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// 登录成功，跳入主界面
			if (result) {
				// The push alias is the username, and no tags are set.
				JPushInterface.setAliasAndTags(getApplicationContext(), ConfigUtils.getData("username"), null, mAliasCallback);
				new Handler().postDelayed(new splashhandler(),1000);
			} else {// 登录失败且登录出现异常，一般为网络异常或服务器异常
				// An exact match on the server's "incorrect username or password" message means
				// the account does not exist yet, so the app registers it.
				if(httpUtils.err_msg.equals("用户名或密码不正确")) {
					new registerTask().execute(ConfigUtils.getData("username"),ConfigUtils.getData("username"));
					cancel(true);
				} else if(canRetry && !noRetry) {
					canRetry = false;
					ConfigUtils.saveData("baseurl", "");
        			new loginTask().execute(ConfigUtils.getData("username"),ConfigUtils.getData("username"));
        			cancel(true);
				} else {
					Toast.makeText(LoadindActivity.this, httpUtils.err_msg
		                    + "\n       " + getResources().getString(R.string.exiting), Toast.LENGTH_LONG).show();	

					// The app exits 3 s after the error toast.
					new Handler().postDelayed(new finishjob(), 3000);
				}
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}	
	/**
	 * 用于注册
	 *
	 */
	class registerTask extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected void onPreExecute() {
			Toast.makeText(LoadindActivity.this, R.string.first_use, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return httpUtils.Command("register", params);

		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				// The new loginTask keeps the current flags, so if the retry was already used, a
				// failure here leads to exit.
				new loginTask().execute(ConfigUtils.getData("username"),ConfigUtils.getData("username"));
				cancel(true);
			} else {
				//如果网络出现异常等报异常提升用户
				Toast.makeText(LoadindActivity.this, httpUtils.err_msg
	                    + "\n       " + getResources().getString(R.string.exiting), Toast.LENGTH_SHORT).show();

				// After a failed registration the app exits 5 s later.
				new Handler().postDelayed(new finishjob(), 5000);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}	

	class finishjob implements Runnable{
		public void run() {
			YLApplication.getInstance().exit();
		}
	} 
	/**
	 * Opens SmartwifiActivity with an empty "content" and "warning" set to "false". It then
	 * finishes this activity so Back does not return to the splash screen.
	 */
	class splashhandler implements Runnable{
		public void run() {
			Intent localIntent = new Intent();
			localIntent.putExtra("content", "");
			localIntent.putExtra("warning", "false");
			localIntent.setClass(
					LoadindActivity.this,
					SmartwifiActivity.class);
			LoadindActivity.this.startActivity(localIntent);
			LoadindActivity.this.finish();
		}
	}

	/**
	 * Runs the blocking hostname lookup off the calling thread. set and getIP are synchronized so
	 * the waiting thread sees the stored address.
	 */
	public class DNSLookupThread extends Thread
	{
	    private String hostname  ;
	    private InetAddress addr = null;

	    public DNSLookupThread(String hostname )
	    {
	    	this.hostname = hostname; 
	    }

	    public void run()
	    {
	        try
	        {
	            set(InetAddress.getByName(hostname));
	        } catch ( UnknownHostException e)
	        {
	        	// A failed lookup leaves addr null, so getIP returns null.
	        	addr = null;
	        }
	    }

	    private synchronized void set(InetAddress addr )
	    {
	        this.addr = addr;
	    }
	    public synchronized String getIP()
	    {
	    	return null != addr
	    			? addr.getHostAddress() : null;
	    }
	}
}
