package y4;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import d6.FilterGroup;

import welvenor.filter.camera.ImageviewActivity;
import welvenor.filter.camera.VideoActivity;

/**
 * One entry of the filter strip: makes the filter nodes and holds their adjustable strength.
 */
public abstract class FilterItem {
    protected final Context context;
    /**
     * 0 leaves a frame as it is, 1 applies the filter fully.
     */
    protected volatile float strength = 1f;

    protected FilterItem(Context context) {
        this.context = context;
    }

    public abstract String getName();

    public abstract FilterGroup createFilter(Context context);

    public FilterGroup getFilter() {
        return createFilter(context);
    }

    /**
     * Puts the strength into the panel as a slider; a change re-renders the editors' still
     * frames, while the camera renders each new frame anyway.
     */
    public void showSettings(LinearLayout panel, final Activity activity) {
        SeekBar slider = new SeekBar(activity);
        slider.setMax(100);
        slider.setProgress(Math.round(strength * 100));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                strength = progress / 100f;
                if (activity instanceof ImageviewActivity) {
                    ((ImageviewActivity) activity).redraw();
                } else if (activity instanceof VideoActivity) {
                    ((VideoActivity) activity).refreshPreview();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        panel.addView(slider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }
}
