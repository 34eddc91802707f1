/*
 * Shows a list of contact strings, one row per entry. Each row sets the text field and icons from
 * the entry's form. A tap on the text passes the original entry to the ContactsClick callback
 * supplied at construction.
 */
package com.pridalia.dps.mobile.sdk.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.pridalia.dps.mobile.sdk.R

class ContactDetailsListAdapter: ArrayAdapter<String>{
    val activity: Activity
    val items: ArrayList<String>
    var clickListener: ContactsClick

   constructor(activity: Activity, items: ArrayList<String>, clickListener: ContactsClick) : super(activity, R.layout.adapter_contact_details, items) {
      this.activity = activity
      this.items = items
      this.clickListener = clickListener
   }

    /**
     * Implemented by the host to receive the entry whose text was tapped.
     */
    interface ContactsClick {
        fun getContact(value: String)
    }

    /**
     * A new row is inflated on every call, so convertView is never reused.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var currentItem = activity.getLayoutInflater()
            .inflate(R.layout.adapter_contact_details, null, true)
        val listViewData = items.get(position)
        if (listViewData.startsWith("")) {
            // This branch shows the entry without its first character, with call and message
            // icons. The other branch shows the entry whole, with a mail icon.
            val number: String = listViewData.drop(1)
            var phone = currentItem.findViewById<TextView>(R.id.tv_mobile)
            phone.setText(number)
            currentItem.findViewById<ImageView>(R.id.img_call)
                .setImageResource(R.drawable.call)
            currentItem.findViewById<ImageView>(R.id.image_message)
                .setImageResource(R.drawable.message)
        } else {
            currentItem.findViewById<TextView>(R.id.tv_mobile).setText(listViewData)
            currentItem.findViewById<ImageView>(R.id.img_call)
                .setImageResource(R.drawable.ic_baseline_mail_outline_24)
        }
        val valueView: TextView = currentItem.findViewById(R.id.tv_mobile)
        valueView.setOnClickListener {
            // The callback gets the full stored entry, not the trimmed number shown on screen.
            clickListener.getContact(listViewData)
        }
        return currentItem
    }

    class Exception : RuntimeException();
}
