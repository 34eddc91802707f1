/*
 * Extends the platform WebView to host a banking web app: setupWebView applies settings and a
 * custom user agent, installs a page client and a chrome client, and loads the base URL from
 * BankingApplication plus an optional action page. The page client keeps navigation on the banking
 * origin and path and hands other links to outside apps. It also replaces failed or
 * certificate-error pages with a bundled error page, retrying with growing delays. The chrome
 * client grants camera and microphone to the banking origin and starts file and photo choosers
 * whose results return through MainActivity. Downloads go through DownloadManager with the WebView
 * cookies, and touch and overscroll events toggle a parent SwipeRefreshLayout. setupWebView must
 * run first, because the clients, chooser, permission and download code all use the MainActivity
 * it stores.
 */
package com.jalretia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as its own DownloadListener, so file downloads started by the page arrive in
 * onDownloadStart below.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewA3 extends WebView implements DownloadListener {

    /**
     * Request code passed to startActivityForResult by the older openFileChooser path, so
     * MainActivity can match the chooser result.
     */
    static final int RC_PROFILE_PIC_KITKAT = 2;
    /**
     * Static, so it is shared by every instance, and it only grows: each parse in getPinnedUrls
     * appends and nothing here clears it.
     */
    public static ArrayList<String> mPinnedDomains = new ArrayList<>();
    /**
     * Static and rebuilt on every setupWebView call, so the most recent call decides its value.
     */
    public static String userAgent = "";
    /**
     * Static count of name-resolution retries, shared across instances; handleReceivedError reads
     * it to choose the delay and compares it with maxRetryAttempts to stop.
     */
    public static int retryAttempts = 0;
    public static int maxRetryAttempts = 5;
    public PermissionRequest audioPermissionRequest;
    public String mCameraPhotoPath;
    /**
     * Callback the WebView hands to onShowFileChooser; it stays here until the chosen files, or
     * null, are delivered to it.
     */
    public ValueCallback<Uri[]> mFilePathCallback;
    private MainActivity mMainActivity;
    /**
     * Single-URI callback used by the older openFileChooser overloads.
     */
    public ValueCallback<Uri> mUploadMessage;
    public PermissionRequest videoPermissionRequest;
    private final String TAG = "WebViewA3";
    /**
     * Target the camera writes into, set by openFileChooser or, on Android Q and later, by
     * promptForProfilePic.
     */
    public Uri mCapturedImageURI = null;
    private String actionPage = "";
    /**
     * Stays true as initialized here, which makes getPinnedUrls return before it reads anything.
     */
    private boolean disablePinningMessage = true;

    public WebViewA3(Context context) {
        super(context);
    }

    public WebViewA3(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public WebViewA3(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }


    /**
     * Holds the page's audio request while the system microphone permission dialog is open;
     * onPermissionRequest stores it through the setter.
     */
    public PermissionRequest getAudioPermissionRequest() {
        return audioPermissionRequest;
    }

    public void setAudioPermissionRequest(PermissionRequest request) {
        audioPermissionRequest = request;
    }

    /**
     * Holds the page's video request while the system camera permission dialog is open;
     * onPermissionRequest stores it through the setter.
     */
    public PermissionRequest getVideoPermissionRequest() {
        return videoPermissionRequest;
    }

    public void setVideoPermissionRequest(PermissionRequest request) {
        videoPermissionRequest = request;
    }


    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView(MainActivity mainActivity, boolean fingerprintSupported, String actionPage) {
        // Stored first because every client installed below calls back into this activity.
        mMainActivity = mainActivity;
        this.actionPage = actionPage;

        Log.d(TAG, String.format("setupWebView(fingerprintSupported: %b)", fingerprintSupported));
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // The fingerprint flag reaches the server only through this token inside the user agent.
        String fingerprintSupport = fingerprintSupported ? "fpEnabled" : "noFP";
        getPinnedUrls(mainActivity.getApplicationContext());

        // Builds the default agent, then " A3_APP/" and the app version, then a parenthesized list
        // split by "; ": android, the a3base number, fpEnabled or noFP, the language code, and the
        // helper tokens. Each helper already ends in "; " or is empty, so nothing extra is added
        // when they are joined.
        userAgent = settings.getUserAgentString() + " A3_APP/" + Utils.getAppVersion()
                + " (android; a3base " + BuildConfig.A3BaseNumber + "; " + fingerprintSupport + "; a3language " + Locale.getDefault().getLanguage() + "; "
                + getUserAgentZelle() + getUserAgentAlvetec() + getUserAgentQuickBalanceWidget() + ")";

        Log.d(TAG, "userAgent: " + userAgent);
        settings.setUserAgentString(userAgent);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);

        // This allows auto play of audio & video
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Without this listener, links the WebView cannot display as pages would not be downloaded
        // at all.
        setDownloadListener(this);

        // Listen to the Banking Web pages events
        setWebViewClient(new WebViewClient() {

            // Returning false lets the WebView load the URL itself; returning true means this
            // method handled it. Banking URLs stay in the app, and any other URL is offered to the
            // system as ACTION_VIEW.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isBankingUrl(url)) {
                    Log.d(TAG, "loading url " + url);
                    return false;
                } else {
                    Log.d(TAG, String.format("new Intent(url: %s)", url));
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        // A missing handler is only logged, and true is still returned, so the
                        // WebView does not load the link either.
                        mMainActivity.startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        // no installed app opens this link
                        Log.e(TAG, "", e);
                    }
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, String.format("onPageFinished(url: %s)", url));
                // Runs on every finished page, including the bundled error page, in this order:
                // vendor push ID, refresh indicator, spinner, then the initTmx call. The WebView
                // is then made visible.
                mMainActivity.registerVendorPushId();
                mMainActivity.setRefreshing(false);
                mMainActivity.hideSpinner();
                mMainActivity.initTmx();
                setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only main-frame failures swap the page; failed images, scripts and frames are
                // only logged, so one broken resource does not replace the whole page.
                if (request.isForMainFrame()) {
                    handleReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                    return;
                }
                Log.d(TAG, "onReceivedError errorCode: " + error.getErrorCode());
                Log.d(TAG, "              description: " + error.getDescription().toString());
                Log.d(TAG, "               failingUrl: " + request.getUrl().toString());
            }

            // Picks one of three outcomes from the description text: ignore net::ERR_FAILED, retry
            // on net::ERR_NAME_NOT_RESOLVED, or show the error page for anything else. Any
            // exception, including an encoding one, is caught and logged.
            private void handleReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                try {
                    int delayTime = 0;

                    // An empty or null URL becomes "unknown", which the retry branch later swaps
                    // for the base banking URL.
                    if (failingUrl == null || failingUrl.length() == 0) {
                        failingUrl = "unknown";
                    }
                    Log.d(TAG, "handleReceivedError errorCode: " + errorCode);
                    Log.d(TAG, "                  description: " + description);
                    Log.d(TAG, "                   failingUrl: " + failingUrl);

                    if (description.equals("net::ERR_FAILED")) {
                        Log.w(TAG, "Ignoring net::ERR_FAILED which interferes with .pdf downloads");
                    } else if (description.equals("net::ERR_NAME_NOT_RESOLVED")) {
                        // Worked case with maxRetryAttempts 5: failures at counts 0 to 4 each
                        // schedule a retry, and the sixth failure gives up. The error page then
                        // loads without showing the spinner.
                        if (retryAttempts >= maxRetryAttempts) {
                            // give up
                            view.loadUrl("file:///android_asset/error.html" + "?version=" + BuildConfig.VERSION_NAME);
                            return;
                        }

                        // Shows the error page with its spinner while the delayed retry below is
                        // pending.
                        view.loadUrl("file:///android_asset/error.html" + "?version=" + BuildConfig.VERSION_NAME + "&showSpinner=1");

                        // Count 0 waits 5 seconds, count 1 waits 30, and every later count waits
                        // 60, so five retries wait 5 + 30 + 60 × 3 = 215 seconds in total.
                        switch (retryAttempts) {
                            case 0:
                                delayTime = 5000; // 5 seconds
                                break;
                            case 1:
                                delayTime = 30000; // 30 seconds
                                break;
                            default:
                                delayTime = 60000;
                        }

                        // Incremented before the retry is posted, so the next failure already
                        // picks the next delay step.
                        retryAttempts++;
                        String retryUrl = failingUrl;
                        if (failingUrl.equals("unknown")) {
                            retryUrl = BankingApplication.getUrl();
                        }

                        final String finalRetryUrl = retryUrl;
                        // Handler() binds to the current thread's looper, here the thread
                        // delivering the client callback, and loadUrl runs there after the delay.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadUrl(finalRetryUrl);
                            }
                        }, delayTime);
                    } else {
                        String errorMsg = "none";
                        // Keeps only the text after the last colon, so
                        // "net::ERR_CONNECTION_REFUSED" splits into "net", "" and
                        // "ERR_CONNECTION_REFUSED" and yields the last part. A description made
                        // only of colons splits into an empty array and leaves "none".
                        String[] errorSplits = description.split(":");
                        if (errorSplits.length > 0) {
                            errorMsg = errorSplits[errorSplits.length - 1];
                        }


                        // Both values are URL-encoded so that colons, ampersands or spaces in them
                        // cannot break the error page's query string.
                        view.loadUrl("file:///android_asset/error.html"
                                + "?version=" + BuildConfig.VERSION_NAME
                                + "&error=" + URLEncoder.encode(errorMsg, "utf-8")
                                + "&errorUrl=" + URLEncoder.encode(failingUrl, "utf-8"));
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "", ex);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                try {
                    Log.d(TAG, error.toString());
                    WebViewA3 webView = (WebViewA3)view;

                    boolean isPinningError = false;
                    String url = "";

                    if ( error != null) {
                        url = error.getUrl();
                        for(String domain : mPinnedDomains) {
                            if(url != null && url.toLowerCase().contains(domain.toLowerCase())) {
                                Log.e(TAG, "SSL Error is from a pinned domain: " + url);
                                isPinningError = true;
                            }
                        }
                    }

                    // A plain substring test of the full base URL inside the failing URL, unlike
                    // the origin comparison isBankingUrl uses.
                    boolean isBankingWeb = url.contains(BankingApplication.getUrl());

                    int errorCode = error.getPrimaryError();
                    // Converted to readable text, for example SSL_EXPIRED gives "SSL Certificate
                    // has expired".
                    String errorMsg = getSslErrorString(errorCode);
                    Log.d(TAG, "primary error: " + errorCode);

                    // The pinning check comes first, so a pinned banking domain gets PINNING_ERROR
                    // rather than ERR_CERT_INVALID.
                    if (isPinningError) {
                        view.loadUrl("file:///android_asset/error.html?version=" + BuildConfig.VERSION_NAME
                            + "&error=PINNING_ERROR&appid=org.example.secure");
                    } else if (isBankingWeb) {
                        view.loadUrl("file:///android_asset/error.html"
                                + "?version=" + BuildConfig.VERSION_NAME
                                + "&error=" + "ERR_CERT_INVALID"
                                + "&errorMsg=" + errorMsg
                                + "&errorUrl=" + url);
                    } else {
                        webView.webLog(errorMsg + ", URL: " + url);
                        handler.cancel();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "", ex);
                }
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Returning true marks the console message as handled after it is copied to the
                // app log.
                Log.d(TAG, cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() );
                return true;
            }

            // Grant the camera & microphone requests from the WebView
            @Override
            public void onPermissionRequest(@NonNull PermissionRequest request) {
                Log.d(TAG, "onPermissionRequest: " + Arrays.toString(request.getResources()));


                // Only requests whose scheme, host and port match the base URL are handled.
                if (isBankingOrigin(request.getOrigin())) {
                    List<String> granted = new ArrayList<>();
                    // Resources other than audio and video capture match no case and are left out
                    // of the grant.
                    for (String permissionString: request.getResources()) {
                        switch (permissionString) {
                            case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                                // Without the app permission the request is stored and the system
                                // is asked with code 105 for audio or 104 for camera. Resources the
                                // app already holds are granted together, in one grant after the loop.
                                if (ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ) {
                                    // CAPTURE PERMISSION request
                                    setAudioPermissionRequest(request);
                                    ActivityCompat.requestPermissions(mMainActivity, new String[]{Manifest.permission.RECORD_AUDIO}, Constant.PERMISSIONS_REQUEST_RECORD_AUDIO);
                                } else {
                                    granted.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                                }
                                break;

                            case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                                if (ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ) {
                                    // CAPTURE PERMISSION request
                                    setVideoPermissionRequest(request);
                                    ActivityCompat.requestPermissions(mMainActivity, new String[]{Manifest.permission.CAMERA}, Constant.PERMISSIONS_REQUEST_CAMERA);
                                } else {
                                    granted.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                                }
                                break;
                        }
                    }
                    // grant is called only when something was collected, so a request that is
                    // entirely waiting on system dialogs is not answered here.
                    if (!granted.isEmpty()) {
                        request.grant(granted.toArray(new String[0]));
                    }
                }
            }

            @Override
            public boolean onShowFileChooser (WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams){
                Log.d(TAG, "onShowFileChooser(filePath)");
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;

                if (hasProfilePicturePermissions()) {
                    promptForProfilePic();
                }

                return true;
            }

            // Not an override: older WebView versions look up this method by name, and the one-
            // and three-argument overloads below both lead here. The accept type is ignored and
            // images are always requested.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {


                mUploadMessage = uploadMsg;
                File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment
                        .DIRECTORY_PICTURES), "AndroidExampleFolder");

                if (!imageStorageDir.exists()) {
                    imageStorageDir.mkdirs();
                }

                // The millisecond timestamp gives each capture a new file name.
                File file = new File(imageStorageDir + File.separator + "IMG_"
                        + String.valueOf(System.currentTimeMillis()) + ".jpg");

                mCapturedImageURI = Uri.fromFile(file); // save to the private variable

                final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");

                // The gallery picker is the main choice, and the camera capture intent is offered
                // next to it as an extra start option.
                Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { captureIntent });

                mMainActivity.startActivityForResult(chooserIntent, RC_PROFILE_PIC_KITKAT);
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                        String acceptType,
                                        String capture) {
                openFileChooser(uploadMsg, acceptType);
            }

        });

        // Nothing loads when the base URL is empty.
        String webContent = BankingApplication.getUrl();

        if (webContent.length() > 0) {
            loadUrl(webContent + this.actionPage);
            Log.i(TAG, "Startup URL: " + webContent + this.actionPage);
            // Cleared after use, so the action page is applied to the first load only.
            this.actionPage = "";
        }
    }

    private static boolean isBankingOrigin(Uri target) {
        if (target == null) {
            return false;
        }
        Uri base = Uri.parse(BankingApplication.getUrl());
        return base.getScheme() != null && base.getHost() != null
                && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    /**
     * With a base path such as "/online", the target "/online/home" passes and "/other" fails. A
     * base path that is missing, empty or "/" lets any path on the same origin pass.
     */
    private static boolean isBankingUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        if (!isBankingOrigin(target)) {
            return false;
        }
        String basePath = Uri.parse(BankingApplication.getUrl()).getPath();
        if (basePath == null || basePath.isEmpty() || basePath.equals("/")) {
            return true;
        }
        String targetPath = target.getPath();
        return targetPath != null && targetPath.startsWith(basePath);
    }

    /**
     * Inserts a pending entry into the shared Images collection and returns its content URI for
     * the camera to write into; insert can return null. RELATIVE_PATH exists only from Android Q,
     * which is why promptForProfilePic calls this only on Q and later.
     */
    private Uri createImageUri() {
        @SuppressLint("SimpleDateFormat") String imageFileName = "JPEG_" +
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        ContentResolver contentResolver = mMainActivity.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName);
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        cv.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
    }

    /**
     * createTempFile adds a unique suffix and ".jpg" to the "JPEG_" and timestamp prefix, so two
     * captures in the same second still get different files. It throws IOException when the
     * Pictures directory cannot be written.
     */
    private File createImageFile() throws IOException {
        @SuppressLint("SimpleDateFormat")
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Returns true only when storage and camera are both granted. Otherwise it asks for them,
     * directly or after a rationale dialog, and returns false, so the caller skips the chooser
     * this time.
     */
    private boolean hasProfilePicturePermissions() {
        if (hasStoragePerms() && hasCameraPerms())
            return true;

        // check for user permission
        if (ActivityCompat.shouldShowRequestPermissionRationale(mMainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || ActivityCompat.shouldShowRequestPermissionRationale(mMainActivity, Manifest.permission.CAMERA)) {
            AlertDialog alert = new AlertDialog.Builder(mMainActivity).create();
            alert.setTitle(getResources().getString(R.string.permissions_required));
            alert.setMessage(getResources().getString(R.string.media_access_required));
            alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestCameraAndStoragePerms();
                }
            });
            alert.show();
        } else {
            requestCameraAndStoragePerms();
        }
        return false;
    }

    private boolean hasStoragePerms() {
        int writeExternalFilesPerm = ContextCompat.checkSelfPermission(mMainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readExternalFilesPerm = ContextCompat.checkSelfPermission(mMainActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        return ( writeExternalFilesPerm == PackageManager.PERMISSION_GRANTED &&
                readExternalFilesPerm == PackageManager.PERMISSION_GRANTED);
    }
    private boolean hasCameraPerms() {
        int cameraPerm = ContextCompat.checkSelfPermission(mMainActivity, Manifest.permission.CAMERA);
        return (cameraPerm == PackageManager.PERMISSION_GRANTED);
    }

    private void requestCameraAndStoragePerms() {
        // All three permissions go in one request under PERMISSIONS_REQUEST_PROFILE_PICTURE, so
        // one result callback covers them.
        ActivityCompat.requestPermissions(mMainActivity, new String[] {
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA},
                Constant.PERMISSIONS_REQUEST_PROFILE_PICTURE);
    }

    /**
     * Convenience method to show a chooser dialog for selecting a profile picture from the gallery or to take
     * a new picture from the camera.
     */
    public void promptForProfilePic() {
        // The camera is offered only when some app can handle capture and both storage and camera
        // permissions are held; otherwise only the gallery picker is offered.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(mMainActivity.getPackageManager()) != null &&
                hasStoragePerms() && hasCameraPerms()) {
            takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);

            // From Android Q the capture target is a MediaStore content URI; before Q it is a temp
            // file in public Pictures, with its "file:" path kept in mCameraPhotoPath.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mCapturedImageURI = createImageUri();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);


            } else {
                // Start the Camera to Capture a picture
                try {
                    // If the file cannot be created, the capture intent is still offered but
                    // carries no output target.
                    File imageFile = createImageFile();
                    mCameraPhotoPath = "file:" + imageFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
                } catch (IOException ex) {
                    Log.e(TAG, "Unable to create Image File", ex);
                }
            }
        } else {
            // Don't offer camera as an option if there is no place to put the picture or not permissions.
            takePictureIntent = null;
        }

        Intent getImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getImageIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getImageIntent.setType("image/*");

        // An empty array, not null, is passed when the camera is excluded, so the chooser gets a
        // valid extra either way.
        Intent[] intentArray = (takePictureIntent != null) ?
                new Intent[]{takePictureIntent} : new Intent[0];

        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, getImageIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Get Profile Image From");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        // Results come back through MainActivity's profilePicResultLauncher, not through this
        // class.
        mMainActivity.profilePicResultLauncher.launch(chooserIntent);
    }

    private String getCleanDownloadViewDir() {
        // Note that that getCleanDownloadViewDir empties the Download directory this way only one file at a time is downloaded.
        try {
            // The folder sits under the app-specific external files directory, which is also where
            // setDestinationInExternalFilesDir saves when given the relative name returned below.
            File downloadFolder = new File(mMainActivity.getExternalFilesDir("") + "/view_download");

            Log.d(TAG, "Download folder name: " + downloadFolder.getAbsolutePath());

            if (downloadFolder.isDirectory()) {
                File[] children = downloadFolder.listFiles();
                if (children != null) {
                    Log.d(TAG, "Count of files in download folder: " + children.length);

                    // Delete all old reports
                    for (int i = 0; i < children.length; i++) {
                        Log.d(TAG, "deleting: " + children[i].getName());
                        // File.delete removes only files and empty folders, and its failure result
                        // is not checked.
                        children[i].delete();
                    }
                }
            }

            if ( !downloadFolder.exists() ) {
                Log.d(TAG, "Creating download folder.");
                downloadFolder.mkdirs();
            }
        }
        catch(Exception ex){
            Log.e(TAG, "", ex);
        }
        // Returns the relative folder name, not an absolute path, and returns it even when the
        // clean-up above failed.
        return "/view_download";
    }


    /**
     * Track when the Banking web page is overscrolled to re-enable the pullToRefreshLayout.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // Paired with onTouchEvent: touching down disables the parent pull-to-refresh, and
        // reaching a scroll edge, signalled by clampedX or clampedY, enables it again, so pulling
        // down starts a refresh only when the page is already at its edge.
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);

        if (clampedX || clampedY) {
            ViewParent viewParent = getParent();
            if (viewParent instanceof SwipeRefreshLayout) {
                ((SwipeRefreshLayout) viewParent).setEnabled(true);
            }
        }
    }

    /**
     * Track when the Banking web page is scrolled to disable the pullToRefreshLayout.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // super.onTouchEvent still runs so the WebView scrolls and clicks normally. true is
        // returned whatever it reports, so this view keeps receiving the rest of each gesture.
        super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent viewParent = getParent();
                if (viewParent instanceof SwipeRefreshLayout) {
                    ((SwipeRefreshLayout) viewParent).setEnabled(false);

                }
        }
        return true;
    }


    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        try {
            Log.d(TAG, "download url: " + url);
            Log.d(TAG, "contentDisposition: " + contentDisposition);
            Log.d(TAG, "mimeType: " + mimeType);

            // The match is case-insensitive, and this branch returns before any DownloadManager
            // request is built.
            if (url.toLowerCase().contains("/get-statement-image/")) {
                // Intercept the PDF request from the Payveris iframe
                Log.d(TAG, "Intercepting Payveris iframe pdf statement");

                // This code in the payveris javascript will do the grab the correct file.
                String js = "getPdf('" + url.replace("\\", "\\\\").replace("'", "\\'") + "');";
                // post runs the script on the UI thread, where evaluateJavascript must be called.
                post(() -> mMainActivity.getWebView().evaluateJavascript(js, null));

                return;
            }

            // to detect if file needs to be downloaded and opened or
            // a file needs only to be downloaded
            boolean openFileAfterDownload = false;
            // Case-insensitive substring test, so "openFile=true" anywhere in the URL, query
            // included, chooses the open-after-download path.
            if (url.toLowerCase().contains("openfile=true")) {
                openFileAfterDownload = true;
            }

            //DownloadManager Code
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            //------------------------COOKIE!!------------------------
            String cookies = CookieManager.getInstance().getCookie(url);
            // The download runs in a separate system service, so the WebView session cookies must
            // be copied onto the request for the server to accept it.
            request.addRequestHeader("cookie", cookies);
            //------------------------COOKIE!!------------------------
            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription("Downloading file...");
            // Derives the name from Content-Disposition, the URL and the MIME type, and the same
            // name is used for the title and the saved file.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            request.setTitle(fileName);
            request.allowScanningByMediaScanner();
            if (openFileAfterDownload) {
                // Create a download directory in the getExternalFilesDir and
                // remove all files from this directory so just the new download
                // is viewed.
                String downloadDirectory = getCleanDownloadViewDir();
                // because we are downloading in the private external storage, we don't need any permission
                request.setDestinationInExternalFilesDir(mMainActivity.getApplicationContext(), downloadDirectory, fileName);
            } else {
                //Notify client once download is completed!
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                }else{
                    request.setDestinationInExternalFilesDir(mMainActivity.getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, fileName);
                }

                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            DownloadManager dm = (DownloadManager) mMainActivity.getSystemService(Context.DOWNLOAD_SERVICE);

            long downloadId = dm.enqueue(request);
            // The ID and open flag are handed to MainActivity, which handles what happens once the
            // download completes.
            mMainActivity.addDownloadId(downloadId, openFileAfterDownload);
        } catch (Exception ex) {
            // Any failure, including a malformed URL or a missing download service, ends in the
            // same toast.
            String msg = getResources().getString(R.string.download_failed);
            Toast.makeText(mMainActivity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            Log.e(TAG, "", ex);
        }
    }


    /**
     * Walks the network security config with a pull parser. Each TEXT event saves its text, and
     * each closing "domain" tag adds the most recent text, so <domain>a.com</domain> adds "a.com".
     * Every run appends to the static list, so repeated calls add the same domains again.
     */
    private void getPinnedUrls(Context context) {
        try {
            if (disablePinningMessage) {
                return;
            }

            XmlPullParser xpp = this.getResources().getXml(R.xml.network_security_config);
            String tagText = "";
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tagname = xpp.getName();
                Log.d(TAG, String.format("tag for parser event: %s", tagname));
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Opening "domain" tags need no action; the text is taken when the tag
                        // closes.
                        switch (tagname) {
                            case "domain":
                                break;
                        }
                        break;

                    case XmlPullParser.TEXT:
                        tagText = xpp.getText();
                        break;

                    case XmlPullParser.END_TAG:
                        switch(tagname) {
                            case "domain":
                                Log.d(TAG, String.format("text for domain tag: %s", tagText));
                                if (tagText != null) {
                                    mPinnedDomains.add(tagText);
                                }
                                break;
                        }
                        break;
                }
                // Advances to the next event until END_DOCUMENT ends the loop.
                eventType = xpp.next();
            }

        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        } catch (XmlPullParserException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    // Passes a log message to the web page to help debugging
    public void webLog(String msg) {
        // Backslashes are escaped before single quotes for the same reason as in onDownloadStart,
        // and the text is prefixed with "AndroidLog: " before it is passed to the page's
        // setSessionStorageItems function.
        try {
            Log.d(TAG, "webLog('" + msg + "')");
            String js = "setSessionStorageItems('" + "AndroidLog: "+ msg.replace("\\", "\\\\").replace("'", "\\'") + "');";
            // Posted to the UI thread, so callers on other threads can use this safely.
            post(new Runnable() { public void run() {evaluateJavascript(js, null); } });

        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        }
    }

    // Reloads the WebView and then loads the banking URL again after a short delay
    @JavascriptInterface
    public void reloadApp() {
        // The outer try only covers handing the work to the UI thread; failures inside the
        // runnable are caught by its own try.
        try {
            Log.d(TAG, "reloadApp()");

            // The page calls this on the JavaScript bridge thread, and WebView calls must run on
            // the UI thread.
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        reload();
                        // Load the banking URL 2 seconds later, without holding up the UI thread
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadUrl(BankingApplication.getUrl());
                            }
                        }, 2000);
                    } catch (Exception ex) {
                        Log.e(TAG, "", ex);
                    }
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        }
    }



    /**
     * Maps each known SslError primary code to a fixed message, and any other code gets the
     * generic "SSL Certificate Error".
     */
    public static String getSslErrorString(int errorCode) {
        String result = "SSL Certificate Error";
        switch (errorCode) {
            case SslError.SSL_NOTYETVALID:
                result = "SSL not valid yet";
                break;
            case SslError.SSL_EXPIRED:
                result = "SSL Certificate has expired";
                break;
            case SslError.SSL_IDMISMATCH:
                result = "SSL Error: Hostname mismatch";
                break;
            case SslError.SSL_UNTRUSTED:
                result = "SSL Certificate authority is not trusted";
                break;
            case SslError.SSL_DATE_INVALID:
                result = "SSL Certificate date is invalid";
                break;
            case SslError.SSL_INVALID:
                result = "SSL Error";
                break;
            default:
                result = "SSL Certificate Error";
                break;
        }
        return result;
    }

    /**
     * Each user-agent helper returns a fixed token ending in "; ", or an empty string to add
     * nothing, so setupWebView can join them directly.
     */
    private String getUserAgentQuickBalanceWidget() {
        return "qbWidget; ";
    }

    private String getUserAgentZelle() {
        return "zelleFIS; ";
    }

    private String getUserAgentAlvetec() {
        return "";
    }

}
