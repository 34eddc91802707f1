/*
 * Robolectric tests for the contact picker and the location report that MainActivity's WebView
 * exposes to its page through JavaScript interfaces. Each test's setUp registers
 * FakeContactsProvider under the contacts authority, so every contacts query the activity makes
 * gets canned rows. pickContact calls selectContact, answers the ACTION_PICK screen, and parses
 * the setSelectedContact(...) script the activity then runs on the page. The location tests call
 * LocationService.getLocation and read the setLocation(...) script. Permissions must be granted
 * before launching, because a start without them asks for them first.
 */
package com.jalretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ContactAndLocationTest {

    /** The device's contacts provider, filled by the test: contact 7 has emails and phones, 8 has none. */
    public static class FakeContactsProvider extends ContentProvider {
        @Override
        public boolean onCreate() { return true; }

        /**
         * Picks its rows by URI path. A "/contacts/<id>" path gets a fixed two-column row, and
         * every other path gets a cursor built on the caller's projection. MatrixCursor.addRow
         * rejects a row whose length differs from the column count, so the activity's name query
         * must project exactly four columns and its email and phone queries exactly five.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String path = uri.getPath();
            if (path.startsWith("/contacts/")) {
                String id = uri.getLastPathSegment();
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                // Only contact "7" reports HAS_PHONE_NUMBER 1, so "8" reads as having no phones.
                c.addRow(new Object[]{id, id.equals("7") ? 1 : 0});
                return c;
            }
            MatrixCursor c = new MatrixCursor(projection);
            // The name query passes the mime type in args[0] and the contact id in args[1].
            // Contact 7 gets one first and last name, and any other id gets the other pair.
            if (path.equals("/data") && args[0].equals(StructuredName.CONTENT_ITEM_TYPE)) {
                c.addRow(new Object[]{1, args[1], args[1].equals("7") ? "Ada" : "Alan", args[1].equals("7") ? "Lovelace" : "Turing"});
            } else if (path.equals("/data/emails") && args[0].equals("7")) {
                c.addRow(new Object[]{2, 7, "ada@example.org", Email.TYPE_WORK, null});
                c.addRow(new Object[]{3, 7, "ada@home.example", Email.TYPE_CUSTOM, "Poetry"});
            } else if (path.equals("/data/phones")) {
                c.addRow(new Object[]{4, args[0], "+1 555 0100", Phone.TYPE_MOBILE, null});
            }
            // Any other path or argument gets an empty cursor with the requested columns.
            return c;
        }

        @Override
        public String getType(Uri uri) { return null; }
        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    MainActivity activity;

    @Before
    public void setUp() {
        // Runs before each test launches the activity, so the activity's ContentResolver reaches
        // this provider and not an empty one.
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /**
     * Returns the contact JSON the page received, or null when the activity ran no new script
     * after the answer. The activity must already be launched.
     */
    JSONObject pickContact(String id) throws Exception {
        ((MainActivity) shadowOf(activity.getWebView()).getJavascriptInterface("MainActivity")).selectContact();
        MainActivityTest.idle();
        // The pick screen is started for a result, so the answer is delivered back through the
        // same intent below.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Evaluates a marker first. If the answer leads to no setSelectedContact call, the last
        // evaluated script is still "marker()", and that is how a null result is detected.
        activity.getWebView().evaluateJavascript("marker()", null);
        shadowOf(activity).receiveResult(pick.intent, id == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                id == null ? null : new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)));
        MainActivityTest.idle();
        String js = shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
        if (js.equals("marker()")) {
            return null;
        }
        // Cuts the call wrapper off. For "setSelectedContact({...});" it skips the 19-character
        // prefix and drops the final ");", leaving "{...}".
        return new JSONObject(js.substring("setSelectedContact(".length(), js.length() - 2));
    }

    @Test
    public void pageGetsThePickedContact() throws Exception {
        // READ_CONTACTS is granted before launch, so selectContact goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity = MainActivityTest.launch(null);
        JSONObject contact = pickContact("7");
        assertEquals("Ada", contact.getString("firstName"));
        assertEquals("Lovelace", contact.getString("lastName"));
        JSONArray emails = contact.getJSONArray("emails");
        // Emails keep the provider's row order. TYPE_WORK maps to the label "Work", while the
        // custom type takes its label from the label column.
        assertEquals(2, emails.length());
        assertEquals("ada@example.org", emails.getJSONObject(0).getString("value"));
        assertEquals("Work", emails.getJSONObject(0).getString("label"));
        assertEquals("Poetry", emails.getJSONObject(1).getString("label"));
        JSONArray phones = contact.getJSONArray("phoneNumbers");
        assertEquals(1, phones.length());
        assertEquals("+1 555 0100", phones.getJSONObject(0).getString("value"));
        assertEquals("Mobile", phones.getJSONObject(0).getString("label"));

        // The same activity serves a second pick, so nothing from the first contact may linger in
        // the second answer.
        JSONObject noPhones = pickContact("8");
        assertEquals("Turing", noPhones.getString("lastName"));
        assertEquals(0, noPhones.getJSONArray("phoneNumbers").length());

        // A cancelled pick sends the page nothing at all, not an empty contact.
        assertNull(pickContact(null));
    }

    @Test
    public void withoutPermissionTheContactPermissionIsAskedAndTheAnswerDecides() throws Exception {
        // Without READ_CONTACTS, selectContact requests the permission under code 103 instead of
        // opening the picker.
        activity = MainActivityTest.launch(null);
        ((MainActivity) shadowOf(activity.getWebView()).getJavascriptInterface("MainActivity")).selectContact();
        MainActivityTest.idle();
        assertEquals(103, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(pickStarted());

        // -1 is PackageManager.PERMISSION_DENIED: a denial starts no pick.
        activity.onRequestPermissionsResult(103, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{-1});
        assertFalse(pickStarted());
        // The shadow application is given the permission before 0 (PERMISSION_GRANTED) is
        // delivered, so the activity's state agrees with the answer it receives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(103, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{0});
        assertTrue(pickStarted());
    }

    /**
     * Drains every activity started for a result since the last drain and reports whether any was
     * ACTION_PICK. Each call therefore sees only what happened after the previous one.
     */
    boolean pickStarted() {
        boolean pick = false;
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            pick |= Intent.ACTION_PICK.equals(started.intent.getAction());
        }
        return pick;
    }

    /**
     * getLocation posts its script, so the looper is idled before the last evaluated script is
     * read.
     */
    String pageLocation() {
        ((LocationService) shadowOf(activity.getWebView()).getJavascriptInterface("LocationService")).getLocation();
        MainActivityTest.idle();
        return shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void pageGetsTheLastFixOrZeros() {
        activity = MainActivityTest.launch(null);
        MainActivityTest.idle();
        // With no last known location, the page gets zeros rather than no call.
        assertEquals("setLocation(0.0, 0.0);", pageLocation());

        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.006);
        fix.setTime(System.currentTimeMillis());
        // Enables the GPS provider and sets its last known location on the application's
        // LocationManager. A fresh activity is then launched to report it.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        activity = MainActivityTest.launch(null);
        MainActivityTest.idle();
        assertEquals("setLocation(40.7128, -74.006);", pageLocation());
    }

    @Test
    public void withoutLocationPermissionTheStartAsksForIt() {
        // Only startHost runs, not launch, so location is not granted. The start requests it under
        // code 1, and the page still gets zeros.
        MainActivityTest.startHost();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals("setLocation(0.0, 0.0);", pageLocation());
    }
}
