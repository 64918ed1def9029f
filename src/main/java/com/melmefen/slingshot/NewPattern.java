package com.melmefen.slingshot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melmefen.slingshot.controller.command.manager.SendRgbAnimation;
import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.graphics.MyPatternView;
import com.melmefen.slingshot.helper.PatternColorPalettes;
import com.melmefen.slingshot.helper.WavePatternHolder;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.style.PatternPicker;
import com.melmefen.slingshot.tabs.Pattern;
import com.melmefen.slingshot.util.BasicPattern;
import com.melmefen.slingshot.util.WaveType;

import java.util.ArrayList;
import java.util.List;

/**
 * Pattern editor opened from the Theme tab. "Action" = ACTION_NEW makes a new pattern, ACTION_EDIT
 * loads "WavePatternId". The user sets a title, the base animation (PatternPicker over the base
 * pattern names), speed, brightness and the colours, with a live preview. Save stores the pattern
 * and sends "PatternSave" so the Theme list reloads; an edit also returns result 111 with
 * "UpdatedPatternId", and when the pattern is live on zones (IS_CURRENT_ANIMATION) the saved
 * pattern is sent to AppGlobal.patternZoneMarkers. SmartSensorPattern reuses this screen.
 */
public class NewPattern extends Activity implements View.OnClickListener {
    public static final int ACTION_NEW = 1;
    public static final int ACTION_EDIT = 2;
    public static final String IS_CURRENT_ANIMATION = "IsCurrentAnimation";
    public static final int RESULT_PATTERN_UPDATED = 111;

    // Speed and brightness are 0..1 on the pattern and 0..100 on the bars.
    private static final int BAR_STEPS = 100;
    // Palette entries made here are not placed on a colour wheel.
    private static final PointF NO_WHEEL_LOCATION = new PointF(999, 999);

    MelmeFenDBAdapter db;
    WavePatternHolder pattern;
    int action = ACTION_NEW;
    boolean isCurrentAnimation = false;
    List<String> baseNames = new ArrayList<String>();

