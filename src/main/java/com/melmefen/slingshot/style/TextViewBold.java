package com.melmefen.slingshot.style;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melmefen.slingshot.AppGlobal;

/**
 * A TextView in the app's bold font (AppGlobal.textFontBold). Usable from XML and from code with
 * null attributes.
 */
public class TextViewBold extends TextView {

    public TextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTypeface(Typeface.createFromAsset(context.getAssets(), AppGlobal.textFontBold));
    }
}
