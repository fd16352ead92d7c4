// Stand-in for the AChartEngine chart library, written for this app (com.elvetia.pult).
// It holds only the members the app calls.
package org.achartengine.chart;

/** How the points of a series are marked. */
public enum PointStyle {
    CIRCLE
}
