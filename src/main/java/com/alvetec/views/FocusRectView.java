/*
 * Draws a fixed-size focus reticle: a white outer ring, a thicker inner ring and a horizontal bar
 * across the centre, with a slight black shadow. init converts the dp constants to pixels and
 * works out the radii, onMeasure reports that size, and onDraw paints the shapes around the
 * centre.
 */
package com.alvetec.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.jalretia.MainActivity;

public class FocusRectView extends View {
    private static final int VIP_FOCUS_RECT_ALPHA = 242;
    private static final int VIP_FOCUS_RECT_ALPHA_INNER = 255;
    private static final float VIP_FOCUS_RECT_STROKE_WIDTH = 2.0f;
    private static final float VIP_FOCUS_RECT_STROKE_WIDTH_INNER = 3.0f;

    /**
     * Public sizes in dp; multiplied by the screen density they give the pixel size the view
     * measures to.
     */
    public static final int VIP_FOCUS_RECT_WIDTH = 72;               // width
    public static final int VIP_FOCUS_RECT_HEIGHT = 72;              // height

    private int mWidth;                                 // width
    private int mHeight;                                // height

    private float mRadius;                              // radius
    private float mRadiusInner;                         // inner radius
    private float mStrokeWidth;                         // stroke width
    private float mStrokeWidthInner;                    // inner stroke width
    private Paint mPaint;                               // paint object
    private Path mPathLine;                             // path

    // draw focus rect
    public FocusRectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }
    // attribute set
    public FocusRectView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public FocusRectView(Context context) {
        super(context);

        init(context);
    }

    // init
    private void init(Context context)
    {
        // The size constants are in dp, not pixels. At density 2 the 72 dp view is 144 px.
        mWidth = (int)(VIP_FOCUS_RECT_WIDTH * MainActivity.mScreenDensity);
        mHeight = (int)(VIP_FOCUS_RECT_HEIGHT * MainActivity.mScreenDensity);

        mStrokeWidth = VIP_FOCUS_RECT_STROKE_WIDTH * MainActivity.mScreenDensity;
        mStrokeWidthInner = VIP_FOCUS_RECT_STROKE_WIDTH_INNER * MainActivity.mScreenDensity;

        // Subtracting the stroke keeps the centred stroke inside the view: at density 2 a 144 px
        // width and 4 px stroke give radius 70, whose outer edge reaches 72, half the width.
        mRadius = ((float)mWidth - mStrokeWidth) / 2.0f;
        // The inner ring uses a fifth of the width less its stroke: (144 - 6) / 5 = 27.6 px at
        // density 2.
        mRadiusInner = ((float)mWidth - mStrokeWidthInner) / 5.0f;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored; the size is always the scaled 72 by 72 dp.
        setMeasuredDimension(mWidth, mHeight);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // The paint and path are made once and reused; every property is set again below on each
        // draw.
        if (mPaint == null) {
            mPaint = new Paint();
            mPathLine = new Path();
        }

        mPaint.setShadowLayer(1.0f, 1.0f, -1.0f, 0xFF000000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(mStrokeWidth);
        // setColor resets alpha, so the alpha is set after it.
        mPaint.setAlpha(VIP_FOCUS_RECT_ALPHA);

        canvas.drawCircle((float)mWidth / 2.0f, (float)mHeight / 2.0f, mRadius, mPaint);

        mPaint.setStrokeWidth(mStrokeWidthInner);
        // The bar below is drawn with this same inner width and full alpha.
        mPaint.setAlpha(VIP_FOCUS_RECT_ALPHA_INNER);

        canvas.drawCircle((float)mWidth / 2.0f, (float)mHeight / 2.0f, mRadiusInner, mPaint);

        mPathLine.reset();
        // The bar stops one inner stroke width inside the inner ring on each side: 72 - 27.6 + 6 =
        // 50.4 to 93.6 px at density 2.
        mPathLine.moveTo((float)mWidth / 2.0f - mRadiusInner + mStrokeWidthInner, (float)mHeight / 2.0f);
        mPathLine.lineTo((float)mWidth / 2.0f + mRadiusInner - mStrokeWidthInner, (float)mHeight / 2.0f);

        canvas.drawPath(mPathLine, mPaint);

        super.onDraw(canvas);
    }
}
