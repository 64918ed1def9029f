/*
 * Styles every EditText child added to this NumberPicker, such as its text field, with white text
 * and the Arboria-Light font from assets.
 */
package com.melmefen.slingshot.style;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class PatternPicker extends NumberPicker {

    /**
     * Null until addView(child, params) loads it; the other addView overloads apply whatever it
     * holds at that moment.
     */
    private Typeface tfs;

    public PatternPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child) {
        super.addView(child);
        updateView(child);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        updateView(child);
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);

        // Loaded before updateView so the child added through this overload gets the font.
        tfs = Typeface.createFromAsset(getContext().getAssets(), "fonts/Arboria-Light.otf");

        updateView(child);
    }

    private void updateView(View view) {
        if (view instanceof EditText) {
            EditText et = (EditText) view;
            et.setTypeface(tfs);
            et.setTextColor(Color.WHITE);
        }
    }
}
