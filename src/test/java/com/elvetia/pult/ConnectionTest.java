package com.elvetia.pult;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import instrument.InstrumentStandIn;

/**
 * Discovery, connecting from the Connection screen, and auto-connect.
 */
public class ConnectionTest extends AppTestBase
{
	String savedAddress()
	{
		// A key never written reads as null, which differs from the empty string an untick stores.
		return globalVars.getSharedPreferences(GlobalVars.APP_PREFERENCES, 0).getString(GlobalVars.APP_PREFERENCES_IPADRESS, null);
	}

	ListView openConnectionScreen(MainActivity main) throws Exception
	{
		shadowOf(main).clickMenuItem(R.id.menuConnection);
		ConnectionActivity connection = open(ConnectionActivity.class);
		ListView list = connection.findViewById(R.id.list_view);
		// getChildCount counts rows laid out on screen, so this waits for the row to be drawn, not
		// only for the answer to arrive.
		waitFor("the instrument's row", () -> list.getChildCount() == 1);
		return list;
	}

	@Test
	public void discoveryListsTheInstrumentAndTappingItConnects() throws Exception
	{
		startInstrument();
		MainActivity main = startApp();
		ListView list = openConnectionScreen(main);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("0421", text(row, R.id.device_name));
		assertEquals("127.0.0.1", text(row, R.id.device_address));

		list.getRootView().findViewById(R.id.refresh_button).performClick();
		// Refresh empties the adapter at once; the laid-out rows only catch up after the main
		// looper runs, hence the idle before the child count is checked.
		assertEquals(0, list.getAdapter().getCount());
		idle();
		assertEquals(0, list.getChildCount());
		waitFor("the answer to Refresh", () -> list.getAdapter().getCount() == 1);

		list.getAdapter().getView(0, null, list).performClick();
		// Tapping a row asks for MainActivity; back() then plays the return to it, where the new
		// connection shows in the title.
		assertEquals(MainActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		back();
		waitFor("the title", () -> main.getSupportActionBar().getTitle().toString().equals("Pult 0421/127.0.0.1"));
		assertEquals(3, ((ViewGroup) main.findViewById(R.id.list_layout)).getChildCount());
	}

	@Test
	public void tickingARowSavesItsAddressAndUntickingClearsIt() throws Exception
	{
		startInstrument();
		ListView list = openConnectionScreen(startApp());
		CheckBox box = list.getAdapter().getView(0, null, list).findViewById(R.id.check_box);
		box.performClick();
		assertEquals("127.0.0.1", savedAddress());

		box = list.getAdapter().getView(0, null, list).findViewById(R.id.check_box);
		assertEquals(true, box.isChecked());
		box.performClick();
		// Unticking stores an empty string rather than removing the key, so the result is "" and
		// not null.
		assertEquals("", savedAddress());
	}

	@Test
	public void connectsByItselfOnStartToTheSavedAddress() throws Exception
	{
		MainActivity main = startConnected();
		waitFor("the title", () -> main.getSupportActionBar().getTitle().toString().equals("Pult 0421/127.0.0.1"));
	}

	@Test
	public void afterAnAutoConnectMovingTheTickAndSwitchingToASecondInstrument() throws Exception
	{
		MainActivity main = startConnected();
		ListView list = openConnectionScreen(main);
		Path data = Files.createTempFile("instrument", ".txt");
		ArrayList<String> records = new ArrayList<>();
		for (String record : Files.readAllLines(Paths.get("stubs/instrument/instrument.txt")))
		{
			// Dropping the H1 records and renaming 0421 to 7777 gives the second instrument its
			// own name; its main screen is then expected to show 2 rows instead of 3.
			if (!record.startsWith("H1"))
				records.add(record.replace("0421", "7777"));
		}
		Files.write(data, records);
		InstrumentStandIn second = new InstrumentStandIn(data.toString(), InetAddress.getByName("127.0.0.2"));
		try
		{
			// Discovery requests go to GlobalVars.BroadcastAddress, so the next request reaches
			// only the second instrument; the first row is kept, so the list grows to two.
			GlobalVars.BroadcastAddress = "127.0.0.2";
			globalVars.serviceThread.StartCheckingDevices();
			waitFor("the second instrument's row", () -> list.getChildCount() == 2);
			list.getChildAt(1).findViewById(R.id.check_box).performClick();
			idle();
			assertEquals("127.0.0.2", savedAddress());

			list.getChildAt(1).performClick();
			back();
			waitFor("the title", () -> main.getSupportActionBar().getTitle().toString().equals("Pult 7777/127.0.0.2"));
			assertEquals(2, ((ViewGroup) main.findViewById(R.id.list_layout)).getChildCount());
		}
		finally
		{
			// The second instrument is closed here even when an assertion fails; shutDown only
			// closes the first.
			second.close();
		}
	}
}
