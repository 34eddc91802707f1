package com.jalretia;

import android.app.Activity;

public class NudgeHelper {
	private final String TAG = "NudgeHelper";

	// only checks for the Nudge api key; the SDK itself is not initialized
	public void init(Activity activity, String authContextJSON) {
		String apiKey = BankingApplication.getAppContext().getResources().getString(R.string.nudge_api_key);
		try {
			// An empty nudge_api_key ends the call with an info log. Neither the activity nor the
			// auth JSON argument is read.
			if (apiKey == null || apiKey.length() == 0) {
				Log.i(TAG, "skipping Nudge initialization. apiKey not found.");
				return;
			}
			else {
				Log.i(TAG, "Initializing Nudge");
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "", ex);
		}
	}

}
