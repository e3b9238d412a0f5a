package com.ixrinor.pro.widget.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws lines scaled so that all their points fill the view: the smallest x at the left edge, the
 * largest at the right, y from 0 (or the smallest negative value) at the bottom to the largest at
 * the top. The line chosen by setLineToFill is filled down to the bottom.
 */
public class LineGraph extends View {

    private static final float POINT_RADIUS = 4;

    private final List<Line> lines = new ArrayList<Line>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int lineToFill = -1;
    private int lineSpace = 0;
    private boolean showHorizontalGrid = false;

    public LineGraph(Context context) {
        super(context);
    }

    public LineGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addLine(Line line) {
        lines.add(line);
        postInvalidate();
    }

    public void removeAllLines() {
        lines.clear();
        postInvalidate();
    }

    public void setLineToFill(int index) {
        lineToFill = index;
        postInvalidate();
    }

    /** the padding kept free around the plot, in pixels */
    public void setLineSpace(int space) {
        lineSpace = space;
        postInvalidate();
    }

    public void showHorizontalGrid(boolean show) {
        showHorizontalGrid = show;
        postInvalidate();
    }

    float getMinX() {
        float min = Float.MAX_VALUE;
        for (Line line : lines) {
            for (LinePoint p : line.getPoints()) {
                min = Math.min(min, p.getX());
            }
        }
        return min == Float.MAX_VALUE ? 0 : min;
    }

    float getMaxX() {
        float max = -Float.MAX_VALUE;
        for (Line line : lines) {
            for (LinePoint p : line.getPoints()) {
                max = Math.max(max, p.getX());
            }
        }
        return max == -Float.MAX_VALUE ? 0 : max;
    }

    float getMinY() {
        float min = 0;
        for (Line line : lines) {
            for (LinePoint p : line.getPoints()) {
                min = Math.min(min, p.getY());
            }
        }
        return min;
    }

    float getMaxY() {
        float max = 0;
        for (Line line : lines) {
            for (LinePoint p : line.getPoints()) {
                max = Math.max(max, p.getY());
            }
        }
        return max;
    }

    /** x of a point in view pixels */
    float toScreenX(float x, float width) {
        float minX = getMinX();
        float rangeX = getMaxX() - minX;
        float plot = width - 2 * lineSpace;
        return lineSpace + (rangeX == 0 ? 0 : (x - minX) / rangeX * plot);
    }

    /** y of a point in view pixels (0 at the top) */
    float toScreenY(float y, float height) {
        float minY = getMinY();
        float rangeY = getMaxY() - minY;
        float plot = height - 2 * lineSpace;
        return height - lineSpace - (rangeY == 0 ? 0 : (y - minY) / rangeY * plot);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        if (showHorizontalGrid) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(0x40FFFFFF);
            for (int i = 0; i <= 4; i++) {
                float y = lineSpace + (height - 2 * lineSpace) * i / 4f;
                canvas.drawLine(lineSpace, y, width - lineSpace, y, paint);
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);
            List<LinePoint> points = line.getPoints();
            if (points.isEmpty()) {
                continue;
            }
            Path path = new Path();
            for (int j = 0; j < points.size(); j++) {
                float x = toScreenX(points.get(j).getX(), width);
                float y = toScreenY(points.get(j).getY(), height);
                if (j == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            if (i == lineToFill) {
                Path fill = new Path(path);
                fill.lineTo(toScreenX(points.get(points.size() - 1).getX(), width), height - lineSpace);
                fill.lineTo(toScreenX(points.get(0).getX(), width), height - lineSpace);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor((line.getColor() & 0x00FFFFFF) | 0x60000000);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(line.getColor());
            canvas.drawPath(path, paint);
            if (line.isShowingPoints()) {
                paint.setStyle(Paint.Style.FILL);
                for (LinePoint p : points) {
                    canvas.drawCircle(toScreenX(p.getX(), width), toScreenY(p.getY(), height), POINT_RADIUS, paint);
                }
            }
        }
    }
}
