/*
 * Gives a material-style button an optional icon drawn from a font glyph, set through XML
 * attributes. When the view is inflated, readAttributes takes the font path, icon text, color and
 * size, loads the typeface through FontCache and places a TextDrawable at the start of the text.
 */
package com.quadatia.filemanager.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.quadatia.filemanager.fonts.FontCache;
import com.quadatia.filemanager.noads.R;
import com.rey.material.widget.Button;

public class ActionButton extends Button {
    /**
     * Without an AttributeSet there is nothing to read, so a button built in code gets no icon.
     */
    public ActionButton(Context context) {
        super(context);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ActionButton);

        String fontPath = a.getString(R.styleable.ActionButton_actionFontPath);
        String iconText = a.getString(R.styleable.ActionButton_actionIconText);
        int color = a.getColor(R.styleable.ActionButton_actionIconColor, 0xff005500);
        float textSize = a.getDimension(R.styleable.ActionButton_actionIconSize, 0f);
        a.recycle();

        // The icon is added only when both the font path and the icon text are non-null and
        // non-empty; otherwise the button stays plain text.
        if (fontPath != null && iconText != null && !fontPath.isEmpty() && !iconText.isEmpty()) {
            Typeface iconFont = FontCache.getInstance().getTypeface(fontPath, getContext());

            // The drawable's bounds are already set to a square of the icon size, which
            // setCompoundDrawables uses as is.
            setCompoundDrawables(new TextDrawable(iconText, iconFont, textSize, color), null, null, null);
            setCompoundDrawablePadding(0);
        }

    }
}
