/*
 * Activity that only shows the notification layout and adds no other behaviour.
 */
package com.jalretia;

import android.app.Activity;
import android.os.Bundle;

public class NotificationView extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification);
	}
}
