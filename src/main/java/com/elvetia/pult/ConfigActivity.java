/*
 * Shows the configuration elements as a list of rows, opens an editor for a tapped row, and queues
 * save, add-device and remove-device commands on the shared elements object. Shared state lives on
 * the application object: onCreate publishes a Handler in globalVars.configHandler and onDestroy
 * clears it. Any message to that handler, and every onPause, runs ParseAndRefresh, which parses
 * the queued cadrs and then has RefreshLayout sync the rows. The rows are matched against a copy
 * of the element list taken under the elements semaphore.
 */
package com.elvetia.pult;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class ConfigActivity extends AppCompatActivity {
	GlobalVars globalVars;
	TextParser textParser;
	/**
	 * Built in onCreate with no looper argument, so it runs on the main thread; it ignores the
	 * message content and always calls ParseAndRefresh.
	 */
	Handler confHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_config);

		Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(R.string.config);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);


		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		globalVars = (GlobalVars) getApplication();

		textParser = new TextParser(globalVars);

		confHandler = new Handler() {
			public void handleMessage(Message msg) {
				ParseAndRefresh();
			}
		};

		// Makes this activity reachable through the application object until onDestroy sets it
		// back to null.
		globalVars.configHandler = confHandler;

		Button saveButton = findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click queues the three save commands in this order, each with the value
				// "1".
				globalVars.elements.AddCommand(Elements.COMMAND_SAVE_CONFIG, "1");
			    globalVars.elements.AddCommand(Elements.COMMAND_SAVE_ARCHITECTURE, "1");
			    globalVars.elements.AddCommand(Elements.COMMAND_SAVE_SETTINGS, "1");
			}
		});

		Button addButton = findViewById(R.id.add_button);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowAddDeviceDialog();
			}
		});

		Button removeButton = findViewById(R.id.remove_button);
		removeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens only when element N number 1 has an RD parameter whose #
				// sub-parameter holds at least one value; otherwise the click does nothing.
				Element tempElement = globalVars.elements.findElement("N", 1);
				if (tempElement != null) {
					Parametr tempParametr = globalVars.elements.findParametr(tempElement, "RD");
					if (tempParametr != null) {
							SubParametr tempSubParametr = globalVars.elements.findSubParametr(tempParametr, "#");
							if (tempSubParametr != null && tempSubParametr.values.size() > 0) {
								ShowRemoveDeviceDialog(tempElement, tempParametr, tempSubParametr);
							}
					}
				}
			}
		});

		RefreshLayout();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		globalVars.configHandler = null;
		Log.d("ABC", "ConfigActivity onDestroy");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("ABC", "ConfigActivity onResume");
		// Marks this screen as current; onPause switches the mark back to actOther.
		globalVars.currActcode = GlobalVars.actConfig;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drains the queued cadrs before leaving, so they are not left waiting while the screen is
		// hidden.
		ParseAndRefresh();
		Log.d("ABC", "ConfigActivity onResume");
		globalVars.currActcode = GlobalVars.actOther;
	}

    /**
     * The command carries the spinner position as a decimal string, so choosing the third virtual
     * device sends "2". With an empty device list no adapter is set, and the position read on
     * confirm is Spinner's invalid position.
     */
    void ShowAddDeviceDialog() {
    	AlertDialog.Builder add_dialog = new AlertDialog.Builder(this);
    	final Spinner spinner = new Spinner(this);

		int ii = 0;
		int count = globalVars.paramInfo.virtualDevices.size();
		if (count > 0) {
			String[] values = new String[count];
			for (ii = 0; ii < count; ii++) {
				values[ii] = globalVars.paramInfo.virtualDevices.get(ii);
			}
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
			arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(arrayAdapter);
			spinner.setSelection(0);
		}

		add_dialog.setTitle(getString(R.string.add_device));
		add_dialog.setView(spinner);

		add_dialog.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int selItem = spinner.getSelectedItemPosition();
					String ss = Integer.toString(selItem);
					globalVars.elements.AddCommand(Elements.COMMAND_ADD_DEVICE, ss);
				}
		});

		add_dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
		});

		add_dialog.show();
	}

	/**
	 * Display names may replace raw values, but the values array keeps the order and length of
	 * tempSubParametr.values. The index sent on confirm is therefore the position in that
	 * sub-parameter's list.
	 */
	void ShowRemoveDeviceDialog(Element tempElement, Parametr tempParametr, SubParametr tempSubParametr) {
		AlertDialog.Builder remove_dialog = new AlertDialog.Builder(this);
		final Spinner spinner = new Spinner(this);

		int ii = 0;
		int count = tempSubParametr.values.size();
		String[] values = new String[count];
		int pos = -1;
		String DevName = "";
		for (ii = 0; ii < count; ii++) {
			String ss = tempSubParametr.values.get(ii).value;
			values[ii] = ss;
			// value is a device name followed by its number; show the element's display name if it exists
			if ((pos = TextParser.FindDigit(ss,0)) != -1) {
				// If FindDigit gives 2 for "AB12", DevName becomes "AB", temp_ss becomes "12" and
				// DevNumber becomes 12.
				DevName = ss.substring(0, pos);
				String temp_ss = ss.substring(pos, ss.length());

				int DevNumber = 0;
				try {
					// A suffix that is not a valid int, such as "12x", leaves DevNumber at 0, and
					// the lookup then uses number 0.
					DevNumber = Integer.parseInt(temp_ss);
				} catch (NumberFormatException ex) {
					Log.d("ABC", "TextParser: parse DevNumber NumberFormatException " + temp_ss + " " + ex);
				}

				Element remElement = globalVars.elements.findElement(DevName, DevNumber);
				if (remElement != null) {
					// When no element matches, the raw value stays in the list.
					values[ii] = remElement.getName();
				}
			}
		}
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, values);
		arrayAdapter .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(arrayAdapter);
		spinner.setSelection(0);

		remove_dialog.setTitle(getString(R.string.remove_device));
		remove_dialog.setView(spinner);

		remove_dialog.setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int selItem = spinner.getSelectedItemPosition();
				String ss = Integer.toString(selItem);
				globalVars.elements.AddCommand(Elements.COMMAND_REMOVE_DEVICE, ss);
			}
		});

		remove_dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
		});

		remove_dialog.show();
	}

	/**
	 * Rows are tied to elements by reference equality on the view tag. A new Element object with
	 * the same name and number therefore gets a new row, and its old row is removed. Kept rows
	 * stay in place, and new rows are appended in list order.
	 */
	void RefreshLayout() {
		int ii = 0;

		ViewGroup root = findViewById(R.id.list_layout);
		if (root != null) {
			// The passes walk a copy of the element list, taken under the elements semaphore.
			globalVars.elements.semAcquire();
			ArrayList<Element> array = new ArrayList<Element>(globalVars.elements.array);
			globalVars.elements.semRelease();
			// drop views whose element is gone or no longer a config element
			for (ii = 0; ii < root.getChildCount(); ) {
				// Relies on each row's root being a ViewGroup.
				ViewGroup tempView = (ViewGroup) root.getChildAt(ii);
				boolean fl_found = false;

				for (Element tempElement : array) {
					if (tempElement.IsConfig() && tempView.getTag() == tempElement) {
						fl_found = true;
						break;
					}
				}
				if (fl_found == false) {
					root.removeViewAt(ii);
				} else {
					ii++;
				}
			}

			Log.d("ABC", "ConfigActivity RefreshLayout AR " + array.size() + " " + root.getChildCount());

			// add views for config elements not shown yet
			for (Element tempElement : array) {
				boolean fl_found = false;

				if (tempElement.IsConfig()) {
					for (ii = 0; ii < root.getChildCount(); ii++) {
						View tempView = root.getChildAt(ii);
						if (tempView.getTag() == tempElement) {
							fl_found = true;
							break;
						}
					}
					if (fl_found == false) {
						LayoutInflater ltInflater = (LayoutInflater 	) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// With attachToRoot false, the row gets layout params from root but is
						// only added by the addView call below.
						View tempLayout = ltInflater.inflate(R.layout.config_group_item, root, false);
						tempLayout.setTag(tempElement);

						String ss;
						// The name is read under the elements semaphore, as the list copy was.
						globalVars.elements.semAcquire();
						ss = tempElement.getName();
						globalVars.elements.semRelease();

						TextView device_name = tempLayout.findViewById(R.id.device_name);
						if (device_name != null) {
							device_name.setText(ss);
							globalVars.SetTextApperance(this,device_name);
						}

						tempLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Takes the element from the clicked view's tag, and the editor
								// receives its Name and Number to look it up.
								Element tempElement = (Element) view.getTag();
								Intent intent = new Intent(ConfigActivity.this, ConfigEditActivity.class);
								intent.putExtra("name", tempElement.Name);
								intent.putExtra("number", tempElement.Number);
								startActivity(intent);
							}
						});

						root.addView(tempLayout);
					}
				}
			}
		}
	}

	/**
	 * The loop runs under the cadrs semaphore. Clearing tempCadrs before release makes each cadr
	 * parse once. The single answer object is reused for every cadr and not read here.
	 * RefreshLayout runs after release, so the cadrs lock is not held while the element lock is
	 * taken.
	 */
	void ParseAndRefresh() {
		ParserAnswer answer = new ParserAnswer();

		globalVars.textCadrsSemAcquire();
		Log.d("ABC", "ConfigActivity ParseAndRefresh");

		for (CompCadr crCompCadr : globalVars.tempCadrs) {
			textParser.parse(crCompCadr, answer);
		}
		globalVars.tempCadrs.clear();
		globalVars.textCadrsSemRelease();
		RefreshLayout();
	}
}
