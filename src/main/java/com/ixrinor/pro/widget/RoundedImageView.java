/*
 * An ImageView whose drawing is clipped to a rounded rectangle inset 7.5 pixels from each edge,
 * with 15-pixel corner radii.
 */
package com.ixrinor.pro.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

    public static float radius = 18.0f;

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path clipPath = new Path();
        int width = this.getWidth();
        int height = this.getHeight();
        // Example: for a 100 × 60 view, the clip spans 7.5 to 92.5 horizontally and 7.5 to 52.5
        // vertically.
        clipPath.addRoundRect(new RectF(7.5f, 7.5f, width - 7.5f, height - 7.5f), 15.0f, 15.0f, Path.Direction.CW);
        // Clipping before super.onDraw confines the drawn image to that shape.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
