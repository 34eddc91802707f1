/*
 * Captures one side of a check and hands the images back to the caller. onCreate either waits for
 * the instruction activity's result or calls startCamera at once; result code 1 also leads to
 * startCamera. startCamera opens the camera, lays out the preview, overlay and focus rectangle,
 * and sends the corners found in each preview frame to the overlay. The overlay calls
 * onTakePicture, and onPictureTaken converts the JPEG on the disk thread, writes it into the
 * shared deposit model, and finishes with the result on the main thread. onDestroy releases the
 * camera.
 */
package com.alvetec.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.alvetec.AlvetecConstants;
import com.alvetec.AppExecutors;
import com.alvetec.imageproc.ImageProcessing;
import com.alvetec.model.DepositImage;
import com.alvetec.model.DepositItem;
import com.alvetec.model.DepositModel;
import com.alvetec.views.CameraOverlay;
import com.alvetec.views.FocusRectView;
import com.alvetec.views.VIPViewUtils;
import com.jalretia.Log;

import java.io.ByteArrayOutputStream;

/**
 * Captures one side of a check: the instruction screen first (while enabled for that side), then
 * the camera preview under a CameraOverlay. The picture is returned, and kept in the deposit model,
 * as a colour JPEG and a black-and-white PNG.
 */
public class CameraActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PictureCallback {

    private static final String TAG = "CameraActivity";
    // check images are 2.2 times as wide as high; the black-and-white image is at most this wide
    private static final float CHECK_ASPECT = 2.2f;
    private static final int MAX_IMAGE_WIDTH = 1600;

    /** Preview size in pixels; set before the overlay is created. */
    public Rect sizePreview;
    /** Viewport inside the preview, in fractions of its size; set before the overlay is created. */
    public RectF rectViewportPreview;

