/*
 * Draws the camera preview overlay: coloured letterboxes around a viewport cut-out, a border
 * around that viewport and, while corners are shown, a shaded document quadrilateral with an
 * action prompt. Each onDraw reads the four public live corner points. It checks that each point
 * lies beyond an inner crop zone toward its own corner and that every corner angle is near 90
 * degrees. Points that pass are latched as last-known corners and kept for one second. In manual
 * mode a short tap inside the viewport calls the activity's onTakePicture with the event; in auto
 * mode onDraw calls it with null one second after the first good frame. setCameraMode picks the
 * prompt, the touch state and whether corners show, and drops any pending snap.
 */
package com.alvetec.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.jalretia.MainActivity;
import com.jalretia.R;
import com.alvetec.activities.CameraActivity;
import com.alvetec.model.DepositModel;

public class CameraOverlay extends View implements View.OnTouchListener {
    /**
     * Inclusive bounds, in degrees, that every corner angle from onGetAngle must fall within; a
     * corner of 80 or 100 degrees rejects the frame.
     */
    private final float VIP_CORNER_ANGLE_MIN                = 85;                     // degrees
    private final float VIP_CORNER_ANGLE_MAX                = 95;                     // degrees

    private Paint mPaint;                                   // paint style
    private Path mPathGrid;                                 // grid path
    private Path mPathViewport;                             // viewport path for filling outside corners
    private String mActionText;                             // action text
    private Bitmap mBitmapAction;                           // action bitmap
    private boolean mShowCorners;                           // show corners
    /**
     * Where the last ACTION_DOWN landed, in view pixels; ACTION_UP measures the tap against it and
     * ACTION_CANCEL zeroes it.
     */
    private Point mPointStartTouch;                         // start of touch
    /**
     * Mode codes as handled in setCameraMode: 0 auto, 1 manual, 2 touch disabled; only 0 lets
     * onDraw take the picture.
     */
    private int mCameraMode;                                // camera mode
    private DepositModel mDepositModel;                     // model

    private int mWidth;                                     // preview width
    private int mHeight;                                    // preview height
    /**
     * Viewport edges in view pixels, set on the first onDraw; they stay 0 until then, so a tap
     * before the first draw can never fall inside the viewport.
     */
    private int mLeft;                                      // left cutout edge
    private int mRight;                                     // right cutout edge
    private int mTop;                                       // top cutout edge
    private int mBottom;                                    // bottom cutout edge

    private int mActionTextPadding;                         // action text and bitmap padding
    private int mActionButtonY;                             // action button Y
    private int mColorText;                                 // text color
    private int mColorLetterbox;                            // letterbox color
    private int mColorBorder;                               // border color
    private int mColorCornerFill;                           // corner fill color
    private int mColorCornerStroke;                         // corner stroke color
    private int mColorShadow;                               // shadow color
    private int mTextSizeAction;                            // action text size
    private float mStrokeWidthBorder;                       // rect stroke width
    private float mStrokeWidthCorners;                      // corner rect stroke width

    /**
     * Public and written from outside this class; this view only reads them. A zero x or y fails
     * the > 0 tests in onDraw, so a zeroed point counts as not found.
     */
    public Point mPointTL;                                  // live top left corner
    public Point mPointTR;                                  // live top right corner
    public Point mPointBL;                                  // live bottom left corner
    public Point mPointBR;                                  // live bottom right corner
    /**
     * Corners copied from the last frame that passed the crop and angle checks; these, not the
     * live points, are drawn, and a zero top-left means nothing is drawn.
     */
    private Point mLastKnownPointTL;                        // last known top left corner
    private Point mLastKnownPointTR;                        // last known top right corner
    private Point mLastKnownPointBL;                        // last known bottom left corner
    private Point mLastKnownPointBR;                        // last known bottom right corner
    private CameraActivity mCameraActivity;                 // owning camera activity
    private Rect mCropBounds;                               // crop bounds
    private Typeface mTypeFaceHelvetica;                    // helvetica typeface
    private Rect mRectLetterboxTop;                         // letterbox top rect
    private Rect mRectLetterboxBottom;                      // letterbox bottom rect
    private Rect mRectLetterboxLeft;                        // letterbox left rect
    private Rect mRectLetterboxRight;                       // letterbox right rect
    /**
     * Epoch milliseconds, or -1 when unset. The disable time is one second after the latest good
     * frame; the snap time is one second after the first good frame in auto mode.
     */
    private long mTimeDeferredDisable;                      // time to disable corner rect
    private long mTimeDeferredTakePicture;                  // time to auto take picture
    /**
     * When false, onTouch consumes events without acting; a successful tap clears it, and only
     * setEnableTouch or setCameraMode(1) sets it again.
     */
    private boolean mTouchEnabled;                          // touch enable

