/*
 * Starts the app and opens every main-menu screen in turn. It checks that an uncaught exception
 * schedules a restart before exiting, and that a Russian locale loads Russian parameter texts.
 */
package com.elvetia.pult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.security.Permission;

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

		// items and screensOpened are parallel arrays: the item at each index opens the activity
		// at the same index.
		int[] items = {R.id.menuSignal, R.id.menuDiagnostic, R.id.menulog, R.id.menuConnection,
				R.id.menuConfig, R.id.menuMode, R.id.menuInfo};
		Class<?>[] screensOpened = {SignalActivity.class, DiagnosticActivity.class, LogActivity.class,
				ConnectionActivity.class, ConfigActivity.class, ModeActivity.class, InfoActivity.class};
		for (int ii = 0; ii < items.length; ii++)
		{
			shadowOf(main).clickMenuItem(items[ii]);
			@SuppressWarnings("unchecked")
			Activity screen = open((Class<Activity>) screensOpened[ii]);
			// Each screen carries the toolbar, and back returns to the main screen before the next
			// item is clicked.
			assertNotNull(screen.findViewById(R.id.toolbar_actionbar));
			back();
		}
	}

	@Test
	@SuppressWarnings("removal")
	public void aCrashSchedulesARestartTwoSecondsLater()
	{
		startApp();
		long now = System.currentTimeMillis();
		// Keeps the JVM alive through the handler's System.exit(2).
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission permission)
			{
			}

			@Override
			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			// The exit throws, so the restart alarm checked below must have been scheduled before
			// the handler's System.exit(2).
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
			fail("no exit");
		}
		catch (SecurityException exit)
		{
			assertEquals("exit 2", exit.getMessage());
		}
		finally
		{
			// Removes the manager even on failure, so that later tests can exit normally.
			System.setSecurityManager(null);
		}
		ShadowAlarmManager.ScheduledAlarm restart = shadowOf((AlarmManager) globalVars.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, restart.type);
		assertSame(globalVars.intent, restart.operation);
		// The alarm is set about two seconds after the crash; one second of slack covers the time
		// between reading now and the handler's call.
		assertTrue(Math.abs(restart.triggerAtTime - now - 2000) < 1000);
	}

	@Test
	@Config(qualifiers = "ru")
	public void russianLocaleGetsRussianTexts()
	{
		// With the ru qualifier the app builds paramInfo in Russian.
		startApp();
		assertEquals("Второй детектор", globalVars.paramInfo.virtualDevices.get(0));
	}
}
