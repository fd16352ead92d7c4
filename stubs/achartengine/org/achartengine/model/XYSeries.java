// Stand-in for the AChartEngine chart library, written for this app (com.elvetia.pult).
// It holds only the members the app calls.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** A titled list of (x, y) points, kept in the order they were added. */
public class XYSeries {
    private String mTitle;
    private final List<Double> mX = new ArrayList<Double>();
    private final List<Double> mY = new ArrayList<Double>();

    public XYSeries(String title) {
        mTitle = title;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void add(double x, double y) {
        mX.add(x);
        mY.add(y);
    }

    public void clear() {
        mX.clear();
        mY.clear();
    }

    public void remove(int index) {
        mX.remove(index);
        mY.remove(index);
    }

    public int getItemCount() {
        return mX.size();
    }

    public double getX(int index) {
        return mX.get(index);
    }

    public double getY(int index) {
        return mY.get(index);
    }

    // The four min/max getters scan the current points on every call, so they stay right after
    // remove() and clear(). For an empty series they all return 0, which gives a finite, valid
    // axis range (min == max) when passed to the renderer, unlike the +/-Double.MAX_VALUE a running
    // min/max over no points would leave.

    public double getMinX() {
        return min(mX);
    }

    public double getMaxX() {
        return max(mX);
    }

    public double getMinY() {
        return min(mY);
    }

    public double getMaxY() {
        return max(mY);
    }

    private static double min(List<Double> values) {
        if (values.isEmpty()) return 0;
        double result = values.get(0);
        for (int i = 1; i < values.size(); i++) {
            result = Math.min(result, values.get(i));
        }
        return result;
    }

    private static double max(List<Double> values) {
        if (values.isEmpty()) return 0;
        double result = values.get(0);
        for (int i = 1; i < values.size(); i++) {
            result = Math.max(result, values.get(i));
        }
        return result;
    }
}
