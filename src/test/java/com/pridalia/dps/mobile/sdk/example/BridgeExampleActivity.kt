/*
 * A bare host activity for the bridge SDK: it passes fixed sample values to Zelle, hands that to
 * Bridge and mounts the returned fragment over the whole content area.
 */
package com.pridalia.dps.mobile.sdk.example

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.pridalia.dps.mobile.sdk.bridge.controller.Bridge
import com.pridalia.dps.mobile.sdk.bridge.model.Zelle

/**
 * The bridge SDK's example host: builds a Zelle configuration and shows its bridge view.
 */
class BridgeExampleActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = Zelle("Example Bank", "https://widget.payments.example", "inst-1", "zelle", "sso-key",
            parameters = mapOf("locale" to "en"))
        // A null view leaves the screen blank; commitNow attaches the fragment before onCreate
        // returns.
        Bridge(this, config).view()?.let {
            supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
        }
    }
}
