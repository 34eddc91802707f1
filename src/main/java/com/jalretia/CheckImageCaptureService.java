/*
 * Bridges a web page to native check-capture screens. The page calls checkImageCapture with a side
 * string; it is stored in mSide, checked against camera permission, and routed by the rdc_capture
 * resource to one of three capture activities started for result. The host activity must pass its
 * results to onActivityResult, which dispatches by request code, pulls out the image bytes and
 * hands them to uploadCheckImage. That method Base64-encodes them and runs
 * setFrontImageFromNativeApp or setBackImageFromNativeApp in the page on the WebView's thread.
 * Every result, handled or not, schedules an orientation reset three seconds later.
 */
package com.jalretia;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.lordevel.checkcapture.CheckCaptureActivity;
import com.miteksystems.misnap.analyzer.MiSnapAnalyzerResult;
import com.miteksystems.misnap.misnapworkflow_UX2.MiSnapWorkflowActivity_UX2;
import com.alvetec.AlvetecConstants;
import com.alvetec.AppExecutors;
import com.alvetec.activities.CameraActivity;
import com.alvetec.views.VIPViewUtils;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle image capture for checks. checkImageCapture() is a javascript interface method
 */
public class CheckImageCaptureService
{
    private final String TAG = "CheckImageCaptureSvc";

    /**
     * Request code for the CheckCaptureActivity flow, matched in onActivityResult, so it must stay
     * distinct from 3 and the two AlvetecConstants codes used there.
     */
    public static final int URBAN_FT_IMAGE = 1010;                      //For UrbanFT product

    /**
     * Only the MiSnap result path reads this back; the other paths take the side from the result
     * intent or from their request code.
     */
    private String mSide = "";                          //for storing callers side.
    private static final long PREVENT_DOUBLE_CLICK_TIME_MS = 1000;      //1 second
    /**
     * Wall-clock time of the last MiSnap launch; starting again within
     * PREVENT_DOUBLE_CLICK_TIME_MS of it is ignored.
     */
    private long mTime;                                                 //For prevent double button presses

    private static int mGeoRegion;          //GEO region code

    /**
     * Replaced in the constructor by the rdc_capture resource; checkImageCapture compares it
     * case-sensitively with "alvetec" and "urban-ft" and sends any other value to MiSnap.
     */
    private String mRdcCapture = "misnap";  //mitek, alvetec, urban-ft
    
    private MainActivity mMainActivity;     //calling application

    /**
     * Created without a Looper argument, so it binds to the constructing thread's Looper, and the
     * delayed orientation reset runs there.
     */
    final Handler handler = new Handler();

    /**
     * Target of the image scripts; every call on it is posted to its own thread, because the
     * bridge methods and the disk executor run elsewhere.
     */
    private WebView mWebView;               //The WebView component from calling application

    //Constructor
    CheckImageCaptureService(MainActivity mainActivity, WebView webView){
           mMainActivity = mainActivity;
           mWebView = webView;

           Context context = MainActivity.getAppContext();

           // Read once per instance, so a changed resource applies only to instances built
           // afterward.
           mRdcCapture =  context.getResources().getString(R.string.rdc_capture);
    }

