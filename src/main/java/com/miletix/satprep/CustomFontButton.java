/*
 * A button that reads a customFont attribute from its XML and applies the typeface App.getTypeface
 * returns for that name. The one-argument constructor has no attributes, so it keeps the default
 * face.
 */
package com.miletix.satprep;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomFontButton extends Button {

    public CustomFontButton(Context context) {
        super(context);
    }

    public CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setCustomFont(attrs);
    }

    public CustomFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setCustomFont(attrs);
    }

    private void setCustomFont(AttributeSet attrs) {
        Context context = App.getContext();
        // The array is recycled right after reading.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        String customFont = typedArray.getString(R.styleable.CustomFont_customFont);
        typedArray.recycle();
        setCustomFont(customFont);
    }

    /**
     * Null or empty names leave the current typeface unchanged, so an unset attribute can be
     * passed straight through.
     */
    public void setCustomFont(String customFont) {
    	if (customFont != null && customFont.length() > 0) {
    		setTypeface(App.getTypeface(customFont));
    	}
    }
}
