/*
 * Lists the user's boxes and keeps that list in step with the service. On each start, onStart
 * first fills the list from the JSON stored in preferences. It then sends the stored serials to
 * linksync on a background task; a successful answer is written back to storage, and the list is
 * reloaded from there. Tapping a row asks boxstatus for that serial and, unless the answer is
 * "unlinked" or "false", opens DeviceActivity with fields taken from the '-'-joined status. Both
 * tasks read their results from the one shared HttpUtils instance, through response and err_msg.
 */
package com.yl.alertor;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's boxes. The list is kept as "<username>_viewlist", a JSON array of
 * {"ItemTitle": name, "ItemText": serial}; each start syncs it with the service.
 */
public class SmartwifiActivity extends Activity {

	HttpUtils httpUtils;
	ListView lvBox;
	SimpleAdapter listItemAdapter;
	/**
	 * The adapter's backing list; showViewList clears and refills it in place rather than
	 * replacing it, so the adapter keeps reading the same object.
	 */
	ArrayList<HashMap<String, String>> listItem = new ArrayList<HashMap<String, String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		YLApplication.getInstance().addActivity(this);
		httpUtils = new HttpUtils(getApplicationContext());
		setContentView(R.layout.smartwifi);
		lvBox = findViewById(R.id.box_list);
		listItemAdapter = new SimpleAdapter(this, listItem, R.layout.smartwifi_items,
				new String[] { "ItemTitle", "ItemText" },
				new int[] { R.id.ItemTitle, R.id.ItemText });
		lvBox.setAdapter(listItemAdapter);
		lvBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> item = listItem.get(position);
				// The serial and the name become params[0] and params[1] of the task.
				new BoxstatusTask().execute(item.get("ItemText"), item.get("ItemTitle"));
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The stored list is shown first, so the screen has rows before the network answers, and
		// the loop below reads its serials from that same list.
		showViewList();
		// The serials held here, each quoted, for the sync request's list.
		StringBuilder synclst = new StringBuilder();
		for (HashMap<String, String> item : listItem) {
			if (synclst.length() > 0) {
				synclst.append(",");
			}
			// For example, serials A and B give "A","B" with the quotes kept; with no rows the
			// string is empty.
			synclst.append("\"").append(item.get("ItemText")).append("\"");
		}
		new LinksyncTask().execute(ConfigUtils.getData("username"), synclst.toString());
	}

	private String viewListKey() {
		// For example, user "owner" gives the key "owner_viewlist".
		return ConfigUtils.getData("username") + "_viewlist";
	}

	void showViewList() {
		listItem.clear();
		// An empty string means nothing is stored; the list stays empty, but the adapter is still
		// notified.
		String tmplist = ConfigUtils.getData(viewListKey());
		if (!tmplist.equals("")) {
			try {
				JSONArray ja = new JSONArray(tmplist);
				for (int i = 0; i < ja.length(); i++) {
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("ItemTitle", ja.getJSONObject(i).getString("ItemTitle"));
					item.put("ItemText", ja.getJSONObject(i).getString("ItemText"));
					listItem.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		listItemAdapter.notifyDataSetChanged();
	}

	/**
	 * Sends linksync; the answer's message lists the user's boxes as {"sn", "nickname",
	 * "authorization"}, which replace the view list and each box's authorization.
	 */
	private class LinksyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			return httpUtils.Command("linksync", params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On failure only a toast is shown; the stored list and the rows stay as they were.
			if (!result) {
				Toast.makeText(SmartwifiActivity.this, httpUtils.err_msg, Toast.LENGTH_SHORT).show();
				return;
			}
			try {
				JSONArray boxes = new JSONArray(httpUtils.response);
				JSONArray viewlist = new JSONArray();
				for (int i = 0; i < boxes.length(); i++) {
					JSONObject box = boxes.getJSONObject(i);
					JSONObject item = new JSONObject();
					item.put("ItemTitle", box.getString("nickname"));
					item.put("ItemText", box.getString("sn"));
					viewlist.put(item);
					// Each box's role is stored under "<sn>_authorization", for example "master"
					// under "A0B1C2D3E4F5_authorization".
					ConfigUtils.saveData(box.getString("sn") + "_authorization", box.getString("authorization"));
				}
				// The stored list is replaced as a whole, so boxes missing from the answer drop
				// out. A parse error skips this save, leaving the old list, though authorizations
				// saved earlier in the loop remain.
				ConfigUtils.saveData(viewListKey(), viewlist.toString());
				showViewList();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks the box's status and opens it; the status fields are joined by '-': voltage, maximum,
	 * minimum, sound, allowsend, alarm time, hw status, report time.
	 */
	private class BoxstatusTask extends AsyncTask<String, Void, String> {
		String sn;
		String boxname;

		@Override
		protected String doInBackground(String... params) {
			// Kept in fields because onPostExecute, which runs after this method, needs them for
			// the intent.
			sn = params[0];
			boxname = params[1];
			return httpUtils.Command_str("boxstatus", new String[] { sn });
		}

		@Override
		protected void onPostExecute(String status) {
			// The two error answers are checked before splitting, because neither has the status
			// fields.
			if (status.equals("unlinked")) {
				Toast.makeText(SmartwifiActivity.this, R.string.unlinked, Toast.LENGTH_SHORT).show();
			} else if (status.equals("false")) {
				Toast.makeText(SmartwifiActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			} else {
				// For example, "a-b-c-1-0-07:15~21:00-on-..." gives sound "1" at index 3,
				// allowsend "0" at index 4 and hw "on" at index 6.
				String[] fields = status.split("-");
				// Only the serial, the name and three status fields go on; voltage, limits and
				// times are dropped.
				Intent intent = new Intent(SmartwifiActivity.this, DeviceActivity.class);
				intent.putExtra("sn", sn);
				intent.putExtra("boxname", boxname);
				intent.putExtra("sound", fields[3]);
				intent.putExtra("allowsend", fields[4]);
				intent.putExtra("hw", fields[6]);
				startActivity(intent);
			}
		}
	}
}
