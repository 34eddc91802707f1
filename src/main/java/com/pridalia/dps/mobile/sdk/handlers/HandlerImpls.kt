package com.pridalia.dps.mobile.sdk.handlers

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.display.DisplayManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import android.util.Base64
import android.view.Display
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.print.PrintHelper
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.pridalia.dps.mobile.sdk.activity.ContactDetailActivity
import com.pridalia.dps.mobile.sdk.bridge.controller.Bridge
import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment
import com.pridalia.dps.mobile.sdk.bridge.model.Contact
import com.pridalia.dps.mobile.sdk.bridge.model.DeviceInfo
import com.pridalia.dps.mobile.sdk.utils.ContactUtil
import com.pridalia.dps.mobile.sdk.utils.DeviceInfoUtil
import com.pridalia.dps.mobile.sdk.utils.JsonFormatterUtil
import com.pridalia.dps.mobile.sdk.utils.PermissionUtil
import com.pridalia.dps.mobile.sdk.utils.QrUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File

/** The page's error function: onBridgeError(handler, message). */
private fun (((String) -> Unit)).error(handler: String, message: String?) =
    this("onBridgeError(" + JSONObject.quote(handler) + ", " + JSONObject.quote(message ?: "") + ")")

/** Runs the action on the UI thread once the permission is granted, else reports the refusal. */
private fun BridgeFragment.withPermission(permission: String, handler: String, evaluateJS: (String) -> Unit, action: () -> Unit) {
    requireActivity().runOnUiThread {
        if (ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            action()
        } else {
            this.permission.launch(permission) { granted -> if (granted) action() else evaluateJS.error(handler, "PERMISSION_DENIED") }
        }
    }
}

private fun jpegBase64(bitmap: Bitmap): String {
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

private fun Activity.bitmapOf(uri: Uri): Bitmap? = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }

internal class DeviceInfoHandlerImpl(private val fragment: BridgeFragment, private val evaluateJS: (String) -> Unit) : DeviceInfoHandler {
    override fun getDeviceInfo() {
        // a context tied to the screen, whose size the phone info reads
        val activity = fragment.requireActivity()
        val context = activity.createDisplayContext(activity.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY))
        val info = DeviceInfo(DeviceInfoUtil.getCarrier(context), DeviceInfoUtil.getOs(), DeviceInfoUtil.getPhoneInfo(context),
            DeviceInfoUtil.getSSID(context))
        evaluateJS("onDeviceInfo(" + JsonFormatterUtil.toJson(info) + ")")
    }
}

internal class PermissionsHandlerImpl(private val fragment: BridgeFragment, private val evaluateJS: (String) -> Unit) : PermissionsHandler {
    override fun checkPermissions() {
        val context = fragment.requireContext()
        fun granted(permission: String) = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        val photos = if (Build.VERSION.SDK_INT >= 33) "android.permission.READ_MEDIA_IMAGES" else Manifest.permission.READ_EXTERNAL_STORAGE
        val json = JSONObject()
            .put("camera", granted(Manifest.permission.CAMERA))
            .put("contacts", granted(Manifest.permission.READ_CONTACTS))
            .put("location", PermissionUtil.checkPermissionForLocation(context))
            .put("photos", granted(photos))
        evaluateJS("onPermissions($json)")
    }
}

internal class ContactsHandlerImpl(private val fragment: BridgeFragment, private val evaluateJS: (String) -> Unit) : ContactsHandler {
    override fun getContacts() = fragment.withPermission(Manifest.permission.READ_CONTACTS, "getContacts", evaluateJS) {
        val context = fragment.requireContext()
        val contacts = JSONArray()
        try {
            context.contentResolver.query(ContactsContract.Contacts.CONTENT_URI, arrayOf(ContactsContract.Contacts._ID), null, null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val id = cursor.getString(0)
                    val name = ContactUtil.getContactName(context, Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id))
                    val phones = ContactUtil.getContactNumber(context, id, true)
                    val emails = ContactUtil.getEmailDetails(context, id, true)
                    contacts.put(JsonFormatterUtil.toJson(Contact(name, phones.firstOrNull(), emails.firstOrNull())))
                }
            }
            evaluateJS("onContacts($contacts)")
        } catch (e: RuntimeException) {
            evaluateJS.error("getContacts", e.toString())
        }
    }

    override fun getOneContact() = fragment.withPermission(Manifest.permission.READ_CONTACTS, "getOneContact", evaluateJS) {
        fragment.contact.launch(null) { uri ->
            if (uri != null) {
                fragment.activityResult.launch(Intent(fragment.requireContext(), ContactDetailActivity::class.java).setData(uri)) { result ->
                    val extras = result.data?.extras
                    if (result.resultCode == Activity.RESULT_OK && extras != null && !extras.isEmpty) {
                        evaluateJS("onContact(" + JSONObject.quote(extras.getString(extras.keySet().first())) + ")")
                    }
                }
            }
        }
    }
}

