/*
 * Hosts the banking page in a WebViewA3 and wires it to the native services. onCreate builds the
 * services, registers each one as a JavaScript interface, loads the page with an optional action
 * page and starts listening for finished downloads. Activity results, permission answers and
 * download completions come back through the overrides. These route each request code to the
 * service that started it, or answer the page's pending request. Static members give other classes
 * the live activity, a per-install device id and the stored push token.
 */
package com.jalretia;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alvetec.AlvetecConstants;
import com.google.gson.Gson;
import com.jalretia.GPay.GooglePayService;
import com.jalretia.GPay.IDIGoogleUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The app's only screen: the banking web app in a WebViewA3, with the native services it calls.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    private static final String DEVICE_ID_SETTING = "DeviceId";
    private static final String PUSH_TOKEN_SETTING = "FirebaseToken";

    /**
     * Set in onCreate. The weak reference keeps a destroyed activity from being held, so
     * getmInstanceActivity returns null before onCreate or once the activity is collected.
     */
    public static WeakReference<MainActivity> weakActivity;
    /**
     * Stays 1.0 until onCreate reads the display density.
     */
    public static float mScreenDensity = 1.0f;

    private WebViewA3 mWebView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mSpinner;
    private ThreatMetrixService mThreatMetrixService;
    private boolean mTmxInitialized = false;
    private ContactService mContactService;
    private GooglePayService mGooglePayService;
    private CheckImageCaptureService mCheckImageCaptureService;
    /**
     * Gson turns the contact's fields into the argument of setSelectedContact; the script runs on
     * the UI thread, where WebView calls belong.
     */
    private final ContactService.GetContactCallbackInterface mContactCallback = contact -> {
        final String js = "setSelectedContact(" + new Gson().toJson(contact) + ");";
        runOnUiThread(() -> mWebView.evaluateJavascript(js, null));
    };
    /**
     * Maps a download id to whether the file opens when it finishes; entries are removed on
     * completion.
     */
    private final Map<Long, Boolean> mDownloads = new HashMap<>();

    /**
     * Registered as a field so it exists before the activity starts, which
     * registerForActivityResult requires.
     */
    public final ActivityResultLauncher<Intent> profilePicResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onProfilePicResult);

    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without an id gives -1, which matches no entry in mDownloads.
            onDownloadComplete(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));
        }
    };

    public static MainActivity getmInstanceActivity() {
        return weakActivity == null ? null : weakActivity.get();
    }

    public static Context getAppContext() {
        return BankingApplication.getAppContext();
    }

    /** A random id made on first use and kept for the life of this install. */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty string counts as no id, so a new one is made and saved; synchronized so two
        // first callers in this process cannot save different ids.
        String deviceId = preferences.getString(DEVICE_ID_SETTING, "");
        if (deviceId.length() == 0) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID_SETTING, deviceId).apply();
        }
        return deviceId;
    }

    public static void setFirebaseToken(String token) {
        Log.d(TAG, "setFirebaseToken()");
        // Only stored here; registerVendorPushId later passes it to the page.
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit()
                .putString(PUSH_TOKEN_SETTING, token).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weakActivity = new WeakReference<>(this);
        mScreenDensity = getResources().getDisplayMetrics().density;

        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.webview);
        mSpinner = findViewById(R.id.spinner);
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(() -> mWebView.reload());

        BiometricAuth biometricAuth = new BiometricAuth(this, mWebView);
        biometricAuth.initBiometricPrompt(this);
        mThreatMetrixService = new ThreatMetrixService(mWebView);
        ApptentiveService apptentiveService = new ApptentiveService(this,
                getString(R.string.apptentive_app_key), getString(R.string.apptentive_app_signature));
        apptentiveService.init();

        mGooglePayService = new GooglePayService();
        // loads the wallet id and its cards, when the device has a wallet
        mGooglePayService.init(null);
        mCheckImageCaptureService = new CheckImageCaptureService(this, mWebView);
        mContactService = new ContactService(getActivityResultRegistry(), this);
        getLifecycle().addObserver(mContactService);

        // The page sees each object under its class's simple name.
        for (Object bridge : new Object[]{this, mWebView, biometricAuth, new FastLinkHandler(this, mWebView),
                mThreatMetrixService, apptentiveService, new LocationService(this, mWebView), mGooglePayService,
                new WidgetAuthService(), mCheckImageCaptureService}) {
            // The names come from the runtime class, so renaming a bridge class changes the name
            // the page must use.
            mWebView.addJavascriptInterface(bridge, bridge.getClass().getSimpleName());
        }

        // the push token is asked once at start; offline this fails quietly
        A3FirebaseMessagingService.getFirebaseToken();

        String actionPage = getIntent().getStringExtra("actionPage");
        // An absent actionPage becomes an empty string.
        mWebView.setupWebView(this, biometricAuth.isBiometricSupported(), actionPage == null ? "" : actionPage);

        // Registered here and unregistered in onDestroy, so completions are handled only while
        // this activity exists.
        ContextCompat.registerReceiver(this, mDownloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mDownloadReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current. The action page is appended to the base URL, and an
        // empty or absent one leaves the page as it is.
        setIntent(intent);
        String actionPage = intent.getStringExtra("actionPage");
        if (actionPage != null && actionPage.length() > 0) {
            mWebView.loadUrl(BankingApplication.getUrl() + actionPage);
        }
    }

    public WebViewA3 getWebView() {
        return mWebView;
    }

    public GooglePayService getGooglePayService() {
        return mGooglePayService;
    }

    public void setRefreshing(boolean refreshing) {
        mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    public void hideSpinner() {
        mSpinner.setVisibility(View.GONE);
    }

    /** Hands the stored push token to the page, when there is one. */
    public void registerVendorPushId() {
        String token = PreferenceManager.getDefaultSharedPreferences(this).getString(PUSH_TOKEN_SETTING, "");
        if (token.length() > 0) {
            // The token is placed inside single quotes in the script.
            mWebView.evaluateJavascript("registerVendorPushId('" + token + "');", null);
        }
    }

    public void initTmx() {
        // However often the page calls this, ThreatMetrix setup runs at most once per activity
        // instance.
        if (!mTmxInitialized) {
            mTmxInitialized = true;
            mThreatMetrixService.initThreatMetrix(null);
        }
    }

    /** The page opens the payments widget screen with the widget's HTML and URL. */
    @JavascriptInterface
    public void openZelle(String html, String url) {
        // The widget's HTML and URL travel as the extras "html" and "url".
        startActivity(new Intent(this, FisZelleActivity.class).putExtra("html", html).putExtra("url", url));
    }

    /** The page asks for a contact; the picked one comes back through setSelectedContact(json). */
    @JavascriptInterface
    public void selectContact() {
        // JavaScript interface calls arrive off the UI thread, so the contact picker is started on
        // the UI thread.
        runOnUiThread(() -> mContactService.selectContact(mContactCallback));
    }

    public void addDownloadId(long downloadId, boolean openAfterDownload) {
        mDownloads.put(downloadId, openAfterDownload);
    }

    private void onDownloadComplete(long downloadId) {
        // remove means each id is handled once; an unknown id or false leaves the file unopened.
        Boolean openAfterDownload = mDownloads.remove(downloadId);
        if (openAfterDownload == null || !openAfterDownload) {
            return;
        }
        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // try-with-resources closes the cursor; an id the manager no longer knows gives an empty
        // cursor, and nothing happens.
        try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(downloadId))) {
            if (!cursor.moveToFirst()) {
                return;
            }
            File file = new File(Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))).getPath());
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // paths; the catch below shows a toast instead.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The MIME type is guessed from the file name's extension and is null for an unknown
            // one.
            intent.setDataAndType(uri, URLConnection.guessContentTypeFromName(file.getName()));
            // Only the opening viewer gets read access, and only to this URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException | IllegalArgumentException ex) {
            Log.e(TAG, "", ex);
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
        }
    }

    /** Answers the page's file chooser with the taken or chosen picture, or null on cancel. */
    private void onProfilePicResult(ActivityResult result) {
        // The page's pending chooser callback; null means nothing is waiting, and the result is
        // dropped.
        ValueCallback<Uri[]> callback = mWebView.mFilePathCallback;
        if (callback == null) {
            return;
        }
        Uri picture = null;
        // A returned content URI wins over the captured image URI, which wins over the camera
        // photo path; any other result code answers null.
        if (result.getResultCode() == RESULT_OK) {
            Intent data = result.getData();
            if (data != null && data.getData() != null) {
                picture = data.getData();
            } else if (mWebView.mCapturedImageURI != null) {
                picture = mWebView.mCapturedImageURI;
            } else if (mWebView.mCameraPhotoPath != null) {
                picture = Uri.parse(mWebView.mCameraPhotoPath);
            }
        }
        callback.onReceiveValue(picture == null ? null : new Uri[]{picture});
        // Cleared after answering, so each chooser request is answered once and a new one can
        // start.
        mWebView.mFilePathCallback = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Routes by request code; codes not listed here are ignored.
        switch (requestCode) {
            case 3:
            // All check image codes, 3 included, go to CheckImageCaptureService with the raw
            // request and result codes.
            case CheckImageCaptureService.URBAN_FT_IMAGE:
            case AlvetecConstants.ACTIVITY_FRONT_IMAGE:
            case AlvetecConstants.ACTIVITY_BACK_IMAGE:
                mCheckImageCaptureService.onActivityResult(requestCode, resultCode, data);
                break;
            case IDIGoogleUtils.REQUEST_CREATE_WALLET:
                // the wallet was created (or not): resume the stored add-to-wallet request
                mGooglePayService.addToWallet(null);
                break;
            case IDIGoogleUtils.REQUEST_PUSH_TOKENIZE:
                // a card was pushed to the wallet: reload the token list that isCardInWallet reads
                if (resultCode == RESULT_OK) {
                    mGooglePayService.listTokens();
                }
                break;
            case WebViewA3.RC_PROFILE_PIC_KITKAT:
                // The single-Uri chooser path: a cancel answers null, and a missing data URI falls
                // back to the captured image URI.
                if (mWebView.mUploadMessage != null) {
                    Uri picture = null;
                    if (resultCode == RESULT_OK) {
                        picture = (data != null && data.getData() != null) ? data.getData() : mWebView.mCapturedImageURI;
                    }
                    mWebView.mUploadMessage.onReceiveValue(picture);
                    mWebView.mUploadMessage = null;
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty results array, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case Constant.PERMISSIONS_REQUEST_CAMERA:
                answerPageRequest(mWebView.getVideoPermissionRequest(), PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted);
                // Cleared after answering, so the same page request is never answered twice.
                mWebView.setVideoPermissionRequest(null);
                break;
            case Constant.PERMISSIONS_REQUEST_RECORD_AUDIO:
                answerPageRequest(mWebView.getAudioPermissionRequest(), PermissionRequest.RESOURCE_AUDIO_CAPTURE, granted);
                mWebView.setAudioPermissionRequest(null);
                break;
            case Constant.PERMISSIONS_REQUEST_PROFILE_PICTURE:
                // The prompt is shown whether or not the permission was granted.
                mWebView.promptForProfilePic();
                break;
            case Constant.PERMISSION_REQUEST_CAMERA_FRONT:
            case Constant.PERMISSION_REQUEST_CAMERA_BACK:
                if (granted) {
                    // The front request code captures the front of the check, and the back code
                    // the back.
                    mCheckImageCaptureService.checkImageCapture(requestCode == Constant.PERMISSION_REQUEST_CAMERA_FRONT
                            ? Constant.CHECK_FRONT : Constant.CHECK_BACK);
                }
                break;
            case Constant.PERMISSIONS_REQUEST_READ_CONTACTS:
                if (granted) {
                    // On denial, nothing is sent to the page.
                    mContactService.selectContact(mContactCallback);
                }
                break;
        }
    }

    private void answerPageRequest(PermissionRequest request, String resource, boolean granted) {
        // With no pending page request, there is nothing to answer.
        if (request == null) {
            return;
        }
        if (granted) {
            // Only the one resource this permission covers is granted.
            request.grant(new String[]{resource});
        } else {
            request.deny();
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first, and leaves the activity only when there is no history
        // left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
