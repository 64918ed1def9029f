package com.melmefen.slingshot;

import android.app.Activity;
import android.content.Context;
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
import com.melmefen.slingshot.db.TablePatternColorPalette;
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
    // Palette entries made here (and in MusicMultiColorListDialog) are not placed on a colour wheel.
    private static final PointF NO_WHEEL_LOCATION = new PointF(999, 999);

    MelmeFenDBAdapter db;
    WavePatternHolder pattern;
    int action = ACTION_NEW;
    boolean isCurrentAnimation = false;
    final List<String> baseNames = BasicPattern.getBasePatternNames();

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

        pattern = loadPattern(getIntent());
        if (pattern == null) {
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
        action = intent.getIntExtra("Action", ACTION_NEW);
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
        setBaseName(holder, baseNames.get(0));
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
                colorSample.setBackground(swatch(pickedColor(hueBar, saturationBar)));
            }
        };
        hueBar.setOnSeekBarChangeListener(sampleListener);
        saturationBar.setOnSeekBarChangeListener(sampleListener);
        colorSample.setBackground(swatch(pickedColor(hueBar, saturationBar)));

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
     * The colour set on a hue bar (0..359) and a saturation bar. Its brightness comes from the
     * frames and brightness of what plays it, so only hue and saturation are chosen.
     */
    static int pickedColor(SeekBar hueBar, SeekBar saturationBar) {
        return Color.HSVToColor(new float[]{hueBar.getProgress(), (float) saturationBar.getProgress() / saturationBar.getMax(), 1f});
    }

    /** A palette colour of this type that has no place on a colour wheel. */
    static PatternColorPalettes unplacedColor(int color, String paletteType) {
        PatternColorPalettes palette = new PatternColorPalettes();
        palette.setColor(color);
        palette.setLocation(new PointF(NO_WHEEL_LOCATION.x, NO_WHEEL_LOCATION.y));
        palette.setPaletteType(paletteType);
        return palette;
    }

    static GradientDrawable swatch(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        drawable.setStroke(2, Color.WHITE);
        return drawable;
    }

    /**
     * One round chip per colour into the layout, in order; tapping a chip removes that colour,
     * shows the chips again and runs onRemoved, if any.
     */
    static void showColorChips(final LinearLayout layout, final List<PatternColorPalettes> palettes, final Runnable onRemoved) {
        Context context = layout.getContext();
        layout.removeAllViews();
        int size = AppGlobal.dpToPx(context, 32);
        for (final PatternColorPalettes palette : palettes) {
            View chip = new View(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(0, 0, AppGlobal.dpToPx(context, 8), 0);
            chip.setLayoutParams(params);
            chip.setBackground(swatch(palette.getColor()));
            chip.setContentDescription(context.getString(R.string.newpattern_remove_color));
            chip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    palettes.remove(palette);
                    showColorChips(layout, palettes, onRemoved);
                    if (onRemoved != null) onRemoved.run();
                }
            });
            layout.addView(chip);
        }
    }

    private void showColors() {
        showColorChips(colorLayout, pattern.getColorPalettes(), new Runnable() {
            @Override
            public void run() {
                preview.setBasePattern(pattern);
            }
        });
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
                pattern.getColorPalettes().add(unplacedColor(pickedColor(hueBar, saturationBar), TablePatternColorPalette.TYPE_WAVE));
                showColors();
                preview.setBasePattern(pattern);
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
