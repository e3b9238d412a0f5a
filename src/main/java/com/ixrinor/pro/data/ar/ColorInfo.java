/*
 * Immutable pair of ARGB color ints, one for text and one for background. DEFAULT is the fallback
 * pair when a group has no entry in the table.
 */
package com.ixrinor.pro.data.ar;

public class ColorInfo {
    public static final ColorInfo DEFAULT = new ColorInfo(0xFFFFFFFF, 0xFF000000);
    private final int mTextColor;
    private final int mBackgroundColor;

    public ColorInfo(int textColor, int backgroundColor) {
        mTextColor = textColor;
        mBackgroundColor = backgroundColor;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }
}
