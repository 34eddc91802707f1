/*
 * Tests for MainActivity and its WebViewA3. The static helpers launch, startHost and idle are
 * shared with the other test classes. setUp resets WebViewA3's static retry counter and launches
 * with location allowed, so each test starts from one loaded page. Tests drive the WebView's
 * clients, JavaScript interfaces and download listener directly. They then read the shadow
 * WebView's last loaded URL or evaluated script, and the activity's started intents and permission
 * requests. Work the activity posts to the main looper appears only after idle() or idleFor(),
 * which is why the checks follow those calls.
 */
package com.jalretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.util.Pair;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.jalretia.standin.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL the WebView starts on. Only links with exactly this scheme, host and port stay
     * inside the WebView.
     */
    static final String BASE = "https://online.cu.example";

    MainActivity activity;
    WebViewA3 web;
    ShadowWebView shadowWeb;

    /**
     * Starts MainActivity as the launcher does, with the device's key store in place and location
     * already allowed (else the start asks for it first, and Android answers any other request
     * made while that one is open with a denial).
     */
    static MainActivity launch(Intent extras) {
        // The key store and the Firebase init provider must be in place before the activity is
        // built.
        startHost();
        Application app = RuntimeEnvironment.getApplication();
        // Location is granted before the build, so the start asks nothing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Uses the manifest's launcher intent, so any extras given are merged into the intent the
        // activity really starts with.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() takes the activity through create, start and resume, so the first page load has
        // already happened on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * What the device has before the app starts: its key store, and the manifest's Firebase init
     * provider run (Robolectric does not start manifest providers by itself).
     */
    static void startHost() {
        // Installed on every call. The Firebase check runs the init provider only when no
        // FirebaseApp exists yet, so a test that launches twice does not initialize it a second
        // time.
        AndroidKeyStoreProvider.install();
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.jalretia.firebaseinitprovider");
        }
    }

    /**
     * Runs the main looper's tasks that are due now without moving the clock. Delayed work needs
     * idleFor.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        // retryAttempts is static and outlives each activity. Resetting it keeps DNS retries from
        // an earlier test out of the next test's delays.
        WebViewA3.retryAttempts = 0;
        activity = launch(null);
        web = activity.getWebView();
        shadowWeb = shadowOf(web);
    }

    @Test
    public void startLoadsTheBankingAppWithItsUserAgentAndInterfaces() {
        assertEquals(BASE, shadowWeb.getLastLoadedUrl());
        String userAgent = web.getSettings().getUserAgentString();
        // Only the part from " A3_APP/" on is compared, because the WebView's default agent comes
        // before it.
        assertEquals(" A3_APP/6.14.5 (android; a3base 2022112301; fpEnabled; a3language en; zelleFIS; qbWidget; )",
                userAgent.substring(userAgent.indexOf(" A3_APP/")));
        for (String name : new String[]{"WebViewA3", "BiometricAuth", "FastLinkHandler", "ThreatMetrixService", "ApptentiveService"}) {
            assertNotNull(name, shadowWeb.getJavascriptInterface(name));
        }

        // The actionPage extra is appended to BASE, both at launch and when onNewIntent reaches a
        // running activity.
        MainActivity withPage = launch(new Intent().putExtra("actionPage", "/accounts"));
        assertEquals(BASE + "/accounts", shadowOf(withPage.getWebView()).getLastLoadedUrl());
        withPage.onNewIntent(new Intent().putExtra("actionPage", "/transfers"));
        assertEquals(BASE + "/transfers", shadowOf(withPage.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void bankingLinksStayAndOthersOpenOutside() {
        WebViewClient client = shadowWeb.getWebViewClient();
        // Returning false keeps the banking link in the WebView, and no outside activity starts.
        assertFalse(client.shouldOverrideUrlLoading(web, BASE + "/accounts"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A different scheme, an explicit port or a subdomain each counts as outside. Each one is
        // handed to ACTION_VIEW with the URL unchanged.
        for (String url : new String[]{"https://example.org/help", "http://online.cu.example/",
                "https://online.cu.example:8443/", "https://www.online.cu.example/"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(web, url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }

        // a link that no installed app opens is dropped
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "unknown-scheme://x"));
    }

    /**
     * Only the URL and the main-frame flag vary. The other values are fixed so a request is fully
     * defined.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * The code is always ERROR_HOST_LOOKUP, so the different outcomes in these tests come from the
     * description alone.
     */
    static WebResourceError error(String description) {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return description; }
        };
    }

    @Test
    public void mainFrameErrorsShowTheErrorPageAndOthersAreOnlyLogged() {
        WebViewClient client = shadowWeb.getWebViewClient();
        // A failed subresource leaves the page as it was, and BASE is still the last URL loaded.
        client.onReceivedError(web, request(BASE + "/img.png", false), error("net::ERR_CONNECTION_REFUSED"));
        assertEquals(BASE, shadowWeb.getLastLoadedUrl());

        client.onReceivedError(web, request(BASE + "/login", true), error("net::ERR_CONNECTION_REFUSED"));
        // The error page gets the version, the text after the last colon
        // ("net::ERR_CONNECTION_REFUSED" gives ERR_CONNECTION_REFUSED), and the failing URL
        // form-encoded.
        assertEquals("file:///android_asset/error.html?version=6.14.5&error=ERR_CONNECTION_REFUSED&errorUrl=https%3A%2F%2Fonline.cu.example%2Flogin",
                shadowWeb.getLastLoadedUrl());

        // the error text is what follows the last colon; without one it stays whole; ":" alone gives "none"
        client.onReceivedError(web, request(BASE, true), error("Timeout"));
        assertTrue(shadowWeb.getLastLoadedUrl().contains("&error=Timeout&"));
        client.onReceivedError(web, request(BASE, true), error(":"));
        assertTrue(shadowWeb.getLastLoadedUrl().contains("&error=none&"));

        // net::ERR_FAILED is ignored
        client.onReceivedError(web, request(BASE + "/doc.pdf", true), error("net::ERR_FAILED"));
        // The last URL is still the error page from the ":" case, which shows that ERR_FAILED
        // loaded nothing.
        assertTrue(shadowWeb.getLastLoadedUrl().contains("&error=none&"));
    }

    @Test
    public void dnsFailuresRetryWithGrowingDelaysThenGiveUp() {
        WebViewClient client = shadowWeb.getWebViewClient();
        String failing = BASE + "/home";
        // One delay per retry, in seconds. After these five, the sixth failure gives up.
        int[] delays = {5, 30, 60, 60, 60};
        for (int delay : delays) {
            // Each DNS failure shows the error page with a spinner and schedules a reload of the
            // failing URL.
            client.onReceivedError(web, request(failing, true), error("net::ERR_NAME_NOT_RESOLVED"));
            assertEquals("file:///android_asset/error.html?version=6.14.5&showSpinner=1", shadowWeb.getLastLoadedUrl());
            // One second before the delay, the spinner page is still shown. One second later the
            // failing URL loads again, so each delay is exact.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(delay - 1));
            assertTrue(shadowWeb.getLastLoadedUrl().contains("showSpinner=1"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(failing, shadowWeb.getLastLoadedUrl());
        }
        client.onReceivedError(web, request(failing, true), error("net::ERR_NAME_NOT_RESOLVED"));
        // Once the retries are used up, the error page loads without the spinner flag, and nothing
        // further is scheduled.
        assertEquals("file:///android_asset/error.html?version=6.14.5", shadowWeb.getLastLoadedUrl());
    }

    /**
     * Records cancel() so a test can see whether the WebView client dropped the load.
     */
    static class RecordingSslHandler extends SslErrorHandler {
        boolean cancelled;
        @Override
        public void cancel() { cancelled = true; }
    }

    @Test
    public void sslErrorsOnTheBankShowTheCertPageAndElsewhereCancel() throws Exception {
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Creates a key pair in the installed key store so the SslError can carry an
        // X509Certificate from it.
        new CryptoHelper().createSecureKeyPair("SslTestKey", false);
        java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate) keyStore.getCertificate("SslTestKey");

        WebViewClient client = shadowWeb.getWebViewClient();
        RecordingSslHandler bankHandler = new RecordingSslHandler();
        // On the banking host, the certificate page is shown with the reason text and the URL not
        // encoded, unlike the onReceivedError page, and the handler is not cancelled.
        client.onReceivedSslError(web, bankHandler, new SslError(SslError.SSL_UNTRUSTED, cert, BASE + "/login"));
        assertEquals("file:///android_asset/error.html?version=6.14.5&error=ERR_CERT_INVALID"
                + "&errorMsg=SSL Certificate authority is not trusted&errorUrl=" + BASE + "/login", shadowWeb.getLastLoadedUrl());
        assertFalse(bankHandler.cancelled);

        RecordingSslHandler otherHandler = new RecordingSslHandler();
        // On any other host, the load is cancelled. A note with the reason and URL is written to
        // the page's session storage once the looper runs.
        client.onReceivedSslError(web, otherHandler, new SslError(SslError.SSL_EXPIRED, cert, "https://cdn.example/x.js"));
        assertTrue(otherHandler.cancelled);
        idle();
        assertEquals("setSessionStorageItems('AndroidLog: SSL Certificate has expired, URL: https://cdn.example/x.js');",
                shadowWeb.getLastEvaluatedJavascript());
    }

    @Test
    public void sslErrorStrings() {
        // Each SslError code maps to its own text, and any code not listed, such as 42, gets the
        // generic "SSL Certificate Error".
        assertEquals("SSL not valid yet", WebViewA3.getSslErrorString(SslError.SSL_NOTYETVALID));
        assertEquals("SSL Error: Hostname mismatch", WebViewA3.getSslErrorString(SslError.SSL_IDMISMATCH));
        assertEquals("SSL Certificate date is invalid", WebViewA3.getSslErrorString(SslError.SSL_DATE_INVALID));
        assertEquals("SSL Error", WebViewA3.getSslErrorString(SslError.SSL_INVALID));
        assertEquals("SSL Certificate Error", WebViewA3.getSslErrorString(42));
    }

    @Test
    public void downloadsAreEnqueuedAndOpenFilesOpenWhenComplete() {
        DownloadManager dm = (DownloadManager) activity.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowDm = shadowOf(dm);

        // An ordinary download is enqueued with the user agent and cookie headers, and is shown in
        // a notification when complete.
        web.onDownloadStart(BASE + "/statements/1.pdf", "UA/1", "attachment; filename=\"1.pdf\"", "application/pdf", 10);
        // mDownloads maps each enqueued id to whether the file is opened when done.
        Map<Long, Boolean> ids = ReflectionHelpers.getField(activity, "mDownloads");
        long savedId = ids.keySet().iterator().next();
        DownloadManager.Request saved = shadowDm.getRequest(savedId);
        List<Pair<String, String>> headers = shadowOf(saved).getRequestHeaders();
        assertTrue(headers.toString().contains("User-Agent"));
        assertTrue(headers.toString().contains("cookie"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(saved).getNotificationVisibility());

        // openFile=true in the query saves the file under view_download/<name> and marks its id
        // true. The id is taken as the next one the shadow DownloadManager hands out.
        web.onDownloadStart(BASE + "/statements/2.pdf?openFile=true", "UA/1", "attachment; filename=\"2.pdf\"", "application/pdf", 10);
        long openedId = savedId + 1;
        assertTrue(ids.get(openedId));
        DownloadManager.Request opened = shadowDm.getRequest(openedId);
        assertTrue(shadowOf(opened).getDestination().getPath().endsWith("/view_download/2.pdf"));

        // completion of the plain download opens nothing; the openfile one opens through the provider
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, savedId));
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, openedId));
        idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.jalretia.provider/view_download/2.pdf", view.getDataString());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // A get-statement-image URL is not downloaded. It goes to the page's getPdf with single
        // quotes backslash-escaped, and no new request is enqueued.
        web.onDownloadStart("https://pay.example/get-statement-image/7?a='b'", "UA/1", "", "application/pdf", 10);
        idle();
        assertEquals("getPdf('https://pay.example/get-statement-image/7?a=\\'b\\'');", shadowWeb.getLastEvaluatedJavascript());
        assertNull(shadowDm.getRequest(openedId + 1));
    }

    /**
     * A permission request from the page that records what the chrome client grants or denies.
     */
    static class RecordingPermissionRequest extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        RecordingPermissionRequest(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }
        public Uri getOrigin() { return origin; }
        public String[] getResources() { return resources; }
        // as in the engine, only the first answer counts
        public void grant(String[] resources) { if (granted == null) granted = resources; }
        public void deny() { denied = true; }
    }

    @Test
    public void pageCameraAndMicrophoneRequests() {
        Application app = RuntimeEnvironment.getApplication();
        RecordingPermissionRequest camera = new RecordingPermissionRequest(BASE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowWeb.getWebChromeClient().onPermissionRequest(camera);
        // A camera request from BASE asks the app's CAMERA permission under code 104, and a
        // granted answer grants the page's resource.
        assertEquals(104, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(104, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, camera.granted[0]);

        RecordingPermissionRequest audio = new RecordingPermissionRequest(BASE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        shadowWeb.getWebChromeClient().onPermissionRequest(audio);
        assertEquals(105, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denied RECORD_AUDIO answer denies the page's request and grants nothing.
        activity.onRequestPermissionsResult(105, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertTrue(audio.denied);
        assertNull(audio.granted);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordingPermissionRequest audioAgain = new RecordingPermissionRequest(BASE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Once RECORD_AUDIO is held, the page's audio request is granted at once without asking.
        shadowWeb.getWebChromeClient().onPermissionRequest(audioAgain);
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, audioAgain.granted[0]);

        // both at once, with both app permissions held: one grant of both
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        RecordingPermissionRequest both = new RecordingPermissionRequest(BASE, PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        shadowWeb.getWebChromeClient().onPermissionRequest(both);
        // The grant lists the resources in the order the page asked for them.
        assertEquals(List.of(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE), List.of(both.granted));

        RecordingPermissionRequest other = new RecordingPermissionRequest("https://evil.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // A request from another origin is neither granted nor denied. It is left unanswered.
        shadowWeb.getWebChromeClient().onPermissionRequest(other);
        assertNull(other.granted);
        assertFalse(other.denied);
    }

    @Test
    public void fileChooserAsksPermissionsThenReturnsThePicture() {
        List<Uri[]> first = new ArrayList<>();
        ValueCallback<Uri[]> firstCallback = first::add;
        // Opening a file chooser first asks for permissions under code 102.
        shadowWeb.getWebChromeClient().onShowFileChooser(web, firstCallback, null);
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);

        // a new chooser answers the pending one with null
        List<Uri[]> second = new ArrayList<>();
        shadowWeb.getWebChromeClient().onShowFileChooser(web, second::add, null);
        assertEquals(1, first.size());
        assertNull(first.get(0));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(102, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        // Once the permissions are granted, the activity starts a chooser for a result.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The picked URI reaches the newest callback as a one-element array. The callback is then
        // cleared so it cannot be answered twice.
        shadowOf(activity).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(1, second.size());
        assertEquals(picture, second.get(0)[0]);
        assertNull(web.mFilePathCallback);
    }

    @Test
    public void pullToRefreshAndReloadApp() {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) web.getParent();
        // Marks the layout as refreshing and calls its listener, as a pull gesture would.
        swipe.setRefreshing(true);
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        listener.onRefresh();
        assertEquals(1, shadowWeb.getReloadInvocations());
        // The page finishing stops the refresh indicator and hides the spinner.
        shadowWeb.getWebViewClient().onPageFinished(web, BASE);
        assertFalse(swipe.isRefreshing());
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.spinner).getVisibility());

        web.loadUrl(BASE + "/elsewhere");
        // reloadApp reloads at once and then loads BASE after a two-second delay.
        web.reloadApp();
        assertEquals(2, shadowWeb.getReloadInvocations());
        // the banking URL loads two seconds later, while the UI thread goes on
        assertEquals(BASE + "/elsewhere", shadowWeb.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(BASE, shadowWeb.getLastLoadedUrl());
    }

    @Test
    public void fastLinkMessages() {
        FastLinkHandler handler = (FastLinkHandler) shadowWeb.getJavascriptInterface("FastLinkHandler");
        // POST_MESSAGE re-serializes data and passes it to publishYodleeEvent as a JSON string
        // literal, escaped quotes included.
        handler.postMessage("{\"type\":\"POST_MESSAGE\",\"data\":{\"status\":\"done\"}}");
        idle();
        assertEquals("publishYodleeEvent(\"{\\\"status\\\":\\\"done\\\"}\");", shadowWeb.getLastEvaluatedJavascript());

        // OPEN_EXTERNAL_URL opens the URL with ACTION_VIEW outside the app.
        handler.postMessage("{\"type\":\"OPEN_EXTERNAL_URL\",\"data\":{\"url\":\"https://fastlink.example/\"}}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://fastlink.example/", intent.getDataString());
        // a link that no installed app opens is dropped
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handler.postMessage("{\"type\":\"OPEN_EXTERNAL_URL\",\"data\":{\"url\":\"unknown-scheme://x\"}}");

        // Unparsable JSON and a message without data are ignored without throwing.
        handler.postMessage("{not json");
        handler.postMessage("{\"type\":\"POST_MESSAGE\"}");
        // Neither the unresolvable link nor the bad messages started anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void threatMetrixInitsOnFirstPageFinishAndProfilesThePageSession() {
        shadowWeb.getWebViewClient().onPageFinished(web, BASE);
        // Two page finishes log a single successful init, so initialization runs only on the
        // first.
        shadowWeb.getWebViewClient().onPageFinished(web, BASE + "/x");
        long inits = ShadowLog.getLogsForTag("ThreatMetrixService").stream()
                .filter(l -> l.msg.equals("Successfully init-ed TrustDefender")).count();
        assertEquals(1, inits);

        ((ThreatMetrixService) shadowWeb.getJavascriptInterface("ThreatMetrixService")).doTMXProfile();
        idle();
        assertEquals("get_tmx_session_id()", shadowWeb.getLastEvaluatedJavascript());
        // the engine hands back the script's value JSON-encoded
        shadowWeb.getLastEvaluatedJavascriptCallback().onReceiveValue("\"s-123\"");
        assertTrue(ShadowLog.getLogsForTag("ThreatMetrixService").stream()
                .anyMatch(l -> l.msg.startsWith("doProfile(sessionId:'s-123')")));
        // A "null" answer skips profiling, leaving one doProfile line and no error log.
        shadowWeb.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(1, ShadowLog.getLogsForTag("ThreatMetrixService").stream().filter(l -> l.msg.startsWith("doProfile(")).count());
        assertTrue(ShadowLog.getLogsForTag("ThreatMetrixService").stream().noneMatch(l -> l.type == android.util.Log.ERROR));
    }

    @Test
    public void apptentiveEventsAndUserId() {
        // The toast comes from the launch in setUp, with the key value as configured.
        assertEquals("Apptentive Key is UNSET-VALUE", ShadowToast.getTextOfLatestToast());
        ApptentiveService service = (ApptentiveService) shadowWeb.getJavascriptInterface("ApptentiveService");
        service.logApptentiveEvent("opened_accounts");
        ApptentiveService.logApptentiveSpaEvent(new SpaEvent("login_success"), activity);
        assertTrue(ShadowLog.getLogsForTag("ApptentiveService").stream()
                .anyMatch(l -> l.msg.equals("Logging Apptentive Event: login_success")));

        service.updateApptentiveWithUserId("member-42");
        // The user id is kept where BankingApplication.getUserId can read it even with a null
        // argument.
        assertEquals("member-42", BankingApplication.getUserId(null));
        assertTrue(ShadowLog.getLogsForTag("NudgeHelper").stream()
                .anyMatch(l -> l.msg.equals("skipping Nudge initialization. apiKey not found.")));
    }

    @Test
    public void backGoesBackInTheWebView() {
        // Back goes back in the WebView while it has history. Only when it has none does the
        // activity finish.
        shadowWeb.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowWeb.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
