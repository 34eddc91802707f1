package com.pridalia.dps.mobile.sdk.bridge.model

data class DeviceResolution(var width: Float = 0f, var height: Float = 0f)
