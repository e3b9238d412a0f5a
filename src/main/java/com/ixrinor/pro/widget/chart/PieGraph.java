package com.ixrinor.pro.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A ring chart: each slice takes the share of 360 degrees that its value has of the sum, in the
 * order the slices were added, starting at the top.
 */
public class PieGraph extends View {

    private static final float START_ANGLE = -90;

    private final List<PieSlice> slices = new ArrayList<PieSlice>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieGraph(Context context) {
        super(context);
    }

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSlice(PieSlice slice) {
        slices.add(slice);
        postInvalidate();
    }

    public void removeSlices() {
        slices.clear();
        postInvalidate();
    }

    /** the sweep of each slice in degrees */
    float[] getSweepAngles() {
        float total = 0;
        for (PieSlice slice : slices) {
            total += slice.getValue();
        }
        float[] sweeps = new float[slices.size()];
        for (int i = 0; i < sweeps.length; i++) {
            sweeps[i] = total == 0 ? 0 : slices.get(i).getValue() / total * 360f;
        }
        return sweeps;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float thickness = size / 5;
        float left = (getWidth() - size) / 2 + thickness / 2;
        float top = (getHeight() - size) / 2 + thickness / 2;
        RectF oval = new RectF(left, top, left + size - thickness, top + size - thickness);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thickness);
        float[] sweeps = getSweepAngles();
        float angle = START_ANGLE;
        for (int i = 0; i < sweeps.length; i++) {
            paint.setColor(slices.get(i).getColor());
            canvas.drawArc(oval, angle, sweeps[i], false, paint);
            angle += sweeps[i];
        }
    }
}
