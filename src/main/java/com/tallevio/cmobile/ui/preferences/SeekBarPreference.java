/*
 * A preference row with a 0–100 seek bar and a sound icon that stores its level in default
 * SharedPreferences as a float fraction from 0.0 to 1.0 under the preference key. The constructor
 * reads the stored level into value, and onBindView sets the bar from it. The level is saved when
 * the user lifts the finger from the bar, and tapping the icon toggles between mute (0) and the
 * last nonzero progress kept in savedValue.
 */
package com.tallevio.cmobile.ui.preferences;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.tallevio.cmobile.R;

public class SeekBarPreference extends Preference {
    private float value;
    /**
     * Progress restored when unmuting; it starts at full volume (100) until the icon mutes a
     * nonzero level.
     */
    private int savedValue = 100;

    public SeekBarPreference(Context context, String preferenceName, float defaultValue) {
        super(context);
        // Read here, then kept equal to the stored value each time a new level is saved.
        value = PreferenceManager.getDefaultSharedPreferences(context).getFloat(preferenceName, defaultValue);
        setOrder(0);
        setLayoutResource(R.layout.seekbar_preference);
        setKey(preferenceName);
        setDefaultValue(defaultValue);
    }

    @Override
    public void onBindView(final View view) {
        super.onBindView(view);

        final SeekBar bar = (SeekBar) view.findViewById(R.id.seek_bar);
        final ImageView icon = (ImageView) view.findViewById(R.id.icon);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unmuting restores savedValue, for example 40 stored as 0.4f; muting remembers
                // the current progress and stores 0. The icon is refreshed through
                // onProgressChanged when setProgress moves the bar.
                int updateValue = 0;
                if(bar.getProgress() == 0) {
                    bar.setProgress(savedValue);
                    updateValue = savedValue;
                } else {
                    savedValue = bar.getProgress();
                    bar.setProgress(0);
                }
                value = updateValue / 100f;
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putFloat(getKey(), value).apply();
            }
        });
        // The icon shows muted only when the stored level is exactly 0.
        icon.setImageResource((value == 0) ? R.drawable.ic_sound_off : R.drawable.ic_sound_on);

        bar.setMax(100);
        // The fraction is scaled back to progress, so 0.75f becomes 75; the cast truncates, so
        // 0.759f also shows 75.
        bar.setProgress((int)(value * 100));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean b) {
                // The value here is the progress parameter, which shadows the field, so the icon
                // follows the thumb while dragging even though nothing is stored yet.
                icon.setImageResource((value == 0) ? R.drawable.ic_sound_off : R.drawable.ic_sound_on);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 60 is saved as 0.6f, keeping the field and the stored value equal.
                float updateValue = ((float) seekBar.getProgress()) / 100;
                value = updateValue;
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putFloat(getKey(), updateValue).apply();
                Log.d(SeekBarPreference.class.getSimpleName(), "Value of preference '" + getKey() + "' set to " + seekBar.getProgress() + "%");
            }
        });
    }
}
