/*
 * Exercises the Config and Mode screens and their editors on an app connected at startup. Each
 * step changes a widget and then waits until the instrument's received list holds the exact record
 * the change should produce: element name, number, parameter, postfix, value count, type letter,
 * then each value ended by a tab, e.g. "D1Gas=1i2\t". The helpers act as a user would: enter types
 * text and presses Enter, fling sends a short horizontal swipe, and items and dialogSpinner read
 * the choices offered. The last test needs no instrument; it parses its own paramsinfo and records
 * to build a device whose values have no descriptions.
 */
package com.elvetia.pult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Config and Mode screens and their editors, against the instrument stand-in.
 */
public class EditorsTest extends AppTestBase
{
	static List<String> items(Spinner spinner)
	{
		ArrayList<String> items = new ArrayList<>();
		for (int ii = 0; ii < spinner.getAdapter().getCount(); ii++)
			items.add(spinner.getAdapter().getItem(ii).toString());
		return items;
	}

	static void enter(EditText edit, String text)
	{
		edit.setText(text);
		// Only a key-down for Enter is dispatched, and the tests rely on that alone committing the
		// text.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	static void fling(View view, float fromX, float toX)
	{
		long time = SystemClock.uptimeMillis();
		// Down, move and up all stay at y 100 and span 20 ms, making a fast horizontal gesture;
		// 400 to 100 moves to the next element and 100 to 400 moves back, as the title checks
		// show.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	String title(android.support.v7.app.AppCompatActivity screen)
	{
		return screen.getSupportActionBar().getTitle().toString();
	}

	Spinner dialogSpinner(String title)
	{
		// The dialog's custom view is the Spinner itself, so the cast needs no view lookup.
		return (Spinner) shadowOf(dialog(title)).getView();
	}

	@Test
	public void configSavesAddsAndRemovesDevicesAndOpensAnElement() throws Exception
	{
		MainActivity main = startConnected();
		shadowOf(main).clickMenuItem(R.id.menuConfig);
		ConfigActivity config = open(ConfigActivity.class);
		ViewGroup rows = config.findViewById(R.id.list_layout);
		assertEquals(Arrays.asList("Detector-1", "Oven-1"), texts(rows));

		config.findViewById(R.id.save_button).performClick();
		// One Save sends three separate one-int records, SC, SA and SS, each with value 1.
		waitFor("SC, SA and SS", () -> instrument.Received("N1SC1i1\t") && instrument.Received("N1SA1i1\t")
				&& instrument.Received("N1SS1i1\t"));

		config.findViewById(R.id.add_button).performClick();
		Spinner devices = dialogSpinner("Add device");
		assertEquals(Arrays.asList("Second detector", "Sampling valve"), items(devices));
		devices.setSelection(1);
		yes(dialog("Add device"));
		waitFor("AD", () -> instrument.Received("N1AD1i1\t"));

		config.findViewById(R.id.remove_button).performClick();
		devices = dialogSpinner("Remove device");
		// V1 now appears among the removable devices, after the add above.
		assertEquals(Arrays.asList("Oven-1", "V1"), items(devices));
		devices.setSelection(1);
		yes(dialog("Remove device"));
		waitFor("RD", () -> instrument.Received("N1RD1i1\t"));

		rows.getChildAt(1).performClick();
		// Row 1 is Oven-1, so the editor opens on that element.
		assertEquals("Config.Oven-1", title(open(ConfigEditActivity.class)));
	}

	@Test
	public void configEditorRowsReachTheInstrumentAndAFlingMoves() throws Exception
	{
		MainActivity main = startConnected();
		shadowOf(main).clickMenuItem(R.id.menuConfig);
		((ViewGroup) open(ConfigActivity.class).findViewById(R.id.list_layout)).getChildAt(0).performClick();
		ConfigEditActivity editor = open(ConfigEditActivity.class);
		assertEquals("Config.Detector-1", title(editor));
		ViewGroup rows = editor.findViewById(R.id.list_layout);
		Spinner gas = rows.getChildAt(0).findViewById(R.id.spinner);
		assertEquals(Arrays.asList("Nitrogen", "Helium", "Hydrogen"), items(gas));
		gas.setSelection(2);
		// Position 2, "Hydrogen", goes out as value 2 in the record "D1Gas=1i2".
		waitFor("Gas=", () -> instrument.Received("D1Gas=1i2\t"));

		fling(editor.findViewById(R.id.scrollView), 400, 100);
		assertEquals("Config.Oven-1", title(editor));
		// Each row gives its name and shown value: Fan's check box shows an empty text, and
		// Offset, which holds two values, shows "..." and opens them in a dialog.
		assertEquals(Arrays.asList("Port", "2010", "Fan", "", "Title", "Main oven", "Offset", "..."), texts(rows));
		enter(rows.getChildAt(0).findViewById(R.id.param_value), "2020");
		waitFor("Port=", () -> instrument.Received("A1Port=1i2020\t"));
		rows.getChildAt(1).findViewById(R.id.check_box).performClick();
		waitFor("Fan=", () -> instrument.Received("A1Fan=1i1\t"));

		rows.getChildAt(3).findViewById(R.id.button).performClick();
		ViewGroup values = shadowOf(dialog("Offset")).getView().findViewById(R.id.list_layout);
		assertEquals(2, values.getChildCount());
		assertEquals("Slope", text(values.getChildAt(1), R.id.param_name));
		enter(values.getChildAt(0).findViewById(R.id.param_value), "0.6");
		// Changing one value of a two-value sub-parameter resends both: count 2, type f, the new
		// 0.6 and the unchanged 1.02.
		waitFor("Cal=", () -> instrument.Received("A1Cal=2f0.6\t1.02\t"));
		// Enter on an unchanged value, then Close: nothing changed, so nothing more is sent.
		enter(values.getChildAt(1).findViewById(R.id.param_value), "1.02");
		// Clearing here makes the check below catch any Cal record sent after the unchanged Enter
		// or on Close; the Fan record waited for next proves that a later frame has already gone
		// out.
		instrument.received.clear();
		yes(dialog("Offset"));
		rows.getChildAt(1).findViewById(R.id.check_box).performClick();
		waitFor("Fan=", () -> instrument.Received("A1Fan=1i0\t"));
		// Send resends a config sub-parameter only when some newValue differs from its value, so
		// re-entering 1.02 adds no record.
		assertTrue(!instrument.Received("A1Cal="));

		fling(editor.findViewById(R.id.scrollView), 100, 400);
		assertEquals("Config.Detector-1", title(editor));
	}

	@Test
	public void modeLoadsSavesAndAppliesMethods() throws Exception
	{
		MainActivity main = startConnected();
		shadowOf(main).clickMenuItem(R.id.menuMode);
		ModeActivity mode = open(ModeActivity.class);
		ListView list = mode.findViewById(R.id.list_view);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Detector-1", text(list.getAdapter().getView(0, null, list), R.id.device_name));

		mode.findViewById(R.id.load_button).performClick();
		Spinner methods = dialogSpinner("Load method");
		assertEquals(Arrays.asList("Default", "Fast", "Slow"), items(methods));
		methods.setSelection(2);
		yes(dialog("Load method"));
		// Choosing "Slow", at position 2, sends LM with value 2.
		waitFor("LM", () -> instrument.Received("N1LM1i2\t"));

		mode.findViewById(R.id.save_button).performClick();
		// The first Save is confirmed without a name; the loop below checks that only the named
		// save produced an SM record.
		yes(dialog("Save method"));
		mode.findViewById(R.id.save_button).performClick();
		AlertDialog save = dialog("Save method");
		((EditText) shadowOf(save).getView()).setText("Run 5");
		yes(save);
		waitFor("SM", () -> instrument.Received("N1SM1sRun 5\t"));
		// The loop runs over a copy, since records can keep arriving while it runs.
		for (String record : new ArrayList<>(instrument.received))
			assertTrue(!record.startsWith("N1SM") || record.equals("N1SM1sRun 5\t"));

		list.getAdapter().getView(0, null, list).performClick();
		ModeEditActivityAdv editor = open(ModeEditActivityAdv.class);
		assertEquals("Mode.Detector-1", title(editor));
		Spinner range = ((ViewGroup) editor.findViewById(R.id.list_layout)).getChildAt(1).findViewById(R.id.spinner);
		assertEquals(Arrays.asList("1", "100", "1000"), items(range));
		range.setSelection(2);
		// Here the value is one above the position: position 2, "1000", goes out as 3.
		waitFor("Range~", () -> instrument.Received("D1Range~1i3\t"));
		back();
		Value rangeValue = globalVars.elements.findParametr(globalVars.elements.findElement("D", 1), "Range").getModeSubParametr().values.get(0);
		// value follows the instrument's echo, while newValue holds what the editor set; waiting
		// on value makes the later newValue change the only difference.
		waitFor("the instrument's echo", () -> rangeValue.value.equals("3"));

		// A change that no editor has sent yet goes out with Apply, before RunMethod.
		rangeValue.newValue = "1";
		mode.findViewById(R.id.apply_button).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// Apply must still send the unsent Range change; Send collects changed sub-parameters
		// before it looks at req_run_method, the order the two index checks below expect.
		waitFor("RunMethod", () -> instrument.Received("H1RunMethod~1i1\t"));
		List<String> received = new ArrayList<>(instrument.received);
		assertTrue(received.indexOf("D1Range~1i1\t") >= 0);
		assertTrue(received.indexOf("D1Range~1i1\t") < received.indexOf("H1RunMethod~1i1\t"));
	}

	@Test
	public void modeEditorRowsGroupsLevelsAndFling() throws Exception
	{
		MainActivity main = startConnected();
		shadowOf(main).clickMenuItem(R.id.menuMode);
		ListView list = open(ModeActivity.class).findViewById(R.id.list_view);
		list.getAdapter().getView(1, null, list).performClick();
		ModeEditActivityAdv editor = open(ModeEditActivityAdv.class);
		assertEquals("Mode.Oven-1", title(editor));
		ViewGroup rows = editor.findViewById(R.id.list_layout);

		enter(rows.getChildAt(0).findViewById(R.id.param_value), "160.0");
		// Range was an int, while Temp goes out as one float, "f160.0".
		waitFor("Temp~", () -> instrument.Received("A1Temp~1f160.0\t"));
		rows.getChildAt(1).findViewById(R.id.mode_check_box).performClick();
		// Unticking sets newValue to "0" at once, before any pass of the service thread sends it.
		assertEquals("0", globalVars.elements.findParametr(globalVars.elements.findElement("A", 1), "Heat").getModeSubParametr().values.get(0).newValue);
		waitFor("Heat~", () -> instrument.Received("A1Heat~1i0\t"));

		ViewGroup ramp = rows.getChildAt(2).findViewById(R.id.group_layout);
		SubParametr rampMode = globalVars.elements.findParametr(globalVars.elements.findElement("A", 1), "Ramp").getModeSubParametr();
		// The counter is saved now so the later wait can tell a new echo from the parse that came
		// before.
		int parsed = rampMode.counter;
		assertEquals(Arrays.asList("Rate, °C/min", "10.0"), texts(ramp));
		ramp.findViewById(R.id.name_layout).performClick();
		// With 2 levels the expanded group has 8 children: the name row, the Levels row and three
		// rows per level; plus makes it 11.
		assertEquals(8, ramp.getChildCount());
		assertEquals("Levels(2)", text(ramp.getChildAt(1), R.id.param_name));
		assertEquals("Hold, min ", text(ramp.getChildAt(4), R.id.param_name));
		ramp.findViewById(R.id.button_plus).performClick();
		assertEquals("Levels(3)", text(ramp.getChildAt(1), R.id.param_name));
		assertEquals(11, ramp.getChildCount());
		ramp.findViewById(R.id.name_layout).performClick();
		// Collapsing leaves only the name row.
		assertEquals(1, ramp.getChildCount());
		// Three levels of three values go out as 9 floats, the new level as zeros at the end; with
		// two levels the record below has 6.
		waitFor("three levels", () -> instrument.Received("A1Ramp~9f10.0\t200.0\t5\t20.0\t250.0\t2\t0\t0\t0\t"));
		waitFor("the instrument's echo", () -> rampMode.counter > parsed);

		// A swipe sends the changes of the element it leaves.
		ramp.findViewById(R.id.name_layout).performClick();
		ramp.findViewById(R.id.button_minus).performClick();
		assertEquals("Levels(2)", text(ramp.getChildAt(1), R.id.param_name));
		instrument.received.clear();
		// The list is cleared first, so the two-level record must come from leaving the element by
		// the swipe.
		fling(editor.findViewById(R.id.scrollView), 100, 400);
		assertEquals("Mode.Detector-1", title(editor));
		waitFor("two levels", () -> instrument.Received("A1Ramp~6f10.0\t200.0\t5\t20.0\t250.0\t2\t"));
		fling(editor.findViewById(R.id.scrollView), 400, 100);
		assertEquals("Mode.Oven-1", title(editor));
	}

	@Test
	public void groupsWithoutValueDescriptionsOpenWithPlaceholderRows() throws Exception
	{
		File file = File.createTempFile("paramsinfo", ".xml");
		// A minimal description: one device V with one parameter visible in Mode and Config, no
		// type and no value elements.
		Files.write(file.toPath(), "<paramsinfo><device id=\"V\"><param id=\"Steps\" visibility=\"Mode Config\"/></device></paramsinfo>".getBytes("UTF-8"));
		globalVars.paramInfo = new XMLDOMParser(file, GlobalVars.LANG_ENG).parse();
		// These records give Steps two mode values and two config values that have no descriptions
		// in the file.
		new TextParser(globalVars).parse(ParamsInfoTest.cadr("V1Steps~2i1\t2\tV1Steps=2i3\t4\t"), null);
		Intent intent = new Intent().putExtra("name", "V").putExtra("number", 1);

		ActivityController<ModeEditActivityAdv> mode = Robolectric.buildActivity(ModeEditActivityAdv.class, intent).setup();
		screens.add(mode);
		ViewGroup group = ((ViewGroup) mode.get().findViewById(R.id.list_layout)).getChildAt(0).findViewById(R.id.group_layout);
		group.findViewById(R.id.name_layout).performClick();
		// Expanded, the group holds 3 views, and rows without a value name are labelled with the
		// parameter id between underscores.
		assertEquals(3, group.getChildCount());
		assertEquals("_Steps_ ", text(group.getChildAt(2), R.id.param_name));

		// The Mode screen is paused first, so only the newest screen is resumed, as the shutDown
		// in AppTestBase expects.
		mode.pause();
		ActivityController<ConfigEditActivity> config = Robolectric.buildActivity(ConfigEditActivity.class, intent).setup();
		screens.add(config);
		((ViewGroup) config.get().findViewById(R.id.list_layout)).getChildAt(0).findViewById(R.id.button).performClick();
		// The dialog shows one row for each of the two config values.
		assertEquals(2, ((ViewGroup) shadowOf(dialog("_Steps_")).getView().findViewById(R.id.list_layout)).getChildCount());
	}
}
