/*
 * Shows an animated instruction screen before one side of a deposit item is captured, with the
 * side chosen by a boolean Intent extra. onCreate reads the extra, then picks the title, the
 * content description and either one frame (front) or three frames (back), and builds a
 * cross-fading AnimationDrawable that onResume starts and onPause stops. A checkbox writes the
 * matching show-instruction preference in inverted form. Continue returns result code 1, while
 * Back or Up leave RESULT_CANCELED.
 */
package com.alvetec.activities;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.jalretia.R;
import com.alvetec.AlvetecConstants;

public class CameraInstructionActivity extends AppCompatActivity {

    /**
     * Set once from the Intent in onCreate; the title, frames, description and preference key all
     * branch on it.
     */
    private boolean mIsFront;
    /**
     * Created in onCreate, so onResume and onPause can rely on it being non-null.
     */
    private AnimationDrawable mCrossFader;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The side is read before layout because everything below depends on it; a missing extra
        // reads as false and gives the back-side screen.
        Bundle extras = getIntent().getExtras();
        mIsFront = extras.getBoolean(AlvetecConstants.VIP_INTENT_EXTRA_DEPOSIT_ISFRONT);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_instruction);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        {
            String title = getResources().getString(mIsFront ? R.string.deposit_instruction_front_titlev8 : R.string.deposit_instruction_back_titlev8);
            setTitle(title);
        }

        BitmapDrawable[] bitmaps;

        // The front shows one still frame, while the back cycles through three frames.
        if (mIsFront) {
            bitmaps = new BitmapDrawable[]{
                    (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.ckinstructfront, null)
            };
        } else {
            bitmaps = new BitmapDrawable[]{
                    (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.ckinstructback, null),
                    (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.ckinstructback2, null),
                    (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.ckinstructback3, null),
            };
        }

        mCrossFader = new AnimationDrawable();
        for (BitmapDrawable b : bitmaps) {
            // Each frame stays 2500 ms, so the three back frames take 7500 ms per cycle before the
            // animation repeats.
            mCrossFader.addFrame(b, 2500);
        }
        // A 400 ms fade on entry and on exit blends each frame into the next instead of cutting
        // between them.
        mCrossFader.setEnterFadeDuration(400);
        mCrossFader.setExitFadeDuration(400);

        RelativeLayout parentLayout = findViewById(R.id.layoutView);
        ImageView view = parentLayout.findViewById(R.id.imageInstruction);
        {
            String desc = getResources().getString(mIsFront ? R.string.deposit_ckinstruct_frontv8 : R.string.deposit_ckinstruct_backv8);
            view.setContentDescription(desc);
        }
        view.setImageDrawable(mCrossFader);

        CheckBox check = parentLayout.findViewById(R.id.checkDoNotShow);

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference stores "show" and defaults to true, while the box means "do not show", so
        // on first launch the box is unchecked.
        check.setChecked(!sharedPrefs.getBoolean(mIsFront ? AlvetecConstants.VIP_PREFERENCE_DEPOSIT_SHOW_FRONT_INSTRUCTION : AlvetecConstants.VIP_PREFERENCE_DEPOSIT_SHOW_BACK_INSTRUCTION, true));
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // Writing !isChecked keeps the inversion used when the box was initialised;
                // apply() saves in the background without blocking the UI thread.
                editor.putBoolean(mIsFront ? AlvetecConstants.VIP_PREFERENCE_DEPOSIT_SHOW_FRONT_INSTRUCTION : AlvetecConstants.VIP_PREFERENCE_DEPOSIT_SHOW_BACK_INSTRUCTION, !isChecked);
                editor.apply();
            }
        });

        Button buttonContinue = parentLayout.findViewById(R.id.buttonContinue);
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Result code 1 equals RESULT_FIRST_USER, not RESULT_OK (-1), so the caller has to
                // test for 1 to know that Continue was pressed.
                setResult(1);
                finish();
            }
        });

        // RESULT_CANCELED is the default, returned when the user leaves by Back or Up without
        // pressing Continue.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The animation only runs while the screen is in the foreground; onPause stops it again.
        mCrossFader.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCrossFader.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated, so the toolbar shows only the Up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up closes the screen and leaves the RESULT_CANCELED that onCreate set, the same as Back
        // does.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
