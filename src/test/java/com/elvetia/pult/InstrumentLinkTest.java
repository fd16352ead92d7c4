/*
 * Drives the app's link with the instrument end to end: channel start and stop commands, the
 * lost-connection dialog and reconnect, frames read from a USB accessory through a named pipe, and
 * the order in which ServiceThread sends queued commands, config changes and mode changes. The
 * link runs on its own threads, so tests that start the app use waitFor to poll the UI or what the
 * instrument received. The two ServiceThread tests instead call Send directly and decode what it
 * wrote with records, which runs CadrsParser over the bytes.
 */
package com.elvetia.pult;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * What ServiceThread and ClientThread carry between the app and the instrument.
 */
public class InstrumentLinkTest extends AppTestBase
{
	@Test
	public void channelStartThenStopReachTheInstrumentAndFlipTheButton() throws Exception
	{
		MainActivity main = startConnected();
		LinearLayout channels = main.findViewById(R.id.channels);
		// The row appears only after the instrument's state has been parsed, so its views are
		// looked up after this wait and not right after start.
		waitFor("the channel row", () -> channels.getChildCount() == 1);
		ImageView button = channels.getChildAt(0).findViewById(R.id.start);
		assertEquals(R.drawable.start, image(button));

		button.performClick();
		// Each click goes out as one record; the wait passes once the instrument has received
		// exactly this body.
		waitFor("Start~", () -> instrument.Received("H1Start~1i1\t"));
		waitFor("the stop button", () -> image(button) == R.drawable.stop);
		assertTrue(text(channels.getChildAt(0), R.id.channel).startsWith("Channel-1[Running "));

		button.performClick();
		waitFor("Stop~", () -> instrument.Received("H1Stop~1i1\t"));
		waitFor("the start button", () -> image(button) == R.drawable.start);
	}

