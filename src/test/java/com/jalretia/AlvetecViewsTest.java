/*
 * Robolectric tests of the deposit capture screens and views: the instruction screen's answers,
 * the camera overlay's manual tap and automatic corner capture, the list view holders, the
 * thumbnail and focus views, and the DepositImage model. Camera screens are built after the camera
 * mode and instruction preferences are written. Drawing, touch and lookup helpers come from
 * CheckCaptureTest. The overlay judges its corners as it draws, so each test draws a frame after
 * every change and sleeps past the one-second hold between frames.
 */
package com.jalretia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvetec.AlvetecConstants;
import com.alvetec.activities.CameraActivity;
import com.alvetec.activities.CameraInstructionActivity;
import com.alvetec.model.DepositImage;
import com.alvetec.model.DepositModel;
import com.alvetec.views.CameraOverlay;
import com.alvetec.views.FocusRectView;
import com.alvetec.views.ThumbnailImageView;
import com.alvetec.views.VIPViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlvetecViewsTest {

    /**
     * Application context, fetched again before each test.
     */
    Context app;

    @Before
    public void setUp() {
        // The launched activity itself is not kept.
        MainActivityTest.launch(null);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the instruction screen and runs it through create, start and resume. It shows the
     * front side when front is true and the back side otherwise.
     */
    static CameraInstructionActivity instruction(boolean front) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraInstructionActivity.class)
                .putExtra(AlvetecConstants.VIP_INTENT_EXTRA_DEPOSIT_ISFRONT, front);
        return Robolectric.buildActivity(CameraInstructionActivity.class, intent).setup().get();
    }

    @Test
    public void instructionScreensShowTheirFramesAndAnswer() {
        CameraInstructionActivity front = instruction(true);
        // The instruction image is an animation, and its frame count tells the two sides apart:
        // one frame for the front, three for the back.
        AnimationDrawable frames = (AnimationDrawable) ((ImageView) front.findViewById(R.id.imageInstruction)).getDrawable();
        assertEquals(1, frames.getNumberOfFrames());
        assertEquals(front.getString(R.string.deposit_instruction_front_titlev8), front.getTitle().toString());
        front.findViewById(R.id.buttonContinue).performClick();
        // Continue answers 1, which is Activity.RESULT_FIRST_USER, not RESULT_OK (-1).
        assertEquals(1, shadowOf(front).getResultCode());
        assertTrue(front.isFinishing());

        CameraInstructionActivity back = instruction(false);
        assertEquals(3, ((AnimationDrawable) ((ImageView) back.findViewById(R.id.imageInstruction)).getDrawable()).getNumberOfFrames());
        // The Up button answers 0 (RESULT_CANCELED) and closes the screen, just as Continue does.
        back.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(0, shadowOf(back).getResultCode());
        assertTrue(back.isFinishing());
    }

    /** A camera screen that counts the pictures its overlay asks for. */
    public static class CountingCameraActivity extends CameraActivity {
        /**
         * How many times the overlay has asked for a picture.
         */
        int pictures;

        /**
         * Replaces the real capture, so no camera picture is taken and each request only adds one
         * to the count.
         */
        @Override
        public void onTakePicture(MotionEvent event, int cameraMode) {
            pictures++;
        }
    }

    /**
     * Writes the mode before the screen is built: these tests use 1 for the manual tap overlay and
     * 0 for the automatic one. Turning off the front instruction keeps the screen from opening the
     * instruction screen first. commit, not apply, makes the write finish before the build.
     */
    CountingCameraActivity camera(int mode) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(AlvetecConstants.VIP_PREFERENCE_DEPOSIT_SHOW_FRONT_INSTRUCTION, false)
                .putInt(AlvetecConstants.VIP_PREFERENCE_CAMERA_MODE, mode).commit();
        return Robolectric.buildActivity(CountingCameraActivity.class,
                new Intent().putExtra(AlvetecConstants.VIP_INTENT_EXTRA_DEPOSIT_ISFRONT, true)).setup().get();
    }

    @Test
    public void manualOverlayTakesOnePictureForATapInsideTheViewport() {
        CountingCameraActivity activity = camera(1);
        CameraOverlay overlay = CheckCaptureTest.overlayOf(activity);
        CheckCaptureTest.frame(overlay);
        int width = overlay.getMeasuredWidth();
        int height = overlay.getMeasuredHeight();
        // The overlay is exactly as wide as the camera preview.
        assertEquals(activity.sizePreview.width(), width);

        // Down and up are 50 ms apart. (2, 2) lies outside the viewport and a 200-pixel move
        // counts as a drag, so neither asks for a picture. A 5-pixel move still counts as a tap.
        CheckCaptureTest.tap(overlay, 2, 2, 2, 2);                                   // outside the viewport
        CheckCaptureTest.tap(overlay, width / 2f, height / 2f, width / 2f + 200, height / 2f);    // a drag
        assertEquals(0, activity.pictures);
        CheckCaptureTest.tap(overlay, width / 2f, height / 2f, width / 2f + 5, height / 2f);      // a tap
        assertEquals(1, activity.pictures);
        // A second, still tap asks for nothing more once a picture has been asked for.
        CheckCaptureTest.tap(overlay, width / 2f, height / 2f, width / 2f, height / 2f);
        assertEquals(1, activity.pictures);
    }

    /**
     * Copies the four points into the overlay's own corner fields, so the next drawn frame judges
     * them without any camera preview.
     */
    static void corners(CameraOverlay overlay, Point tl, Point tr, Point bl, Point br) {
        overlay.mPointTL.set(tl.x, tl.y);
        overlay.mPointTR.set(tr.x, tr.y);
        overlay.mPointBL.set(bl.x, bl.y);
        overlay.mPointBR.set(br.x, br.y);
    }

    @Test
    public void autoOverlaySnapsOnlyOnceGoodCornersHeld() throws InterruptedException {
        CountingCameraActivity activity = camera(0);
        CameraOverlay overlay = CheckCaptureTest.overlayOf(activity);
        CheckCaptureTest.frame(overlay);
        // The viewport in overlay pixels. rectViewportPreview holds fractions of the overlay, so a
        // 1080-pixel-wide overlay with left 0.1 puts vp.left at 108.
        Rect vp = new Rect((int) (overlay.getMeasuredWidth() * activity.rectViewportPreview.left),
                (int) (overlay.getMeasuredHeight() * activity.rectViewportPreview.top),
                (int) (overlay.getMeasuredWidth() * activity.rectViewportPreview.right),
                (int) (overlay.getMeasuredHeight() * activity.rectViewportPreview.bottom));

        // skewed: all four corners in their corner areas, but the top right one lowered makes the
        // top corners' angles about 84 and 96 degrees
        int lowered = (int) ((vp.bottom - vp.top) * 0.27);
        // With a 600-pixel viewport, lowered is 162, so the top right corner sits 157 pixels below
        // the top left one.
        corners(overlay, new Point(vp.left + 5, vp.top + 5), new Point(vp.right - 5, vp.top + lowered),
                new Point(vp.left + 5, vp.bottom - 5), new Point(vp.right - 5, vp.bottom - 5));
        CheckCaptureTest.frame(overlay);
        // Even held skewed for over a second across two drawn frames, the corners take no picture.
        Thread.sleep(1100);
        CheckCaptureTest.frame(overlay);
        assertEquals(0, activity.pictures);

        // Square corners, each 5 pixels inside its viewport corner.
        corners(overlay, new Point(vp.left + 5, vp.top + 5), new Point(vp.right - 5, vp.top + 5),
                new Point(vp.left + 5, vp.bottom - 5), new Point(vp.right - 5, vp.bottom - 5));
        // The first good frame starts the hold but takes nothing yet.
        CheckCaptureTest.frame(overlay);
        assertEquals(0, activity.pictures);
        // the overlay reads the wall clock: the good detection must hold for a real second
        Thread.sleep(1100);
        CheckCaptureTest.frame(overlay);
        assertEquals(1, activity.pictures);
    }

    /**
     * Two rows whose view type is their position: row 0 gets a label-and-value holder and row 1 an
     * image-capture holder. Each row carries views with the ids the holders look up. Every click
     * listener records its kind and the position it was given.
     */
    static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        final List<String> clicks = new ArrayList<>();

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            Context context = parent.getContext();
            LinearLayout row = new LinearLayout(context);
            if (type == 0) {
                row.addView(withId(new TextView(context), R.id.textLabel));
                row.addView(withId(new TextView(context), R.id.valueLabel));
                return new VIPViewHolder.ViewHolderLabelValue(row, (view, position) -> clicks.add("click " + position));
            }
            ThumbnailImageView thumb = new ThumbnailImageView(context);
            thumb.setContentDescription("Front");
            row.addView(withId(thumb, R.id.imageThumb), new LinearLayout.LayoutParams(400, 175));
            row.addView(withId(new ProgressBar(context), R.id.progressSpinner));
            return new VIPViewHolder.ViewHolderImageCapture(row, true, (view, position) -> clicks.add("thumb " + position),
                    (view, position) -> clicks.add("long " + position));
        }

        /**
         * Nothing to bind: the test only checks that the holders found their views and pass clicks
         * on.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 2;
        }
    }

    /**
     * Returns the same view so it can go straight into addView.
     */
    static View withId(View view, int id) {
        view.setId(id);
        return view;
    }

    @Test
    public void viewHoldersBindAndPassClicksWithTheirPosition() {
        RecyclerView list = new RecyclerView(app);
        list.setLayoutManager(new LinearLayoutManager(app));
        Rows rows = new Rows();
        list.setAdapter(rows);
        // An exact 800 by 1200 measure and layout makes the list create holders for both rows.
        // Before layout, findViewHolderForAdapterPosition finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);

        VIPViewHolder.ViewHolderLabelValue labels = (VIPViewHolder.ViewHolderLabelValue) list.findViewHolderForAdapterPosition(0);
        assertTrue(labels.mTextLabel != null && labels.mTextValue != null);
        // Each listener gets the adapter position of its row: 0 for the label row, and 1 for both
        // the thumbnail's click and the row's long click.
        labels.itemView.performClick();
        VIPViewHolder.ViewHolderImageCapture capture = (VIPViewHolder.ViewHolderImageCapture) list.findViewHolderForAdapterPosition(1);
        capture.mImageThumb.performClick();
        capture.itemView.performLongClick();
        assertEquals(List.of("click 0", "thumb 1", "long 1"), rows.clicks);
    }

    @Test
    public void thumbnailKeepsItsAspectAndDrawsItsPlaceholder() {
        ThumbnailImageView thumb = new ThumbnailImageView(app);
        thumb.setContentDescription("Back");
        // With a fixed width the height follows: 800 wide gives 350 high, a ratio of 0.4375.
        thumb.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(350, thumb.getMeasuredHeight());
        // With a fixed height the width follows: 100 high gives 220 wide.
        thumb.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertEquals(220, thumb.getMeasuredWidth());

        // Measured again at 800 wide, so the layout and the drawing use the 800 by 350 size.
        thumb.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        thumb.layout(0, 0, 800, 350);
        Bitmap canvas = Bitmap.createBitmap(800, 350, Bitmap.Config.ARGB_8888);
        thumb.draw(new Canvas(canvas));
        // the camera icon sits in the bottom right corner
        assertNotEquals(0, Color.alpha(canvas.getPixel(800 - 30, 350 - 30)));

        // with a tap handler set, the next tap sends it message 0, and only that one
        List<Integer> taps = new ArrayList<>();
        // Records the what field of each message delivered on the main looper.
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper(), m -> taps.add(m.what));
        // The handler is set in an instance initializer, which runs after the view's constructor.
        ThumbnailImageView tappable = new ThumbnailImageView(app) {
            { setTapHandler(handler); }
        };
        tappable.performClick();
        tappable.performClick();
        // Runs the messages the two taps posted before the count is checked.
        MainActivityTest.idle();
        assertEquals(List.of(0), taps);

        FocusRectView focus = new FocusRectView(app);
        // measure(0, 0) passes two unspecified specs of size 0, so the view picks its own size. It
        // comes out 72 density-independent pixels square, which is 144 pixels at density 2.
        focus.measure(0, 0);
        assertEquals((int) (72 * MainActivity.mScreenDensity), focus.getMeasuredWidth());
        assertEquals((int) (72 * MainActivity.mScreenDensity), focus.getMeasuredHeight());
    }

    /**
     * A blank PNG that decodes to width by height, for places that need real image bytes.
     */
    static byte[] png(int width, int height) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void depositImageStoresReportsAndClears() {
        // The model is a shared singleton; this test leaves the image cleared.
        DepositImage image = DepositModel.sharedInstance().item.backImage;
        byte[] bw = png(160, 72);
        // The black-and-white image is the PNG, so its rect comes from decoding it: 160 by 72. The
        // colour bytes are arbitrary and are only kept and returned.
        image.setImage(bw);
        image.setImageColor(new byte[]{1, 2, 3});
        assertTrue(image.isImagePresent());
        assertEquals(new Rect(0, 0, 160, 72), image.getImageRect());
        assertArrayEquals(bw, image.getImageDataSync());
        assertArrayEquals(new byte[]{1, 2, 3}, image.getImageColorDataSync());

        // Results are classified by name: TooDark counts as an error, while DateUsability and
        // MICRUsability count as warnings, giving 1 error and 2 warnings.
        image.addResult("TooDark");
        image.addResult("DateUsability");
        image.addResult("MICRUsability");
        assertTrue(image.hasErrors());
        assertTrue(image.hasWarnings());
        assertEquals(1, image.countErrors());
        assertEquals(2, image.countWarnings());
        // After clearing, PayeeUsability on its own raises no error.
        image.clearImageResults();
        image.addResult("PayeeUsability");
        assertFalse(image.hasErrors());

        // Clearing the image also empties its rect, its results and its data.
        image.clearImage();
        assertFalse(image.isImagePresent());
        assertEquals(new Rect(), image.getImageRect());
        assertTrue(image.getImageResults().isEmpty());
        assertNull(image.getImageDataSync());
    }
}
