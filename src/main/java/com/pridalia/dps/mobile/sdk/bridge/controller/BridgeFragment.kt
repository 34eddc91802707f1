package com.pridalia.dps.mobile.sdk.bridge.controller

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import com.pridalia.dps.mobile.sdk.bridge.model.BridgeConfig
import com.pridalia.dps.mobile.sdk.handlers.Handlers

/**
 * Shows the web app at the config's URL in a WebView whose page calls the native Handlers (the
 * JavaScript interface [JS_INTERFACE]). Shown as a dialog when popup, embedded in the host's
 * layout otherwise. It holds the activity-result requests that the handlers start.
 */
open class BridgeFragment : DialogFragment {

    companion object {
        const val JS_INTERFACE = "DPSBridge"
    }

    private var hostActivity: Activity? = null
    private var config: BridgeConfig? = null
    private var popup = false

    lateinit var webView: WebView
        private set

    constructor() : super()

    constructor(activity: Activity, config: BridgeConfig, popup: Boolean) : super() {
        this.hostActivity = activity
        this.config = config
        this.popup = popup
    }

    /** An activity-result request: one pending callback, answered with the result. */
    inner class Request<I, O>(contract: ActivityResultContract<I, O>) {
        private var callback: ((O) -> Unit)? = null
        private val launcher = registerForActivityResult(contract) { callback?.invoke(it) }

        fun launch(input: I, onResult: (O) -> Unit) {
            callback = onResult
            launcher.launch(input)
        }
    }

    val permission = Request(ActivityResultContracts.RequestPermission())
    val contact = Request(ActivityResultContracts.PickContact())
    val activityResult = Request(ActivityResultContracts.StartActivityForResult())
    val cameraPicture = Request(ActivityResultContracts.TakePicturePreview())
    val galleryImage = Request(ActivityResultContracts.GetContent())

    /** Runs a script in the page, on the UI thread. */
    val evaluateJS: (String) -> Unit = { script ->
        activity?.runOnUiThread { webView.evaluateJavascript(script, null) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showsDialog = popup
    }

    override fun onStart() {
        super.onStart()
        // the popup's dialog fills the screen, as the embedded view fills its container
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(Handlers(hostActivity ?: requireActivity(), this, evaluateJS), JS_INTERFACE)
        config?.url?.let { webView.loadUrl(it) }
        return webView
    }

    /** Closes the bridge, whether shown as a dialog or embedded. */
    fun close() {
        activity?.runOnUiThread { dismissAllowingStateLoss() }
    }
}
