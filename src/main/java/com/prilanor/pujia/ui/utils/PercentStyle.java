/*
 * All values are fixed at construction except the colour, which starts black and is the only one
 * settable afterwards; SquareProgressBar reads each value through its getter every time it draws
 * the text.
 */
package com.prilanor.pujia.ui.utils;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * How SquareProgressBar draws its percent text: alignment, size in px, percent sign and colour.
 */
public class PercentStyle {

    private Paint.Align mAlign;

    /**
     * The drawing code treats any value of zero or less as 4/10 of the view's height.
     */
    private float mTextSize;

    private boolean mPercentSign;

    private int mTextColor = Color.BLACK;

    public PercentStyle(Paint.Align align, float textSize, boolean percentSign) {
        mAlign = align;
        mTextSize = textSize;
        mPercentSign = percentSign;
    }

    public Paint.Align getAlign() {
        return mAlign;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public boolean isPercentSign() {
        return mPercentSign;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextColor(int textColor) {
        mTextColor = textColor;
    }
}
