/*
 * Listens for UDP datagrams, decodes their frames into the shared element store, and records each
 * new sender once with a serial number read back from that store. OpenSocket must bind the socket
 * before run can receive anything. For each datagram, run clears broadcast elements, parses the
 * frames, then reads the "SerialNumber" parameter of element "C" 1001 while holding the elements
 * semaphore. The sender address and that value are appended to Answers unless the address is
 * already listed. GetSocket hands the same bound socket to other code, and the list is read
 * through GetAnswers and reset by ClearAnswers.
 */
package com.elvetia.pult;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;

class BroadcastReadThread extends Thread
{
	DatagramSocket sock;
	/**
	 * Port that OpenSocket binds; it is static, so it is shared by every instance.
	 */
	public static int serverPort = 9650;
	GlobalVars globalVars;
	Context context;
	ArrayList<BroadcastAnswer> Answers;
	int OldAnswerCount;

	public BroadcastReadThread(GlobalVars t_globalVars, Context t_context) throws Exception
	{
		globalVars = t_globalVars;
		context = t_context;

		Log.d("ABC", "BroadcastReadThread 1");
		Answers = new ArrayList<BroadcastAnswer>();
		Log.d("ABC", "BroadcastReadThread 2");
	}

	public void ClearAnswers()
	{
		// No count matches -1, so the next check after a clear refreshes whatever the count.
		OldAnswerCount = -1;
		Answers.clear();
	}


	ArrayList<BroadcastAnswer> GetAnswers()
	{
		return Answers;
	}

	public void OpenSocket() throws IOException
	{
		Log.d("ABC", "DatagramSocket open");
		sock = new DatagramSocket(serverPort);
	}

	public DatagramSocket GetSocket() throws IOException
	{
		Log.d("ABC", "GetSocket");
		return sock;
	}

	@Override
	public void run()
	{
		try
		{
			byte[] buf;
			int ii;
			Element tempElement;
			Parametr tempParametr;
			SubParametr tempSubParametr;
			ArrayList<CompCadr> compCadrs = new ArrayList<CompCadr>();

			while (!Thread.interrupted())
			{
				Log.d("ABC", "BroadcastReadThread run");
				// Until OpenSocket has run, sock is null, and the loop spins without blocking.
				if (sock != null)
				{
					Log.d("ABC", "BroadcastReadThread s != null");
					// A datagram longer than 512 bytes is cut to 512 by receive, so only its first
					// 512 bytes are parsed.
					buf = new byte[512];
					DatagramPacket dp = new DatagramPacket(buf, 512);
					sock.receive(dp);
					String szBuf = new String(buf, 0, dp.getLength());
					Log.d("ABC", "BroadcastReadThread receive " + dp.getLength() + " " + szBuf);
					String address = dp.getAddress().toString();
					byte[] bt = address.getBytes();
					// InetAddress.toString() prefixes the address with '/'
					if (bt[0] == '/')
					{
						address = new String(bt, 1, address.length() - 1);
					}

					// Description used when no serial number value is found below.
					String serialNumber = "PM3";

					// A fresh parser per datagram starts with no saved tail, so an unfinished
					// frame never carries over into the next datagram.
					CadrsParser cadrsParser = new CadrsParser();
					TextParser textParser = new TextParser(globalVars);
					Log.d("ABC", "BroadcastReadThread BCClear::elements.semAcquire");
					globalVars.elements.semAcquire();
					globalVars.elements.BCClear();
					Log.d("ABC", "BroadcastReadThread BCClear::elements.semRelease");
					globalVars.elements.semRelease();

					cadrsParser.Parse(compCadrs, buf, dp.getLength());

					for (CompCadr crCompCadr : compCadrs)
					{
						textParser.parseBroadcast(crCompCadr);
					}
					compCadrs.clear();

					Log.d("ABC", "BroadcastReadThread SerialNumber::elements.semAcquire");
					globalVars.elements.semAcquire();
					tempElement = globalVars.elements.findElement("C", 1001);
					if (tempElement != null)
					{
						tempParametr = globalVars.elements.findParametr(tempElement, "SerialNumber");
						if (tempParametr != null && tempParametr.SubParametres.size() > 0)
						{
							tempSubParametr = tempParametr.SubParametres.get(0);
							if (tempSubParametr != null && tempSubParametr.values.size() > 0)
							{
								serialNumber = tempSubParametr.values.get(0).value;
							}
						}
					}
					Log.d("ABC", "BroadcastReadThread SerialNumber::elements.semRelease");
					globalVars.elements.semRelease();


					// Duplicates are matched by address only, so the first description recorded
					// for a device is kept and later ones are ignored.
					boolean found = false;
					for (ii = 0; ii < Answers.size(); ii++)
					{
						if (Answers.get(ii).Address.equals(address))
						{
							found = true;
						}
					}
					if (!found)
					{
						BroadcastAnswer answer = new BroadcastAnswer(address, serialNumber);
						Answers.add(answer);
					}
				}
			}
			Log.d("ABC", "BroadcastReadThread finished");
		}
		catch (SocketException e)
		{
			Log.d("ABC", "!BroadcastReadThread SocketException\n");
			sock.close();
		}
		catch (Exception ex)
		{
			Log.d("ABC", "BroadcastReadThread Other Exception " + ex.toString());
			sock.close();
		}
	}
}