	@Test
	public void lostConnectionShowsADialogThatClosesByItselfAndTheAppReconnects() throws Exception
	{
		startConnected();
		// With sending cleared the app gets no incoming data, and after the lost-connection time
		// it raises the dialog.
		instrument.sending = false;
		waitFor("the lost-connection dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connection lost", shadowOf(dialog).getTitle().toString());

		// Once data flows again, the dialog dismisses itself without a click and the app rebuilds
		// its element list, checked here through element A1.
		instrument.sending = true;
		waitFor("the dialog to close", () -> !dialog.isShowing());
		waitFor("the state again", () -> globalVars.elements.findElement("A", 1) != null);

		// The instrument goes away: the reconnect fails, and the dialog shows again.
		instrument.close();
		// Comparing against the first dialog keeps the old dialog from satisfying the wait.
		waitFor("the dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void framesFromAUsbAccessoryReachTheMainScreen() throws Exception
	{
		// A named pipe stands for the accessory: reads block until the instrument writes.
		Path pipe = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file");
		// mkfifo must exist on the host; a non-zero exit fails the test before the app starts.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.toString()).start().waitFor());
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(manager).setAttachedUsbAccessory(new UsbAccessory("maker", "model", "", "1", "", "1"));
		Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).setPackage(globalVars.getPackageName());
		// Checks that the manifest routes the accessory-attached intent to MainActivity, the path
		// by which an attached accessory reaches the app.
		assertEquals(MainActivity.class.getName(), globalVars.getPackageManager().resolveActivity(attached, 0).activityInfo.name);
		MainActivity main = startApp();
		waitFor("the accessory to open", () -> globalVars.serviceThread.usbAccessoryConnected);

		// Frame wraps both records into one frame, which the pipe delivers as the accessory's
		// bytes.
		byte[] frame = ServiceThread.Frame("A1Temp*1f150.0\tA1Temp1f149.5\t".getBytes());
		write(pipe, frame);
		ViewGroup groups = main.findViewById(R.id.list_layout);
		waitFor("the oven's row", () -> groups.getChildCount() == 1);
		// The oven's row lists its name, an empty text, the parameter name and the two values from
		// the frame, each shown with two decimals, so 150.0 appears as 150.00.
		assertEquals(Arrays.asList("Oven-1", "", "Temperature, °C", "150.00", "149.50"), texts(groups));

		// Silence past the lost-connection time, then the accessory talks again.
		waitFor("the lost connection", () -> groups.getChildCount() == 0);
		write(pipe, frame);
		waitFor("the oven's row again", () -> groups.getChildCount() == 1);

		// Shut down, then wake the reader blocked on the pipe so that it sees it.
		screens.remove(0).pause().stop().destroy();
		write(pipe, new byte[] {0});
	}

	static void write(Path pipe, byte[] bytes) throws Exception
	{
		// Opening a FIFO for writing blocks until a reader has it open, so each call waits for the
		// app's reader; closing the stream after the bytes ends the write side again.
		try (FileOutputStream out = new FileOutputStream(pipe.toFile()))
		{
			out.write(bytes);
		}
	}

	/**
	 * Frames ServiceThread wrote, as CadrsParser reads them back.
	 */
	static ArrayList<String> records(ByteArrayOutputStream sent)
	{
		// Parse adds one entry to cadrs per frame it finds in the buffer; each body is turned back
		// into text up to its Length.
		ArrayList<CompCadr> cadrs = new ArrayList<>();
		new CadrsParser().Parse(cadrs, sent.toByteArray(), sent.size());
		ArrayList<String> bodies = new ArrayList<>();
		for (CompCadr cadr : cadrs)
			bodies.add(new String(cadr.Body, 0, cadr.Length));
		return bodies;
	}

	@Test
	public void commandsRepeatSendCountTimesConfigOnceAndRunMethodFollowsApply() throws Exception
	{
		globalVars.paramInfo = new XMLDOMParser(ParamsInfoTest.PARAMSINFO, GlobalVars.LANG_ENG).parse();
		// Seeds the element list with N1, H1 and A1 so the commands below have elements and
		// parameters to refer to; A1's Port config starts at 2010.
		new TextParser(globalVars).parse(ParamsInfoTest.cadr("N1Ready1i1\tH1Stage1i2\tA1Port=1i2010\tA1Heat~1i0\t"), null);
		ServiceThread serviceThread = new ServiceThread(globalVars);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// With these two fields set, Send writes its frames into the byte buffer instead of a real
		// accessory.
		serviceThread.usbAccessoryConnected = true;
		serviceThread.usbOutputStream = sent;

		globalVars.elements.AddCommand(Elements.COMMAND_GOTO_COOLING, "1");
		Parametr port = globalVars.elements.findParametr(globalVars.elements.findElement("A", 1), "Port");
		// Setting newValue makes the config change pending, from 2010 to 2020.
		port.getConfigSubParametr().values.get(0).newValue = "2020";
		for (int ii = 0; ii < 7; ii++)
			serviceThread.Send();
		// Seven calls yield five frames: the first carries GC together with the Port change and
		// the next four carry GC alone, so the config change goes out once while the command
		// repeats, and the last two calls write nothing that parses.
		assertEquals(Arrays.asList("N1GC1i1\tA1Port=1i2020\t", "N1GC1i1\t", "N1GC1i1\t", "N1GC1i1\t", "N1GC1i1\t"), records(sent));

		sent.reset();
		SubParametr heat = globalVars.elements.findParametr(globalVars.elements.findElement("A", 1), "Heat").getModeSubParametr();
		heat.values.get(0).newValue = "1";
		// Together with send_start, the new Heat value becomes a pending mode change;
		// req_run_method requests a RunMethod, which the assertion expects right after the Heat
		// frame.
		heat.send_start = 1;
		globalVars.elements.req_run_method = 1;
		serviceThread.Send();
		serviceThread.Send();
		serviceThread.Send();
		// Only the first two frames are checked, since the later Send calls may write more.
		assertEquals(Arrays.asList("A1Heat~1i1\t", "H1RunMethod~1i1\t"), records(sent).subList(0, 2));
	}

	@Test
	public void frameEscapingRoundTripsThroughCadrsParser() throws Exception
	{
		byte[] body = {'A', (byte) 0xC0, 'B', (byte) 0xC1, (byte) 0x7D, 'C'};
		byte[] frame = ServiceThread.Frame(body);
		// The frame begins with 0xC0 and ends with 0xC1, and each 0xC0, 0xC1 or 0x7D inside the
		// body becomes 0x7D followed by that byte with 0x20 flipped (0xE0, 0xE1, 0x5D); other
		// bytes pass unchanged.
		assertArrayEquals(new byte[] {(byte) 0xC0, 'A', 0x7D, (byte) 0xE0, 'B', 0x7D, (byte) 0xE1, 0x7D, 0x5D, 'C', (byte) 0xC1}, frame);
		ArrayList<CompCadr> cadrs = new ArrayList<>();
		// Parse returns the number of frames found, and the escapes are undone so that the body
		// matches the input byte for byte.
		assertEquals(1, new CadrsParser().Parse(cadrs, frame, frame.length));
		assertArrayEquals(body, Arrays.copyOf(cadrs.get(0).Body, cadrs.get(0).Length));
	}
}
