// Stand-in for the AChartEngine chart library, written for this app (com.elvetia.pult).
// It holds only the members the app calls.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

/** The series drawn by one chart; series i is drawn with series renderer i. */
public class XYMultipleSeriesDataset {
    private final List<XYSeries> mSeries = new ArrayList<XYSeries>();

    public void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public int getSeriesCount() {
        return mSeries.size();
    }

    public XYSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }
}
