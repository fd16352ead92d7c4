/*
 * Stand-in for the laboratory instrument, which is a device and is not rebuilt here. It plays the
 * instrument's side of the wire format on loopback only, so the app can be run and tested:
 * - every datagram on UDP 2011 (GlobalVars.UDPPort) is answered with the serial number record;
 * - on TCP 2010 (GlobalVars.IPPPort) a new connection gets every record of instrument.txt, then a
 *   measured temperature once a second and detector signal S values every 200 ms;
 * - each record received is printed, stored and sent back as confirmation; Start~ and Stop~ on
 *   H1 set its Stage to 9 (running) and 2 (ready).
 * Run it by itself with: java stubs/instrument/InstrumentStandIn.java [data file]
 */
package instrument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstrumentStandIn
{
	static final int UDP_PORT = 2011;
	static final int TCP_PORT = 2010;
	/**
	 * Element, number, parameter, postfix, value count and type letter of a record.
	 */
	static final Pattern HEAD = Pattern.compile("([A-Za-z]+)(\\d+)([A-Za-z]+)([^A-Za-z0-9]?)(\\d+)([A-Za-z])");

	/**
	 * Each record's text, keyed by element, number, parameter and postfix.
	 */
	final Map<String, String> records = new LinkedHashMap<String, String>();
	public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Cleared, the stand-in keeps its connections open but sends nothing of its own.
	 */
	public volatile boolean sending = true;
	final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	final DatagramSocket udp;
	final ServerSocket server;
	boolean running = false;
	int stageTime = 0;

	public static void main(String[] args) throws Exception
	{
		new InstrumentStandIn(args.length > 0 ? args[0] : "stubs/instrument/instrument.txt");
		System.out.println("Instrument stand-in on 127.0.0.1: UDP " + UDP_PORT + ", TCP " + TCP_PORT);
		Thread.currentThread().join();
	}

	public InstrumentStandIn(String dataFile) throws IOException
	{
		this(dataFile, InetAddress.getLoopbackAddress());
	}

	/**
	 * address: a loopback address, so that tests can run a second instrument beside the first.
	 */
	public InstrumentStandIn(String dataFile, InetAddress address) throws IOException
	{
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8))
		{
			if (!line.isEmpty())
				Put(line + "\t");
		}
		udp = new DatagramSocket(UDP_PORT, address);
		server = new ServerSocket(TCP_PORT, 50, address);
		Start(new Runnable() { public void run() { AnswerDiscovery(); } });
		Start(new Runnable() { public void run() { Accept(); } });
		Start(new Runnable() { public void run() { Measure(); } });
	}

	static void Start(Runnable runnable)
	{
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	public void close() throws IOException
	{
		udp.close();
		server.close();
		for (Socket client : clients)
			client.close();
	}

	public boolean Received(String prefix)
	{
		synchronized (received)
		{
			for (String record : received)
			{
				if (record.startsWith(prefix))
					return true;
			}
		}
		return false;
	}

	void AnswerDiscovery()
	{
		try
		{
			while (true)
			{
				DatagramPacket request = new DatagramPacket(new byte[512], 512);
				udp.receive(request);
				byte[] answer = Frame(records.get("C1SerialNumber"));
				udp.send(new DatagramPacket(answer, answer.length, request.getAddress(), request.getPort()));
			}
		}
		catch (IOException ex)
		{
			// closed
		}
	}

	void Accept()
	{
		try
		{
			while (true)
			{
				final Socket client = server.accept();
				synchronized (this)
				{
					StringBuilder all = new StringBuilder();
					for (String record : records.values())
						all.append(record);
					client.getOutputStream().write(Frame(all.toString()));
				}
				clients.add(client);
				Start(new Runnable() { public void run() { Read(client); } });
			}
		}
		catch (IOException ex)
		{
			// closed
		}
	}

	/**
	 * Takes the frames apart as the app's CadrsParser does: 0xC0 opens, 0xC1 closes, and 0x7D
	 * marks a byte sent XOR 0x20.
	 */
	void Read(Socket client)
	{
		try
		{
			InputStream in = client.getInputStream();
			ByteArrayOutputStream body = null;
			boolean escape = false;
			int b;
			while ((b = in.read()) != -1)
			{
				if (b == 0xC0)
				{
					body = new ByteArrayOutputStream();
					escape = false;
				}
				else if (body == null)
				{
					continue;
				}
				else if (b == 0xC1)
				{
					for (String record : Records(new String(body.toByteArray(), StandardCharsets.UTF_8)))
						Receive(record);
					body = null;
				}
				else if (b == 0x7D)
				{
					escape = true;
				}
				else
				{
					body.write(escape ? b ^ 0x20 : b);
					escape = false;
				}
			}
		}
		catch (IOException ex)
		{
			// closed
		}
		clients.remove(client);
	}

	synchronized void Receive(String record)
	{
		received.add(record);
		System.out.println("Instrument received: " + record.replace('\t', ' ').trim());
		String reply = Put(record);
		if (record.startsWith("H1Start~"))
		{
			running = true;
			stageTime = 0;
			reply += Put("H1Stage1i9\t") + Put("H1CST1i0\t");
		}
		else if (record.startsWith("H1Stop~"))
		{
			running = false;
			reply += Put("H1Stage1i2\t");
		}
		Send(reply);
	}

	/**
	 * The signal S goes as five values every 200 ms; the oven temperature and, while running, the
	 * stage time once a second.
	 */
	void Measure()
	{
		long tick = 0;
		while (!server.isClosed())
		{
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException ex)
			{
				return;
			}
			StringBuilder values = new StringBuilder("D1S5f");
			for (int ii = 0; ii < 5; ii++)
				values.append(String.format(Locale.ROOT, "%.2f\t", 50 + 40 * Math.sin((tick * 5 + ii) / 50.0)));
			synchronized (this)
			{
				if (tick % 5 == 0)
				{
					values.append(Put(String.format(Locale.ROOT, "A1Temp1f%.2f\t", 149.8 + 0.3 * Math.sin(tick / 20.0))));
					if (running)
						values.append(Put("H1CST1i" + (++stageTime) + "\t"));
				}
				if (sending)
					Send(values.toString());
			}
			tick++;
		}
	}

	void Send(String body)
	{
		for (Socket client : clients)
		{
			try
			{
				client.getOutputStream().write(Frame(body));
			}
			catch (IOException ex)
			{
				clients.remove(client);
			}
		}
	}

	String Put(String record)
	{
		Matcher head = HEAD.matcher(record);
		if (head.lookingAt())
			records.put(head.group(1) + head.group(2) + head.group(3) + head.group(4), record);
		return record;
	}

	/**
	 * Splits a body into records, each ending after its count of tab-ended values.
	 */
	static List<String> Records(String body)
	{
		List<String> result = new ArrayList<String>();
		Matcher head = HEAD.matcher(body);
		int pos = 0;
		while (pos < body.length())
		{
			head.region(pos, body.length());
			if (!head.lookingAt())
				break;
			int end = head.end();
			for (int ii = 0; ii < Integer.parseInt(head.group(5)) && end > 0; ii++)
				end = body.indexOf('\t', end) + 1;
			if (end <= 0)
				break;
			result.add(body.substring(pos, end));
			pos = end;
		}
		return result;
	}

	static byte[] Frame(String body)
	{
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0xC0);
		for (byte b : body.getBytes(StandardCharsets.UTF_8))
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
