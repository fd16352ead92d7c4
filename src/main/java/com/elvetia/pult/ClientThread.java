/*
 * Reads bytes from a USB accessory stream or a TCP socket, splits them into frames, and queues
 * them in globalVars.tempCadrs under the text-frames semaphore. A one-second timer task is both
 * watchdog and consumer. Each returned read sets conn_exist_timer to 5, and the task counts it
 * down; at zero it reports connection loss and closes the connection. While the current screen is
 * actOther, the same task drains and parses the queued frames. A read that yields no bytes
 * triggers reconnect, which opens a new socket and sets restart so the loop rebinds its input
 * stream.
 */
package com.elvetia.pult;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ClientThread extends Thread
{
	private Timer mTimer;
	private ClientTimerTask mTimerTask;
	/**
	 * Watchdog ticks left; 0 means idle, so loss is reported once and not again until data
	 * arrives.
	 */
	byte conn_exist_timer;
	GlobalVars globalVars;
	/**
	 * Set to 1 by reconnect and consumed by run to fetch the new socket's stream.
	 */
	int restart = 0;
	private InputStream is;

	class ClientTimerTask extends TimerTask
	{

		TextParser textParser = new TextParser(globalVars);

		@Override
		public void run()
		{
			Log.d("ABC", "ClientTimerTask run repair_timer " + conn_exist_timer);

			if (conn_exist_timer > 0)
			{
				conn_exist_timer--;
				if (conn_exist_timer == 0)
				{
					globalVars.send_message(GlobalVars.MESSAGE_CONNECTION_LOST);
					try
					{
						CloseConnection();
					}
					catch (Exception ex)
					{
						Log.d("ABC", "ClientThread ClientTimerTask Exeption " + ex.toString());
					}
				}
			}

			// Frames are parsed only in actOther. Otherwise MESSAGE_PARSE is sent on each tick and
			// tempCadrs is left untouched.
			if (globalVars.currActcode == GlobalVars.actOther)
			{
				if (GlobalVars.debug_textCadrsSem)
				{
					Log.d("ABC", "ClientTimerTask::semAcquire");
				}

				globalVars.textCadrsSemAcquire();
				for (CompCadr crCompCadr : globalVars.tempCadrs)
				{
					textParser.parse(crCompCadr, answer);
				}
				globalVars.tempCadrs.clear();

				if (GlobalVars.debug_textCadrsSem)
				{
					Log.d("ABC", "ClientTimerTask::semRelease");
				}
				globalVars.textCadrsSemRelease();
			}
			else
			{
				globalVars.send_message(GlobalVars.MESSAGE_PARSE);
			}
		}
	}

	private void initInputStream()
	{
		try
		{
			// The USB stream wins while serviceThread reports the accessory connected; any failure
			// is logged and is keeps its old value.
			if (globalVars.serviceThread.usbAccessoryConnected)
			{
				is = globalVars.serviceThread.usbInputStream;
			}
			else
			{
				is = globalVars.clientSocket.getInputStream();
			}
		}
		catch (IOException ex)
		{
			Log.d("ABC", "initInputStream IOException " + ex.toString());
		}
		catch (Exception ex)
		{
			Log.d("ABC", "initInputStream Other Exeption " + ex.toString());
		}
	}

	ParserAnswer answer;

	public ClientThread(GlobalVars t_globalVars) throws Exception
	{
		answer = new ParserAnswer();
		globalVars = t_globalVars;

		// A new instance always has a null mTimer here, so the first tick comes after one second
		// and then one each second.
		if (mTimer == null)
		{
			mTimer = new Timer();
			mTimerTask = new ClientTimerTask();
			mTimer.schedule(mTimerTask, 1000, 1000);
		}

		// The watchdog stays silent until the first read.
		conn_exist_timer = 0;

		// The constructor starts the thread, so callers must not call start again.
		start();
	}

	public void reconnect() throws IOException
	{
		if (globalVars.shutdown == false)
		{
			Log.d("ABC", "ClientThread reconnect\n");
			try
			{
				if (globalVars.clientSocket != null)
				{
					globalVars.clientSocket.close();
				}

				// Setting restart makes run switch to this socket's stream on its next pass.
				globalVars.clientSocket = new Socket(globalVars.IPAddress, GlobalVars.IPPPort);

				restart = 1;
			}
			catch (Exception e)
			{
				Log.d("ABC", "ClientThread Reconnect Exception\n");
				CloseConnection();
				restart = 0;

				// CloseConnection has stopped the timer, so a screen in front is told now.
				if (globalVars.currActcode != GlobalVars.actOther)
				{
					if (conn_exist_timer > 0)
					{
						conn_exist_timer = 0;
						globalVars.send_message(GlobalVars.MESSAGE_CONNECTION_LOST);
					}
				}
			}
		}
	}


	@Override
	public void run()
	{
		Log.d("ABC", "ClientThread run");

		try
		{
			int r;
			CadrsParser cadrsParser = new CadrsParser();
			byte[] buffer = new byte[8192];

			initInputStream();

			ArrayList<CompCadr> compCadrs = new ArrayList<CompCadr>();

			while (!Thread.interrupted())
			{
				if (restart == 1)
				{
					Log.d("ABC", "ClientThread::restart");
					restart = 0;
					initInputStream();
				}
				// A read that throws leaves r at 0 and leads to reconnect.
				r = 0;
				try
				{
					r = is.read(buffer);
					// Any returned read resets the watchdog, including end of stream (-1).
					conn_exist_timer = 5;
				}
				catch (Exception ex)
				{
					Log.d("ABC", "ClientThread Exception " + ex.toString());
				}

				if (r > 0)
				{
					cadrsParser.Parse(compCadrs, buffer, r);

					if (GlobalVars.debug_textCadrsSem)
					{
						Log.d("ABC", "ClientThread::semAcquire");
					}
					// The timer task drains the same list, so appends hold the semaphore.
					globalVars.textCadrsSemAcquire();
					for (CompCadr crCadr : compCadrs)
					{
						globalVars.tempCadrs.add(crCadr);
					}
					if (GlobalVars.debug_textCadrsSem)
					{
						Log.d("ABC", "ClientThread::semRelease");
					}
					globalVars.textCadrsSemRelease();


					compCadrs.clear();

				}
				else
				{
					reconnect();
				}//if (r > 0)
			}//while (!Thread.interrupted())
			// After interruption, the socket closes and the timer stops.
			if (globalVars.clientSocket != null)
			{
				globalVars.clientSocket.close();
			}
			mTimerTask.cancel();
			mTimer.cancel();
		}
		catch (SocketException e)
		{
			Log.d("ABC", "ClientThread SocketException\n");
			mTimerTask.cancel();
			mTimer.cancel();
		}
		catch (Exception ex)
		{
			Log.d("ABC", "ClientThread Other Exeption " + ex.toString());
			mTimerTask.cancel();
			mTimer.cancel();
		}
	}

	/**
	 * Closes the socket, clears the shared clientThread reference, interrupts this thread so run
	 * ends, and stops the timer; the watchdog calls it from the timer thread.
	 */
	void CloseConnection() throws IOException
	{

		if (globalVars.clientSocket != null)
		{
			globalVars.clientSocket.close();
		}
		globalVars.clientThread = null;
		interrupt();

		mTimerTask.cancel();
		mTimer.cancel();
	}

}
