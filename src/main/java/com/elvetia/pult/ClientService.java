/*
 * Android service that, on each start, creates a ServiceThread, gives it the broadcast thread's
 * UDP socket and starts it. Destroying the service interrupts that thread and clears the shared
 * reference.
 */
package com.elvetia.pult;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class ClientService extends Service
{
	GlobalVars globalVars;

	@Override
	public void onCreate()
	{
		super.onCreate();
		globalVars = ((GlobalVars) getApplication());

	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		try
		{
			Log.d("ABC", "ClientService onStart");
			globalVars.serviceThread = new ServiceThread(globalVars);
			// If broadcastThread is absent, the exception is printed and the new thread is never
			// started.
			globalVars.serviceThread.SetSocket(globalVars.broadcastThread.GetSocket());
			globalVars.serviceThread.start();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (globalVars.serviceThread != null)
		{
			globalVars.serviceThread.interrupt();
			globalVars.serviceThread = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not offered.
		return null;
	}
}
