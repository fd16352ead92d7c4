package com.elvetia.pult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import instrument.InstrumentStandIn;

/**
 * Starts the app as the launcher does, with the ClientService it asks for, against the instrument
 * stand-in on loopback, and shuts it all down after each test (MainActivity holds UDP port 9650).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	InstrumentStandIn instrument;
	GlobalVars globalVars;
	/**
	 * The open screens, MainActivity first; only the last one is resumed.
	 */
	ArrayList<ActivityController<? extends Activity>> screens = new ArrayList<>();

	@Before
	public void pointDiscoveryAtLoopback()
	{
		GlobalVars.BroadcastAddress = "127.0.0.1";
		globalVars = (GlobalVars) RuntimeEnvironment.getApplication();
	}

	void startInstrument() throws Exception
	{
		instrument = new InstrumentStandIn("stubs/instrument/instrument.txt");
	}

	MainActivity startApp()
	{
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		screens.add(main);
		Intent service = shadowOf(globalVars).getNextStartedService();
		Robolectric.buildService(ClientService.class, service).create().startCommand(0, 1);
		return main.get();
	}

	/**
	 * Starts the app with an auto-connect address saved and waits for the stand-in's state.
	 */
	MainActivity startConnected() throws Exception
	{
		startInstrument();
		globalVars.getSharedPreferences(GlobalVars.APP_PREFERENCES, 0).edit()
				.putString(GlobalVars.APP_PREFERENCES_IPADRESS, "127.0.0.1").commit();
		MainActivity main = startApp();
		waitFor("the stand-in's state", () -> globalVars.elements.findElement("A", 1) != null
				&& globalVars.elements.findElement("N", 1) != null);
		return main;
	}

	/**
	 * Opens the screen that the front one asked for, as the system does.
	 */
	<T extends Activity> T open(Class<T> type)
	{
		ActivityController<? extends Activity> front = screens.get(screens.size() - 1);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		front.pause();
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		front.stop();
		screens.add(screen);
		return screen.get();
	}

	/**
	 * Closes the front screen and returns to the one below it.
	 */
	void back()
	{
		ActivityController<? extends Activity> front = screens.remove(screens.size() - 1);
		front.pause();
		screens.get(screens.size() - 1).restart().resume();
		front.stop().destroy();
	}

	void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	static AlertDialog dialog(String title)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	void yes(AlertDialog dialog)
	{
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * The drawable resource an ImageView shows.
	 */
	static int image(View view)
	{
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Every text shown under root, in layout order.
	 */
	static ArrayList<String> texts(View root)
	{
		ArrayList<String> result = new ArrayList<>();
		if (root instanceof TextView)
			result.add(((TextView) root).getText().toString());
		if (root instanceof ViewGroup)
		{
			for (int ii = 0; ii < ((ViewGroup) root).getChildCount(); ii++)
				result.addAll(texts(((ViewGroup) root).getChildAt(ii)));
		}
		return result;
	}

	@After
	public void shutDown() throws Exception
	{
		for (int ii = screens.size() - 1; ii >= 0; ii--)
		{
			if (ii == screens.size() - 1)
				screens.get(ii).pause().stop();
			screens.get(ii).destroy();
		}
		ServiceThread serviceThread = globalVars.serviceThread;
		if (serviceThread != null)
		{
			serviceThread.join(3000);
			if (serviceThread.lastClientThread != null)
				serviceThread.lastClientThread.join(3000);
		}
		if (instrument != null)
			instrument.close();
	}
}