    public CameraOverlay(Context context) {
        super(context);

        init(context);
    }

    public CameraOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public CameraOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        // The context must be a CameraActivity or this cast throws ClassCastException; the
        // activity supplies the preview size, the viewport fractions and onTakePicture.
        mCameraActivity = (CameraActivity)context;

        mDepositModel = DepositModel.sharedInstance();

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setOnTouchListener(this);

        mActionText = "";                                   // action text
        mShowCorners = false;                               // show corners
        mCameraMode = 1;                                    // manual
        mPointStartTouch = new Point(0, 0);
        mTouchEnabled = true;

        mTimeDeferredDisable = -1;
        mTimeDeferredTakePicture = -1;

        mTextSizeAction = (int)context.getResources().getDimension(R.dimen.fontAction); // action text size

        // Widths are in dp scaled by the screen density, so at density 3 the border is 6 px and
        // the corner stroke 18 px.
        mStrokeWidthBorder = 2f * MainActivity.mScreenDensity;
        mStrokeWidthCorners = 6f * MainActivity.mScreenDensity;

        // The view size is fixed from the activity's preview size at construction, so sizePreview
        // must already be set; onMeasure reports these values whatever the parent asks.
        mWidth = mCameraActivity.sizePreview.width();        // use constant in case preview surface changes
        mHeight = mCameraActivity.sizePreview.height();      // use constant in case preview surface changes

        mPointTL = new Point();                             // live top left corner
        mPointTR = new Point();                             // live top right corner
        mPointBL = new Point();                             // live bottom left corner
        mPointBR = new Point();                             // live bottom right corner

        mLastKnownPointTL = new Point();                    // last known top left corner
        mLastKnownPointTR = new Point();                    // last known top right corner
        mLastKnownPointBL = new Point();                    // last known bottom left corner
        mLastKnownPointBR = new Point();                    // last known bottom right corner

