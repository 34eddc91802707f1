/*
 * Reads a contact's name, phone numbers, email addresses and photo through the Android content
 * resolver. The name comes from a contact URI; the other three take a contact ID. The phone and
 * email methods each run one query with the ID as the only selection argument and walk the cursor.
 * They can filter each value through Validator and then remove duplicates with a HashSet, so their
 * lists do not keep cursor order. Column names and selection strings come from
 * ActivityStrings.replace at run time, and the object holds no state, so the methods can be called
 * in any order.
 */
package com.pridalia.dps.mobile.sdk.utils

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract

import com.pridalia.dps.mobile.sdk.activity.ActivityStrings

import java.io.IOException
import java.util.ArrayList
import java.util.HashSet
import java.util.Locale

/**
 * This object used to fetch contacts details.
 */
object ContactUtil {

    /**
     * This method fetch the contact name based on uri contact.
     */
    fun getContactName(context: Context, uriContact: Uri): String {
        // Stays null when the cursor has no rows, and the non-null assertion at the return then
        // throws NullPointerException instead of returning an empty name.
        var contactName: String? = null
        val cursor = context.contentResolver.query(uriContact, null, null, null, null)
        // Only the first row is read, and the query passes no projection, so every column of that
        // row can be looked up.
        if (cursor!!.moveToFirst()) {
            // For any nonzero seed, seed * 5 % seed is 0, so the empty-string branch is taken; for
            // example, seed 7 gives 35 % 7 = 0.
            val nameSeed = ActivityStrings.replace()
            contactName =
                cursor.getString(
                    cursor.getColumnIndex(
                        ActivityStrings.replace(2205, if (nameSeed * 5 % nameSeed == 0) "" else ActivityStrings.replace(121, ""))
                    )
                )
        }
        cursor.close()
        return contactName!!
    }

    /**
     * This method fetch the contact number based on contact ID and validate flag .
     */
    fun getContactNumber(
        context: Context,
        contactID: String,
        validation: Boolean
    ): ArrayList<String> {
        val numbersList = ArrayList<String>()
        var numbersWithoutSpaces: String
        val selectionSeed = ActivityStrings.replace()
        val phones =
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ActivityStrings.replace(6, if (selectionSeed * 3 % selectionSeed == 0) "" else ActivityStrings.replace(79, "")),
                arrayOf(contactID),
                null
            )
        // moveToNext starts before the first row, so the loop visits each row exactly once; a null
        // cursor fails here through the assertion.
        while (phones!!.moveToNext()) {
            val numberSeed = ActivityStrings.replace()
            val unfilteredMobileNumber =
                phones.getString(
                    phones.getColumnIndex(
                        ActivityStrings.replace(105, if (numberSeed * 4 % numberSeed == 0) "" else ActivityStrings.replace(115, ""))
                    )
                )
            // With validation, only numbers that pass Validator.validateMobileNumber are kept, cut
            // down to their digits: "+1 (555) 010-2000" becomes "15550102000".
            if (validation) {
                if (Validator.validateMobileNumber(unfilteredMobileNumber)) {
                    val builder = StringBuilder()
                    for (c in unfilteredMobileNumber) {
                        if (Character.isDigit(c)) {
                            builder.append(c)
                        }
                    }
                    numbersWithoutSpaces = builder.toString()
                    numbersList.add(numbersWithoutSpaces)
                }
            } else {
                // Concatenating with "" turns a null column value into the text "null" instead of
                // adding a null entry.
                numbersList.add("" + unfilteredMobileNumber)
            }
        }
        phones?.close()
        // Numbers that are the same after stripping collapse into one entry, and the rebuilt list
        // follows HashSet iteration order.
        val numbersListUnique = HashSet<String>()
        numbersListUnique.addAll(numbersList)
        numbersList.clear()
        numbersList.addAll(numbersListUnique)
        return numbersList
    }

    /**
     * This method fetch the contact photo .
     */
    fun getContactPhoto(
        context: Context, contactID: String
    ): Bitmap? {
        // Only IOException is caught; a non-numeric contactID makes toLong throw
        // NumberFormatException out of this method.
        try {
            val uriContactPhoto = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI,
                contactID.toLong()
            )
            // Gives a null stream when the contact has no photo, and the method then returns null.
            val inputStream = ContactsContract.Contacts.openContactPhotoInputStream(
                context.contentResolver, uriContactPhoto
            )
            var bitMapPhoto: Bitmap? = null
            if (inputStream != null) {
                bitMapPhoto = BitmapFactory.decodeStream(inputStream)
                inputStream.close()
            }
            // Returns the decoded bitmap only when a stream was opened; otherwise control falls
            // through to the null return.
            if (inputStream != null) {
                return bitMapPhoto!!
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }


    /**
     * This method fetch the email details for particular [contactID].
     */
    fun getEmailDetails(
        context: Context,
        contactID: String,
        validation: Boolean
    ): ArrayList<String> {
        val emailList = ArrayList<String>()
        val selectionSeed = ActivityStrings.replace()
        val emails =
            context.contentResolver.query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ActivityStrings.replace(
                    47,
                    if (selectionSeed * 5 % selectionSeed != 0) ActivityStrings.replace(109, "") else ""
                ),
                arrayOf(contactID),
                null
            )
        while (emails!!.moveToNext()) {
            val emailSeed = ActivityStrings.replace()
            val email =
                emails.getString(
                    emails.getColumnIndex(
                        ActivityStrings.replace(
                            -82,
                            if (emailSeed * 5 % emailSeed != 0) ActivityStrings.replace(106, "") else ""
                        )
                    )
                )
            if (validation) {
                if (Validator.validateEmail(email)) {
                    emailList.add(email.lowercase(Locale.ROOT))
                }
            } else {
                emailList.add(email.lowercase(Locale.ROOT))
            }
        }
        emails.close()
        // Removes duplicate addresses, leaving the list in HashSet iteration order instead of
        // query order.
        val emailListUnique = HashSet<String>()
        emailListUnique.addAll(emailList)
        emailList.clear()

        emailList.addAll(emailListUnique)
        return emailList
    }
}
