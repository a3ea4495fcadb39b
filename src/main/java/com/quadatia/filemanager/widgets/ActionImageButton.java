/*
 * Shows a font glyph as the image of a material-style image button. It reads the same attribute
 * set that ActionButton uses, loads the typeface through FontCache and installs a TextDrawable
 * when the view is inflated with attributes.
 */
package com.quadatia.filemanager.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.quadatia.filemanager.fonts.FontCache;
import com.quadatia.filemanager.noads.R;
import com.rey.material.widget.ImageButton;

public class ActionImageButton extends ImageButton {
    /**
     * With no attributes to read, this constructor leaves the image unset.
     */
    public ActionImageButton(Context context) {
        super(context);
    }

    public ActionImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public ActionImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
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

        // The typeface and drawable are built on every inflate with attributes, with no check of
        // the strings.
        Typeface iconFont = FontCache.getInstance().getTypeface(fontPath, getContext());
        // The drawable is a square of the icon size; with no size attribute the size is 0, so its
        // bounds are 0x0 and the fitted text size is 0.
        setImageDrawable(new TextDrawable(iconText, iconFont, textSize, color));
    }
}
