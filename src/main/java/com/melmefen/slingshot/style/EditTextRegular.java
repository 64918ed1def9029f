/*
 * Styles an EditText inflated from XML with white text, the Arboria-Light font from the app's
 * assets and single-line input.
 */
package com.melmefen.slingshot.style;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextRegular extends EditText {

    public EditTextRegular(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTextColor(Color.parseColor("#FFFFFF"));
        // The font file is read from assets again for each new instance.
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Arboria-Light.otf"));

        setSingleLine(true);
    }
}
