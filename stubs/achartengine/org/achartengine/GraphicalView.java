// Stand-in for the AChartEngine chart library, written for this app (com.elvetia.pult).
// It holds only the members the app calls. It draws no axes, labels, title or legend, and has no
// zoom or pan.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Draws each series as a polyline inside the view less a fixed margin, mapping the renderer's
 * X and Y axis ranges onto that area. The data is read on every draw, so repaint() after changes.
 */
public class GraphicalView extends View {
    private static final float MARGIN_DP = 20;
    private static final float POINT_RADIUS_DP = 3;

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    /** Used for a series that has no renderer of its own. */
    private final XYSeriesRenderer mDefaultSeriesRenderer = new XYSeriesRenderer();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final float mMargin;
    private final float mPointRadius;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset,
            XYMultipleSeriesRenderer renderer) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        float density = context.getResources().getDisplayMetrics().density;
        mMargin = MARGIN_DP * density;
        mPointRadius = POINT_RADIUS_DP * density;
    }

    /** Asks for a redraw; on another thread than the UI thread the request is posted to it. */
    public void repaint() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float left = mMargin;
        float top = mMargin;
        float right = width - mMargin;
        float bottom = height - mMargin;
        if (right <= left || bottom <= top) return;

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mRenderer.getMarginsColor());
        canvas.drawRect(0, 0, width, top, mPaint);
        canvas.drawRect(0, bottom, width, height, mPaint);
        canvas.drawRect(0, top, left, bottom, mPaint);
        canvas.drawRect(right, top, width, bottom, mPaint);

        double xMin = mRenderer.getXAxisMin();
        double xMax = mRenderer.getXAxisMax();
        double yMin = mRenderer.getYAxisMin();
        double yMax = mRenderer.getYAxisMax();

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            int count = series.getItemCount();
            if (count == 0) continue;
            XYSeriesRenderer seriesRenderer = i < mRenderer.getSeriesRendererCount()
                    ? mRenderer.getSeriesRendererAt(i) : mDefaultSeriesRenderer;

            mPath.reset();
            for (int j = 0; j < count; j++) {
                float x = toScreen(series.getX(j), xMin, xMax, left, right);
                // Screen y grows downwards, so the Y axis maximum goes to the top.
                float y = toScreen(series.getY(j), yMin, yMax, bottom, top);
                if (j == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(seriesRenderer.getColor());
            mPaint.setStrokeWidth(seriesRenderer.getLineWidth());
            canvas.drawPath(mPath, mPaint);

            if (seriesRenderer.getPointStyle() == PointStyle.CIRCLE) {
                mPaint.setStrokeWidth(seriesRenderer.getPointStrokeWidth());
                for (int j = 0; j < count; j++) {
                    float x = toScreen(series.getX(j), xMin, xMax, left, right);
                    float y = toScreen(series.getY(j), yMin, yMax, bottom, top);
                    canvas.drawCircle(x, y, mPointRadius, mPaint);
                }
            }
        }
        canvas.restore();
    }

    /**
     * Maps value from min..max onto from..to. An empty (min == max) or unusable range puts every
     * value in the middle instead of dividing by zero.
     */
    private static float toScreen(double value, double min, double max, float from, float to) {
        double span = max - min;
        if (span == 0 || Double.isNaN(span) || Double.isInfinite(span)) {
            return (from + to) / 2;
        }
        return (float) (from + (value - min) / span * (to - from));
    }
}
