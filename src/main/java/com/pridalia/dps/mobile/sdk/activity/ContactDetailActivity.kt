/*
 * Shows one picked contact's photo, name, phone numbers and email addresses, and returns the
 * tapped entry to the caller as a JSON string in the result intent. onCreate reads the contact URI
 * from the launching intent, looks up the contact's id, fetches the details through ContactUtil
 * and fills a list through ContactDetailsListAdapter. A tap builds the JSON and, if the name
 * validates, finishes with RESULT_OK. Back navigation finishes with RESULT_CANCELED and no extra.
 */
package com.pridalia.dps.mobile.sdk.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.pridalia.dps.mobile.sdk.R
import com.pridalia.dps.mobile.sdk.adapter.ContactDetailsListAdapter
import com.pridalia.dps.mobile.sdk.utils.CircleImage
import com.pridalia.dps.mobile.sdk.utils.ContactUtil
import com.pridalia.dps.mobile.sdk.utils.PermissionUtil
import com.pridalia.dps.mobile.sdk.utils.Validator
import org.json.JSONObject

 class  ContactDetailActivity : AppCompatActivity() {

    /**
     * Assigned only in onCreate when the contact query returns a row, so reading it before then
     * throws UninitializedPropertyAccessException.
     */
    lateinit var  adapter: ContactDetailsListAdapter

    companion object {


        /**
         * Reports cancellation for the on-screen back control. The empty payload means
         * sendResultBack adds no extra.
         */
        fun onBackClick(contactDetailActivity: ContactDetailActivity, view: View) {
            try {
                contactDetailActivity.sendResultBack(RESULT_CANCELED,"")}
            catch (e: ContactDetailActivity.ArrayOutOfBoundsException) {

            }
        }
    }

    /**
     * Wires the back_press view to onBackClick. It must run after setContentView so that
     * findViewById can find the view.
     */
    fun init() {
        try {
            findViewById<TextView>(R.id.back_press).setOnClickListener {
                onBackClick(
                    this,
                    it,
                ) }}
        catch (e: ContactDetailActivity.ArrayOutOfBoundsException) {

        }
    }


    /**
     * Hardware back also ends with RESULT_CANCELED and no payload, the same as the on-screen back
     * control.
     */
    override fun onBackPressed() {
        try {
            super.onBackPressed()
            sendResultBack(RESULT_CANCELED, "")        }
        catch (e: ContactDetailActivity.ArrayOutOfBoundsException) {

        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_detail)


        init()

        // With no data URI the screen shows only its layout and back control, and the caller gets
        // a result only when the user backs out.
        intent.data?.let { contactData ->
            // Column names and keys are stored encoded and decoded at runtime
            val cursor = contentResolver.query(
                contactData, arrayOf(
                    ActivityStrings.replace(129, ActivityStrings.replace().let { key -> if (key * 5 % key != 0) ActivityStrings.replace(117, "") else "" })
                ), null, null, null
            )!!
            // The non-null assertion above throws if the provider returns no cursor. An empty
            // cursor skips the whole detail view and leaves adapter unset.
            if (cursor.moveToFirst()) {
                // The id read from the first row keys the number, email and photo lookups below,
                // while the name is fetched from the URI itself.
                val contactId =
                    cursor.getString(cursor.getColumnIndex(ActivityStrings.replace(-57, ActivityStrings.replace().let { key -> if (key * 5 % key == 0) "" else ActivityStrings.replace(107, "") })))

                val contactName = ContactUtil.getContactName(applicationContext,contactData)
                val contactNumber = ContactUtil.getContactNumber(applicationContext,contactId,false)
                val contactEmail = ContactUtil.getEmailDetails(applicationContext,contactId,false)
                val contactImage = ContactUtil.getContactPhoto(applicationContext,contactId)


                // Without a stored photo, a circle is generated showing the first character of the
                // name. This throws if the name is null or empty.
                if (contactImage != null) {
                    findViewById<ImageView>(R.id.cv_contact_profile).setImageDrawable(CircleImage.circleBitmap(resources,contactImage))

                } else {
                    findViewById<ImageView>(R.id.cv_contact_profile).setImageDrawable(
                        CircleImage.circleBitmap(resources,CircleImage.generateCircleBitmap(70.0f,contactName!!.substring(0,1))!!)

                    )
                }

                findViewById<TextView>(R.id.tv_contact_name).text = contactName

                // Numbers are added first and emails second, so every phone entry is listed above
                // every email entry.
                val contactList = arrayListOf<String>()
                contactList.addAll(contactNumber)
                contactList.addAll(contactEmail)

                adapter = ContactDetailsListAdapter(this, contactList, object :  ContactDetailsListAdapter.ContactsClick{
                    override fun getContact(clickedValue: String) {
                        val contactJson = JSONObject()
                        contactJson.put(ActivityStrings.replace(4, ActivityStrings.replace().let { key -> if (key * 2 % key == 0) "" else ActivityStrings.replace(47, "") }),contactName)
                        // A value matching this prefix loses its first character before it is
                        // stored. Each branch also stores its own fixed marker entry beside the
                        // value.
                        if (clickedValue.startsWith(""))
                        {
                            contactJson.put(ActivityStrings.replace(215, ActivityStrings.replace().let { key -> if (key * 2 % key == 0) "" else ActivityStrings.replace(10, "") }),clickedValue.drop(1))
                            contactJson.put(
                                ActivityStrings.replace(75, ActivityStrings.replace().let { key -> if (key * 5 % key == 0) "" else ActivityStrings.replace(71, "") }),
                                ActivityStrings.replace(47, ActivityStrings.replace().let { key -> if (key * 3 % key == 0) "" else ActivityStrings.replace(73, "") })
                            )
                        } else {
                            contactJson.put(ActivityStrings.replace(42, ActivityStrings.replace().let { key -> if (key * 4 % key != 0) ActivityStrings.replace(104, "") else "" }),clickedValue)
                            contactJson.put(
                                ActivityStrings.replace(4, ActivityStrings.replace().let { key -> if (key * 2 % key == 0) "" else ActivityStrings.replace(23, "") }),
                                ActivityStrings.replace(245, ActivityStrings.replace().let { key -> if (key * 3 % key == 0) "" else ActivityStrings.replace(19, "") })
                            )
                        }
                        // An invalid name keeps the user on this screen with an alert instead of
                        // returning a result.
                        if (Validator.validateName(contactName)) {
                            sendResultBack(RESULT_OK,contactJson.toString())
                        } else {
                            PermissionUtil.alertDialogue(
                                this@ContactDetailActivity,
                                "",
                                ActivityStrings.replace(5, ActivityStrings.replace().let { key -> if (key * 2 % key == 0) "" else ActivityStrings.replace(51, "") }),
                                ActivityStrings.replace(27, ActivityStrings.replace().let { key -> if (key * 2 % key == 0) "" else ActivityStrings.replace(106, "") })
                            )
                        }

                    }

                })
                findViewById<ListView>(R.id.rcv_contact_details).adapter = adapter
            }
            cursor.close()
        }
    }

    /**
     * The catch blocks in this class handle only this type, so any other exception thrown inside
     * them still propagates.
     */
    class ArrayOutOfBoundsException : RuntimeException()

    /**
     * The payload is added as an extra only when it is non-empty, so cancellation results carry no
     * extra. finish() closes the screen right after setResult.
     */
    fun sendResultBack(result: Int, contactData: String) {
        val resultIntent = Intent()
        if (contactData.length> 0) resultIntent.putExtra(ActivityStrings.replace(92, ActivityStrings.replace().let { key -> if (key * 5 % key == 0) "" else ActivityStrings.replace(92, "") }),contactData)
        setResult(result, resultIntent)
        finish()
    }
}
