/*
 * Lets the app pick one device contact and hand its name, emails and phone numbers to a callback.
 * The instance must be observing a lifecycle so that onCreate registers the PickContact launcher
 * before selectContact runs. selectContact resets the shared contact, then either launches the
 * picker or requests READ_CONTACTS. When the picker returns a URI, the result lambda reads the
 * contact id and fills the contact through three ContentResolver queries before calling the stored
 * callback.
 */
package com.jalretia;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class ContactService implements DefaultLifecycleObserver {

    private final String TAG = "ContactService";
    private final ActivityResultRegistry mRegistry;
    private final Context context;
    private ActivityResultLauncher<Void> mGetContact;
    /**
     * Set by selectContact and kept until the next selectContact.
     */
    GetContactCallbackInterface callbackInterface;
    /**
     * A new Contact per selectContact; the query helpers append into it.
     */
    private Contact contact;

    public ContactService(ActivityResultRegistry mRegistry, Context context) {
        this.mRegistry = mRegistry;
        this.context = context;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        // Registered with owner, so the launcher is unregistered when that lifecycle is destroyed.
        // Registering in onCreate meets the rule that registration happens before STARTED.
        mGetContact = mRegistry.register("SELECT_CONTACT", owner, new ActivityResultContracts.PickContact(), uri -> {
            try {
                ContentResolver cr = context.getContentResolver();
                // A null uri means the picker returned no contact; no callback is made.
                if (uri != null) {
                    // closed when the block ends, also when it is empty or a query throws
                    try (Cursor contactCursor = cr.query(uri, null, null, null, null)) {
                        if (contactCursor != null && contactCursor.moveToFirst()) {
                            String id = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.Data._ID));
                            queryAndSetName(cr, id);
                            queryAndSetEmails(cr, id);
                            // Phone rows are queried only when HAS_PHONE_NUMBER is positive;
                            // emails are always queried.
                            if (contactCursor.getInt(contactCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                                queryAndSetPhoneNumbers(cr, id);
                            }
                            // Fires only after a contact row was found and all lookups finished.
                            if (callbackInterface != null){
                                makeCallBack();
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // A failing lookup ends here, so the callback is skipped for that pick.
                Log.e(TAG, e.getLocalizedMessage());
            }
        });
    }

    /**
     * When permission is missing, only the request is made; the picker opens only on a later call
     * that finds the permission granted.
     */
    public void selectContact(GetContactCallbackInterface callbackInterface) {
        this.callbackInterface = callbackInterface;
        contact = new Contact();
        if (selfPermissionGranted()){
            mGetContact.launch(null);
        } else {
            ActivityCompat.requestPermissions(MainActivity.weakActivity.get(),
                    new String[]{Manifest.permission.READ_CONTACTS}, Constant.PERMISSIONS_REQUEST_READ_CONTACTS);
        }
    }

    private void makeCallBack(){
        callbackInterface.onContactSelected(contact);
    }

    /**
     * Only the first StructuredName row is used; if none exists the names stay unset.
     */
    private void queryAndSetName(ContentResolver cr, String id) {
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.StructuredName._ID,
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
        };
        // The MIMETYPE filter picks the name row among the contact's data rows; values are bound
        // through the ? arguments.
        String where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
        String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, id};
        Cursor nameCur = cr.query(ContactsContract.Data.CONTENT_URI, projection, where, selectionArgs, null);
        if (nameCur != null && nameCur.moveToFirst()) {
            contact.setFirstName(nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
            contact.setLastName(nameCur.getString(nameCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
        }
        if (nameCur != null) {
            nameCur.close();
        }
    }

    /**
     * Adds one Email per row in cursor order. getTypeLabel returns the custom LABEL for a custom
     * type and a localized type name otherwise.
     */
    private void queryAndSetEmails(ContentResolver cr, String id) {
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.TYPE,
                ContactsContract.CommonDataKinds.Email.LABEL
        };
        String where = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
        String[] selectionArgs = new String[]{id};
        Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, where, selectionArgs, null);
        if (emailCur != null && emailCur.moveToFirst()) {
            do {
                Contact.Email email = new Contact.Email();
                email.setValue(emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
                String label = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL));
                int type = emailCur.getInt(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                CharSequence labelStr = ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), type, label);

                email.setLabel(labelStr.toString());
                contact.addEmail(email);
            } while (emailCur.moveToNext());
        }
        if (emailCur != null) {
            emailCur.close();
        }

    }

    /**
     * Adds one PhoneNumber per row, with labels built the same way as for emails.
     */
    private void queryAndSetPhoneNumbers(ContentResolver cr, String id) {
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL
        };
        String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
        String[] selectionArgs = new String[]{id};
        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, where, selectionArgs, null);
        if (pCur != null && pCur.moveToFirst()) {
            do {
                Contact.PhoneNumber phoneNumber = new Contact.PhoneNumber();
                phoneNumber.setValue(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                String label = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                CharSequence labelStr = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, label);
                phoneNumber.setLabel(labelStr.toString());
                contact.addPhoneNumber(phoneNumber);
            } while (pCur.moveToNext());
        }
        if (pCur != null) {
            pCur.close();
        }
    }


    /**
     * Devices below API 23 keep the initial true. On API 23+, apps targeting 23+ use
     * Context.checkSelfPermission, and older targets use PermissionChecker. If the package lookup
     * fails, targetSdkVersion stays 0, so an API 23+ device takes the PermissionChecker branch.
     */
    public boolean selfPermissionGranted() {
        // For Android < Android M, self permissions are always granted.
        boolean result = true;
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                // targetSdkVersion >= Android M, we can
                // use Context#checkSelfPermission
                result = context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                // targetSdkVersion < Android M, we have to use PermissionChecker
                result = PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                        == PermissionChecker.PERMISSION_GRANTED;
            }
        }

        return result;
    }

    /**
     * Receives the filled contact at most once per successful pick.
     */
    public interface GetContactCallbackInterface{
        void onContactSelected(Contact contact);
    }

}
