/*
 * Runs the main monitoring screen, using the shared GlobalVars object from the Application as
 * state for the whole app. onCreate registers USB and battery receivers and copies a raw XML
 * resource to internal storage, where it is parsed into paramInfo. It then installs a Handler as
 * globalVars.stateHandler and starts a broadcast-read thread and ClientService. Each handler
 * message, and each onResume or onPause, calls ParseAndRefresh: it drains the queued frames in
 * globalVars.tempCadrs through TextParser, then syncs the view tree with the current elements
 * (RefreshLayout, RefreshGroup, RefreshData, RefreshChannels). Reads of the shared element list
 * are wrapped in the elements semaphore. A timer counts down and dismisses the current alarm-style
 * dialog.
 */
package com.elvetia.pult;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener
{
	/**
	 * Battery-status receiver built in onCreate; onDestroy unregisters it.
	 */
	BroadcastReceiver receiver;
	/**
	 * Created near the end of onCreate's first try block; an IOException while copying or parsing
	 * the params file leaves it null.
	 */
	TextParser textParser;
	private Toolbar toolbar;
	Handler mHandler;
	/**
	 * Dialog the timer task will dismiss; set only by ShowAlarmDialog and ShowChargingOffDialog.
	 */
	AlertDialog currentDialog;
	/**
	 * Remaining timer ticks before currentDialog is dismissed; one tick is 500 ms, so the value 10
	 * used below gives about 5 seconds.
	 */
	byte currentDialogTimer;
	/**
	 * Created once per activity instance in onCreate and cancelled in onDestroy.
	 */
	private Timer mTimer;
	private DialogTimerTask   mTimerTask;
	GlobalVars globalVars;

	/**
	 * Used both for the permission PendingIntent and as the first action in mUsbReceiver's filter.
	 */
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	/**
	 * Registered in onCreate for the permission action plus accessory attach and detach, and
	 * unregistered in onDestroy; its onReceive body is empty.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
		}
	};

	/**
	 * Runs on the Timer's own thread, so the countdown is posted to the UI thread, where the
	 * dialogs are created and shown.
	 */
	class DialogTimerTask extends TimerTask
	{
		int counter = 0;
		public void run()
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Auto-dismiss the current dialog once its countdown expires
					if (currentDialog != null)
					{
						// The guard keeps a byte that is already 0 from going to -1, after which
						// the == 0 test could never be true again.
						if (currentDialogTimer > 0)
						{
							currentDialogTimer--;
						}
						if (currentDialogTimer == 0)
						{
							currentDialog.dismiss();
							// Clearing the reference makes later ticks do nothing until another
							// dialog is registered.
							currentDialog = null;
						}
					}
				}
			});
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d("ABC", "MainActivity onDestroy");
		// The shutdown flag is set and the handler reference dropped first, so code holding
		// globalVars stops posting refresh messages to this dying activity.
		globalVars.shutdown = true;
		globalVars.stateHandler = null;
		unregisterReceiver(receiver);
		unregisterReceiver(mUsbReceiver);
		mTimerTask.cancel();
		mTimer.cancel();
		// Settings are saved before the threads and sockets are torn down.
		globalVars.SaveSettings();
		if (globalVars.broadcastThread != null)
		{
			// Interrupt and socket close share one try, so a failure in either is only logged and
			// the field is still nulled.
			try
			{
				Log.d("ABC", "MainActivity onDestroy broadcastThread.interrupt()");
				globalVars.broadcastThread.interrupt();
				if (globalVars.broadcastThread.sock != null)
				{
					globalVars.broadcastThread.sock.close();
				}
			} catch (Exception e)
			{
				Log.d("ABC", "MainActivity broadcastThread close Exception");
			}
			globalVars.broadcastThread = null;
		}
		// The service is stopped before the client thread is interrupted and the client socket
		// closed.
		stopService(new Intent(this, ClientService.class));
		if (globalVars.clientThread != null)
		{
			try
			{
				Log.d("ABC", "MainActivity onDestroy clientThread.interrupt()");
				globalVars.clientThread.interrupt();
			} catch (Exception e)
			{
				Log.d("ABC", "MainActivity clientThread close Exception");
			}
			globalVars.clientThread = null;
		}

		if (globalVars.clientSocket != null)
		{
			try
			{
				Log.d("ABC", "MainActivity onDestroy globalVars.clientSocket.close()");
				globalVars.clientSocket.close();
			} catch (IOException e)
			{
				Log.d("ABC", "MainActivity clientSocket close Exception");
				e.printStackTrace();
			}
			Log.d("ABC", "MainActivity onDestroy globalVars.clientSocket = null");
			globalVars.clientSocket = null;
		}

		if(Elements.debug_sem)
		{
			Log.d("ABC", "MainActivity onDestroy::elements.semAcquire");
		}
		// The element list is emptied under its semaphore so a thread still holding it finishes
		// first.
		globalVars.elements.semAcquire();
		globalVars.elements.clear();
		if(Elements.debug_sem)
		{
			Log.d("ABC", "MainActivity onDestroy::elements.semRelease");
		}
		globalVars.elements.semRelease();
	}

	void SetTitle()
	{
		String title = getString(R.string.app_name);

		Element tempElement = globalVars.elements.findElement("C", 1);
		if (tempElement != null)
		{
			Parametr serialNumber = globalVars.elements.findParametr(tempElement, "SerialNumber");

				String address = globalVars.instruments.currAddress;
			if (serialNumber != null)
			{
				if (serialNumber.SubParametres.size() > 0)
				{
					// Assumes the first sub-parameter holds at least one value.
					String serialNumberValue = serialNumber.SubParametres.get(0).values.get(0).value;
					title = title + " " + serialNumberValue + "/" + address;
				}
			}
		}
		getSupportActionBar().setTitle(title);
	}

	/**
	 * Filled from the launch intent's EXTRA_ACCESSORY; null when the activity was not started for
	 * an accessory.
	 */
	UsbAccessory accessory = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("ABC", "MainActivity onCreate");
		globalVars = (GlobalVars)getApplication();
		// GlobalVars lives in the Application and outlives this activity, so the shutdown flag
		// left by a previous onDestroy must be reset.
		globalVars.shutdown = false;
		if (globalVars.clientSocket == null)
		{
			Log.d("ABC", "MainActivity clientSocket == null");
		}
		globalVars.manager = (UsbManager)getSystemService(Context.USB_SERVICE);

		PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		registerReceiver(mUsbReceiver, filter);
		// getParcelableExtra returns null when the extra is absent.
		accessory = (UsbAccessory)(this.getIntent().getParcelableExtra(UsbManager.EXTRA_ACCESSORY));
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// One-shot PendingIntent that relaunches this activity with a copy of its launch intent,
		// stored for use elsewhere.
		globalVars.intent = PendingIntent.getActivity(globalVars.getBaseContext(), 0, new Intent(getIntent()), PendingIntent.FLAG_ONE_SHOT);

		// First tick after 1 s, then every 500 ms.
		if (mTimer == null)
		{
			mTimer = new Timer();
			mTimerTask = new DialogTimerTask();
			mTimer.schedule(mTimerTask, 1000, 500);
		}

		// In tablet mode the device powers off when external power is lost
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// A missing extra yields -1, which, like every status except charging or full,
				// counts as not charging.
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
						status == BatteryManager.BATTERY_STATUS_FULL;

				// Acts only on a change, so repeated battery broadcasts with the same state
				// neither resend the message nor repeat the power-off.
				if(globalVars.ChargingStatus != isCharging)
				{
					globalVars.ChargingStatus = isCharging;
					// The handler below answers MESSAGE_CHARGING_OFF by showing
					// ShowChargingOffDialog.
					if(!isCharging) globalVars.send_message(GlobalVars.MESSAGE_CHARGING_OFF);
					if(!isCharging && globalVars.tabletMode)
					{
						try
						{
							// Powers the device off through su and blocks until the command
							// returns; this needs root, and any failure is only printed.
							Process proc = Runtime.getRuntime().exec(new String[]{"su","-c","reboot -p"});
							proc.waitFor();
						} catch(Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
		};

		registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		try
		{
			// Created on the main thread, so handleMessage runs on the UI thread. Every message,
			// whatever its what, ends in ParseAndRefresh. On connection loss the element list is
			// emptied first, so that refresh removes every group view.
			mHandler = new Handler()
			{
				public void handleMessage(Message msg)
				{
					if (msg.what == GlobalVars.MESSAGE_CONNECTION_LOST)
					{
						ShowAlarmDialog();
						globalVars.elements.semAcquire();
						globalVars.elements.clear();
						globalVars.elements.semRelease();
					}
					else
					if (msg.what == GlobalVars.MESSAGE_CHARGING_OFF)
					{
						ShowChargingOffDialog();
					}
					ParseAndRefresh();
				}
			};
			// Published so code outside this activity can post state messages to it.
			globalVars.stateHandler = mHandler;

			// The raw resource is copied to a private file because XMLDOMParser takes a File;
			// MODE_PRIVATE truncates, so each onCreate rewrites it.
			InputStream in = getResources().openRawResource(R.raw.paramsinfo);
			OutputStream out = openFileOutput("paramsinfo.txt", Context.MODE_PRIVATE);

			byte[] buff = new byte[1024];
			int read = 0;

			while ((read = in.read(buff)) != -1) {
				out.write(buff, 0, read);
			}
			in.close();
			out.close();
			// Russian only when the locale language equals "ru", ignoring case; every other locale
			// gets English.
			int lang = GlobalVars.LANG_RUS;
			if (!getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("ru"))
			{
				lang = GlobalVars.LANG_ENG;
			}
			File file_ptr = new File(getFilesDir(), "paramsinfo.txt");
			XMLDOMParser xmlParser = new XMLDOMParser(file_ptr, lang);
			globalVars.paramInfo = xmlParser.parse();
			if(Elements.debug_sem)
			{
				Log.d("ABC", "MainActivity OnCreate::elements.semAcquire");
			}
			globalVars.elements.semAcquire();
			// Elements are cleared before TextParser is built, so parsing starts from an empty
			// list.
			globalVars.elements.clear();
			if(Elements.debug_sem)
			{
				Log.d("ABC", "MainActivity OnCreate::elements.semRelease");
			}
			globalVars.elements.semRelease();
			textParser = new TextParser(globalVars);

		} catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		setContentView(R.layout.activity_main);
		toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		if (toolbar != null)
		{
			Log.d("ABC", "MainActivity onCreate toolbar != null");
			setSupportActionBar(toolbar);
			SetTitle();
		}

		try
		{
			Log.d("ABC", "Main");
			// The socket is opened before the thread starts; any exception here is only logged,
			// and the screen still comes up without the thread or the service.
			globalVars.broadcastThread = new BroadcastReadThread(globalVars, this);
			globalVars.broadcastThread.OpenSocket();
			globalVars.broadcastThread.start();
			Log.d("ABC", "startService");
			startService(new Intent(this, ClientService.class));

		} catch (Exception e) {
			Log.d("ABC", "Main exeption");
			e.printStackTrace();
		}
		// Settings are read last, after the threads have started.
		globalVars.ReadSettings();
	}

	/**
	 * Confirms the cooling request; Yes only queues COMMAND_GOTO_COOLING with value "1" through
	 * elements.AddCommand, and Cancel just closes.
	 */
	void ShowCoolingDialog()
	{
		final AlertDialog.Builder savedialog = new AlertDialog.Builder(this);
		savedialog.setTitle(getString(R.string.goto_cooling));
		savedialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				globalVars.elements.AddCommand(Elements.COMMAND_GOTO_COOLING, "1");
			}
		});
		savedialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		savedialog.show();
	}

	/**
	 * Shows the connection-lost notice and registers it for auto-dismiss after 10 ticks, about 5
	 * s. An earlier currentDialog is replaced without being dismissed, so it stays until the user
	 * closes it.
	 */
	void ShowAlarmDialog()
	{
		final AlertDialog.Builder alarmdialog = new AlertDialog.Builder(this);
		alarmdialog.setTitle(getString(R.string.lost_connection));
		alarmdialog.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		AlertDialog dlg = alarmdialog.create();
		dlg.show();
		currentDialog = dlg;
		currentDialogTimer = 10;
	}

	/**
	 * Builds a settings dialog from config_child_item_dialog: a tablet-mode button that asks for
	 * confirmation before flipping and saving the flag, and a font-size spinner.
	 */
	void ShowAboutDialog()
	{
		final AlertDialog.Builder complexdialog = new AlertDialog.Builder(this);
		String title = getString(R.string.app_name);
		title += " ";
		title += getString(R.string.program_verion);
		complexdialog.setTitle(title);

		final LayoutInflater linflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final ViewGroup viewGroup = (ViewGroup)linflater.inflate(R.layout.config_child_item_dialog, null);
		final ViewGroup root = (ViewGroup) viewGroup.findViewById(R.id.list_layout);

		{
			Button tempButton = new Button(this);
			tempButton.setText(R.string.tablet_mode);
			tempButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					AlertDialog.Builder quitDialog = new AlertDialog.Builder(MainActivity.this);

					String title;
					// The prompt is chosen from the flag's value when the button is clicked, not
					// when the dialog was built.
					if(globalVars.tabletMode)
					{
						title = getString(R.string.switch_off_tablet_mode);
					}
					else
					{
						title = getString(R.string.switch_on_tablet_mode);
					}

					quitDialog.setTitle(title);

					quitDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if(globalVars.tabletMode)
							{
								globalVars.tabletMode = false;
							}
							else
							{
								globalVars.tabletMode = true;
							}
							globalVars.SaveTabletMode();
						}
					});

					quitDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					});

					quitDialog.show();
				}
			});
			root.addView(tempButton);
		}

		{
			View tempLayout = linflater.inflate(R.layout.config_child_item_spinner, root, false);
			Spinner tempSpinner = (Spinner)tempLayout.findViewById(R.id.spinner);

			ArrayList<String> values = new ArrayList<>();

			// Spinner positions are stored directly as globalVars.fontSize: 0 large, 1 medium, 2
			// small. setSelection below therefore needs a stored value from 0 to 2.
			values.add(getString(R.string.large));
			values.add(getString(R.string.medium));
			values.add(getString(R.string.small));

			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, values);
			arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			tempSpinner.setAdapter(arrayAdapter);
			tempSpinner.setSelection(globalVars.fontSize);
			tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
				{
					globalVars.fontSize = position;
					globalVars.SaveFontSize();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parentView)
				{
				}
			});
			TextView desiredName = (TextView) tempLayout.findViewById(R.id.param_name);
			desiredName.setText(R.string.font_size);
			root.addView(tempLayout);
		}

		complexdialog.setView(viewGroup);
		complexdialog.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		complexdialog.show();
	}

	/**
	 * Same auto-dismiss behaviour as ShowAlarmDialog, but the title is a literal string, not a
	 * string resource.
	 */
	void ShowChargingOffDialog()
	{
		final AlertDialog.Builder alarmdialog = new AlertDialog.Builder(this);
		alarmdialog.setTitle("Подключите устройство к питанию");
		alarmdialog.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		AlertDialog dlg = alarmdialog.create();
		dlg.show();
		currentDialog = dlg;
		currentDialogTimer = 10;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("ABC", "MainActivity onResume");
		ParseAndRefresh();
		// currActcode records whether this activity is in the foreground: actState here, actOther
		// in onPause.
		globalVars.currActcode = GlobalVars.actState;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d("ABC", "MainActivity onPause");
		ParseAndRefresh();
		globalVars.currActcode = GlobalVars.actOther;
	}

	/**
	 * Fills the desired-value cell. It does nothing when the parameter has no desired
	 * sub-parameter or the row has no R.id.desired view, as in the simple layout. Floats get two
	 * decimals, for example "3.14159" becomes "3.14". String.format uses the default locale, so
	 * the decimal separator can be a comma. Text is red on alarm, black otherwise.
	 */
	void SetDestValue(View tempView, Parametr tempParametr, boolean alarmExist)
	{
		Value destValue = tempParametr.getStateDesiredSubParametrValue();

		if(destValue != null)
		{
			TextView desiredTextView = (TextView) tempView.findViewById(R.id.desired);
			if (desiredTextView != null)
			{
				String ss = destValue.value;
				if (destValue.dt == Value.TYPE_FLOAT)
				{
					ss = String.format("%.2f", Float.parseFloat(ss));
				}

				if (desiredTextView != null)
				{
					globalVars.SetTextApperance(this, desiredTextView);
					desiredTextView.setText(ss);
				}

				if(alarmExist)
				{
					desiredTextView.setTextColor(getResources().getColor(R.color.red));
				}
				else
				{
					desiredTextView.setTextColor(getResources().getColor(R.color.black));
				}
			}
		}
	}

	/**
	 * Measured-value cell from a ready-made string, with the same red or black alarm colouring.
	 */
	void SetMeasValue(View tempView, String ss, boolean alarmExist)
	{
		TextView measureTextView = (TextView) tempView.findViewById(R.id.measure);
		if (measureTextView != null)
		{
			globalVars.SetTextApperance(this, measureTextView);
			measureTextView.setText(ss);

			if(alarmExist)
			{
				measureTextView.setTextColor(getResources().getColor(R.color.red));
			}
			else
			{
				measureTextView.setTextColor(getResources().getColor(R.color.black));
			}
		}
	}

	/**
	 * A "WI" parameter with no measured value shows its alarm value instead. An enum value is an
	 * index into the first value list of xmlParam: with list [a, b, c], "2" shows "c", while an
	 * out-of-range "5" shows "5" unchanged. Floats get two decimals.
	 */
	void SetMeasValue(View tempView, Parametr tempParametr, boolean alarmExist)
	{
		Value measValue = tempParametr.getStateMeasuredSubParametrValue();
		if(measValue == null && tempParametr.Name.equals("WI"))
		{
			measValue = tempParametr.getStateAlarmSubParametrValue();
		}
		if(measValue != null)
		{
			String ss = measValue.value;
			if (measValue.dt == Value.TYPE_ENUM)
			{
				int value = Integer.parseInt(measValue.value);
				XMLParam xmlParam = tempParametr.xmlParam;
				if(xmlParam.values.get(0).list.size() > value)
				{
					ss = xmlParam.values.get(0).list.get(value);
				}
			}
			else if (measValue.dt == Value.TYPE_FLOAT)
			{
				ss = String.format("%.2f", Float.parseFloat(ss));
			}

			SetMeasValue(tempView, ss , alarmExist);
		}
	}

	/**
	 * Only the alarm flag is used: the LED is visible on alarm and invisible, but still laid out,
	 * otherwise.
	 */
	void SetAlarm(View t_View, Parametr t_Parametr, boolean alarmExist)
	{
		ImageView ledImageView = (ImageView)t_View.findViewById(R.id.led_state);
		if(ledImageView != null)
		{
			if(alarmExist)
			{
				ledImageView.setVisibility(View.VISIBLE);
			}
			else
			{
				ledImageView.setVisibility(View.INVISIBLE);
			}
		}
	}

	void SetChildName(View t_View, String t_Name, boolean alarmExist)
	{
		TextView textView = (TextView)t_View.findViewById(R.id.param_name);
		if(textView != null)
		{
			globalVars.SetTextApperance(this, textView);
			textView.setText(t_Name);

			if(alarmExist)
			{
				textView.setTextColor(getResources().getColor(R.color.red));
			}
			else
			{
				textView.setTextColor(getResources().getColor(R.color.black));
			}
		}
	}

	/**
	 * Only detector-type elements show a measure in the group header: the last value of the
	 * element's S sub-parameter, always in black.
	 */
	void  SetGroupMeasure(View tempView, Element tempElement)
	{
		if(tempElement.Type == Element.DETECTOR_TYPE)
		{
			SubParametr tempSubParametr = tempElement.getSParametr();
			if (tempSubParametr != null)
			{
				if (tempSubParametr.values.size() > 0)
				{
					String ss = tempSubParametr.values.get(tempSubParametr.values.size() - 1).value;
					SetMeasValue(tempView, ss, false);
				}
			}
		}
	}

	/**
	 * Header LED is red if any state parameter has an alarm sub-parameter, green otherwise.
	 */
	void  SetGroupAlarm(View tempView, Element tempElement)
	{
		boolean alarm = false;
		for(int ii = 0; ii<tempElement.getStateParametrsCount(); ii++)
		{
			Parametr tempParametr = tempElement.getStateParametr(ii);
			if(tempParametr.getStateAlarmSubParametrExist())
			{
				alarm = true;
			}
		}
		ImageView ledImageView = (ImageView)tempView.findViewById(R.id.led_state);
		if(ledImageView != null)
		{
			if(alarm)
			{
				ledImageView.setImageResource(R.drawable.red);
			}
			else
			{
				ledImageView.setImageResource(R.drawable.green);
			}
		}
	}

	/**
	 * The name is read under the element semaphore; the view is updated after it is released.
	 */
	void SetGroupName(View groupView, Element tempElement)
	{
		globalVars.elements.semAcquire();
		String ss = tempElement.getName();
		globalVars.elements.semRelease();
		TextView textView = (TextView)groupView.findViewById(R.id.device_name);
		if(textView != null)
		{
			textView.setText(ss);
			globalVars.SetTextApperance(this, textView);
			textView.setTextColor(getResources().getColor(R.color.black));
		}
	}

	/**
	 * Holds the element semaphore while it reads the parameter and updates the row; both callers
	 * here call it without holding the semaphore.
	 */
	void RefreshData(View t_View, Element t_Element, Parametr t_Parametr)
	{
		globalVars.elements.semAcquire();
		String ss;
		boolean alarmExist = t_Parametr.getStateAlarmSubParametrExist();
		ss = t_Element.getParametrName(t_Parametr, 0);
		SetChildName(t_View, ss, alarmExist);
		SetDestValue(t_View, t_Parametr, alarmExist);
		SetAlarm(t_View, t_Parametr, alarmExist);
		SetMeasValue(t_View, t_Parametr, alarmExist);
		globalVars.elements.semRelease();
	}

	/**
	 * Syncs one group's rows with the element's state parameters in two passes. The first pass
	 * refreshes rows whose tag is still a state parameter, refreshes the header row, and removes
	 * every other row. The second pass inflates a row for each state parameter that has none. Tags
	 * are compared by identity, so a replaced Parametr object gets a fresh row.
	 */
	void RefreshGroup(View t_View, Element t_Element)
	{
		ViewGroup root = (ViewGroup) t_View.findViewById(R.id.group_root);

		SetGroupName(t_View, t_Element);
		if (root != null)
		{
			// ii advances only when a row is kept, because removeViewAt shifts the later children
			// down one slot.
			for(int ii=0; ii<root.getChildCount();)
			{
				// Every child of group_root must be a ViewGroup or this cast fails.
				ViewGroup tempView = (ViewGroup) root.getChildAt(ii);
				boolean fl_found   = false;

				for(Parametr tempParametr : t_Element.Parametrs)
				{
					if(tempParametr.IsState())
					{
						if(tempView.getTag() == tempParametr)
						{
							RefreshData(tempView, t_Element, tempParametr);
							fl_found = true;
							break;
						}
					}
				}
				// The header row, id R.id.device, carries no Parametr tag, so it is kept here and
				// refreshed with the group measure and LED.
				if (tempView.getId() == R.id.device)
				{
					globalVars.elements.semAcquire();
					SetGroupMeasure(tempView, t_Element);
					SetGroupAlarm(tempView, t_Element);
					globalVars.elements.semRelease();
					fl_found = true;
				}

				if(!fl_found)
				{
					root.removeViewAt(ii);
				}
				else
				{
					ii++;
				}
			}

			for(Parametr tempParametr : t_Element.Parametrs)
			{
				boolean fl_found = false;
				if(tempParametr.IsState())
				{
					for(int ii = 0;ii< root.getChildCount(); ii++)
					{
						View tempView = root.getChildAt(ii);
						if(tempView.getTag() == tempParametr)
						{
							fl_found = true;
							break;
						}
					}

					if (!fl_found)
					{
						LayoutInflater linflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View tempLayout;
						globalVars.elements.semAcquire();
						// The layout is chosen once, when the row is created: a parameter that
						// gains a desired value later keeps the simple row, which has no desired
						// cell.
						if (tempParametr.getStateDesiredSubParametrValue() != null)
						{
							tempLayout = linflater.inflate(R.layout.state_child_item, root, false);
						}
						else
						{
							tempLayout = linflater.inflate(R.layout.state_child_item_simple, root, false);
						}
						tempLayout.setTag(tempParametr);
						globalVars.elements.semRelease();

						TextView desiredName = (TextView) tempLayout.findViewById(R.id.param_name);
						if (desiredName != null)
						{
							globalVars.SetTextApperance(this, desiredName);
							desiredName.setText("");
						}

						TextView desiredTextView = (TextView) tempLayout.findViewById(R.id.desired);
						if (desiredTextView != null)
						{
							globalVars.SetTextApperance(this, desiredTextView);
							desiredTextView.setText("");
						}

						TextView measureTextView = (TextView) tempLayout.findViewById(R.id.measure);
						if (measureTextView != null)
						{
							globalVars.SetTextApperance(this, measureTextView);
							measureTextView.setText("");
						}

						// Blank texts set above are filled at once, before the row is attached.
						RefreshData(tempLayout, t_Element, tempParametr);
						root.addView(tempLayout);
					}
				}
			}
		}
	}

	/**
	 * Same two-pass sync as RefreshGroup, one group per state Element. The inflater is fetched
	 * only when a group must be added. The passes walk a copy of the element list taken under the
	 * elements semaphore, because the calls inside take it themselves.
	 */
	void RefreshLayout()
	{
		ViewGroup root = (ViewGroup) findViewById(R.id.list_layout);
		LayoutInflater linflater = null;
		if (root != null)
		{
			globalVars.elements.semAcquire();
			ArrayList<Element> array = new ArrayList<Element>(globalVars.elements.array);
			globalVars.elements.semRelease();

			for(int ii=0; ii<root.getChildCount();)
			{
				View tempView = root.getChildAt(ii);
				boolean fl_found = false;

				for(Element tempElement : array)
				{
					if(tempElement.IsState())
					{
						if(tempView.getTag() == tempElement)
						{
							fl_found = true;
							RefreshGroup(tempView, tempElement);
							break;
						}
					}
				}
				if(!fl_found)
				{
					root.removeViewAt(ii);
				}
				else
				{
					ii++;
				}
			}

			for(Element tempElement : array)
			{
				boolean fl_found = false;

				if(tempElement.IsState())
				{
					for(int ii = 0;ii<root.getChildCount(); ii++)
					{
						View tempView = root.getChildAt(ii);
						if(tempView.getTag() == tempElement)
						{
							fl_found = true;
							break;
						}
					}

					if(!fl_found)
					{
						if(linflater==null)
						{
							linflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						}
						// A new group is tagged with its element so later passes can match it,
						// then filled before it is attached.
						View tempLayout = linflater.inflate(R.layout.state_group_item, root, false);
						tempLayout.setTag(tempElement);
						SetGroupName(tempLayout, tempElement);
						RefreshGroup(tempLayout, tempElement);
						root.addView(tempLayout);
					}
				}
			}
		}
	}

	/**
	 * Shows "name[stage time]" for a channel, for example "H1[label 12]". The stage label is the
	 * xmlParam list entry at the Stage value, or empty when the value is out of range. Stage 9
	 * shows a stop icon that queues COMMAND_STOP, stage 2 or 4 shows a start icon that queues
	 * COMMAND_START, and any other stage hides the icon. The click handler reads the element from
	 * the view tag at click time.
	 */
	void RefreshChannelsData(View tempView, Element tempElement, Parametr stage, Parametr time)
	{
		SubParametr stageSP = stage.getStateSubParametr();
		String stageName = "";
		int value = Integer.parseInt(stageSP.values.get(0).value);
		if(stage.xmlParam.values.get(0).list.size() > value)
		{
			stageName = stage.xmlParam.values.get(0).list.get(value);
		}
		String stageTime = time.getStateSubParametr().values.get(0).value;

		TextView channelName = (TextView)tempView.findViewById(R.id.channel);
		channelName.setText(tempElement.getName() + "[" + stageName + " " + stageTime + "]");

		ImageView image = (ImageView)tempView.findViewById(R.id.start);
		image.setTag(tempElement);
		if(value == 9)
		{
			image.setImageResource(R.drawable.stop);
			image.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Element tempElement  = (Element) v.getTag();
					globalVars.elements.AddCommandAdv(tempElement,Elements.COMMAND_STOP, "1");
				}
			});
			image.setVisibility(View.VISIBLE);
		}
		else if(value == 2 || value == 4)
		{
			image.setImageResource(R.drawable.start);
			image.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Element   tempElement = (Element) v.getTag();
					globalVars.elements.AddCommandAdv(tempElement,Elements.COMMAND_START, "1");
				}
			});
			image.setVisibility(View.VISIBLE);
		}
		else
		{
			image.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Holds the element semaphore for the whole pass; the loop covers only num 1. Every child of
	 * R.id.channels must carry an Integer tag, which the unboxing casts rely on. A channel view is
	 * created when element "H" num has both Stage and CST, refreshed when it already exists, and
	 * removed when the element is absent.
	 */
	void RefreshChannels()
	{
		globalVars.elements.semAcquire();
		for(int num=1;num<2;num++)
		{
			Element tempElement = globalVars.elements.findElement("H", num);
			if (tempElement != null)
			{
				Parametr stage = globalVars.elements.findParametr(tempElement, "Stage");
				Parametr time = globalVars.elements.findParametr(tempElement, "CST");
				if (stage != null && time != null)
				{
					LinearLayout linear = (LinearLayout) findViewById(R.id.channels);
					boolean found = false;

					for(int ii=0;ii< linear.getChildCount();ii++)
					{
						View tempLL = linear.getChildAt(ii);
						int  tagNum = (Integer)tempLL.getTag();
						if(tagNum == num)
						{
							RefreshChannelsData(tempLL, tempElement, stage, time);
							found = true;
						}
					}
					if(!found)
					{
						// The placeholder name set below is replaced straight away by
						// RefreshChannelsData.
						View channel = getLayoutInflater().inflate(R.layout.state_channel_item,null);
						channel.setId(View.generateViewId());
						TextView channelName = (TextView)channel.findViewById(R.id.channel);
						channelName.setText("Channel 1");
						channel.setTag(num);
						linear.addView(channel);
						RefreshChannelsData(channel, tempElement, stage, time);
					}
				}
			}
			else
			{
				LinearLayout linear = (LinearLayout) findViewById(R.id.channels);
				for(int ii=0;ii< linear.getChildCount();ii++)
				{
					View tempLL = linear.getChildAt(ii);
					int  tagNum = (Integer)tempLL.getTag();
					if(tagNum == num)
					{
						linear.removeViewAt(ii);
					}
				}
			}
		}
		globalVars.elements.semRelease();
	}

	/**
	 * Runs only on the UI thread, since it is called from lifecycle methods and the main-thread
	 * handler. The frame queue is parsed and cleared under one semaphore hold, so each queued
	 * frame is parsed once. Views are rebuilt only after that semaphore is released.
	 */
	void ParseAndRefresh()
	{
		SetTitle();
		ParserAnswer answer = new ParserAnswer();
		if(GlobalVars.debug_textCadrsSem)
		{
			Log.d("ABC","MainActivity ParseAndRefresh::semAcquire");
		}
		globalVars.textCadrsSemAcquire();
		for(CompCadr crCompCadr:globalVars.tempCadrs)
		{
			textParser.parse(crCompCadr, answer);
		}
		globalVars.tempCadrs.clear();
		if(GlobalVars.debug_textCadrsSem)
		{
			Log.d("ABC","MainActivity ParseAndRefresh::semRelease");
		}
		globalVars.textCadrsSemRelease();

		RefreshLayout();
		RefreshChannels();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each item opens its screen or dialog, then falls through to the superclass result.
		switch (item.getItemId())
		{
			case R.id.menuSignal:
			{
				Intent intent = new Intent(this, SignalActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.menuDiagnostic:
			{
				Intent intent = new Intent(this, DiagnosticActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.menulog:
			{
				Intent intent = new Intent(this, LogActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.menuConnection:
			{
				Intent intent = new Intent(this, ConnectionActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.menuConfig:
			{
				Intent intent = new Intent(this, ConfigActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.menuMode:
			{
				Intent intent = new Intent(this, ModeActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.menuInfo:
			{
				Intent intent = new Intent(this, InfoActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.menuCool:
			{
				ShowCoolingDialog();
				break;
			}
			case R.id.menuAbout:
			{
				ShowAboutDialog();
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
	{
	}

	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	/**
	 * Back asks for confirmation; Yes calls finish, which leads to the full teardown in onDestroy.
	 */
	@Override
	public void onBackPressed()
	{
		openQuitDialog();
	}

	private void openQuitDialog()
	{
		AlertDialog.Builder quitDialog = new AlertDialog.Builder(MainActivity.this);
		quitDialog.setTitle(getString(R.string.are_you_sure));

		quitDialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});

		quitDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});

		quitDialog.show();
	}
}
