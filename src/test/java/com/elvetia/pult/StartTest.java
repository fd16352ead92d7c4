package com.elvetia.pult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The app starts, and each item of the main menu opens its screen.
 */
public class StartTest extends AppTestBase
{
	@Test
	public void startsAndOpensEveryScreen()
	{
		MainActivity main = startApp();
		assertEquals("Pult", main.getSupportActionBar().getTitle().toString());
		assertNotNull(globalVars.paramInfo);
		assertNotNull(globalVars.serviceThread);

		int[] items = {R.id.menuSignal, R.id.menuDiagnostic, R.id.menulog, R.id.menuConnection,
				R.id.menuConfig, R.id.menuMode, R.id.menuInfo};
		Class<?>[] screensOpened = {SignalActivity.class, DiagnosticActivity.class, LogActivity.class,
				ConnectionActivity.class, ConfigActivity.class, ModeActivity.class, InfoActivity.class};
		for (int ii = 0; ii < items.length; ii++)
		{
			shadowOf(main).clickMenuItem(items[ii]);
			@SuppressWarnings("unchecked")
			Activity screen = open((Class<Activity>) screensOpened[ii]);
			assertNotNull(screen.findViewById(R.id.toolbar_actionbar));
			back();
		}
	}

	@Test
	@Config(qualifiers = "ru")
	public void russianLocaleGetsRussianTexts()
	{
		startApp();
		assertEquals("Второй детектор", globalVars.paramInfo.virtualDevices.get(0));
	}
}