    /**
     * Called from page JavaScript on a WebView bridge thread. Any side that is not "front"
     * ignoring case is treated as the back, so both "BACK" and "xyz" start the back flow.
     * Exceptions are logged and swallowed, so the page gets no signal on failure.
     */
    @JavascriptInterface
    public void checkImageCapture(String side) {
        Log.v(TAG, String.format("checkImageCapture(%s)", side));

        // A null side is dropped before mSide is touched.
        if(side==null){
            Log.e(TAG, "checkImageCapture(side = null)");
            return;
        }

        try {
            // Stored before routing because the MiSnap result handler uploads under this value.
            mSide = side;
            boolean isFront = true;

            //convert side passed in to boolean
            if(!side.toLowerCase().equals(Constant.CHECK_FRONT.toLowerCase())){
                isFront = false;
            }

            //Check for permissions
            if (ActivityCompat.checkSelfPermission(mMainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, String.format("checkImageCapture() prompt for Permission"));

                ActivityCompat.requestPermissions(mMainActivity, new String[]{Manifest.permission.CAMERA}, (isFront) ?
                        Constant.PERMISSION_REQUEST_CAMERA_FRONT : Constant.PERMISSION_REQUEST_CAMERA_BACK);
                return;
            }

            if(mRdcCapture.equals("alvetec")) {
                Log.v(TAG, String.format("checkImageCapture() prompt for Permission"));

                //Alvetec Mobile Deposit
                VIPViewUtils.lockOrientation(mMainActivity);  //lock portrait and landscape orientation

                // Overlay title comes from front_labelv8 or back_labelv8.
                String title = (isFront) ? MainActivity.getAppContext().getResources().getString(R.string.front_labelv8) :
                        MainActivity.getAppContext().getResources().getString(R.string.back_labelv8);
                Intent intent = new Intent(mMainActivity, CameraActivity.class);
                intent.putExtra(AlvetecConstants.VIP_INTENT_EXTRA_DEPOSIT_OVERLAY_TITLE, title);
                intent.putExtra(AlvetecConstants.VIP_INTENT_EXTRA_DEPOSIT_ISFRONT, isFront);

                // The request code carries the side, so on return processFrontPhoto or
                // processBackPhoto is chosen without reading mSide.
                mMainActivity.startActivityForResult(intent, (isFront)? AlvetecConstants.ACTIVITY_FRONT_IMAGE : AlvetecConstants.ACTIVITY_BACK_IMAGE);
            }
            else if(mRdcCapture.equals("urban-ft")) {
                Log.v(TAG, String.format("startUrbanFtWorkflow(" + isFront + ")" ));
                startUrbanFtWorkflow(isFront);
            }
            else {//Default to Mitek MiSnap
                // Locked here and on the alvetec path but not on the urban-ft path;
                // onActivityResult schedules the reset for all of them.
                VIPViewUtils.lockOrientation(mMainActivity);  //lock portrait and landscape orientation
                if (isFront) {    //FRONT
                    Log.v(TAG, String.format("startMiSnapWorkflow(PARAMETER_DOCTYPE_CHECK_FRONT)"));
                    startMiSnapWorkflow("CheckFront");
                } else {        //BACK
                    Log.v(TAG, String.format("startMiSnapWorkflow(PARAMETER_DOCTYPE_CHECK_BACK)"));
                    startMiSnapWorkflow("CheckBack");
                }
            }
        }
        catch (Exception err) {
            Log.e(TAG, "", err);
        }

    }

    /**
     * Returns a JSON object string built by concatenation from a fixed applicationId and
     * MainActivity.getDeviceId; on any exception the empty string is returned.
     */
    @JavascriptInterface
    public String getDeviceInfo() {
        String data = "";

        try {

            data = "{" + "\"applicationId\":\"org.example.secure\"" +", " + "\"deviceId\":\"" + MainActivity.getDeviceId(mMainActivity) + "\"" + " }";

            Log.v(TAG, "deviceInfo: " + data);

        } catch (Exception err) {
            Log.e(TAG, "", err);
        }

        return data;
    }



    //Starts the MiSnap workflow activity
    private void startMiSnapWorkflow(String side) {
        Log.v(TAG, "startMiSnapWorkflow(" + side + ")");

        // Example: a launch at t=5000 ms sets mTime; a call at 5600 ms gives 600 < 1000 and
        // returns, while one at 6100 ms proceeds. mTime starts at 0, so the first call always
        // passes.
        if (System.currentTimeMillis() - mTime < PREVENT_DOUBLE_CLICK_TIME_MS) {
            Log.d("UxStateMachine", "Double-press detected");
            return;
        }
        // Stamped only after the check passes, so rejected presses do not extend the window.
        mTime = System.currentTimeMillis();


        JSONObject jsonJobSettings = new JSONObject();

        // The following are settings passed to MiSnap
        String jobSettingsDocumentType = "MiSnapDocumentType";
        String jobSettingsScreenshots = "MiSnapAllowScreenshots";
        String jobSettingsFocusQuality = "MiSnapFocusMode";

        try {
            if (side.equals("CheckFront"))
            {
                // Initial Door setting when calling MiSnap - set to CheckFront
                jsonJobSettings.put(jobSettingsDocumentType, "CheckFront");
                // config.geo is sent only for the front side, taken from the static mGeoRegion.
                jsonJobSettings.put("config.geo", mGeoRegion);
            }
            else
            {
                // Initial Door setting when calling MiSnap - set to CheckBack
                jsonJobSettings.put(jobSettingsDocumentType, "CheckBack");
            }

            // Turn ON the setting to allow screenshots from the MiSnap camera screen
            jsonJobSettings.put(jobSettingsScreenshots, 1);

            // Turn ON glare tracking
            jsonJobSettings.put("MiSnapTrackGlare", "1");

            // Set the live video focus mode
            jsonJobSettings.put(jobSettingsFocusQuality, 3);
        }
        catch (JSONException e) {
            // A JSON failure is logged, and the activity still starts with the keys put before it.
            Log.e(TAG, "", e);
        }


        Intent misnapIntent = new Intent(mMainActivity, MiSnapWorkflowActivity_UX2.class);
        misnapIntent.putExtra( "misnap.miteksystems.com.JobSettings", jsonJobSettings.toString() );
        // Request code 3 is the literal matched by case 3 in onActivityResult; the two must change
        // together.
        mMainActivity.startActivityForResult(misnapIntent, 3);

        Log.v(TAG, "MiSnapWorkflowActivity_UX2.class Intent Started");
    }


