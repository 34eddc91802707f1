/*
 * Robolectric tests with native graphics drive the BridgeFragment hosted by BridgeExampleActivity
 * through its Handlers object, the JavaScript interface page scripts call. They check the script
 * the fragment evaluates back into its WebView, the intents it starts and the system state it
 * reads. setUp builds a fresh host before each test and takes its first fragment and that
 * fragment's interface. page() drains the main looper before reading the last evaluated script, so
 * a handler's answer must be read after it has run. The remaining tests call the validators, QR
 * rules, preference helpers, JSON formatter and model classes directly.
 */
package com.pridalia.dps.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalretia.ContactAndLocationTest;
import com.pridalia.dps.mobile.sdk.activity.ContactDetailActivity;
import com.pridalia.dps.mobile.sdk.adapter.ContactDetailsListAdapter;
import com.pridalia.dps.mobile.sdk.bridge.controller.Bridge;
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment;
import com.pridalia.dps.mobile.sdk.bridge.model.DeviceInfoModel;
import com.pridalia.dps.mobile.sdk.bridge.model.ErrorObject;
import com.pridalia.dps.mobile.sdk.bridge.model.Zelle;
import com.pridalia.dps.mobile.sdk.example.BridgeExampleActivity;
import com.pridalia.dps.mobile.sdk.handlers.Handlers;
import com.pridalia.dps.mobile.sdk.utils.AppComUtils;
import com.pridalia.dps.mobile.sdk.utils.JsonFormatterUtil;
import com.pridalia.dps.mobile.sdk.utils.QrUtils;
import com.pridalia.dps.mobile.sdk.utils.ThresholdLimitPreference;
import com.pridalia.dps.mobile.sdk.utils.Validator;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgeSdkTest {

    /**
     * getUrl joins the model's parts with no separators: base, institution, product and key, then
     * each extra entry as key followed by value. The null fifth argument adds nothing.
     */
    static final String URL = "https://widget.payments.example" + "inst-1" + "zelle" + "sso-key" + "localeen";

    /**
     * Rebuilt by setUp before every test, so no test sees another's fragment or page state.
     */
    FragmentActivity host;
    BridgeFragment bridge;
    Handlers handlers;

    @Before
    public void setUp() {
        // setup runs the activity through create, start and resume, so its fragment is attached
        // and its WebView exists.
        host = Robolectric.buildActivity(BridgeExampleActivity.class).setup().get();
        // Takes the first fragment, expecting the bridge to be the only one the example activity
        // adds.
        bridge = (BridgeFragment) host.getSupportFragmentManager().getFragments().get(0);
        // The interface registered under BridgeFragment.JS_INTERFACE is the object page JavaScript
        // calls. It is null if nothing was registered under that name.
        handlers = (Handlers) shadowOf(bridge.getWebView()).getJavascriptInterface(BridgeFragment.JS_INTERFACE);
    }

    String page() {
        // Runs tasks queued on the main looper so a handler's answer has been evaluated. Only the
        // latest evaluated script is kept, so each handler call is followed by one page() call.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void exampleShowsTheZelleBridgeAndThePopupCloses() {
        assertEquals(URL, new Zelle("Example Bank", "https://widget.payments.example", "inst-1", "zelle", "sso-key", null,
                Collections.singletonMap("locale", "en")).getUrl());
        assertEquals(URL, shadowOf(bridge.getWebView()).getLastLoadedUrl());
        assertTrue(bridge.getWebView().getSettings().getJavaScriptEnabled());
        assertNotNull(handlers);
        // The embedded bridge is not shown as a dialog, unlike the popup built below.
        assertFalse(bridge.getShowsDialog());

        BridgeFragment popup = new Bridge(host, new Zelle("", "https://p.example/", "i", "p", "k", null, null)).popup();
        popup.show(host.getSupportFragmentManager(), "popup");
        // Lets the fragment transaction commit so the dialog exists and is showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.getDialog().isShowing());
        // the popup's window fills the host's screen
        View window = popup.getDialog().getWindow().getDecorView();
        assertEquals(host.getResources().getDisplayMetrics().widthPixels, window.getWidth());
        assertEquals(host.getResources().getDisplayMetrics().heightPixels, window.getHeight());
        Handlers popupHandlers = (Handlers) shadowOf(popup.getWebView()).getJavascriptInterface(BridgeFragment.JS_INTERFACE);
        // Dismissal is asked for through the popup's own interface, not the embedded bridge's.
        popupHandlers.dismissPopup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popup.isAdded());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void deviceInfoPermissionsAndLocation() throws Exception {
        handlers.getDeviceInfo();
        String info = page();
        assertTrue(info, info.startsWith("onDeviceInfo({"));
        // Strips the callback name and the trailing parenthesis to parse the JSON argument.
        JSONObject json = new JSONObject(info.substring("onDeviceInfo(".length(), info.length() - 1));
        assertTrue(json.getString("os").contains(android.os.Build.VERSION.RELEASE));
        // the screen's resolution in pixels (here twice its size in dp)
        android.util.DisplayMetrics screen = host.getResources().getDisplayMetrics();
        // Width and height are appended as floats with nothing between them, so a 640 by 940
        // screen would need the suffix 640.0940.0 followed by a closing parenthesis.
        assertTrue(json.getString("phone"), json.getString("phone").endsWith((float) screen.widthPixels + "" + (float) screen.heightPixels + ")"));
        assertFalse(json.has("ssid"));

        handlers.checkPermissions();
        // The four permission keys are reported in alphabetical order. Granting camera and fine
        // location below flips only those two.
        assertEquals("onPermissions({\"camera\":false,\"contacts\":false,\"location\":false,\"photos\":false})", page());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        handlers.checkPermissions();
        assertEquals("onPermissions({\"camera\":true,\"contacts\":false,\"location\":true,\"photos\":false})", page());
        // photos on Android 13 and later: a permission that Android grants only when the app declares it
        assertTrue(Arrays.asList(host.getPackageManager().getPackageInfo(host.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions).contains(Manifest.permission.READ_MEDIA_IMAGES));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        handlers.checkPermissions();
        assertEquals("onPermissions({\"camera\":true,\"contacts\":false,\"location\":true,\"photos\":true})", page());

        handlers.getLocation();
        // With no known fix the handler answers through onBridgeError, naming the call and the
        // reason.
        assertEquals("onBridgeError(\"getLocation\", \"NO_LOCATION\")", page());
        LocationManager manager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        // The GPS provider is enabled and given a last known fix on the shadow LocationManager
        // before the second call.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        handlers.getLocation();
        assertEquals("onLocation(51.5, -0.12)", page());
    }

    /** The gallery's answer: a picture file of the given bitmap. */
    void answerGallery(Bitmap picture) throws Exception {
        // Must run after the handler's gallery request has been started, so the caller idles the
        // looper first.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // Written as a PNG file in the cache directory. Each call overwrites the same file.
        File file = new File(host.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers RESULT_OK with the file Uri to the fragment that asked for it, as the gallery
        // would.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static Bitmap qrCode(String text) throws Exception {
        // ZXing encodes the text into a 200 by 200 module matrix, which is copied pixel by pixel
        // as black or white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    @Test
    public void qrCodesAndPhotosFromTheGallery() throws Exception {
        String contact = "{\"name\":\"Ada Lovelace\",\"email\":\"ada@example.org\"}";
        handlers.selectQRCodeFromPhotos();
        shadowOf(Looper.getMainLooper()).idle();
        answerGallery(qrCode(contact));
        // A QR code holding JSON is answered with the decoded text as a quoted JavaScript string.
        assertEquals("onQRCode(" + JSONObject.quote(contact) + ")", page());

        handlers.selectQRCodeFromPhotos();
        shadowOf(Looper.getMainLooper()).idle();
        answerGallery(qrCode("just some text"));
        // Text that isn't JSON fails QrUtils' check and gets the INVALID_QR_CODE error.
        assertEquals("onQRCodeError('INVALID_QR_CODE')", page());

        // The 400 by 200 picture is scaled to fit 100 by 100 while keeping its 2:1 ratio, so it
        // arrives as 100 by 50.
        handlers.selectFromPhotos(100, 100);
        shadowOf(Looper.getMainLooper()).idle();
        answerGallery(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        String photo = page();
        assertTrue(photo.startsWith("onPhoto('"));
        // Skips the 9 characters of onPhoto(' and drops the closing quote and parenthesis to reach
        // the base64 JPEG.
        byte[] jpeg = Base64.decode(photo.substring(9, photo.length() - 2), Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(100, sent.getWidth());
        assertEquals(50, sent.getHeight());
    }

    static String pngBase64() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the base64 on one line, with no line breaks inside the string passed to
        // the handler.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void shareTextSharePhotoAndPrint() {
        handlers.shareText("Pay me back", "https://pay.example/r/1");
        // The started activity is a chooser, so the ACTION_SEND intent is carried as its
        // EXTRA_INTENT.
        Intent send = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Title and text are joined with a newline.
        assertEquals("Pay me back\nhttps://pay.example/r/1", send.getStringExtra(Intent.EXTRA_TEXT));

        handlers.sharePhoto(pngBase64(), "Receipt", null);
        Intent photo = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared type is image/jpeg although the given data is a PNG.
        assertEquals("image/jpeg", photo.getType());
        Uri stream = photo.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is exposed through the app's FileProvider authority under a fixed file name.
        assertEquals("content://com.jalretia.dps.fileprovider/dps_share/dps_share.jpg", stream.toString());

        // the job reaches Android printing, which this host has not
        handlers.printPhoto(pngBase64(), "Receipt", null);
        // Lets the posted print work run so that PrintManager logs the missing feature.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("PrintManager").stream()
                .anyMatch(l -> l.msg.contains("android.software.print")));
    }

    @Test
    public void sessionTimeoutsCloseTheBridgeAndHandOnTheTag() {
        List<String> tags = new ArrayList<>();
        // genericTag is static, so the callback set here stays in place for any later bridge in
        // the same process.
        Bridge.genericTag = tags::add;
        handlers.sessionTimeout("expired-42");
        shadowOf(Looper.getMainLooper()).idle();
        // A timeout removes the bridge fragment and hands its tag to genericTag.
        assertFalse(bridge.isAdded());
        assertEquals(Collections.singletonList("expired-42"), tags);

        // A second host is needed because the first bridge is already gone.
        FragmentActivity other = Robolectric.buildActivity(BridgeExampleActivity.class).setup().get();
        BridgeFragment second = (BridgeFragment) other.getSupportFragmentManager().getFragments().get(0);
        ((Handlers) shadowOf(second.getWebView()).getJavascriptInterface(BridgeFragment.JS_INTERFACE)).sessionTimeout();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isAdded());
        // The call without a tag still closes the bridge but hands nothing on, so the list keeps
        // one entry.
        assertEquals(1, tags.size());
    }

    @Test
    public void contactDetailStopsAtTheHiddenColumnAndItsAdapterReturnsTheClickedRow() {
        // Serves contacts from ContactAndLocationTest's FakeContactsProvider under the real
        // contacts authority.
        Robolectric.setupContentProvider(ContactAndLocationTest.FakeContactsProvider.class, ContactsContract.AUTHORITY);
        Intent open = new Intent(host, ContactDetailActivity.class).setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"));
        // the contact id column's name is hidden (empty here), so reading it fails
        assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(ContactDetailActivity.class, open).setup());

        List<String> clicked = new ArrayList<>();
        ContactDetailsListAdapter adapter = new ContactDetailsListAdapter(host, new ArrayList<>(Arrays.asList("p5550100", "mail@example.org")),
                clicked::add);
        // Inflates the first row into a throwaway parent.
        View row = adapter.getView(0, null, new FrameLayout(host));
        TextView value = row.findViewById(R.id.tv_mobile);
        // The leading p is dropped from the shown value, and that row gets a call icon.
        assertEquals("5550100", value.getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.img_call)).getDrawable());
        value.performClick();
        // A click hands back the raw entry, prefix included.
        assertEquals(Collections.singletonList("p5550100"), clicked);
    }

    @Test
    public void validatorsAndQrRules() {
        // Letters, spaces, hyphens and apostrophes are accepted, while blank input and digits are
        // rejected.
        assertTrue(Validator.INSTANCE.validateName("Mary-Jo O'Neil"));
        assertFalse(Validator.INSTANCE.validateName(" "));
        assertFalse(Validator.INSTANCE.validateName("R2D2"));
        assertTrue(Validator.INSTANCE.validateMobileNumber("+1 (555) 010-0100"));
        // A seven-digit number and one followed by words are both rejected.
        assertFalse(Validator.INSTANCE.validateMobileNumber("555-0100"));
        assertFalse(Validator.INSTANCE.validateMobileNumber("555 0100 call me"));
        assertTrue(Validator.INSTANCE.validateEmail("a.b+c@mail.example.org"));
        // An address whose domain has no dot is rejected.
        assertFalse(Validator.INSTANCE.validateEmail("a@b"));
        // A QR payload must be JSON holding both a name and a phone number.
        assertTrue(QrUtils.INSTANCE.checkQrCode("{\"name\":\"Ada\",\"phone\":\"5550100100\"}"));
        assertFalse(QrUtils.INSTANCE.checkQrCode("{\"name\":\"Ada\"}"));
        assertFalse(QrUtils.INSTANCE.checkQrCode("not json"));
    }

    @Test
    public void thresholdJsonAndDataClasses() throws Exception {
        ThresholdLimitPreference.Companion.save("limit", "500", host);
        assertEquals("500", ThresholdLimitPreference.Companion.getLimit(host, "limit"));
        ThresholdLimitPreference.Companion.save("limit", "", host);
        // The value is read back as empty through AppComUtils under the same key, so both helpers
        // use the same stored preference.
        assertEquals("", AppComUtils.Companion.getPreferenceString(host, "limit"));

        JSONObject json = JsonFormatterUtil.INSTANCE.toJson(new com.pridalia.dps.mobile.sdk.bridge.model.Contact("Ada", "", null));
        assertEquals("Ada", json.getString("name"));
        // An empty phone is left out, but a null email is written as the string null.
        assertFalse(json.has("phone"));
        assertEquals("null", json.getString("email"));

        DeviceInfoModel model = new DeviceInfoModel("Pixel", "310", "260", "15", "p", "1080x1920");
        // Equality compares every field, so changing a single field breaks it.
        assertEquals(model, new DeviceInfoModel("Pixel", "310", "260", "15", "p", "1080x1920"));
        assertFalse(model.equals(new DeviceInfoModel("Pixel", "311", "260", "15", "p", "1080x1920")));
        // toString runs the fields together with no separators and ends with a closing
        // parenthesis.
        assertEquals("Pixel310260" + "15p1080x1920)", model.toString());
        assertEquals(new ErrorObject("E1", "bad"), new ErrorObject("E1", "bad"));
        assertEquals("E1bad)", new ErrorObject("E1", "bad").toString());
    }
}
