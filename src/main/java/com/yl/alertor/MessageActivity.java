/*
 * Shows the title and alert text of a push notification, read from JPush extras in the launching
 * intent. The activity registers itself in YLApplication's activity list on creation, and its back
 * button removes it from that list before finishing it.
 */
package com.yl.alertor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the title and text of the push notification that was opened.
 */
public class MessageActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering first lets YLApplication.exit() finish this screen along with the others.
		YLApplication.getInstance().addActivity(this);
		setContentView(R.layout.message);
		Bundle extras = getIntent().getExtras();
		// With no extras, both text views keep their text from the layout; an absent key gives
		// null, which the TextView shows as empty.
		if (extras != null) {
			((TextView) findViewById(R.id.message_title)).setText(extras.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE"));
			((TextView) findViewById(R.id.message_text)).setText(extras.getString("cn.jpush.android.ALERT"));
		}
		findViewById(R.id.message_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dropped from the list before finishing, so a later exit() does not finish it a
				// second time.
				YLApplication.getInstance().finishActivity(MessageActivity.this);
				finish();
			}
		});
	}
}
