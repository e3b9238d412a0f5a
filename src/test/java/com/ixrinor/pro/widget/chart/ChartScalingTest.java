package com.ixrinor.pro.widget.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dashboard's charts place their points and slices in proportion to their values. */
@RunWith(RobolectricTestRunner.class)
public class ChartScalingTest {

    private static Line line(float... xy) {
        Line line = new Line();
        for (int i = 0; i < xy.length; i += 2) {
            LinePoint p = new LinePoint();
            p.setX(xy[i]);
            p.setY(xy[i + 1]);
            line.addPoint(p);
        }
        return line;
    }

    @Test
    public void linePointsFillThePlotInsideTheSpace() {
        LineGraph graph = new LineGraph(RuntimeEnvironment.getApplication());
        graph.addLine(line(100, 20, 200, 60));
        graph.addLine(line(300, 40));
        graph.setLineSpace(10);

        // x from the smallest to the largest, y from 0 at the bottom to the largest at the top
        assertEquals(10, graph.toScreenX(100, 220), 1e-4);
        assertEquals(110, graph.toScreenX(200, 220), 1e-4);
        assertEquals(210, graph.toScreenX(300, 220), 1e-4);
        assertEquals(130, graph.toScreenY(0, 140), 1e-4);
        assertEquals(10, graph.toScreenY(60, 140), 1e-4);
        assertEquals(90, graph.toScreenY(20, 140), 1e-4);

        // a negative value moves the bottom down to it
        graph.addLine(line(100, -60));
        assertEquals(70, graph.toScreenY(0, 140), 1e-4);

        // one point alone sits at the bottom left
        graph.removeAllLines();
        graph.addLine(line(5, 0));
        assertEquals(10, graph.toScreenX(5, 220), 1e-4);
        assertEquals(130, graph.toScreenY(0, 140), 1e-4);
    }

    @Test
    public void slicesShareTheCircleByValue() {
        PieGraph pie = new PieGraph(RuntimeEnvironment.getApplication());
        assertEquals(0, pie.getSweepAngles().length);
        for (float value : new float[] {1, 2, 0, 3}) {
            PieSlice slice = new PieSlice();
            slice.setValue(value);
            pie.addSlice(slice);
        }
        assertArrayEquals(new float[] {60, 120, 0, 180}, pie.getSweepAngles(), 1e-4f);

        pie.removeSlices();
        PieSlice empty = new PieSlice();
        pie.addSlice(empty);
        assertArrayEquals(new float[] {0}, pie.getSweepAngles(), 1e-4f);
    }
}