    TextView heading, cancel, save, addColor;
    LinearLayout titleLayout, colorLayout;
    EditText title;
    PatternPicker basePicker;
    SeekBar speedBar, brightnessBar, hueBar, saturationBar;
    View colorSample;
    MyPatternView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_pattern);
        heading = (TextView) findViewById(R.id.newpattern_heading);
        cancel = (TextView) findViewById(R.id.newpattern_cancel);
        save = (TextView) findViewById(R.id.newpattern_save);
        addColor = (TextView) findViewById(R.id.newpattern_add_color);
        titleLayout = (LinearLayout) findViewById(R.id.newpattern_title_layout);
        colorLayout = (LinearLayout) findViewById(R.id.newpattern_colors);
        title = (EditText) findViewById(R.id.newpattern_title);
        basePicker = (PatternPicker) findViewById(R.id.newpattern_base);
        speedBar = (SeekBar) findViewById(R.id.newpattern_speed);
        brightnessBar = (SeekBar) findViewById(R.id.newpattern_brightness);
        hueBar = (SeekBar) findViewById(R.id.newpattern_hue);
        saturationBar = (SeekBar) findViewById(R.id.newpattern_saturation);
        colorSample = findViewById(R.id.newpattern_sample);
        preview = (MyPatternView) findViewById(R.id.newpattern_preview);

        db = new MelmeFenDBAdapter(this);
        // The preview needs the base patterns, even when the Theme tab never ran.
        BasicPattern.ensureBasicPatterns();
        baseNames.addAll(BasicPattern.getBasePatternNames());

        pattern = loadPattern(getIntent());
        if (pattern == null || baseNames.isEmpty()) {
            cancelPattern();
            return;
        }
        if (pattern.getColorPalettes() == null) pattern.setColorPalettes(new ArrayList<PatternColorPalettes>());
        showPattern();

        cancel.setOnClickListener(this);
        save.setOnClickListener(this);
        addColor.setOnClickListener(this);
    }

    /**
     * The pattern to edit: the stored one for ACTION_EDIT (null if it is gone), otherwise a new one
     * at half speed and full brightness on the first base animation.
     */
    protected WavePatternHolder loadPattern(Intent intent) {
        action = intent != null ? intent.getIntExtra("Action", ACTION_NEW) : ACTION_NEW;
        if (action == ACTION_EDIT) {
            // Pattern sets AppGlobal.patternZoneMarkers only when the pattern is in use, so the
            // list can be stale: this flag says whether it applies.
            isCurrentAnimation = intent.getBooleanExtra(IS_CURRENT_ANIMATION, false);
            heading.setText(R.string.newpattern_edit_heading);
            return db.getWavePatternItem(intent.getIntExtra("WavePatternId", 0));
        }
        heading.setText(R.string.newpattern_new_heading);
        WavePatternHolder holder = new WavePatternHolder();
        holder.setTitle("");
        if (!baseNames.isEmpty()) setBaseName(holder, baseNames.get(0));
        holder.setSpeed(0.5f);
        holder.setBrightness(1f);
        holder.setColorPalettes(new ArrayList<PatternColorPalettes>());
        return holder;
    }

    private void showPattern() {
        title.setText(pattern.getTitle());

        int baseIndex = baseNames.indexOf(pattern.getBaseName());
        if (baseIndex < 0) {
            baseIndex = 0;
            setBaseName(pattern, baseNames.get(0));
        }
        basePicker.setDisplayedValues(null);
        basePicker.setMinValue(0);
        basePicker.setMaxValue(baseNames.size() - 1);
        basePicker.setDisplayedValues(baseNames.toArray(new String[baseNames.size()]));
        basePicker.setWrapSelectorWheel(false);
        basePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        basePicker.setValue(baseIndex);
        basePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                setBaseName(pattern, baseNames.get(newVal));
                preview.setBasePattern(pattern);
            }
        });

        speedBar.setMax(BAR_STEPS);
        speedBar.setProgress(toBar(pattern.getSpeed()));
        speedBar.setOnSeekBarChangeListener(new BarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pattern.setSpeed((float) progress / BAR_STEPS);
                preview.setBasePattern(pattern);
            }
        });
        brightnessBar.setMax(BAR_STEPS);
        brightnessBar.setProgress(toBar(pattern.getBrightness()));
        brightnessBar.setOnSeekBarChangeListener(new BarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pattern.setBrightness((float) progress / BAR_STEPS);
                preview.setBasePattern(pattern);
            }
        });

        BarListener sampleListener = new BarListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                colorSample.setBackground(colorDrawable(getSelectedColor()));
            }
        };
        hueBar.setOnSeekBarChangeListener(sampleListener);
        saturationBar.setOnSeekBarChangeListener(sampleListener);
        colorSample.setBackground(colorDrawable(getSelectedColor()));

        showColors();
        preview.setBasePattern(pattern);
    }

    private static int toBar(float value) {
        return Math.round(Math.max(0f, Math.min(1f, value)) * BAR_STEPS);
    }

    private static void setBaseName(WavePatternHolder holder, String baseName) {
        holder.setBaseName(baseName);
        holder.setBasePatternUI(WaveType.getBasePattern(baseName));
    }

    /**
     * The colour set on the hue and saturation bars. Its brightness comes from the pattern's frames
     * and brightness when it plays, so only hue and saturation are chosen here.
     */
    int getSelectedColor() {
        return Color.HSVToColor(new float[]{hueBar.getProgress(), (float) saturationBar.getProgress() / saturationBar.getMax(), 1f});
    }

    private void addSelectedColor() {
        PatternColorPalettes palette = new PatternColorPalettes();
        palette.setColor(getSelectedColor());
        palette.setLocation(new PointF(NO_WHEEL_LOCATION.x, NO_WHEEL_LOCATION.y));
        palette.setPaletteType("Wave");
        pattern.getColorPalettes().add(palette);
        showColors();
        preview.setBasePattern(pattern);
    }

    /**
     * One round chip per colour, in play order; tapping a chip removes that colour.
     */
    private void showColors() {
        colorLayout.removeAllViews();
        int size = AppGlobal.dpToPx(this, 32);
        int margin = AppGlobal.dpToPx(this, 8);
        List<PatternColorPalettes> palettes = pattern.getColorPalettes();
        for (int i = 0; i < palettes.size(); i++) {
            View chip = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(0, 0, margin, 0);
            chip.setLayoutParams(params);
            chip.setBackground(colorDrawable(palettes.get(i).getColor()));
            chip.setTag(palettes.get(i));
            chip.setContentDescription(getString(R.string.newpattern_remove_color));
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pattern.getColorPalettes().remove(v.getTag());
                    showColors();
                    preview.setBasePattern(pattern);
                }
            });
            colorLayout.addView(chip);
        }
    }

    private static GradientDrawable colorDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        drawable.setStroke(2, Color.WHITE);
        return drawable;
    }

    /**
     * A new pattern needs a title; the smart-sensor editor keeps the zone's title.
     */
    protected boolean validatePattern() {
        if (title.getText().toString().trim().equals("")) {
            Toast.makeText(this, R.string.newpattern_enter_title, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    protected void savePattern() {
        pattern.setTitle(title.getText().toString().trim());
        if (action == ACTION_EDIT) {
            db.updateWavePattern(pattern);
            if (isCurrentAnimation) sendToLiveZones(new WavePatternHolder(pattern));
            setResult(RESULT_PATTERN_UPDATED, new Intent().putExtra("UpdatedPatternId", pattern.getId()));
        } else {
            db.addWavePattern(pattern);
        }
        sendBroadcast(new Intent(Pattern.PATTERN_SAVE));
        finish();
    }

    protected void cancelPattern() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * The zones playing the edited pattern get it again (the sender queues the writes on its own
     * thread).
     */
    private void sendToLiveZones(WavePatternHolder updated) {
        if (AppGlobal.patternZoneMarkers == null || AppGlobal.patternZoneMarkers.isEmpty()) return;
        new SendRgbAnimation().setRgbAnimation(new ArrayList<WheelMarker>(AppGlobal.patternZoneMarkers), updated);
    }

    @Override
    public void onBackPressed() {
        cancelPattern();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.newpattern_cancel:
                cancelPattern();
                break;
            case R.id.newpattern_save:
                if (validatePattern()) savePattern();
                break;
            case R.id.newpattern_add_color:
                addSelectedColor();
                break;
        }
    }

    /**
     * Seek bar listener that only reacts to progress changes.
     */
    abstract static class BarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
