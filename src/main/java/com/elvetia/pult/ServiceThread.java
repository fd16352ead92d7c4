package com.elvetia.pult;

import android.hardware.usb.UsbAccessory;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Started by ClientService. Does the network work the screens ask for, off the UI thread:
 * discovery requests, connecting, auto-connect and opening a USB accessory. On each pass it also
 * sends the sub-parameters queued for the instrument.
 */
public class ServiceThread extends Thread
{
	static int PASS_PERIOD = 250;
	/**
	 * While auto-connecting, a discovery request goes out every this many passes.
	 */
	static int CHECK_PASSES = 4;

	GlobalVars globalVars;
	DatagramSocket socket;

	boolean usbAccessoryConnected = false;
	ParcelFileDescriptor usbDescriptor;
	InputStream usbInputStream;
	OutputStream usbOutputStream;

	volatile boolean checkDevices = false;
	volatile String connectAddress = null;
	ClientThread lastClientThread = null;
	int passes = 0;

	ServiceThread(GlobalVars t_globalVars)
	{
		globalVars = t_globalVars;
	}

	void SetSocket(DatagramSocket t_socket)
	{
		socket = t_socket;
	}

	/**
	 * The request is sent on the next pass; the answers reach BroadcastReadThread.
	 */
	void StartCheckingDevices() throws IOException
	{
		checkDevices = true;
	}

	void StartConnection(String address)
	{
		connectAddress = address;
	}

	@Override
	public void run()
	{
		while (!isInterrupted() && !globalVars.shutdown)
		{
			try
			{
				Pass();
			}
			catch (Exception ex)
			{
				Log.d("ABC", "ServiceThread Exception " + ex);
			}
			try
			{
				Thread.sleep(PASS_PERIOD);
			}
			catch (InterruptedException ex)
			{
				break;
			}
		}
		Log.d("ABC", "ServiceThread finished");
	}

	void Pass() throws Exception
	{
		String address = connectAddress;
		if (address != null)
		{
			connectAddress = null;
			Connect(address);
		}

		// A lost connection closed the accessory's reader: open the accessory again, or with none
		// attached, go back to the socket.
		if (usbAccessoryConnected && globalVars.clientThread == null)
		{
			usbAccessoryConnected = false;
			usbDescriptor.close();
		}
		if (!usbAccessoryConnected)
			OpenUsb();

		String autoAddress = globalVars.instruments.autoConnectionAddress;
		if (globalVars.clientThread == null && !usbAccessoryConnected && autoAddress.length() > 0)
		{
			boolean answered = false;
			for (BroadcastAnswer answer : globalVars.broadcastThread.GetAnswers())
			{
				if (answer.Address.equals(autoAddress))
					answered = true;
			}
			if (answered)
				Connect(autoAddress);
			else if (passes % CHECK_PASSES == 0)
				checkDevices = true;
		}
		passes++;

		if (checkDevices)
		{
			checkDevices = false;
			byte[] request = Frame(new byte[0]);
			socket.setBroadcast(true);
			socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(GlobalVars.BroadcastAddress), GlobalVars.UDPPort));
		}

		Send();
	}

	/**
	 * A closed reader reconnects and then closes globalVars.clientSocket on its way out, so it
	 * must have ended before a new socket is set.
	 */
	void StopClientThread() throws Exception
	{
		if (globalVars.clientThread != null)
			globalVars.clientThread.CloseConnection();
		if (lastClientThread != null)
			lastClientThread.join(2000);
	}

	void Connect(String address) throws Exception
	{
		StopClientThread();
		// The screens show only the instrument now connected.
		globalVars.elements.semAcquire();
		globalVars.elements.clear();
		globalVars.elements.semRelease();
		globalVars.textCadrsSemAcquire();
		globalVars.tempCadrs.clear();
		globalVars.textCadrsSemRelease();
		globalVars.IPAddress = address;
		globalVars.instruments.currAddress = address;
		globalVars.clientSocket = new Socket(address, GlobalVars.IPPPort);
		lastClientThread = new ClientThread(globalVars);
		globalVars.clientThread = lastClientThread;
	}

	void OpenUsb() throws Exception
	{
		if (globalVars.manager == null)
			return;
		UsbAccessory[] accessories = globalVars.manager.getAccessoryList();
		if (accessories == null || accessories.length == 0)
			return;
		ParcelFileDescriptor descriptor = globalVars.manager.openAccessory(accessories[0]);
		if (descriptor == null)
			return;
		StopClientThread();
		usbDescriptor = descriptor;
		usbInputStream = new FileInputStream(descriptor.getFileDescriptor());
		usbOutputStream = new FileOutputStream(descriptor.getFileDescriptor());
		usbAccessoryConnected = true;
		lastClientThread = new ClientThread(globalVars);
		globalVars.clientThread = lastClientThread;
	}

	/**
	 * Sends, as one frame, every sub-parameter whose send_start is set and every config
	 * sub-parameter whose newValue was changed. A send_count above 1 keeps send_start for the
	 * next pass.
	 */
	void Send() throws IOException
	{
		OutputStream out = null;
		if (usbAccessoryConnected)
			out = usbOutputStream;
		else if (globalVars.isConnectionExist() && !globalVars.clientSocket.isClosed())
			out = globalVars.clientSocket.getOutputStream();
		if (out == null)
			return;

		StringBuilder records = new StringBuilder();
		Elements elements = globalVars.elements;
		elements.semAcquire();
		for (Element element : elements.array)
		{
			for (Parametr parametr : element.Parametrs)
			{
				for (SubParametr subParametr : parametr.SubParametres)
				{
					boolean configChanged = false;
					if (subParametr.config)
					{
						for (Value value : subParametr.values)
						{
							if (!value.value.equals(value.newValue))
							{
								configChanged = true;
								value.value = value.newValue;
							}
						}
					}
					if (subParametr.send_start == 1 || configChanged)
					{
						AppendRecord(records, element, parametr, subParametr);
						if (subParametr.send_count > 1)
							subParametr.send_count--;
						else
							subParametr.send_start = 0;
					}
				}
			}
		}
		if (elements.req_run_method == 1)
		{
			elements.AddCommand(Elements.COMMAND_RUN_METHOD, "1");
			elements.req_run_method = 0;
		}
		elements.semRelease();

		if (records.length() > 0)
			out.write(Frame(records.toString().getBytes()));
	}

	/**
	 * A record as the instrument reads it, e.g. "T2Temp*1f25.0\t".
	 */
	static void AppendRecord(StringBuilder records, Element element, Parametr parametr, SubParametr subParametr)
	{
		records.append(element.Name).append(element.Number).append(parametr.Name).append(subParametr.Postfix)
				.append(subParametr.values.size()).append(subParametr.Type);
		for (Value value : subParametr.values)
			records.append(value.newValue).append('\t');
	}

	/**
	 * 0xC0, the body with 0xC0, 0xC1 and 0x7D sent as 0x7D and the byte XOR 0x20, then 0xC1.
	 */
	static byte[] Frame(byte[] body)
	{
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0xC0);
		for (byte b : body)
		{
			if (b == (byte) 0xC0 || b == (byte) 0xC1 || b == (byte) 0x7D)
			{
				frame.write(0x7D);
				frame.write(b ^ 0x20);
			}
			else
			{
				frame.write(b);
			}
		}
		frame.write(0xC1);
		return frame.toByteArray();
	}
}