    /**
     * Starts CheckCaptureActivity with URBAN_FT_IMAGE. The side travels as "FrontFace" or
     * "BackFace" under FACE_KEY, and urbanFtProcessImage reads it back from the result intent. No
     * double-press guard or orientation lock applies here.
     */
    private void startUrbanFtWorkflow(boolean isFront){

        String side = (isFront) ? "FrontFace" : "BackFace";

        Intent urbanFtIntent = new Intent( mMainActivity, CheckCaptureActivity.class);
        // Brings a running instance of the activity in this task to the front instead of stacking
        // a new one.
        urbanFtIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        urbanFtIntent.putExtra(CheckCaptureActivity.FACE_KEY, side); //Check can look for Front or Back
        urbanFtIntent.putExtra("CheckCaptureDocumentKindKey",  "CHECK");
        urbanFtIntent.putExtra("CheckCaptureImageColorKey", "COLOR");

        //Enabling or disabling torch
        urbanFtIntent.putExtra("CheckCaptureTorchKey", "ON");

        urbanFtIntent.putExtra("CheckCaptureCompatibilityMode", true);

        //Enable AutoCapture, ManualCapture and Preview options
        urbanFtIntent.putExtra("AutoCaptureEnabled", true);
        urbanFtIntent.putExtra("ManualCaptureEnabled", true);
        urbanFtIntent.putExtra("FONT_FAMILY", "WorkSans-Regular");
        urbanFtIntent.putExtra("CheckCaptureTrackActiveColorKey", "#00ff00");
        //Enable PreviewEnabled option
        urbanFtIntent.putExtra("CheckCapturePreviewOptionKey", true);

        //Color Frame and opacity
        urbanFtIntent.putExtra("CheckCaptureColorFrameKey", "#00ff00");
        urbanFtIntent.putExtra("CheckCaptureColorOpacityFrameViewKey", 50);
        urbanFtIntent.putExtra("CheckCaptureColorOpacityEndorsementViewKey", 40);

        mMainActivity.startActivityForResult(urbanFtIntent, URBAN_FT_IMAGE );

    }


