/*
 * Robolectric tests that follow a check image from the page's capture call back to the JavaScript
 * that carries it. The CheckImageCaptureService bridge starts a capture screen for result on
 * MainActivity. The test takes the recorded request, builds that screen from its intent, and feeds
 * it preview frames, a tap or a picture. It then returns the screen's result to MainActivity and
 * reads the page call holding the Base64 images. The mRdcCapture field picks the screen: the
 * built-in camera by default, CheckCaptureActivity or MiSnap. Static helpers here also serve
 * AlvetecViewsTest.
 */
package com.jalretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alvetec.AlvetecConstants;
import com.alvetec.activities.CameraActivity;
import com.alvetec.activities.CameraInstructionActivity;
import com.alvetec.model.DepositModel;
import com.alvetec.views.CameraOverlay;
import com.lordevel.checkcapture.CheckCaptureActivity;
import com.miteksystems.misnap.misnapworkflow_UX2.MiSnapWorkflowActivity_UX2;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckCaptureTest {

    MainActivity main;
    CheckImageCaptureService service;

    @Before
    public void setUp() {
        // Camera permission is granted before launch so capture calls start their screen at once;
        // one test takes it away again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = MainActivityTest.launch(null);
        service = (CheckImageCaptureService) shadowOf(main.getWebView()).getJavascriptInterface("CheckImageCaptureService");
        // Cleared so that latest-toast checks see only this test's toasts.
        ShadowToast.reset();
    }

    /** A photo as the camera delivers it: a white check with a dark line, as JPEG. */
    static byte[] photo(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        android.graphics.Paint ink = new android.graphics.Paint();
        ink.setColor(Color.DKGRAY);
        // A dark band from 10 to 90 percent of the width and 80 to 90 percent of the height. For
        // 1800 by 820 that is x 180 to 1620 and y 656 to 738.
        canvas.drawRect(width / 10f, height * 0.8f, width * 0.9f, height * 0.9f, ink);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The request the page's call started on MainActivity. */
    ShadowActivity.IntentForResult started(Class<?> screen) {
        // Drains the started requests in order until one targets the given class. Requests passed
        // over are lost, and null means none matched.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent() != null && next.intent.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        return null;
    }

    /**
     * Waits until the last evaluated JavaScript is a call to function, then returns its one or two
     * quoted arguments. The second is null when the call has only one.
     */
    static String[] pageImages(MainActivity main, String function) throws InterruptedException {
        QuickBalanceWidgetTest.waitFor(() -> {
            String js = shadowOf(main.getWebView()).getLastEvaluatedJavascript();
            return js != null && js.startsWith(function + "(");
        });
        Matcher m = Pattern.compile(function + "\\('([^']*)'(?:, '([^']*)')?\\);").matcher(shadowOf(main.getWebView()).getLastEvaluatedJavascript());
        assertTrue(m.matches());
        return new String[]{m.group(1), m.group(2)};
    }

    /** Draws one frame of the overlay, as the screen would. */
    static Bitmap frame(CameraOverlay overlay) {
        // At least 1 by 1, since a bitmap can't be created with a zero side before layout.
        Bitmap drawn = Bitmap.createBitmap(Math.max(1, overlay.getMeasuredWidth()), Math.max(1, overlay.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(drawn));
        return drawn;
    }

    /** The camera hands the screen a preview frame (NV21): dark, light inside the given fractions of the frame. */
    static Bitmap preview(Camera device, CameraOverlay overlay, RectF light) {
        Camera.Size size = device.getParameters().getPreviewSize();
        // NV21 holds width times height luma bytes followed by half as many interleaved chroma
        // bytes, so 640 by 480 gives 460,800 bytes. Every byte starts at 128, which is neutral
        // colour; luma then becomes 220 inside the light rectangle and 30 outside it.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < size.width * size.height; i++) {
            // Pixel i sits at column i % width and row i / width, tested as fractions of the
            // frame. In a 640 by 480 frame, pixel 1000 is at column 360, row 1.
            boolean inside = light != null && light.contains((i % size.width) / (float) size.width, (i / size.width) / (float) size.height);
            nv21[i] = (byte) (inside ? 220 : 30);
        }
        // Delivers the frame to the screen's preview callback, then draws the overlay so it judges
        // what was detected.
        shadowOf(device).invokePreviewCallback(nv21);
        return frame(overlay);
    }

    static boolean snapped() {
        // Auto capture is recognised by the empty picture entry logged under the CameraActivity
        // tag, not by a picture arriving.
        return ShadowLog.getLogsForTag("CameraActivity").stream().anyMatch(log -> log.msg.equals("empty picture"));
    }

    static void tap(View view, float x, float y, float upX, float upY) {
        // Down, then up 50 ms later; a different up position turns the tap into a drag.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, upX, upY, 0));
    }

    static CameraOverlay overlayOf(Activity camera) {
        // Looks only at the direct children of the screen's root layout, and returns null if no
        // overlay is there.
        ViewGroup layout = (ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof CameraOverlay) {
                return (CameraOverlay) layout.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Runs one capture on the built-in camera for one side, with or without its instruction
     * screen, in manual mode 1 or auto mode 0. Front uses request code 1200 and 1202 for its
     * instruction, back uses 1201 and 1203. The page's orientation is held at sensor portrait
     * during capture and released within three seconds of the result.
     */
    void alvetecCapture(String side, String function, boolean showInstruction, int cameraMode) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt(AlvetecConstants.VIP_PREFERENCE_CAMERA_MODE, cameraMode)
                .putBoolean(AlvetecConstants.VIP_PREFERENCE_DEPOSIT_SHOW_BACK_INSTRUCTION, showInstruction)
                .putBoolean(AlvetecConstants.VIP_PREFERENCE_DEPOSIT_SHOW_FRONT_INSTRUCTION, showInstruction).commit();
        boolean front = side.equals("front");
        service.checkImageCapture(side);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.getRequestedOrientation());
        ShadowActivity.IntentForResult request = started(CameraActivity.class);
        assertEquals(front ? 1200 : 1201, request.requestCode);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, request.intent).setup().get();

        if (showInstruction) {
            ShadowActivity.IntentForResult instruction = shadowOf(camera).getNextStartedActivityForResult();
            assertEquals(front ? 1202 : 1203, instruction.requestCode);
            CameraInstructionActivity screen = Robolectric.buildActivity(CameraInstructionActivity.class, instruction.intent).setup().get();
            // Ticking do-not-show stores false in that side's instruction preference.
            screen.findViewById(R.id.checkDoNotShow).performClick();
            screen.findViewById(R.id.buttonContinue).performClick();
            assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(front
                    ? AlvetecConstants.VIP_PREFERENCE_DEPOSIT_SHOW_FRONT_INSTRUCTION : AlvetecConstants.VIP_PREFERENCE_DEPOSIT_SHOW_BACK_INSTRUCTION, true));
            // Hands the instruction's answer back to the camera screen, as the system would.
            shadowOf(camera).receiveResult(instruction.intent, shadowOf(screen).getResultCode(), null);
        }

        // Lets the camera screen run the work it posted after the instruction.
        shadowOf(Looper.getMainLooper()).idle();
        CameraOverlay overlay = overlayOf(camera);
        // The screen's private camera, whose shadow delivers the preview frames.
        Camera device = ReflectionHelpers.getField(camera, "mCamera");
        RectF vp = camera.rectViewportPreview;
        // The check fills the viewport less 2 percent of the frame on each side, so a viewport
        // from 0.1 to 0.9 gives 0.12 to 0.88.
        RectF check = new RectF(vp.left + 0.02f, vp.top + 0.02f, vp.right - 0.02f, vp.bottom - 0.02f);
        int width = overlay.getMeasuredWidth();
        int height = overlay.getMeasuredHeight();
        if (cameraMode == 0) {
            // no check, all dark or a small light patch in the middle, takes no picture, even for a second
            RectF patch = new RectF(0.4f, 0.4f, 0.6f, 0.6f);
            preview(device, overlay, null);
            preview(device, overlay, patch);
            Thread.sleep(1100);
            preview(device, overlay, patch);
            preview(device, overlay, null);
            assertFalse(snapped());
            // a check filling the viewport's outer margins, held for a second (the overlay reads the wall clock)
            preview(device, overlay, check);
            assertFalse(snapped());
            Thread.sleep(1100);
            preview(device, overlay, check);
            assertTrue(snapped());
        } else {
            // a check in view: the viewport border and the prompt draw
            Bitmap drawn = preview(device, overlay, check);
            // The left viewport edge at mid-height is painted in the border colour.
            assertEquals(main.getColor(R.color.overlayborder), drawn.getPixel((int) (width * vp.left), height / 2));
            // A pixel 30 above the centre lies in the prompt, which must be partly transparent.
            int promptAlpha = Color.alpha(drawn.getPixel(width / 2, height / 2 - 30));
            assertTrue("semi-transparent prompt: " + promptAlpha, promptAlpha > 0 && promptAlpha < 255);
            tap(overlay, width / 2f, height / 2f, width / 2f, height / 2f);
        }
        // the camera answers the shutter with the picture
        byte[] picture = photo(1800, 820);
        // The shutter result is delivered directly with a synthetic photo; Camera.open() returns a
        // shadow camera under Robolectric.
        camera.onPictureTaken(picture, Camera.open());
        // The picture is processed asynchronously, so the test waits until the screen is
        // finishing.
        QuickBalanceWidgetTest.waitFor(camera::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        Intent result = shadowOf(camera).getResultIntent();
        byte[] color = result.getByteArrayExtra(AlvetecConstants.VIP_INTENT_EXTRA_DEPOSIT_IMAGE_COLOR);
        byte[] bw = result.getByteArrayExtra(AlvetecConstants.VIP_INTENT_EXTRA_DEPOSIT_IMAGE_BW);
        // The 1800-pixel-wide photo comes back as a 1600-pixel-wide colour image.
        assertEquals(1600, BitmapFactory.decodeByteArray(color, 0, color.length).getWidth());

        // MainActivity receives the result against the original request intent.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        String[] images = pageImages(main, function);
        // The page gets the colour image first and the black-and-white one second, both as
        // unwrapped Base64.
        assertEquals(Base64.encodeToString(color, Base64.NO_WRAP), images[0]);
        assertEquals(Base64.encodeToString(bw, Base64.NO_WRAP), images[1]);
        // The same bytes are kept in the shared model under the captured side.
        com.alvetec.model.DepositImage stored = front ? DepositModel.sharedInstance().item.frontImage : DepositModel.sharedInstance().item.backImage;
        assertArrayEquals(color, stored.getImageColorDataSync());
        assertArrayEquals(bw, stored.getImageDataSync());

        // After three seconds the orientation lock is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, main.getRequestedOrientation());
    }

    @Test
    public void alvetecFrontAndBackReachThePage() throws Exception {
        // The first run shows the instruction and ticks do-not-show; the second run skips it.
        alvetecCapture("front", "setFrontImageFromNativeApp", true, 1);
        alvetecCapture("back", "setBackImageFromNativeApp", false, 1);
    }

    @Test
    public void autoModeSnapsOnceACheckFillsTheViewport() throws Exception {
        // In auto mode the picture is taken without any tap.
        alvetecCapture("back", "setBackImageFromNativeApp", false, 0);
    }

    @Test
    public void urbanFtCaptureReachesThePage() throws Exception {
        // urban-ft selects CheckCaptureActivity, started with request 1010 and the face named
        // BackFace.
        ReflectionHelpers.setField(service, "mRdcCapture", "urban-ft");
        service.checkImageCapture("back");
        ShadowActivity.IntentForResult request = started(CheckCaptureActivity.class);
        assertEquals(1010, request.requestCode);
        assertEquals("BackFace", request.intent.getStringExtra("CheckCaptureImageFaceKey"));
        CheckCaptureActivity capture = Robolectric.buildActivity(CheckCaptureActivity.class, request.intent).setup().get();
        ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(capture.isFinishing());
        capture.onPictureTaken(photo(880, 400), Camera.open());
        Intent result = shadowOf(capture).getResultIntent();
        // This screen answers with a file URI rather than bytes. MainActivity reads the file and
        // sends the page an image at the photo's 880-pixel width.
        assertTrue(result.getStringExtra("CheckCaptureBackImageFileURIKey").startsWith("file:/"));

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        byte[] sent = Base64.decode(pageImages(main, "setBackImageFromNativeApp")[0], Base64.DEFAULT);
        assertEquals(880, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
    }

    @Test
    public void miSnapCaptureWarningsAndCancels() throws Exception {
        // misnap selects MiSnap, started with request 3 and JSON job settings that name the
        // document type CheckFront.
        ReflectionHelpers.setField(service, "mRdcCapture", "misnap");
        service.checkImageCapture("front");
        ShadowActivity.IntentForResult request = started(MiSnapWorkflowActivity_UX2.class);
        assertEquals(3, request.requestCode);
        assertEquals("CheckFront", new JSONObject(request.intent.getStringExtra("misnap.miteksystems.com.JobSettings")).getString("MiSnapDocumentType"));

        byte[] picture = photo(880, 400);
        MiSnapWorkflowActivity_UX2 misnap = Robolectric.buildActivity(MiSnapWorkflowActivity_UX2.class, request.intent).setup().get();
        misnap.onPictureTaken(picture, Camera.open());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(misnap).getResultIntent());
        // A good MiSnap result reaches the page as the photo's own bytes, with no toast.
        assertEquals(Base64.encodeToString(picture, Base64.NO_WRAP), pageImages(main, "setFrontImageFromNativeApp")[0]);
        assertNull(ShadowToast.getLatestToast());

        MiSnapWorkflowActivity_UX2 square = Robolectric.buildActivity(MiSnapWorkflowActivity_UX2.class, request.intent).setup().get();
        // A square photo produces a warnings toast naming the wrong document.
        square.onPictureTaken(photo(400, 400), Camera.open());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(square).getResultIntent());
        assertEquals("WARNINGS:\nWrong document detected", ShadowToast.getTextOfLatestToast());

        // RESULT_OK with no data and RESULT_CANCELED produce different cancel toasts.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("MiSnap canceled", ShadowToast.getTextOfLatestToast());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Operation canceled!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutCameraPermissionItAsksThenCaptures() {
        // Without camera permission, capture requests it instead and starts no screen: code 101
        // for the back, 100 for the front.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        service.checkImageCapture("back");
        assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);
        assertNull(started(CameraActivity.class));
        service.checkImageCapture("front");
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A grant result of 0 is PERMISSION_GRANTED. Answering request 100 resumes the front
        // capture with request 1200.
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        assertEquals(1200, started(CameraActivity.class).requestCode);
    }

    @Test
    public void deviceInfoAndNullSide() throws Exception {
        // Device info is JSON whose deviceId matches MainActivity.getDeviceId.
        JSONObject info = new JSONObject(service.getDeviceInfo());
        assertEquals(MainActivity.getDeviceId(main), info.getString("deviceId"));
        // A null side starts no screen.
        service.checkImageCapture(null);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
