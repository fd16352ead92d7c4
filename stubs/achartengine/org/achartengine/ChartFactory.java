// Stand-in for the AChartEngine chart library, written for this app (com.elvetia.pult).
// It holds only the members the app calls.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Makes chart views. */
public final class ChartFactory {
    private ChartFactory() {
    }

    /** A view drawing each series of the dataset as a line, with the matching series renderer. */
    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, dataset, renderer);
    }
}