    //onActivityResult intent data return passes back to parents
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Requires the host activity to forward every result. Unknown request codes fall to
        // default but still schedule the orientation reset below. Any exception becomes an error
        // toast.
        try {
            switch (requestCode) {

                case 3:
                    // Mibi start
                    if (Activity.RESULT_OK == resultCode) { //success
                        // RESULT_OK with no data is reported as a cancel.
                        if (data != null) {
                            Bundle dataBundle = data.getExtras();
                            // ResultCode will be a SuccessX of some sort
                            switch (dataBundle.getString("com.miteksystems.misnap.ResultCode")) {
                                case "SuccessVideo":
                                case "SuccessStillCamera":
                                    Log.v(TAG, "MIBI: " + dataBundle.getString("com.miteksystems.misnap.MIBI_DATA"));

                                    // Get the captured image.
                                    byte[] imageData = data.getByteArrayExtra("com.miteksystems.misnap.PICTURE");
                                    // Uploaded under mSide with no black-and-white image, so the
                                    // page function gets one argument. Warnings are checked after
                                    // the upload and do not stop it.
                                    uploadCheckImage(mSide, imageData, null);

                                    {//Check for Warnings (such as wrong document)
                                        List<String> warningsList = dataBundle.getStringArrayList("MiSnapResultWarnings");
                                        if(warningsList != null && warningsList.isEmpty() == false){
                                            // Only WRONG_DOCUMENT produces a toast; other warnings
                                            // are ignored.
                                            if(warningsList.contains(MiSnapAnalyzerResult.FrameChecks.WRONG_DOCUMENT.name())){   //Wrong document used
                                                String toastMessage = "WARNINGS:" + "\nWrong document detected";
                                                Toast.makeText(mMainActivity, toastMessage, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }

                                    break;
                                default:
                                    break;
                            }
                        }
                        else {
                            Toast.makeText(mMainActivity, "MiSnap canceled", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if (Activity.RESULT_CANCELED == resultCode) { //Failed to start camera or other error

                        Log.w(TAG, "MiSnap: Camera not working or not available, stop");
                        Toast.makeText(mMainActivity, "Operation canceled!!!", Toast.LENGTH_SHORT).show();

                        if(data != null){
                            final String shutDownReason = data.getStringExtra( "com.miteksystems.misnap.ResultCode" );
                            if(!TextUtils.isEmpty(shutDownReason)){
                                Toast.makeText(mMainActivity, "Shutdown reason: " + shutDownReason, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    // Mibi end
                    break;

                case URBAN_FT_IMAGE: //Result from UrbanFt
                    // data is passed as is; a null intent makes the first lookup inside
                    // urbanFtProcessImage throw, and that method logs it.
                    urbanFtProcessImage(data);
                    break;

                // The Alvetec cases ignore resultCode and hand the intent to the disk executor.
                case AlvetecConstants.ACTIVITY_FRONT_IMAGE:
                    processFrontPhoto(data);
                    break;
                case AlvetecConstants.ACTIVITY_BACK_IMAGE:
                    processBackPhoto(data);
                    break;

                default:
                    break;
            }

            // Free the orientation after processing image capture successfully or un-successfully.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d(TAG, "calling unlockOrientation()");

                        Context context = MainActivity.getAppContext();
                        PackageManager pm = context.getPackageManager();
                        ComponentName cn = new ComponentName(context.getPackageName(),"com.jalretia.MainActivity");
                        ActivityInfo ai = pm.getActivityInfo(cn, PackageManager.GET_META_DATA);

                        if (MainActivity.getAppContext().getResources().getBoolean(R.bool.portrait_only)){
                            mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        else{
                            mMainActivity.setRequestedOrientation(ai.screenOrientation);
                        }

                    } catch (Exception err) {
                        Log.e(TAG, "", err);
                        String toastMessage = "unlockOrientation Error: " + err.getMessage();
                        Toast.makeText(mMainActivity, toastMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }, 3000);   //Three-second delay
        }
        catch (Exception err) {
            Log.e(TAG, "", err);
            String toastMessage = "Image Capture Error: " + err.getMessage();
            Toast.makeText(mMainActivity, toastMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Can be called from any thread: encoding happens on the caller's thread, and only running the
     * script is posted to the WebView. side must match CHECK_FRONT or CHECK_BACK ignoring case to
     * get a function name.
     */
    public void uploadCheckImage(String side, byte[] imageData, byte[] bwImageData){
        Log.v(TAG, "uploadCheckImage() start");
        try {

            // NO_WRAP keeps the output on one line, and the Base64 alphabet has no quotes, so the
            // text fits inside a single-quoted JavaScript string. Null imageData throws into the
            // catch below.
            String base64ImageString = Base64.encodeToString(imageData, Base64.NO_WRAP);

            String base64ImageBw = "";

            if (bwImageData != null) {
                base64ImageBw = Base64.encodeToString(bwImageData, Base64.NO_WRAP);
            }

            // build the script
            String script = "";

            if (side.toLowerCase().equals(Constant.CHECK_FRONT.toLowerCase())) {
                // Example: front color and bw bytes give setFrontImageFromNativeApp('<color>',
                // '<bw>'); with no bw bytes the call has a single argument.
                script = "setFrontImageFromNativeApp('" + base64ImageString + "'";
            } else if (side.toLowerCase().equals(Constant.CHECK_BACK.toLowerCase())) {
                script = "setBackImageFromNativeApp('" + base64ImageString + "'";
            }

            if (bwImageData != null) {
                script += ", '" + base64ImageBw + "'";
            }

            script += ");";

            // Copied to a final local so the anonymous Runnable can capture it.
            final String finalScript = script;

            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    // evaluateJavascript exists from API 19; older devices run the script as a
                    // javascript: URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        mWebView.evaluateJavascript(finalScript, null);  //Avoids interrupt issue with loadUrl method
                    } else {
                        mWebView.loadUrl("javascript:" + finalScript);
                    }
                }
            });
        }
        catch (Exception err){
            Log.e(TAG, "", err);
        }
        Log.v(TAG, "uploadCheckImage() end");
    }


    /**
     * Reads the color and black-and-white extras on the disk executor and uploads them as the
     * front. uploadCheckImage posts the WebView call, so no UI access happens on the executor
     * thread. A null intent throws inside run and is logged.
     */
    private void processFrontPhoto(final Intent data)
    {

        AppExecutors.getInstance().diskIO().execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    byte[] frontImageColor = data.getByteArrayExtra(AlvetecConstants.VIP_INTENT_EXTRA_DEPOSIT_IMAGE_COLOR);
                    byte[] frontImageBw = data.getByteArrayExtra(AlvetecConstants.VIP_INTENT_EXTRA_DEPOSIT_IMAGE_BW);

                    uploadCheckImage(Constant.CHECK_FRONT, frontImageColor, frontImageBw);
                }
                catch (Exception err) {
                    Log.e(TAG, "", err);
                }
            }
        });
    }

    /**
     * Same as processFrontPhoto, uploading as the back.
     */
    private void processBackPhoto(final Intent data)
    {
        AppExecutors.getInstance().diskIO().execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    byte[] backImageColor = data.getByteArrayExtra(AlvetecConstants.VIP_INTENT_EXTRA_DEPOSIT_IMAGE_COLOR);
                    byte[] backImageBw = data.getByteArrayExtra(AlvetecConstants.VIP_INTENT_EXTRA_DEPOSIT_IMAGE_BW);

                    uploadCheckImage(Constant.CHECK_BACK, backImageColor, backImageBw);

                }
                catch (Exception err) {
                    Log.e(TAG, "", err);
                }
            }
        });
    }