internal class LocationHandlerImpl(private val fragment: BridgeFragment, private val evaluateJS: (String) -> Unit) : LocationHandler {
    override fun getLocation() = fragment.withPermission(Manifest.permission.ACCESS_FINE_LOCATION, "getLocation", evaluateJS) {
        val manager = fragment.requireContext().getSystemService(LocationManager::class.java)
        var newest: Location? = null
        try {
            for (provider in manager.getProviders(true)) {
                val fix = manager.getLastKnownLocation(provider)
                if (fix != null && (newest == null || fix.time > newest.time)) newest = fix
            }
        } catch (e: SecurityException) {
            evaluateJS.error("getLocation", "PERMISSION_DENIED")
            return@withPermission
        }
        if (newest == null) evaluateJS.error("getLocation", "NO_LOCATION") else evaluateJS("onLocation(${newest.latitude}, ${newest.longitude})")
    }
}

internal class QRCodeHandlerImpl(private val fragment: BridgeFragment, private val evaluateJS: (String) -> Unit) : QRCodeHandler {
    override fun scanQRCode() = fragment.withPermission(Manifest.permission.CAMERA, "scanQRCode", evaluateJS) {
        fragment.cameraPicture.launch(null) { bitmap -> if (bitmap != null) decode(bitmap) }
    }

    override fun selectQRCodeFromPhotos() {
        fragment.requireActivity().runOnUiThread {
            fragment.galleryImage.launch("image/*") { uri -> uri?.let { fragment.requireActivity().bitmapOf(it) }?.let { decode(it) } }
        }
    }

    private fun decode(bitmap: Bitmap) {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        } catch (e: Exception) {
            evaluateJS("onQRCodeError('NO_QR_CODE')")
            return
        }
        evaluateJS(if (QrUtils.checkQrCode(text)) "onQRCode(" + JSONObject.quote(text) + ")" else "onQRCodeError('INVALID_QR_CODE')")
    }
}

internal class PhotosHandlerImpl(private val fragment: BridgeFragment, private val evaluateJS: (String) -> Unit) : PhotosHandler {
    override fun takePhoto(maxWidth: Int, maxHeight: Int) = fragment.withPermission(Manifest.permission.CAMERA, "takePhoto", evaluateJS) {
        fragment.cameraPicture.launch(null) { bitmap -> if (bitmap != null) send(bitmap, maxWidth, maxHeight) }
    }

    override fun selectFromPhotos(maxWidth: Int, maxHeight: Int) {
        fragment.requireActivity().runOnUiThread {
            fragment.galleryImage.launch("image/*") { uri ->
                uri?.let { fragment.requireActivity().bitmapOf(it) }?.let { send(it, maxWidth, maxHeight) }
            }
        }
    }

    /** Scaled down (never up) to fit maxWidth x maxHeight, keeping its proportions. */
    private fun send(bitmap: Bitmap, maxWidth: Int, maxHeight: Int) {
        val scale = minOf(1f, maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
        val fitted = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()),
            maxOf(1, (bitmap.height * scale).toInt()), true) else bitmap
        evaluateJS("onPhoto('" + jpegBase64(fitted) + "')")
    }
}

internal class ShareHandlerImpl(private val fragment: BridgeFragment) : ShareHandler {
    private fun joined(text: String?, url: String?) = listOfNotNull(text, url).joinToString("\n")

    override fun shareText(text: String, url: String?) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, joined(text, url))
        fragment.requireActivity().startActivity(Intent.createChooser(send, null))
    }

    override fun sharePhoto(base64Image: String, text: String?, url: String?) {
        val activity = fragment.requireActivity()
        val file = File(activity.cacheDir, "dps_share.jpg")
        file.writeBytes(Base64.decode(base64Image, Base64.DEFAULT))
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".dps.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, joined(text, url)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(send, null))
    }

    override fun printPhoto(base64Image: String, text: String?, url: String?) {
        val bytes = Base64.decode(base64Image, Base64.DEFAULT)
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
        val activity = fragment.requireActivity()
        activity.runOnUiThread { PrintHelper(activity).printBitmap(text ?: "photo", bitmap) }
    }
}

internal class PopupHandlerImpl(private val fragment: BridgeFragment) : PopupHandler {
    override fun dismissPopup() = fragment.close()
}

internal class SessionHandlerImpl(private val fragment: BridgeFragment) : SessionHandler {
    override fun sessionTimeout() = fragment.close()

    override fun sessionTimeout(tag: String) {
        fragment.close()
        try {
            Bridge.genericTag.onTag(tag)
        } catch (e: UninitializedPropertyAccessException) {
            // the host app set no GenericTag
        }
    }
}
