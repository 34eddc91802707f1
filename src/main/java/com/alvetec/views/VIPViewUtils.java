/*
 * Static helpers for activities and views: hiding the soft keyboard, reading display size, holding
 * and releasing screen orientation, tinting drawables, and running short rotate and scale
 * animations. The methods share no state, and each works only on the activity, context or view
 * passed in. unlockOrientation replaces whatever orientation request lockOrientation made, so the
 * two calls act as a pair.
 */
package com.alvetec.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.jalretia.MainActivity;

public final class VIPViewUtils {

    public static void hideKeyboard(final Activity activity) {
        // Uses the focused view's window token; with nothing focused there is no token to close
        // the keyboard against, and the call does nothing.
        final View view = activity.getCurrentFocus();
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if(imm==null) return;
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    public static void hideKeyboard(final Activity activity, final View view) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Skips the call when no input method is active, so a keyboard that is already closed is
        // left alone.
        if(imm == null || !imm.isActive())
            return;
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static int getWindowWidth(Activity mActivity) {
        final Display display = mActivity.getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        // getSize reports pixels with the areas taken by system decorations left out, and it
        // follows the current rotation.
        display.getSize(size);
        return size.x;
    }

    public static int getWindowHeight(Activity mActivity) {
        final Display display = mActivity.getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    @SuppressLint("InlinedApi")
    public static void lockOrientation(Activity activity) {
        try {
            // Maps the current orientation to its sensor variant, so the device may still flip 180
            // degrees but cannot switch between portrait and landscape; an undefined orientation
            // matches neither case and leaves the request unchanged.
            final int displayOrientation = activity.getResources().getConfiguration().orientation;
            switch(displayOrientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        } catch(Exception ex) {
            // Any failure is printed and swallowed, leaving the requested orientation as it was.
            ex.printStackTrace();
        }
    }

    @SuppressLint("InlinedApi")
    public static void unlockOrientation(Activity activity) {
        try {
            final Context appContext = MainActivity.getAppContext();
            final PackageManager pm = appContext.getPackageManager();
            final String packageName = appContext.getPackageName();
            // Applies the screenOrientation declared for AccountsActivity in this package's
            // manifest, not the calling activity's own setting; if that component is not found,
            // the exception is printed and the earlier lock stays in force.
            final ActivityInfo ai = pm.getActivityInfo(new ComponentName(packageName,"com.alvetec.activities.AccountsActivity"), PackageManager.GET_META_DATA);
            activity.setRequestedOrientation(ai.screenOrientation);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public static Drawable getTintedDrawable(Context context, int resourceId, int colorResourceId) {
        // mutate gives this drawable its own state, so the filter does not recolour other
        // drawables loaded from the same resource; SRC_IN keeps the image's alpha shape and fills
        // it with the given colour.
        final Drawable drawable = ContextCompat.getDrawable(context, resourceId).mutate();
        drawable.setColorFilter(new PorterDuffColorFilter(
                ContextCompat.getColor(context, colorResourceId),
                PorterDuff.Mode.SRC_IN));
        return drawable;
    }

    public static void setImageButtonEnabled(Context context, ImageButton imageButton, boolean isEnabled, int drawableId) {
        imageButton.setEnabled(isEnabled);
        final Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if(isEnabled)
            imageButton.setImageDrawable(drawable);
        else {
            // Only the disabled branch mutates and tints with light grey; the enabled branch sets
            // the drawable exactly as loaded.
            final Drawable greyed = drawable.mutate();
            greyed.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
            imageButton.setImageDrawable(greyed);
        }
    }

    public static void rotateAnimation(ImageView imageView, float angle) {
        // Pivots at half the width and half the height, so it rotates about the centre; a view
        // animation changes only drawing, and without fill-after the image returns to its start
        // pose when the 400 ms run ends.
        final RotateAnimation ra = new RotateAnimation(0, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setDuration(400);
        ra.setInterpolator(new AccelerateDecelerateInterpolator());
        imageView.startAnimation(ra);
    }

    public static void scaleAndRotateAnimation(ImageView imageView, float sc0, float sc1) {
        final AnimatorSet as = new AnimatorSet();
        // Property animators change the view's real rotation, scale and alpha, so the view ends at
        // scale sc1 and full opacity; rotation ends at 360, which looks the same as 0, and alpha
        // always starts from fully transparent.
        as.playTogether(ObjectAnimator.ofFloat(imageView, "rotation", 0f, 360f),
                        ObjectAnimator.ofFloat(imageView, "scaleX", sc0, sc1),
                        ObjectAnimator.ofFloat(imageView, "scaleY", sc0, sc1),
                        ObjectAnimator.ofFloat(imageView, "alpha", 0.0f, 1.0f)
                );
        as.setDuration(400);
        as.start();
    }

}
