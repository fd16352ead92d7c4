/*
 * Checks the main state screen and what its menu and system events lead to. It covers the groups
 * built from the instrument's state with their values and alarm colors, the power-loss dialog, the
 * cooling command, and the About dialog's tablet-mode and font-size settings. It also checks the
 * full shutdown after Back. Most tests start a connected app, act through the menu or a broadcast,
 * then wait for the UI, the saved preferences or what the instrument received.
 */
package com.elvetia.pult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The main (state) screen, its menu's dialogs, power loss and Back.
 */
public class MainScreenTest extends AppTestBase
{
	SharedPreferences settings()
	{
		// Mode 0 is MODE_PRIVATE; the About dialog saves its tablet-mode and font-size choices in
		// this file.
		return globalVars.getSharedPreferences(GlobalVars.APP_PREFERENCES, 0);
	}

	@Test
	public void stateGroupsShowNamesValuesAndAlarms() throws Exception
	{
		MainActivity main = startConnected();
		ViewGroup groups = main.findViewById(R.id.list_layout);
		// The groups follow the instrument's elements in order: channel, then detector, then oven.
		waitFor("three groups", () -> groups.getChildCount() == 3);

		ViewGroup channel = groups.getChildAt(0).findViewById(R.id.group_root);
		assertEquals("Channel-1", text(channel, R.id.device_name));
		assertEquals("Ready", text(channel.getChildAt(1), R.id.measure));

		ViewGroup detector = groups.getChildAt(1).findViewById(R.id.group_root);
		assertEquals("Detector-1", text(detector, R.id.device_name));
		assertEquals(R.drawable.red, image(detector.findViewById(R.id.led_state)));
		// The detector's signal changes between frames, so only its format, with two decimals, is
		// checked.
		assertTrue(text(detector, R.id.measure).matches("\\d+\\.\\d\\d"));
		View flame = detector.getChildAt(2);
		assertEquals("Off", text(flame, R.id.measure));
		// An Off flame counts as an alarm: the parameter name turns red and the row's state LED is
		// visible.
		assertEquals(main.getResources().getColor(R.color.red), ((TextView) flame.findViewById(R.id.param_name)).getCurrentTextColor());
		assertEquals(View.VISIBLE, flame.findViewById(R.id.led_state).getVisibility());

		ViewGroup oven = groups.getChildAt(2).findViewById(R.id.group_root);
		assertEquals(R.drawable.green, image(oven.findViewById(R.id.led_state)));
		View temperature = oven.getChildAt(1);
		assertEquals("Temperature, °C", text(temperature, R.id.param_name));
		assertEquals("150.00", text(temperature, R.id.desired));
		// The measured temperature moves, so any reading from 140.00 to 159.99 passes.
		assertTrue(text(temperature, R.id.measure).matches("1[45]\\d\\.\\d\\d"));
		assertEquals(main.getResources().getColor(R.color.black), ((TextView) temperature.findViewById(R.id.param_name)).getCurrentTextColor());
	}

	@Test
	public void losingExternalPowerAsksToConnectIt() throws Exception
	{
		MainActivity main = startApp();
		assertFalse(globalVars.tabletMode); // in tablet mode the device would power off
		// A discharging status in the battery broadcast counts as lost external power.
		main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		dialog("Подключите устройство к питанию");
	}

	@Test
	public void coolingYesSendsGC() throws Exception
	{
		MainActivity main = startConnected();
		shadowOf(main).clickMenuItem(R.id.menuCool);
		yes(dialog("Go to cooling?"));
		// Cooling reaches the instrument as the GC record on N1.
		waitFor("GC", () -> instrument.Received("N1GC1i1\t"));
	}

	@Test
	public void aboutTogglesTabletModeAndSetsTheFontSize() throws Exception
	{
		MainActivity main = startConnected();
		waitFor("a group", () -> main.findViewById(R.id.device_name) != null);
		TextView name = main.findViewById(R.id.device_name);
		// The text size before the font-size change, used as the baseline for the later
		// comparison.
		float large = name.getTextSize();

		shadowOf(main).clickMenuItem(R.id.menuAbout);
		AlertDialog about = dialog("Pult v1.0");
		ViewGroup rows = shadowOf(about).getView().findViewById(R.id.list_layout);
		// The About dialog's list holds the tablet-mode button in row 0 and the font-size spinner
		// in row 1.
		Button tabletMode = (Button) rows.getChildAt(0);
		tabletMode.performClick();
		yes(dialog("Switch tablet mode on?"));
		// The choice is applied in memory and saved, and the same button then offers to switch the
		// mode back.
		assertTrue(globalVars.tabletMode);
		assertTrue(settings().getBoolean(GlobalVars.APP_PREFERENCES_TABLET_MODE, false));
		tabletMode.performClick();
		yes(dialog("Switch tablet mode off?"));
		assertFalse(globalVars.tabletMode);
		assertFalse(settings().getBoolean(GlobalVars.APP_PREFERENCES_TABLET_MODE, true));

		Spinner fontSize = rows.getChildAt(1).findViewById(R.id.spinner);
		fontSize.setSelection(2);
		// fontSize follows the spinner position, so selection 2 gives fontSize 2, which is also
		// stored under APP_PREFERENCES_FONTSIZE.
		waitFor("small text", () -> globalVars.fontSize == 2);
		assertEquals(2, settings().getInt(GlobalVars.APP_PREFERENCES_FONTSIZE, 0));
		// Existing views take the smaller text on a later refresh, not at once, hence the wait.
		waitFor("the next refresh", () -> name.getTextSize() < large);
	}

	@Test
	public void backAsksThenShutsEverythingDown() throws Exception
	{
		MainActivity main = startConnected();
		ServiceThread serviceThread = globalVars.serviceThread;
		main.onBackPressed();
		yes(dialog("Are you sure?"));
		// Yes finishes the activity; the shutdown steps are checked only after its lifecycle has
		// run to the end.
		assertTrue(main.isFinishing());

		screens.remove(0).pause().stop().destroy();
		assertEquals(ClientService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertTrue(globalVars.shutdown);
		assertNull(globalVars.broadcastThread);
		assertNull(globalVars.clientThread);
		assertNull(globalVars.clientSocket);
		// ServiceThread ends on its own after the shutdown; three seconds bounds the wait.
		serviceThread.join(3000);
		assertFalse(serviceThread.isAlive());
	}
}
