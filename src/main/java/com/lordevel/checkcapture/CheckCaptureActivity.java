/*
 * Captures one face of a check with the legacy Camera API. onCreate opens the camera or ends with
 * RESULT_CANCELED. The full-screen SurfaceView starts the preview once its surface exists, and a
 * tap on it takes a picture. onPictureTaken writes the JPEG bytes to a fixed file for that face
 * and returns its file URI. onDestroy always releases the camera.
 */
package com.lordevel.checkcapture;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalretia.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Captures one face of a check ("FrontFace" or "BackFace" in CheckCaptureImageFaceKey): a tap on
 * the camera preview takes the picture, which is written as a JPEG file in app storage and
 * returned as a file: URI under CheckCaptureFrontImageFileURIKey or CheckCaptureBackImageFileURIKey.
 */
public class CheckCaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PictureCallback {

    private static final String TAG = "CheckCaptureActivity";
    public static final String FACE_KEY = "CheckCaptureImageFaceKey";

    private Camera mCamera;
    private String mFace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFace = getIntent().getStringExtra(FACE_KEY);
        try {
            // Camera.open returns null when there is no back-facing camera and throws when the
            // camera cannot be opened, so both cases end up at the null check below.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "camera not available", e);
        }
        // Without a camera the activity ends before any view or listener uses mCamera.
        if (mCamera == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        // Only the third callback is given, so onPictureTaken receives the JPEG bytes.
        preview.setOnClickListener(v -> mCamera.takePicture(null, null, this));
        setContentView(preview);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mCamera.setPreviewDisplay(holder);
            // The preview can only start once the surface exists, which is why it starts here and
            // not in onCreate.
            mCamera.startPreview();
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
    public void onPictureTaken(byte[] data, Camera camera) {
        if (data == null || data.length == 0) {
            Log.w(TAG, "empty picture");
            // Taking a picture stops the preview, so it is restarted to let the member tap again.
            camera.startPreview();
            return;
        }
        // Any other value, including a missing extra, is treated as the back face.
        boolean front = "FrontFace".equalsIgnoreCase(mFace);
        // Fixed names per face, so a new capture of a face overwrites the last one.
        File file = new File(getFilesDir(), front ? "checkcapture_front.jpg" : "checkcapture_back.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        result.putExtra(FACE_KEY, mFace);
        // The face extra is echoed back so the caller can tell the results apart, with the URI
        // under the key for that face.
        result.putExtra(front ? "CheckCaptureFrontImageFileURIKey" : "CheckCaptureBackImageFileURIKey", Uri.fromFile(file).toString());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mCamera != null) {
            // Releasing here frees the camera on every path out, including the early cancel in
            // onCreate, where mCamera is null and this is skipped.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onDestroy();
    }
}
