package com.pridalia.dps.mobile.sdk.bridge.view

import android.app.Activity
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.bridge.model.BridgeConfig

/**
 * Popup variant of the bridge.
 *
 * This class extends from the @BridgeFragment and passes true for its popup flag.
 *
 * @param activity the hosting activity
 * @param config the bridge configuration
 */
class BridgePopup : BridgeFragment {

    // Default constructor
    constructor() : super()

    // Usage with config --> BridgeFragment(activity, config, true)
    constructor(activity: Activity, config: BridgeConfig) :
            super(activity, config, true)

}