    /**
     * Chooses the instruction preference, the request code and whether the front or back deposit
     * image is written.
     */
    private boolean mIsFront;
    /**
     * Read from preferences, 1 when unset, and given back to the overlay after an empty picture,
     * because onTakePicture switches the overlay to 2.
     */
    private int mCameraMode;
    /**
     * Stays null until startCamera opens it and after onDestroy releases it, so onDestroy must
     * check it: the activity can end before any camera was opened.
     */
    private Camera mCamera;
    private CameraOverlay mOverlay;
    private FocusRectView mFocusRect;
    private FrameLayout mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the intent does not say which side, the front is captured.
        mIsFront = getIntent().getBooleanExtra(AlvetecConstants.VIP_INTENT_EXTRA_DEPOSIT_ISFRONT, true);
        setTitle(getIntent().getStringExtra(AlvetecConstants.VIP_INTENT_EXTRA_DEPOSIT_OVERLAY_TITLE));
        mLayout = new FrameLayout(this);
        mLayout.setBackgroundColor(Color.BLACK);
        setContentView(mLayout);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mCameraMode = prefs.getInt(AlvetecConstants.VIP_PREFERENCE_CAMERA_MODE, 1);
        String showInstruction = mIsFront ? AlvetecConstants.VIP_PREFERENCE_DEPOSIT_SHOW_FRONT_INSTRUCTION
                : AlvetecConstants.VIP_PREFERENCE_DEPOSIT_SHOW_BACK_INSTRUCTION;
        // The side's preference defaults to true, so the instruction shows until that preference
        // is set false; the camera then starts only once its result arrives.
        if (prefs.getBoolean(showInstruction, true)) {
            Intent instruction = new Intent(this, CameraInstructionActivity.class);
            instruction.putExtra(AlvetecConstants.VIP_INTENT_EXTRA_DEPOSIT_ISFRONT, mIsFront);
            startActivityForResult(instruction, mIsFront ? AlvetecConstants.ACTIVITY_CAMERA_INSTRUCTION_FRONT
                    : AlvetecConstants.ACTIVITY_CAMERA_INSTRUCTION_BACK);
        } else {
            startCamera();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AlvetecConstants.ACTIVITY_CAMERA_INSTRUCTION_FRONT
                || requestCode == AlvetecConstants.ACTIVITY_CAMERA_INSTRUCTION_BACK) {
            // 1 is Continue; anything else leaves the capture
            if (resultCode == 1) {
                startCamera();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    private void startCamera() {
        try {
            // Camera.open returns null when there is no back-facing camera and throws when it
            // cannot be opened; both cases end with RESULT_CANCELED.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "camera not available", e);
        }
        if (mCamera == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The viewport is the largest centred check-shaped area within 90% of the preview.
        int width = VIPViewUtils.getWindowWidth(this);
        int height = VIPViewUtils.getWindowHeight(this);
        sizePreview = new Rect(0, 0, width, height);
        // Example: a 1080 x 1920 window gives min(972, 1728 * 2.2 = 3801.6) = 972 wide and 972 /
        // 2.2 ≈ 441.8 high. Then marginX = (1080 - 972) / 2 / 1080 = 0.05 and marginY = (1920 -
        // 441.8) / 2 / 1920 ≈ 0.385.
        float viewportWidth = Math.min(width * 0.9f, height * 0.9f * CHECK_ASPECT);
        float viewportHeight = viewportWidth / CHECK_ASPECT;
        float marginX = (width - viewportWidth) / 2f / width;
        float marginY = (height - viewportHeight) / 2f / height;
        // Stored as fractions of the preview, so the rectangle does not depend on the window's
        // pixel size.
        rectViewportPreview = new RectF(marginX, marginY, 1f - marginX, 1f - marginY);

        SurfaceView preview = new SurfaceView(this);
        // The preview only starts in surfaceCreated, because setPreviewDisplay needs this
        // surface's holder to exist.
        preview.getHolder().addCallback(this);
        mOverlay = new CameraOverlay(this);
        mOverlay.setCameraMode(mCameraMode);
        mFocusRect = new FocusRectView(this);
        // Kept hidden until a tap places it in onTakePicture.
        mFocusRect.setVisibility(View.INVISIBLE);
        // Added in this order, so the overlay and then the focus rectangle are drawn above the
        // preview.
        mLayout.addView(preview, new FrameLayout.LayoutParams(width, height));
        mLayout.addView(mOverlay);
        mLayout.addView(mFocusRect, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        // Each preview frame sets the overlay's live corners to the check found in it, scaled from
        // the frame to the overlay (0,0 where there is no check), and redraws the overlay, which
        // checks them.
        Camera.Size frameSize = mCamera.getParameters().getPreviewSize();
        mCamera.setPreviewCallback((frame, camera) -> {
            Point[] corners = ImageProcessing.findCheckCorners(frame, frameSize.width, frameSize.height);
            // The order matches findCheckCorners (top left, top right, bottom left, bottom right);
            // the overlay's own Point objects are set in place, not replaced.
            Point[] live = {mOverlay.mPointTL, mOverlay.mPointTR, mOverlay.mPointBL, mOverlay.mPointBR};
            for (int i = 0; i < live.length; i++) {
                if (corners == null) {
                    live[i].set(0, 0);
                } else {
                    // Example: with a 640 x 480 frame in a 1080 x 1920 view, the corner (320, 240)
                    // maps to (320 * 1080 / 640, 240 * 1920 / 480) = (540, 960). Multiplying
                    // before dividing keeps integer precision; frameSize is read once, when the
                    // camera opened.
                    live[i].set(corners[i].x * width / frameSize.width, corners[i].y * height / frameSize.height);
                }
            }
            mOverlay.postInvalidate();
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // A failure here is only logged, and the screen is left without a preview.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /** Called by the overlay: a tap inside the viewport (manual) or a held detection (auto, no event). */
    public void onTakePicture(MotionEvent event, int cameraMode) {
        // event is null for an automatic capture, so the focus rectangle appears only for a tap,
        // centred on it using its size from the last measure.
        if (event != null) {
            mFocusRect.setX(event.getX() - mFocusRect.getMeasuredWidth() / 2f);
            mFocusRect.setY(event.getY() - mFocusRect.getMeasuredHeight() / 2f);
            mFocusRect.setVisibility(View.VISIBLE);
        }
        // The overlay stays in mode 2 until onPictureTaken gives mCameraMode back after an empty
        // picture, or until the activity finishes.
        mOverlay.setCameraMode(2);
        // Only the JPEG callback (this activity) is passed, so onPictureTaken receives JPEG bytes.
        mCamera.takePicture(null, null, this);
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Null data and bytes that do not decode both count as an empty picture.
        Bitmap picture = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (picture == null) {
            // nothing usable came back: let the member try again
            Log.w(TAG, "empty picture");
            mFocusRect.setVisibility(View.INVISIBLE);
            mOverlay.setCameraMode(mCameraMode);
            return;
        }
        // Scaling, compression and the model update run on the single disk thread; only setting
        // the result and finishing go back to the main thread.
        AppExecutors.getInstance().diskIO().execute(() -> {
            // Example: a 3264 x 2448 picture becomes 1600 x (2448 * 1600 / 3264) = 1600 x 1200.
            // Narrower pictures are used as they are and are never enlarged.
            Bitmap scaled = picture.getWidth() > MAX_IMAGE_WIDTH ? Bitmap.createScaledBitmap(picture, MAX_IMAGE_WIDTH,
                    picture.getHeight() * MAX_IMAGE_WIDTH / picture.getWidth(), true) : picture;
            byte[] color = compress(scaled, Bitmap.CompressFormat.JPEG, DepositImage.VIP_COLOR_IMAGE_JPG_QUALITY);
            // The black-and-white image is thresholded from the scaled picture; PNG is lossless,
            // so the quality of 100 has no effect.
            byte[] bw = compress(blackAndWhite(scaled), Bitmap.CompressFormat.PNG, 100);

            DepositItem item = DepositModel.sharedInstance().item;
            // The side's image object in the shared deposit item is written on the disk thread,
            // before the result is set.
            DepositImage side = mIsFront ? item.frontImage : item.backImage;
            side.setImage(bw);
            side.setImageColor(color);

            Intent result = new Intent();
            // The same byte arrays go both into the model and into the result intent.
            result.putExtra(AlvetecConstants.VIP_INTENT_EXTRA_DEPOSIT_IMAGE_COLOR, color);
            result.putExtra(AlvetecConstants.VIP_INTENT_EXTRA_DEPOSIT_IMAGE_BW, bw);
            AppExecutors.getInstance().mainThread().execute(() -> {
                setResult(RESULT_OK, result);
                finish();
            });
        });
    }

    /**
     * Gathers the encoded bytes in memory; quality is passed straight to Bitmap.compress.
     */
    private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return out.toByteArray();
    }

    /** Each pixel black or white by its luminance, split halfway between the darkest and lightest. */
    private static Bitmap blackAndWhite(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int darkest = 255;
        int lightest = 0;
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // The weights 299, 587 and 114 sum to 1000, so each grey level stays in 0..255. Until
            // the second pass, the array holds grey levels instead of colours.
            pixels[i] = (299 * Color.red(p) + 587 * Color.green(p) + 114 * Color.blue(p)) / 1000;
            darkest = Math.min(darkest, pixels[i]);
            lightest = Math.max(lightest, pixels[i]);
        }
        // The midpoint is rounded up: darkest 20 and lightest 221 give (20 + 221 + 1) / 2 = 121,
        // so 120 turns black and 121 turns white. An image with a single grey level gets a
        // threshold equal to that level, so every pixel turns white.
        int threshold = (darkest + lightest + 1) / 2;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pixels[i] < threshold ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onDestroy() {
        if (mCamera != null) {
            // The preview callback is cleared before release, so no frame reaches the overlay
            // after the camera is gone.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onDestroy();
    }
}