        // colors
        mColorText = ContextCompat.getColor(mCameraActivity, R.color.overlaytext);                  // text color
        mColorLetterbox = ContextCompat.getColor(mCameraActivity, R.color.colorPrimary);            // letterbox color
        mColorBorder = ContextCompat.getColor(mCameraActivity, R.color.overlayborder);              // border color
        mColorCornerFill = ContextCompat.getColor(mCameraActivity, R.color.overlaycornerfill);      // corner fill color
        mColorCornerStroke = ContextCompat.getColor(mCameraActivity, R.color.overlaycornerstroke);  // corner stroke color
        mColorShadow = ContextCompat.getColor(mCameraActivity, R.color.overlayshadow);              // shadow color
    }

    public void setEnableTouch() {
        mTouchEnabled = true;
    }

    /**
     * Clearing the pending snap time and redrawing means a snap scheduled under the previous mode
     * is dropped.
     */
    public void setCameraMode(int cameraMode) {
        switch(cameraMode) {
            // Auto mode ignores taps because onDraw takes the picture itself.
            case 0:                                         // auto
                mShowCorners = true;
                mActionText = mCameraActivity.getResources().getString(R.string.camera_auto_messagev8);
                mBitmapAction = BitmapFactory.decodeResource(mCameraActivity.getResources(), R.drawable.hold_steady);
                mTouchEnabled = false;
                break;
            case 1:                                         // manual
                mShowCorners = true;
                mActionText = mCameraActivity.getResources().getString(R.string.camera_manual_messagev8);
                mBitmapAction = BitmapFactory.decodeResource(mCameraActivity.getResources(), R.drawable.touch_app);
                mTouchEnabled = true;
                break;
            // mCameraMode still holds the previous mode because it is assigned after the switch;
            // when leaving auto mode the corners and prompt stay visible and only touch is turned
            // off.
            case 2:                                         // touch disabled
                if (mCameraMode != 0) {
                    mShowCorners = false;
                    mActionText = "";
                }
                mTouchEnabled = false;
                break;
        }

        mCameraMode = cameraMode;
        mTimeDeferredTakePicture = -1;
        invalidate();
    }

    public boolean isLiveCornersEnabled() {
        return(mShowCorners);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mWidth, mHeight);                  // width and height is static
    }
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns true even while disabled, so the event is still consumed.
        if (mTouchEnabled == false) {
            return(true);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPointStartTouch.x = (int)event.getX();
                mPointStartTouch.y = (int)event.getY();
                break;

            // A tap counts only if it started strictly inside the viewport and ended within 12 dp
            // of the start on each axis; at density 2 that is 24 px, so a release 20 px right and
            // 30 px down is rejected.
            case MotionEvent.ACTION_UP:
                if (mPointStartTouch.x > mLeft) {                   // picture mode
                    if (mPointStartTouch.x < mRight) {
                        if (mPointStartTouch.y > mTop) {
                            if (mPointStartTouch.y < mBottom) {
                                if (Math.abs(mPointStartTouch.x - (int)event.getX()) <= (12f * MainActivity.mScreenDensity)) {
                                    if (Math.abs(mPointStartTouch.y - (int)event.getY()) <= (12f * MainActivity.mScreenDensity)) {
                                        // Touch is turned off before the callback so a second tap
                                        // can't start another picture; setEnableTouch has to be
                                        // called to allow the next one.
                                        mTouchEnabled = false;
                                        mCameraActivity.onTakePicture(event, mCameraMode);
                                    }
                                }
                            }
                        }
                    }
                }
                break;

            // With mLeft at 0 or more, an x of 0 is never greater than mLeft, so an ACTION_UP
            // after a cancel takes no picture.
            case MotionEvent.ACTION_CANCEL:
                mPointStartTouch.x = 0;
                mPointStartTouch.y = 0;
                break;

            default:
                break;
        }

        return(true);                                      // proper action
    }
    @Override
    public boolean performClick() {
        return super.performClick();
    }

    // draw rect
    @Override
    protected void onDraw(Canvas canvas) {
        // The geometry is computed once on the first draw from rectViewportPreview and reused on
        // every later frame.
        if (mPaint == null) {                                                   // init 1st pass
            mPaint = new Paint();                                               // paint style
            // The viewport fractions scale the fixed preview size: a left of 0.1 on a 1080 px
            // width gives mLeft 108.
            mLeft = (int)((float)mWidth * mCameraActivity.rectViewportPreview.left);
            mRight = (int)((float)mWidth * mCameraActivity.rectViewportPreview.right);
            mTop = (int)((float)mHeight * mCameraActivity.rectViewportPreview.top);
            mBottom = (int)((float)mHeight * mCameraActivity.rectViewportPreview.bottom);

            // crop bounds the detected corners must lie outside of
            mCropBounds = new Rect();
            // The crop zone is the viewport shrunk by 20% of its width at each side and 30% of its
            // height at top and bottom; a viewport from x 100 to 900 and y 200 to 1200 gives x 260
            // to 740 and y 500 to 900.
            mCropBounds.left = mLeft  + (int)((mRight - mLeft)  * 0.20);
            mCropBounds.top = mTop + (int)((mBottom - mTop) * 0.30);
            mCropBounds.bottom = mBottom - (int)((mBottom - mTop) * 0.30);
            mCropBounds.right = mRight - (int)((mRight - mLeft) * 0.20);

            mPathGrid = new Path();
            mPathViewport = new Path();
            mPathViewport.addRect(new RectF(mLeft, mTop, mRight, mBottom), Path.Direction.CW );

            mTypeFaceHelvetica = Typeface.create("Helvetica", Typeface.NORMAL);          // no italic

            // A letterbox rect exists only where the viewport leaves a gap at that edge; the side
            // bars span only the viewport height, so they don't overlap the top and bottom bars.
            if (mTop > 0) {
                mRectLetterboxTop = new Rect(0, 0,mWidth, mTop);
            }
            if (mBottom < mHeight) {
                mRectLetterboxBottom = new Rect(0, mBottom, mWidth, mHeight);
            }
            if (mLeft > 0) {
                mRectLetterboxLeft = new Rect(0, mTop, mLeft, mBottom);
            }
            if (mRight < mWidth) {
                mRectLetterboxRight = new Rect(mRight, mTop, mWidth, mBottom);
            }

            // locations
            mActionTextPadding = (int)(8.0 * MainActivity.mScreenDensity);
            // The prompt baseline sits one text size plus padding below the vertical centre, and
            // the action bitmap ends one padding above it, so the two stack around the middle.
            mActionButtonY = mHeight / 2 + mTextSizeAction + mActionTextPadding;
        }

        // fill letterboxes
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColorLetterbox);                             // letterbox color

        if (mRectLetterboxTop != null) {
            canvas.drawRect(mRectLetterboxTop, mPaint);
        }
        if (mRectLetterboxBottom != null) {
            canvas.drawRect(mRectLetterboxBottom, mPaint);
        }
        if (mRectLetterboxLeft != null) {
            canvas.drawRect(mRectLetterboxLeft, mPaint);
        }
        if (mRectLetterboxRight != null) {
            canvas.drawRect(mRectLetterboxRight, mPaint);
        }

        long timeCurrent = System.currentTimeMillis();

        // display corner grid
        if (mShowCorners) {
            // A corner counts when both coordinates are above 0 and it lies at or beyond the crop
            // zone toward its own corner; for example, top-left needs x <= crop left and y <= crop
            // top.
            int cutoutCount = 0;

            if (mPointTL.x > 0 && mPointTL.y > 0
                    && mPointTL.x <= mCropBounds.left && mPointTL.y <= mCropBounds.top) {
                cutoutCount++;
            }
            if (mPointBL.x > 0 && mPointBL.y > 0
                    && mPointBL.x <= mCropBounds.left && mPointBL.y >= mCropBounds.bottom) {
                cutoutCount++;
            }
            if (mPointTR.x > 0 && mPointTR.y > 0
                    && mPointTR.x >= mCropBounds.right && mPointTR.y <= mCropBounds.top) {
                cutoutCount++;
            }
            if (mPointBR.x > 0 && mPointBR.y > 0
                    && mPointBR.x >= mCropBounds.right && mPointBR.y >= mCropBounds.bottom) {
                cutoutCount++;
            }

            // check angle of corners for 90 degree rule
            double angleTL = onGetAngle(mPointTL, mPointTR, mPointBL);
            // Each angle is taken at one corner between the rays to its two neighbours on the
            // quadrilateral, so a true rectangle gives 90 at all four.
            double angleTR = onGetAngle(mPointTR, mPointTL, mPointBR);
            double angleBL = onGetAngle(mPointBL, mPointTL, mPointBR);
            double angleBR = onGetAngle(mPointBR, mPointTR, mPointBL);

            // all corners cropped, fill in & snap image
            if (cutoutCount == 4) {
                // If the angles fail here, neither this branch nor the else runs, so the latched
                // corners and pending times from earlier frames are kept.
                if (angleTL >= VIP_CORNER_ANGLE_MIN && angleTL <= VIP_CORNER_ANGLE_MAX
                        && angleTR >= VIP_CORNER_ANGLE_MIN && angleTR <= VIP_CORNER_ANGLE_MAX
                        && angleBR >= VIP_CORNER_ANGLE_MIN && angleBR <= VIP_CORNER_ANGLE_MAX
                        && angleBL >= VIP_CORNER_ANGLE_MIN && angleBL <= VIP_CORNER_ANGLE_MAX) {
                    mTimeDeferredDisable = timeCurrent + 1000;

                    // The snap time is set only on the first good frame after a reset, so later
                    // good frames don't push it back.
                    if (mCameraMode == 0) {                                             // ready to auto snap
                        if (mTimeDeferredTakePicture == -1) {                           // set snap time
                            mTimeDeferredTakePicture = mTimeDeferredDisable;
                        }
                    }
                    mLastKnownPointTL.x = mPointTL.x;
                    mLastKnownPointTL.y = mPointTL.y;
                    mLastKnownPointTR.x = mPointTR.x;
                    mLastKnownPointTR.y = mPointTR.y;
                    mLastKnownPointBL.x = mPointBL.x;
                    mLastKnownPointBL.y = mPointBL.y;
                    mLastKnownPointBR.x = mPointBR.x;
                    mLastKnownPointBR.y = mPointBR.y;
                }
            }
            else {
                // Reached when fewer than four corners are placed: the latched corners keep being
                // drawn until one second after the last good frame, and with no hold pending (-1)
                // they are cleared at once.
                if (timeCurrent >= mTimeDeferredDisable) {                         // too long after last good det
                    mLastKnownPointTL.x = mLastKnownPointTL.y = 0;
                    mLastKnownPointTR.x = mLastKnownPointTR.y = 0;
                    mLastKnownPointBL.x = mLastKnownPointBL.y = 0;
                    mLastKnownPointBR.x = mLastKnownPointBR.y = 0;

                    mTimeDeferredDisable = -1;
                    mTimeDeferredTakePicture = -1;

                    // Returning skips the corner drawing, the snap check and the viewport border,
                    // so this frame shows only the letterboxes.
                    return;
                }
            }

            // draw corners
            if (mLastKnownPointTL.x != 0 && mLastKnownPointTL.y != 0) {
                // display action button - auto and manual mode
                if (mActionText.length() > 0) {
                    mPaint.setStyle(Paint.Style.FILL);                             // text color
                    mPaint.setColor(mColorText);
                    // setColor resets alpha, so the 224 alpha must come after it.
                    mPaint.setAlpha(224);                                           // semi-transparent, after setColor
                    mPaint.setAntiAlias(true);
                    mPaint.setTypeface(mTypeFaceHelvetica);
                    mPaint.setTextAlign(Paint.Align.CENTER);
                    mPaint.setTextSize(mTextSizeAction);
                    // This shadow stays on the paint through the corner fill and stroke below and
                    // is cleared only before the border.
                    mPaint.setShadowLayer(MainActivity.mScreenDensity * 4, 1.0f, -1.0f, mColorShadow);
                    canvas.drawText(mActionText, (float) mWidth / 2f, mActionButtonY, mPaint);

                    if (mBitmapAction != null) {
                        canvas.drawBitmap(mBitmapAction, (float) mWidth / 2f - mBitmapAction.getWidth() / 2f, (float) mHeight / 2f - mBitmapAction.getHeight() - mActionTextPadding, mPaint);
                    }
                }

                // corner rect fill
                mPaint.setColor(mColorCornerFill);
                mPaint.setStyle(Paint.Style.FILL);
                mPathGrid.reset();
                mPathGrid.moveTo(mLastKnownPointTL.x, mLastKnownPointTL.y);
                mPathGrid.lineTo(mLastKnownPointTR.x, mLastKnownPointTR.y);
                mPathGrid.lineTo(mLastKnownPointBR.x, mLastKnownPointBR.y);
                mPathGrid.lineTo(mLastKnownPointBL.x, mLastKnownPointBL.y);
                mPathGrid.lineTo(mLastKnownPointTL.x, mLastKnownPointTL.y);
                mPathGrid.close();

                // The clip is never restored in this method, so the corner stroke and the viewport
                // border drawn later are also limited to outside the quadrilateral.
                canvas.clipPath(mPathGrid, Region.Op.DIFFERENCE);           // fill everything other than grid
                // Under the clip, filling the viewport rectangle shades only the viewport area
                // outside the detected document.
                canvas.drawPath(mPathViewport, mPaint);                     // fill path viewport with color

                // corner rect stroke
                mPaint.setColor(mColorCornerStroke);
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(mStrokeWidthCorners);

                // Strokes are centred on the path, so moving each corner outward by half the
                // stroke width puts the stroke's inner edge on the quadrilateral's edge for an
                // axis-aligned shape, and the clip leaves it all visible; an 18 px stroke gets a 9
                // px offset.
                float offsetCorner = mStrokeWidthCorners / 2.0f;

                mPathGrid.reset();
                mPathGrid.moveTo(mLastKnownPointTL.x - offsetCorner, mLastKnownPointTL.y - offsetCorner);
                mPathGrid.lineTo(mLastKnownPointTR.x + offsetCorner, mLastKnownPointTR.y - offsetCorner);
                mPathGrid.lineTo(mLastKnownPointBR.x + offsetCorner, mLastKnownPointBR.y + offsetCorner);
                mPathGrid.lineTo(mLastKnownPointBL.x - offsetCorner, mLastKnownPointBL.y + offsetCorner);
                mPathGrid.lineTo(mLastKnownPointTL.x - offsetCorner, mLastKnownPointTL.y - offsetCorner);
                mPathGrid.close();

                canvas.drawPath(mPathGrid, mPaint);
            }

            // time to autosnap picture
            if (mTimeDeferredTakePicture > 0) {
                // Fires once the snap time has passed, but only if this frame still has four
                // placed corners and the mode is auto; the angles are not checked again here. It
                // passes null where the tap path passes the MotionEvent.
                if (timeCurrent > mTimeDeferredTakePicture) {
                    if (cutoutCount == 4) {
                        if (mCameraMode == 0) {
                            mCameraActivity.onTakePicture(null, mCameraMode);
                        }
                    }
                }
            }
        }

        // draw viewport rect
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mColorBorder);                                // border color
        mPaint.setStrokeWidth(mStrokeWidthBorder);
        // The shadow is cleared so it stays off the border.
        mPaint.clearShadowLayer();

        // outer viewport
        mPathGrid.reset();
        mPathGrid.moveTo(mLeft, mTop);
        mPathGrid.lineTo(mRight, mTop);
        mPathGrid.lineTo(mRight, mBottom);
        mPathGrid.lineTo(mLeft, mBottom);
        mPathGrid.lineTo(mLeft, mTop);
        mPathGrid.close();

        canvas.drawPath(mPathGrid, mPaint);                            // draw outer

        super.onDraw(canvas);
    }

    /**
     * get corner angle
     * @param A origin
     * @param B endpoint
     * @param C endpoint
     * @return degrees
     */
    private static double onGetAngle(Point A, Point B, Point C) {
        // Gives the angle at A between rays AB and AC as acos(dot / (|AB| |AC|)) in degrees: for A
        // (0,0), B (10,0), C (0,5) the dot product is 0 and the result is 90. If B or C equals A,
        // a length is 0, the result is NaN, and every range test in onDraw fails.
        double AB = Math.hypot(B.x-A.x, B.y-A.y);
        double AC = Math.hypot(C.x-A.x, C.y-A.y);

        return(Math.acos(((B.x-A.x) * (C.x-A.x) + (B.y-A.y) * (C.y-A.y)) / (AB*AC)) * (180.0 / Math.PI));
    }
}
