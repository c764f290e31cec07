/*
 * Shows a device's alarm log as a list and lets the user delete one entry or clear the log,
 * keeping the last month, the last week or nothing. onCreate reads the device serial from the
 * intent, and startUp then loads the stored authorization, wires the list and buttons, and starts
 * getLogTask. getLogTask runs the "getlog" command through HttpUtils and parses the JSON "message"
 * array into display rows and a parallel list of id/type pairs. removeLogTask deletes one entry
 * and drops its index from both lists. removeAllLogTask clears by range and then reloads with a
 * fresh getLogTask.
 */
package com.yl.alertor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogActivity extends Activity {

	ListView lvLog;
	/**
	 * authorization is read from ConfigUtils under the key devName + "_authorization"; the value
	 * "slave" turns off long-press deletion.
	 */
	String devName, boxName, authorization;
	Button btnLogBack, btnLogRemove;					// 头部控制
	public SimpleAdapter listItemAdapter = null;	// 日志列表对象
	/**
	 * listItem and listIds are parallel: index i in listItem is the shown row, and index i in
	 * listIds holds the "id" and "type" the server needs to delete that row.
	 */
	public ArrayList<HashMap<String, Object>> listItem=null;
	public ArrayList<HashMap<String, String>> listIds = null;
	HashMap logItemMap;								// 日志列表模型
	/**
	 * Raw JSON of the last getlog reply; getLogTask fills the list only when it is non-empty.
	 */
	private String _logInfo;						// 日志信息
	HttpUtils httpUtils;							// 网络对象
	/**
	 * Set on the worker thread in doInBackground and read afterwards in onPostExecute, which
	 * resets it after a successful load.
	 */
	boolean _getLogSuccess = false;
	/**
	 * Only the task started in startUp is stored here, so reloads started by removeAllLogTask
	 * cannot be cancelled through this field.
	 */
	getLogTask logTask = null;
	CustomAlertDialog cadb = null;
	CustomAlertDialog2 removeLogDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		YLApplication.getInstance().addActivity(this);
		
		httpUtils = new HttpUtils(getApplicationContext());
		
		Intent intent = this.getIntent();
		devName = intent.getStringExtra("sn");
		boxName = intent.getStringExtra("boxname");
		
		startUp();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public void startUp(){
		
		authorization = ConfigUtils.getData(devName + "_authorization");
		setContentView(R.layout.log);
		lvLog = findViewById(R.id.LogList);
		
		lvLog.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				
				// Returning false leaves the long press unconsumed, so a slave account never sees
				// the delete prompt.
				if ( authorization.equals("slave") ) {
					return false;
				}
				
				cadb = new CustomAlertDialog.Builder(LogActivity.this)
						.setTitle(R.string.notice)
						.setMessage(R.string.sure_to_delete_log)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								// The long-pressed position picks the id and type from listIds and
								// is also passed as a string, so onPostExecute can remove the same
								// index from both lists.
								new removeLogTask(LogActivity.this).execute(devName, listIds.get(position).get("id"), listIds.get(position).get("type"), String.valueOf(position));
								cadb.dismiss();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								cadb.dismiss();
							}
						}).create();
				
				cadb.show();
				return true;
			}
		});
		
		listItem = new ArrayList<HashMap<String, Object>>();
		listIds = new ArrayList<HashMap<String, String>>();
		
		// Each row map's LogImage, LogTitle and LogTime values are bound to the three views of
		// log_items; the adapter is attached to the ListView only in getLogTask.onPostExecute.
		listItemAdapter = new SimpleAdapter(this,			// 数据来源
				listItem,									// listItem数据源
				R.layout.log_items,							// listItem的XML实现
				new String[] { "LogImage", "LogTitle", "LogTime" },
				new int[] { R.id.LogImage, R.id.LogTitle, R.id.LogTime });
		
		btnLogBack = findViewById(R.id.log_back);
		btnLogBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// cancel(true) interrupts the worker, and the parse loop stops at its next
				// isCancelled check.
				if ( logTask != null ) {
					logTask.cancel(true);
				}
				
				YLApplication.getInstance().finishActivity(LogActivity.this);
				finish();
			}
		});
		
		btnLogRemove = findViewById(R.id.log_remove);
		btnLogRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The three buttons send the same range arguments as menu items 2, 3 and 1:
				// "month", "week" and "all".
				removeLogDialog = new CustomAlertDialog2.Builder(LogActivity.this)
						.setMessage(R.string.sure_to_delete_log)
						.setPositiveButton(getResources().getString(R.string.reserve_one_month), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new removeAllLogTask(LogActivity.this).execute(devName, "month");
								removeLogDialog.dismiss();
							}
						})
						.setNeutralButton(getResources().getString(R.string.reserve_one_week), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new removeAllLogTask(LogActivity.this).execute(devName, "week");
								removeLogDialog.dismiss();
							}
						})
						.setNegativeButton(getResources().getString(R.string.del_all), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new removeAllLogTask(LogActivity.this).execute(devName, "all");
								removeLogDialog.dismiss();
							}
						})
						.create();
				
				removeLogDialog.show();
			}
		});
		
		/**
		 * 刷新或者获得报警日志
		 **/
		logTask = new getLogTask(LogActivity.this);
		logTask.execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		super.onCreateOptionsMenu(paramMenu);
		
		// Item id 1 clears everything, and ids 2 and 3 keep the last month or week;
		// onOptionsItemSelected dispatches on these ids.
		paramMenu.add(1, 1, 1, getResources().getString(R.string.del_all));
		paramMenu.add(2, 2, 2, getResources().getString(R.string.reserve_one_month));
		paramMenu.add(2, 3, 3, getResources().getString(R.string.reserve_one_week));
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
		
		switch (paramMenuItem.getItemId()) {
		case 1:		// 删除报警日志
			new removeAllLogTask(this).execute(devName, "all");
			return true;
		case 2:
			new removeAllLogTask(this).execute(devName, "month");
			return true;
		case 3:
			new removeAllLogTask(this).execute(devName, "week");
			return true;
		}
		
		return super.onOptionsItemSelected(paramMenuItem);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			
			if ( logTask != null ) {
				logTask.cancel(true);
			}
			
			YLApplication.getInstance().finishActivity(this);
			finish();
		}
		
		// Every key, back included, is reported as not handled.
		return false;
	}
	
	class getLogTask extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
		
		private Activity mActivity;
		private ProgressDialog mDialog;
		// Rows are read into these on the worker thread and handed to the list in onPostExecute.
		private ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		private ArrayList<HashMap<String, String>> ids = new ArrayList<HashMap<String, String>>();
		
		/**
		 * Runs on the UI thread and empties both shared lists at once, so the list is blank while
		 * the fetch runs and stays blank if it fails.
		 */
		public getLogTask(Activity activity) {
			mActivity = activity;
			listItem.clear();
			listIds.clear();
			listItemAdapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(mActivity);
			mDialog.setMessage(getResources().getString(R.string.getting_log));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setOnCancelListener(this);
			mDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Cleared first so that a failed run cannot leave text from an earlier load behind.
			_logInfo = "";
			_getLogSuccess = false;
			
			if ( isCancelled() ) return false;
			
			// On true, the reply body is read from httpUtils._unlockLog.
			Boolean ret = httpUtils.Command("getlog", new String[]{devName});
			
			if ( ret ) {
				_getLogSuccess = true;
				
				try {
					_logInfo = httpUtils._unlockLog;
					JSONObject jo = new JSONObject(_logInfo);
					JSONArray ja = jo.getJSONArray("message");
					
					for ( int i = 0; i < ja.length(); i++ ) {
						// 取消时退出
						if ( isCancelled() ) return false;
						
						jo = ja.getJSONObject(i);
						// A row whose info matches neither compared value gets no LogImage entry.
						logItemMap = new HashMap();
						logItemMap.put("LogTitle", getResources().getString(R.string.title_log_item));
						if ( jo.getString("info").equals("打开") ) {
							logItemMap.put("LogImage", R.drawable.status_on);
						} else if ( jo.getString("info").equals("关闭") ) {
							logItemMap.put("LogImage", R.drawable.status_off);
						}
						logItemMap.put("LogTime", jo.getString("time"));
						rows.add(logItemMap);
						HashMap<String, String> idstmp = new HashMap<String, String>();
						idstmp.put("id", jo.getString("id"));
						idstmp.put("type", jo.getString("type"));
						ids.add(idstmp);
					}
				} catch ( Exception e ) {
					_getLogSuccess = false;
					e.printStackTrace();
				}
			}
			
			return _getLogSuccess;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if ( mDialog != null ) {
				mDialog.dismiss();
			}
			
			if ( _getLogSuccess ) {
				if ( !_logInfo.equals("") ){
					lvLog = findViewById(R.id.LogList);
					// Parsed rows are appended only here, on the UI thread, after the constructor
					// has emptied the lists.
					listItem.addAll(rows);
					listIds.addAll(ids);
					listItemAdapter.notifyDataSetChanged();
					lvLog.setAdapter(listItemAdapter);
				}
				_getLogSuccess = false;
			} else {
				// Parse failures also reach this branch, so the toast shows whatever err_msg
				// HttpUtils last set.
				Toast.makeText(LogActivity.this,
						httpUtils.err_msg,
						Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			if ( mActivity != null ) {
				Toast.makeText(mActivity,
						R.string.cancelled,
						Toast.LENGTH_SHORT).show();
			}
			this.cancel(true);
		}
		
	}
	
	class removeAllLogTask extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
		
		private Activity mActivity;
		private ProgressDialog mDialog;
		
		public removeAllLogTask(Activity activity) {
			mActivity = activity;
		}
		
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(mActivity);
			mDialog.setMessage(getResources().getString(R.string.deleting_log));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setOnCancelListener(this);
			mDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// params are the device serial and the range ("all", "month" or "week"); cancellation
			// is checked only before the request is sent.
			return ( isCancelled() ? false : httpUtils.Command("allremovelog", new String[]{params[0], params[1]}) );
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if ( mDialog != null ) {
				mDialog.dismiss();
			}
			
			if ( !result ) {
				Toast.makeText(LogActivity.this,
						httpUtils.err_msg,
						Toast.LENGTH_SHORT).show();
				
			} else {
				// After a successful clear the whole list is fetched again rather than trimmed
				// locally.
				new getLogTask(LogActivity.this).execute();
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if ( mActivity != null ) {
				Toast.makeText(mActivity,
						R.string.cancelled,
						Toast.LENGTH_SHORT).show();
			}
			this.cancel(true);
		}
		
	}
	
	/**
	 * 日志删除
	 **/
	class removeLogTask extends AsyncTask<String, Integer, Boolean> implements DialogInterface.OnCancelListener {
		
		private ProgressDialog mDialog;
		private Activity mActivity;
		private int position;

		public removeLogTask(Activity activity) {
			mActivity = activity;
		}
		
		@Override
		protected void onPreExecute() {
			mDialog = new ProgressDialog(mActivity);
			mDialog.setMessage(getResources().getString(R.string.deleting_log));
			mDialog.setCanceledOnTouchOutside(false);
			mDialog.setOnCancelListener(this);
			mDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			// Clears the shared reply text used by getLogTask.
			_logInfo = "";
			
			if ( isCancelled() ) return false;
			// params[3] is the list position; it is stored on the task so that onPostExecute can
			// use it on the UI thread.
			position = Integer.valueOf(params[3]);
			
			return httpUtils.Command("removelog", new String[]{params[0], params[1], params[2]});
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if ( mDialog != null ) {
				mDialog.dismiss();
			}
			
			if ( !result ) {
				Toast.makeText(LogActivity.this,
						httpUtils.err_msg,
						Toast.LENGTH_SHORT).show();
			} else {
				// position is an int, so both calls remove by index; the visible row and its
				// id/type pair are dropped together.
				listItem.remove(position);
				listItemAdapter.notifyDataSetChanged();
				listIds.remove(position);
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			if ( mActivity != null ) {
				Toast.makeText(mActivity,
						R.string.cancelled,
						Toast.LENGTH_SHORT).show();
			}
			this.cancel(true);
		}
		
	}
	
}
