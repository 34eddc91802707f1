/*
 * Shows an HTML page, taken from the launching intent's "html" extra, in its own WebView with an
 * SDKManager attached. The SDKManager gets a one-element array with the host of the "url" extra.
 * SDK web events drive the screen. STARTED hides the progress bar, shows the WebView and runs a
 * success script in the main activity's WebView. BACK_BUTTON goes back, and ERROR is logged. The
 * SDK manager is created in onCreate and disposed in onDestroy.
 */
package com.jalretia;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fis.digitalpayments.sdk.SDKManager;
import com.fis.digitalpayments.sdk.messaging.WebEvent;
import com.fis.digitalpayments.sdk.messaging.WebEventType;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class FisZelleActivity extends AppCompatActivity {

	private final String TAG = "FisZelleActivity";
	private SDKManager sdkManager;
	// main activity web view, notified when the Zelle widget starts
	private WebViewA3 mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fis_zelle);
		final ProgressBar progressBar = findViewById(R.id.progress_bar);
		progressBar.setVisibility(View.VISIBLE);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.show();
		}

		// success() later runs its script in this WebView, not in the local one.
		mWebView = MainActivity.getmInstanceActivity().getWebView();

		final WebView webView = findViewById(R.id.webview);

		// A plain WebViewClient keeps page navigation inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalScrollBarEnabled(true);

		// set status bar color
		getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));

		Intent intent = this.getIntent();
		String url = "";
		String html = "";

		// The extras are read only when "html" is present; otherwise both stay empty and a blank
		// page loads.
		if (intent != null && (intent.getExtras() != null) && intent.getExtras().containsKey("html")) {
			html = intent.getExtras().getString("html", "");
			url = intent.getExtras().getString("url", "");
		}
		else {
			android.util.Log.e(TAG, "ZelleActivity could not find html in intent.extras");
		}
		String host = "";
		try {
			// An empty or malformed url throws here, so host stays "".
			host = new URL(url).getHost();
		}
		catch (MalformedURLException e) {
			android.util.Log.e(TAG, "ZelleActivity could not parse url");
		}

		// now host will either be "" or a valid value. we know it's not null
		sdkManager = SDKManager.create(this, webView, new String[] { host }, clientWebEvent -> {
			android.util.Log.d(TAG, "Received web event:" + clientWebEvent.toString());

			// Each event type is checked separately, and an event matches at most one check.
			if (clientWebEvent.getEventType() == WebEventType.STARTED) {
				progressBar.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				success();
			}

			if (clientWebEvent.getEventType() == WebEventType.BACK_BUTTON) {
				onBackPressed();
			}

			if (clientWebEvent.getEventType() == WebEventType.ERROR) {
				failure(clientWebEvent);
			}

		});

		// Base64 encoding lets loadData take HTML containing '#' or '%' without percent-escaping.
		webView.loadData(Base64.encodeToString(html.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), "text/html;charset=utf-8", "base64");
	}

	/**
	 * Any menu item, including the up arrow, closes this screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}

	public void success() {
		android.util.Log.d(TAG, "success()");
		// The callback gets the script result as JSON text, and a script with no return value
		// gives "null", which is not logged.
		mWebView.post(() -> mWebView.evaluateJavascript("handleZelleSuccess()", s -> {
			if (!(s == null || s.equals("null"))) {
				android.util.Log.d(TAG, "onSuccess() returned a value: " + s);
			}
		}));

	}

	public void failure(WebEvent clientWebEvent) {
		android.util.Log.d(TAG, "handleZelleError() : " + clientWebEvent.getMessage());
	}

	// release the SDK manager when the activity is destroyed
	@Override
	protected void onDestroy() {
		super.onDestroy();
		sdkManager.dispose();
	}
}
