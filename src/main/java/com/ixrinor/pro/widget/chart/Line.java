package com.ixrinor.pro.widget.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * One polyline of a {@link LineGraph}: its points in the order they were added.
 */
public class Line {

    private final List<LinePoint> points = new ArrayList<LinePoint>();
    private int color = 0xFF000000;
    private boolean showingPoints = true;

    public void addPoint(LinePoint point) {
        points.add(point);
    }

    public List<LinePoint> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public boolean isShowingPoints() {
        return showingPoints;
    }

    public void setShowingPoints(boolean showingPoints) {
        this.showingPoints = showingPoints;
    }
}