    /**
     * Reads the side and a file URI string from the result intent, decodes the file, recompresses
     * it as JPEG and uploads it. Unlike the Alvetec paths, decoding happens on the calling thread.
     */
    private void urbanFtProcessImage(Intent data){

        try {
            String side = data.getStringExtra(CheckCaptureActivity.FACE_KEY);
            String side_image_path = "";
            String file_path = "";

            if (side.equalsIgnoreCase("FrontFace"))
            {
                side = Constant.CHECK_FRONT;
                side_image_path = "CheckCaptureFrontImageFileURIKey";
            } else if (side.equalsIgnoreCase("BackFace"))
            {
                side = Constant.CHECK_BACK;
                side_image_path = "CheckCaptureBackImageFileURIKey";
            } else
            {
                // An unknown face leaves side_image_path empty, so the extra lookup gives null and
                // new URI(null) throws, ending in the catch.
                side = "";
            }

            file_path = data.getStringExtra(side_image_path);

            URI file = new URI(file_path);

            // Get decoded image
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            // decodeFile returns null for an unreadable file, so compress below throws into the
            // catch and nothing is uploaded.
            Bitmap checkImageBitmap = BitmapFactory.decodeFile(file.getPath(), bitmapOptions);

            // JPEG quality on the 0–100 scale; a lower value gives fewer bytes to Base64-encode
            // into the script.
            int compression = 30;

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            checkImageBitmap.compress(Bitmap.CompressFormat.JPEG, compression, stream);
            byte[] byteArray = stream.toByteArray();
            stream.close();

            uploadCheckImage(side, byteArray, null);

        } // end try
        catch (Exception err){
            Log.e(TAG, "", err);
        }
    }
}
