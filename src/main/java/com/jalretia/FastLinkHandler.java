/*
 * Serves as a JavaScript bridge object for a WebView, and page scripts call postMessage with a
 * JSON string that holds a type and a data object. A POST_MESSAGE message hands data back into the
 * same page by calling a page function on the UI thread. An OPEN_EXTERNAL_URL message opens
 * data.url with an ACTION_VIEW intent.
 */
package com.jalretia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

public class FastLinkHandler {

	Context mContext;
	private final WebView webView;

	/** Instantiate the interface and set the context */
	FastLinkHandler(Context c, WebView _webview) {
		mContext = c;
		webView = _webview;
	}

	/**
	 * JavaScript interface methods run on a WebView background thread, not the UI thread.
	 */
	@JavascriptInterface
	public void postMessage(String payload) {
		Log.d("FL:MESSAGE", payload);
		try {
			JSONObject json = new JSONObject(payload);
			// A missing type or data field throws JSONException, which drops the whole message.
			String type = json.getString("type");
			final JSONObject data = json.getJSONObject("data");

			if (type.equals("POST_MESSAGE")) {
				// pass the data as a properly escaped javascript string literal
				final String js = "publishYodleeEvent(" + JSONObject.quote(data.toString()) + ");";

				// evaluateJavascript must run on the UI thread, so the call is posted to the
				// WebView.
				webView.post(new Runnable() {
					@Override
					public void run() {
						webView.evaluateJavascript(js, null);
					}
				});
			}
			// This check is independent of the one above, but the two types never both match.
			if (type.equals("OPEN_EXTERNAL_URL")) {
				String url = data.getString("url");
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					mContext.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// no installed app opens this link
					Log.e("FL:ERROR", "", e);
				}
			}
		}
		catch (JSONException jsonEx) {
			// Log.d is a no-op in this app's Log, so malformed payloads produce no output.
			Log.d("FL:ERROR", jsonEx.getMessage());
		}
	}
}
