/*
 * An image view with a fixed wide aspect ratio that, while it has no drawable, draws its content
 * description at the bottom left and a half-transparent camera icon at the bottom right. Clicks
 * are ignored until setTapHandler supplies a handler. Each enabled click sends message 0 and turns
 * taps off again, so one click is delivered per setTapHandler call.
 */
package com.alvetec.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.jalretia.MainActivity;
import com.jalretia.R;

public class ThumbnailImageView extends AppCompatImageView {
    private Paint mPaint;                               // paint
    private Bitmap mBitmapAction;                       // action

    private int mTextSizeAction;                        // text
    private float mMargin;                              // margin
    private int mColorText;                             // color text
    private int mColorShadow;                           // color shadow
    private Typeface mTypeFaceRoboto;                   // roboto
    // tap enabled boolean
    private boolean tapEnabled;
    private Handler handlerTapImage;

    public ThumbnailImageView(Context context) {
        super(context);
        init(context);
    }

    public ThumbnailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ThumbnailImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        tapEnabled = false;
        handlerTapImage = null;

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tapEnabled) {
                    return;
                }

                // With a null handler the click does nothing and taps stay enabled.
                if (handlerTapImage != null) {
                    // Disabling before sending means further clicks are dropped until
                    // setTapHandler is called again.
                    tapEnabled = false;
                    handlerTapImage.sendEmptyMessage(0);
                }
            }
        });

        mBitmapAction = BitmapFactory.decodeResource(context.getResources(), R.drawable.camera);
        mColorText = ContextCompat.getColor(context, R.color.medium);
        mColorShadow = ContextCompat.getColor(context, R.color.secondaryInverse); // shadow color
        mTextSizeAction = (int)context.getResources().getDimension(R.dimen.fontHeadline);       // text size
    }
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int iWidth = MeasureSpec.getSize(widthMeasureSpec);
        int iHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Width wins: a 320 px width gives a 140 px height (0.4375 of it). With no width, a 100 px
        // height gives a 220 px width.
        if (iWidth > 0) {
            setMeasuredDimension(iWidth, (int) (iWidth * 0.4375f));
        }
        else if (iHeight > 0) {
            setMeasuredDimension((int)((float)iHeight * 2.2f), iHeight);
        }
        else {
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The paint, typeface and density-scaled margin are made once on the first draw.
        if (mPaint == null) {
            mPaint = new Paint();                                               // paint style
            mTypeFaceRoboto = Typeface.create("Roboto", Typeface.NORMAL);      // typeface style
            mMargin = 4.0f * MainActivity.mScreenDensity;                      // margin
        }

        // The label and icon are drawn only while no image is set; the content description must
        // then be non-null, or toString throws.
        if (getDrawable() == null) {
// text
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mColorText);                                     // text color
            mPaint.setAntiAlias(true);
            mPaint.setTypeface(mTypeFaceRoboto);
            mPaint.setTextAlign(Paint.Align.LEFT);
            mPaint.setTextSize(mTextSizeAction);
            mPaint.setShadowLayer(4.0f * MainActivity.mScreenDensity, 0.0f, 0.0f, mColorShadow);

            // The icon's bottom sits one margin above the view's bottom, and the baseline is
            // raised by half the difference between icon height and text size so the text lines up
            // with it; a 96 px icon and 48 px text raise it 24 px.
            canvas.drawText(getContentDescription().toString(), mMargin, getHeight() - mMargin - ((float) mBitmapAction.getHeight() - mTextSizeAction) / 2.0f, mPaint);

            // This alpha affects only the icon, and setColor resets it on the next draw; the
            // text's shadow layer is still on the paint here.
            mPaint.setAlpha(127);                                           // semi-transparent
            canvas.drawBitmap(mBitmapAction, getWidth() - mBitmapAction.getWidth() - mMargin, getHeight() - mBitmapAction.getHeight() - mMargin, mPaint);
        }
    }

    /**
     * Turns taps on: the next click sends the handler message 0.
     */
    protected void setTapHandler(Handler handlerImage) {
        handlerTapImage = handlerImage;
        tapEnabled = true;
    }
}
