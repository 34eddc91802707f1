package com.pridalia.dps.mobile.sdk.bridge.view

import android.app.Activity
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.bridge.model.BridgeConfig

/**
 * Default, non-popup variant of the bridge.
 *
 * This class extends from the @BridgeFragment and passes false for its popup flag.
 */
class BridgeView : BridgeFragment {

    // Default constructor
    constructor() : super()

    // Usage with config --> BridgeFragment(activity, config, false)
    constructor(activity: Activity, config: BridgeConfig) :
            super(activity, config, false)

}
