package com.drarorio.android.blu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for icon glyphs. GlobalMethods.setCSS skips the font of views of this class, so an
 * icon keeps its icon font when a style string sets font-family.
 */
public class ThemifyTextView extends TextView {
    public ThemifyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
