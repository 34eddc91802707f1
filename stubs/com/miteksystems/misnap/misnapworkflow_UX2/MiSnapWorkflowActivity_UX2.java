// Stand-in for the MiSnap capture SDK's workflow screen (com.miteksystems.misnap, a closed SDK that
// no registry serves). It reads the job settings extra, shows the camera preview and takes a still
// picture on a tap. The result is RESULT_OK with ResultCode "SuccessStillCamera", the JPEG, a MIBI
// summary and the warnings (WRONG_DOCUMENT when the picture is not check-shaped), or RESULT_CANCELED
// with a ResultCode when the camera can't open.
package com.miteksystems.misnap.misnapworkflow_UX2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.miteksystems.misnap.analyzer.MiSnapAnalyzerResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

public class MiSnapWorkflowActivity_UX2 extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {

    private static final String TAG = "MiSnapWorkflow";
    private static final String RESULT_CODE = "com.miteksystems.misnap.ResultCode";

    private Camera camera;
    private String documentType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            documentType = new JSONObject(getIntent().getStringExtra("misnap.miteksystems.com.JobSettings"))
                    .optString("MiSnapDocumentType");
        } catch (JSONException | NullPointerException e) {
            Log.w(TAG, "no job settings", e);
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "camera not available", e);
        }
        if (camera == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra(RESULT_CODE, "CameraNotSufficient"));
            finish();
            return;
        }
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        preview.setOnClickListener(v -> camera.takePicture(null, null, this));
        setContentView(preview);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPictureTaken(byte[] data, Camera cam) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        if (data != null) {
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            cam.startPreview();
            return;
        }
        // a check is about 2.2 times as wide as high
        float aspect = (float) bounds.outWidth / bounds.outHeight;
        ArrayList<String> warnings = new ArrayList<>();
        if (aspect < 1.8f || aspect > 2.7f) {
            warnings.add(MiSnapAnalyzerResult.FrameChecks.WRONG_DOCUMENT.name());
        }
        String mibi;
        try {
            mibi = new JSONObject().put("Document", documentType).put("Width", bounds.outWidth)
                    .put("Height", bounds.outHeight).put("Warnings", warnings.size()).toString();
        } catch (JSONException e) {
            mibi = "{}";
        }
        Intent result = new Intent();
        result.putExtra(RESULT_CODE, "SuccessStillCamera");
        result.putExtra("com.miteksystems.misnap.PICTURE", data);
        result.putExtra("com.miteksystems.misnap.MIBI_DATA", mibi);
        result.putStringArrayListExtra("MiSnapResultWarnings", warnings);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onDestroy();
    }
}
