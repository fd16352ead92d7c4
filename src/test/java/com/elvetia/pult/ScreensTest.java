/*
 * Opens each data screen from the main menu of a connected app and checks what it shows: the
 * signal chart's series and axis fitting, the diagnostic and info lists, and the log with its
 * Clear button. The chart test reads SignalActivity's private series and renderer through
 * reflection and drives the fitting with touch events. The list tests build adapter views directly
 * to read their texts.
 */
package com.elvetia.pult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screens that show the instrument's data: signal chart, diagnostics, info and log.
 */
public class ScreensTest extends AppTestBase
{
	static boolean fitted(XYMultipleSeriesRenderer renderer, XYSeries series)
	{
		// The comparison is exact: the axes count as fitted only when each bound equals the
		// series' own extreme.
		return renderer.getXAxisMin() == series.getMinX() && renderer.getXAxisMax() == series.getMaxX()
				&& renderer.getYAxisMin() == series.getMinY() && renderer.getYAxisMax() == series.getMaxY();
	}

	static void touch(View view, long time, int action)
	{
		// Sends one event at point (100, 100) with no meta state; down and up go out as separate
		// calls, so their times decide whether two taps form a double tap.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100, 100, 0));
	}

	@Test
	public void signalChartPlotsTheSessionValuesAndFitsThem() throws Exception
	{
		MainActivity main = startConnected();
		// A second detector whose signal came once.
		new TextParser(globalVars).parse(ParamsInfoTest.cadr("D2S1f42.0\t"), null);
		shadowOf(main).clickMenuItem(R.id.menuSignal);
		SignalActivity signal = open(SignalActivity.class);
		Spinner device = signal.findViewById(R.id.device);
		Spinner parametr = signal.findViewById(R.id.parametr);
		// The device spinner lists both detectors with D1 first, while the parametr spinner lists
		// only Signal.
		assertEquals(2, device.getAdapter().getCount());
		assertEquals("Detector-1", device.getAdapter().getItem(0));
		assertEquals(1, parametr.getAdapter().getCount());
		assertEquals("Signal", parametr.getAdapter().getItem(0));

		XYSeries series = ReflectionHelpers.getField(signal, "mCurrentSeries");
		XYMultipleSeriesRenderer renderer = ReflectionHelpers.getField(signal, "mRenderer");
		// Waits for at least three points with distinct values so that the fit has a real Y range.
		waitFor("points", () -> series.getItemCount() >= 3 && series.getMinY() < series.getMaxY());
		waitFor("fitted axes", () -> fitted(renderer, series));

		// Two touches end auto-fitting, as a pan or zoom does; a double tap fits again.
		View chart = ((ViewGroup) signal.findViewById(R.id.signal)).getChildAt(0);
		long time = SystemClock.uptimeMillis();
		// These taps are 1000 ms apart, too far for a double tap, so they act as plain touches and
		// end auto-fitting.
		touch(chart, time, MotionEvent.ACTION_DOWN);
		touch(chart, time + 50, MotionEvent.ACTION_UP);
		touch(chart, time + 1000, MotionEvent.ACTION_DOWN);
		touch(chart, time + 1050, MotionEvent.ACTION_UP);
		// Moving an axis bound makes any later fit visible: after a new point arrives the bound is
		// still off, which shows that fitting stayed off.
		renderer.setYAxisMax(1000);
		int count = series.getItemCount();
		waitFor("another point", () -> series.getItemCount() > count);
		assertFalse(fitted(renderer, series));

		// The down at +2150 follows the previous up by 100 ms, completing a double tap, so the
		// axes fit at once, before the final up.
		touch(chart, time + 2000, MotionEvent.ACTION_DOWN);
		touch(chart, time + 2050, MotionEvent.ACTION_UP);
		touch(chart, time + 2150, MotionEvent.ACTION_DOWN);
		assertTrue(fitted(renderer, series));
		touch(chart, time + 2200, MotionEvent.ACTION_UP);

		device.setSelection(1);
		// Selecting D2 swaps the series for its single point, 42.
		waitFor("the single value", () -> series.getItemCount() == 1 && series.getY(0) == 42);
	}

	static String child(ExpandableListView list, int group, int child, int id)
	{
		// Builds a fresh child view with no view to reuse, then reads the text with the given id.
		return text(list.getExpandableListAdapter().getChildView(group, child, false, null, list), id);
	}

	@Test
	public void diagnosticAndInfoListElementsAndValues() throws Exception
	{
		MainActivity main = startConnected();
		shadowOf(main).clickMenuItem(R.id.menuDiagnostic);
		ExpandableListView diag = open(DiagnosticActivity.class).findViewById(R.id.list_view);
		ExpandableListAdapter adapter = diag.getExpandableListAdapter();
		// There are two groups, the detector and then the oven; the controller appears under Info
		// instead.
		assertEquals(2, adapter.getGroupCount());
		assertEquals("Detector-1", text(adapter.getGroupView(0, false, null, diag), R.id.device_name));
		assertEquals("Status", child(diag, 0, 0, R.id.param_name));
		assertEquals("OK", child(diag, 0, 0, R.id.measure));
		assertEquals("Oven-1", text(adapter.getGroupView(1, false, null, diag), R.id.device_name));
		assertEquals("35.5", child(diag, 1, 0, R.id.measure));
		back();

		shadowOf(main).clickMenuItem(R.id.menuInfo);
		ExpandableListView info = open(InfoActivity.class).findViewById(R.id.list_view);
		// Info has one group, the controller, whose rows hold its firmware version and a second
		// value shown as Advanced.
		assertEquals(1, info.getExpandableListAdapter().getGroupCount());
		assertEquals("Controller-1", text(info.getExpandableListAdapter().getGroupView(0, false, null, info), R.id.device_name));
		assertEquals("Firmware version", child(info, 0, 0, R.id.param_name));
		assertEquals("1.0.3", child(info, 0, 0, R.id.measure));
		assertEquals("Advanced", child(info, 0, 1, R.id.measure));
	}

	@Test
	public void logShowsMessagesAndClearEmptiesIt() throws Exception
	{
		MainActivity main = startConnected();
		shadowOf(main).clickMenuItem(R.id.menulog);
		LogActivity log = open(LogActivity.class);
		ListView list = log.findViewById(R.id.list_view);
		assertEquals(1, list.getAdapter().getCount());
		// Each log line holds a time of hours, minutes and seconds, then the element name and the
		// message.
		assertTrue(text(list.getAdapter().getView(0, null, list), R.id.param_name).matches("\\d+:\\d+:\\d+ System-1\\.Instrument ready"));
		log.findViewById(R.id.clear_button).performClick();
		assertEquals(0, list.getAdapter().getCount());
	}
}
