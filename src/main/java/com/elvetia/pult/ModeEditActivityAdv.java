/*
 * Shows the mode parameters of one element as a scrolling list, with one row for each Parametr
 * whose IsMode() is true, and a horizontal fling moves to the next or previous mode element.
 * RefreshLayout matches each row to its parameter by comparing the row's view tag with the
 * Parametr object by identity. It removes rows that have no match, updates matched rows through
 * RefreshData and inflates rows for parameters that are missing. A parameter whose XML description
 * has other than one value becomes an expandable group; AddSubData builds its sub-rows and
 * RefreshComplexParametr keeps them current. User edits write Value.newValue and set send_start on
 * the SubParametr, and pending cadres in globalVars are parsed and shown by ParseAndRefresh when
 * the handler published in onCreate gets any message.
 */
package com.elvetia.pult;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class ModeEditActivityAdv extends AppCompatActivity {
	/**
	 * Minimum horizontal travel, in pixels, between the start and end of a fling before it counts
	 * as a swipe.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	/**
	 * Minimum horizontal fling speed, in pixels per second, for a swipe; both limits must be
	 * passed.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Element currently being edited; ToNextElement and ToPrevElement replace it, and
	 * RefreshLayout then rebuilds the rows for it.
	 */
	Element element;
	Elements elements;
	GlobalVars globalVars;
	TextParser textParser;
	
	Handler modeEditHandler;
	
	/**
	 * Sets the action bar title to the mode label, a dot and the element name, for example
	 * "Mode.Pump" if the label is "Mode"; a null element leaves the title unchanged.
	 */
	void setTitle() {
		String ss;
		if(element !=null) {
			ss = getString(R.string.mode)+"."+ element.getName();
			getSupportActionBar().setTitle(ss);
		}
	}
	//Проверка изменений в текущем элементе режима
	//Если есть изменения - автоматическая отправка
	void CheckCurrSubParametrModify() {
		Log.d("ABC", "ModeEditActivity CheckCurrSubParametrModify");
		for(Parametr tempParametr:element.Parametrs) {
			if(tempParametr.IsMode()) {
				SubParametr tempSubParametr=tempParametr.getModeSubParametr();
				if(tempSubParametr != null) {
					// Only grouped parameters (more or fewer than one XML value) are flagged here.
					// Single-value rows set send_start themselves when their value is entered.
					if(tempParametr.xmlParam.values.size()!= 1) {
						//Проверка изменений в группах параметров
						boolean fl_mod = false;
						// A group counts as modified if any value's newValue differs from its
						// value, for example "3" edited to "4".
						for(Value tempValue:tempSubParametr.values) {
							if (tempValue.value.equals(tempValue.newValue) == false) {
								fl_mod = true;
								break;
							}
						}
						// mod is set by the plus and minus buttons when levels are added or
						// removed, so a change in count alone also triggers a send even when every
						// remaining value is unchanged.
						if (tempSubParametr.mod) {
							fl_mod = true;
						}
						// This only ever sets send_start to 1; nothing in this method resets it.
						if (fl_mod)
							tempSubParametr.send_start = 1;
					}
				}
			}
		}
	}
	
	
	void ToNextElement() {
		// Checks the element being left, before the switch.
		CheckCurrSubParametrModify();
		// The element swap and title update happen between semAcquire and semRelease.
		// RefreshLayout runs after the release, and RefreshData and AddSubData take the lock on
		// their own.
		elements.semAcquire();
		element=elements.getNextModeElement(element);
		setTitle();
		elements.semRelease();
		RefreshLayout();
	}
	
	/**
	 * Mirror of ToNextElement: pending group changes of the element being left are flagged first,
	 * then the previous mode element is loaded.
	 */
	void ToPrevElement() {
		CheckCurrSubParametrModify();
		elements.semAcquire();
		element=elements.getPrevModeElement(element);
		setTitle();
		elements.semRelease();
		RefreshLayout();
	}
	
    @Override
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mode_edit_adv);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// Keeps the display on while this screen is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		globalVars = (GlobalVars)getApplication();
		elements = globalVars.elements;
		textParser = new TextParser(globalVars);
		
		// Created on the UI thread, so handleMessage runs there. Any message, whatever its
		// contents, triggers a parse of the pending cadres and a refresh.
		modeEditHandler=new Handler() {
			public void handleMessage(Message msg) {
				ParseAndRefresh();
			}
		};
		// Published so that code outside the activity can post to it; onDestroy sets it back to
		// null.
		globalVars.modeEditHandler = modeEditHandler;
		
		// Данные из Intent
		Intent intent = getIntent();
		String elementName=intent.getStringExtra("name");
		// If the intent has no "number" extra, element number 1 is used.
		int elementNumber=intent.getIntExtra("number", 1);
		
		elements.semAcquire();
		element=elements.getElement(elementName, elementNumber);
		setTitle();
		elements.semRelease();
		
		View tempView=findViewById(R.id.scrollView);

		// The listener only passes events to the gesture detector and returns false, so the scroll
		// view still receives every touch and scrolls normally.
		tempView.setOnTouchListener(new View.OnTouchListener() {
			private GestureDetector gestureDetector = new GestureDetector(ModeEditActivityAdv.this,
					new GestureDetector.SimpleOnGestureListener()
					{
						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2,
											   float velocityX,float velocityY) {
							// The first event of a fling can be null, and such flings are ignored.
							if ((e1 != null) && (e2 != null)) {

								// Example: a finger moving from x=500 to x=300 travels 200 > 120;
								// at a velocity of -900, |velocity| 900 > 200, so the next element
								// is loaded. The same move from 300 to 500 loads the previous one.
								if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE
										&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
									// Свайп справа налево

									ToNextElement();

								} else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE
										&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
									// Свайп слева направо
									ToPrevElement();
								}
							}
							// Returning false leaves the fling unconsumed.
							return false;
						}
					});

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return false;
			}});
	}

	public void onDestroy() {
		super.onDestroy();
		// Unpublishes the handler set in onCreate.
		globalVars.modeEditHandler=null;
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		RefreshLayout();
		// Records this screen as the current activity in globalVars; onPause sets it back to
		// actOther.
		globalVars.currActcode=GlobalVars.actModeEdit;
	}
	
    @Override
	protected void onPause() {
		super.onPause();
		// Before leaving, pending group edits are flagged for sending and any cadres still queued
		// are parsed.
		CheckCurrSubParametrModify();
		ParseAndRefresh();
		globalVars.currActcode=GlobalVars.actOther;		
	}
	
	
	/**
	 * Builds the spinner items from the list of the first XML value and selects the entry for
	 * newValue, using 0 when newValue is not a number. With a list subparameter, only the indices
	 * it names are shown, in its order. Example: the list is [Off, Low, High], the list values are
	 * "0" and "2", and newValue is "2", so the items are [Off, High] and the selection is 1.
	 * Without a list subparameter, every entry is shown and newValue is used directly as the
	 * position.
	 */
	void FillSpinner(Spinner tempSpinner, Parametr tempParametr, Value tempValue) {
		XMLValue xmlValue = tempParametr.xmlParam.values.get(0);
		int count=xmlValue.list.size();
		ArrayList<String> values=new ArrayList<String>();
		int num=0;
		try {
			num = Integer.parseInt(tempValue.newValue);
		} catch(NumberFormatException ex) {
			Log.d("ABC", "FillSpinner NumberFormatException "+ex);
		}
		int selection=0;
		SubParametr listSubParametr=tempParametr.getListSubParametr();
		if (listSubParametr != null) {
			for (Value crValue : listSubParametr.values) {
				int val = 0;
				try {
					val = Integer.parseInt(crValue.value);
				} catch(NumberFormatException ex) {
					Log.d("ABC", "ParseIntParams NumberFormatException "+ex);
				}
				// Indices beyond the XML list are skipped and do not become items.
				if (xmlValue.list.size() > val) {
					values.add(xmlValue.list.get(val));
				}
				if (num == val) {
					selection = values.size() - 1;
				}
			}
		} else {
			for (int jj=0; jj<count; jj++) {
				values.add(xmlValue.list.get(jj));
			}
			selection=num;
		}

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, values);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tempSpinner.setAdapter(arrayAdapter);
		// The selection is set only when the spinner is not already at that position.
		if(tempSpinner.getSelectedItemPosition() != selection) {
			tempSpinner.setSelection(selection);
		}
	}
	
	/**
	 * Updates one existing sub-row from its Value according to its type; rows of other types are
	 * left alone.
	 */
	void RefreshSubData(View tempView, Parametr tempParametr, Value tempValue) {
		if (tempValue.IsSimpleEdit()) {
			String subParamValue = tempValue.newValue;
			EditText tempEditText = tempView.findViewById(R.id.param_value);
			// A focused field is not overwritten, so text the user is typing survives a refresh
			// caused by incoming data.
			if ((tempEditText != null) && !(tempEditText.isFocused())) {
				tempEditText.setText(subParamValue);
				globalVars.SetTextApperance(this, tempEditText);
			}
		} else if (tempValue.dt == Value.TYPE_BOOLEAN) {
			CheckBox tempCheckBox = tempView.findViewById(R.id.mode_check_box);
			if (tempCheckBox != null) {
				String subParamValue = tempValue.newValue;
				int num=0;
				try {
					num = Integer.parseInt(subParamValue);
				} catch(NumberFormatException ex) {
					Log.d("ABC", "RefreshSubData TYPE_BOOLEAN NumberFormatException "+ex);
				}
				// Any nonzero number checks the box; "0" and text that is not a number both
				// uncheck it.
				if (num != 0) {
					tempCheckBox.setChecked(true);
				} else {
					tempCheckBox.setChecked(false);
				}
			}
		} else if (tempValue.dt == Value.TYPE_ENUM) {
			Spinner tempSpinner = tempView.findViewById(R.id.spinner);
			String subParamValue = tempValue.newValue;
			int num=0;
			try {
				num = Integer.parseInt(subParamValue);
			} catch(NumberFormatException ex) {
				Log.d("ABC", "RefreshSubData NumberFormatException "+ex);
			}
			// The spinner is rebuilt only when its position differs from the stored index.
			if (tempSpinner.getSelectedItemPosition() != num) {
				FillSpinner(tempSpinner, tempParametr, tempValue);
			}
		}		
	}
	
	//Вывод параметра, зависящего от подпараметров в заголовок
	void SetProgramParametrValue(View name_layout, SubParametr subParametr) {
		if (name_layout != null) {
			TextView ParamValue = name_layout.findViewById(R.id.param_value);
			if (ParamValue != null) {
				for (int ii = 0; ii < subParametr.values.size(); ii++) {
					Value floatValue = subParametr.values.get(ii);
					if ((floatValue.dt == Value.TYPE_FLOAT)||
						(floatValue.dt == Value.TYPE_INT)||
						(floatValue.dt == Value.TYPE_INTEGER)) {
						ParamValue.setText(floatValue.newValue);
						globalVars.SetTextApperance(this, ParamValue);
						return;
					}
				}
			}
		}
	}

	/**
	 * Refreshes an expanded or collapsed group while holding the elements lock for the whole pass.
	 * It updates the header, the level count and the matched sub-rows, removes stale sub-rows and,
	 * only when the group is expanded, adds rows for new values.
	 */
	void RefreshComplexParametr(ViewGroup view, Parametr tempParametr, SubParametr subParametr) {
		ViewGroup root = view.findViewById(R.id.group_layout);
		if (root != null) {
			elements.semAcquire();

			View name_layout = root.findViewById(R.id.name_layout);

			SetProgramParametrValue(name_layout, subParametr);

			View plus_minus_layout = root.findViewById(R.id.plus_minus_layout);
			if (plus_minus_layout != null) {
				TextView tempTextView = plus_minus_layout.findViewById(R.id.param_name);
				if (tempTextView != null) {
					// Level count is the number of values divided by the number of XML values,
					// rounded up. Example: 7 values with 3 XML values gives 7/3 = 2, the remainder
					// 1 raises it to 3. With no XML values it stays 1.
					int levels_count=1;
					if (tempParametr.xmlParam.values.size()!=0) {
						levels_count = subParametr.values.size() / tempParametr.xmlParam.values.size();
						if (subParametr.values.size() % tempParametr.xmlParam.values.size() > 0)
							levels_count++;
					}
					String ss = getString(R.string.program_levels)+"("+levels_count+")";
					tempTextView.setText(ss);
					globalVars.SetTextApperance(this, tempTextView);
				}
			}
			// Sub-rows are matched to values by the identity of their view tag.
			int ii=0;
			while (ii < root.getChildCount()) {
				View tempView=root.getChildAt(ii);
				boolean fl_found=false;
				for(Value tempValue:subParametr.values) {
					if(tempView.getTag()==tempValue) {
						RefreshSubData(tempView, tempParametr, tempValue);
						fl_found=true;
						break;
					}
				}
				//Удаление
				if (!fl_found) {
					// Children at index 0 and 1 are never removed, even without a matching tag.
					// After a removal ii is not advanced, because the next child moves into that
					// index.
					if (ii > 1)
						root.removeViewAt(ii);
					else
						ii++;
				} else
					ii++;
			}
			//Добавление
			if (root.getChildCount()>1) {
				for(int ii1=0; ii1 < subParametr.values.size(); ii1++) {
					Value tempValue = subParametr.values.get(ii1);
					boolean fl_found=false;
					for(int jj=0; jj<root.getChildCount(); jj++) {
						View tempView=root.getChildAt(jj);
						if(tempView.getTag() == tempValue) {
							fl_found=true;
							break;
						}
					}
					if (!fl_found) {
						LayoutInflater linflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// Values repeat in blocks, one for each level, so the position within the
						// XML list cycles. See GetXMLSubParamPosition.
						int xmlPosition = GetXMLSubParamPosition(tempParametr, ii1);
						View tempLayout = FillSubData(linflater, root, tempParametr, tempValue, xmlPosition);
						root.addView(tempLayout);
					}
				}
			}
			elements.semRelease();
		}
	}
	
	/**
	 * Updates one top-level row. The parameter must have a mode subparameter with at least one
	 * value, because the first value decides how the row is updated. Groups are passed on to
	 * RefreshComplexParametr.
	 */
	void RefreshData(View tempView, Parametr tempParametr) {
		SubParametr tempSubParametr=tempParametr.getModeSubParametr();
		Value tempValue=tempSubParametr.values.get(0);
		if(tempParametr.xmlParam.values.size()!= 1) {
			RefreshComplexParametr((ViewGroup)tempView, tempParametr, tempSubParametr);
		} else if (tempValue.IsSimpleEdit()) {
			String subParamValue = tempValue.newValue;
			EditText tempEditText = tempView.findViewById(R.id.param_value);
			if ((tempEditText != null) && !(tempEditText.isFocused())) {
				tempEditText.setText(subParamValue);
				globalVars.SetTextApperance(this, tempEditText);
			}
		} else 	if (tempValue.dt == Value.TYPE_BOOLEAN) {
			CheckBox tempCheckBox = tempView.findViewById(R.id.mode_check_box);
			String subParamValue=tempValue.newValue;
			if (tempCheckBox != null) {
				int num=0;
				try {
					num = Integer.parseInt(subParamValue);
				} catch(NumberFormatException ex) {
					Log.d("ABC", "RefreshData TYPE_BOOLEAN NumberFormatException "+ex);
				}
				if (num != 0) {
					tempCheckBox.setChecked(true);
				} else {
					tempCheckBox.setChecked(false);
				}
			}
		} else if (tempValue.dt == Value.TYPE_ENUM) {
			Spinner tempSpinner = tempView.findViewById(R.id.spinner);
			String subParamValue = tempValue.newValue;
			int num=0;
			try {
				num = Integer.parseInt(subParamValue);
			} catch(NumberFormatException ex) {
				Log.d("ABC", "RefreshData TYPE_ENUM NumberFormatException "+ex);
			}
			if (tempSpinner.getSelectedItemPosition() != num) {
				FillSpinner(tempSpinner, tempParametr, tempValue);
			}
		}
		// The name is read under the elements lock, and the label is rewritten only when its text
		// has changed.
		elements.semAcquire();
		String ss = element.getParametrName(tempParametr, 0);
		globalVars.elements.semRelease();

		String old_ss = ((TextView) tempView.findViewById(R.id.param_name)).getText().toString();
		if (!old_ss.equals(ss)) {
			TextView paramName = tempView.findViewById(R.id.param_name);
			paramName.setText(ss);
			globalVars.SetTextApperance(this, paramName);
		}
	}

	//Получение XML позиции подпараметра
	int GetXMLSubParamPosition(Parametr tempParametr, int childPosition) {
		int size=tempParametr.xmlParam.values.size();
		if (size == 0) return childPosition;
		return childPosition % size;
	}
	
	/**
	 * Adds the row that adds or removes one level, where a level is one block of XML-value-count
	 * values. The buttons carry the Parametr in their tag, and the listeners read it from there.
	 */
	void AddPlusMinusButton(LayoutInflater linflater, ViewGroup group_layout, Parametr tempParametr) {
		View tempLayout=linflater.inflate(R.layout.mode_edit_child_item_plus_minus, group_layout, false);
		
		Button buttonMinus =tempLayout.findViewById(R.id.button_minus);
		buttonMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Parametr tempParametr=(Parametr)view.getTag();
				SubParametr tempSubParametr=tempParametr.getModeSubParametr();
				if(tempSubParametr != null) {
					int count=tempParametr.xmlParam.values.size();
					// Removes up to count values from the end but never goes below count values.
					// Example: with count 3 and 7 values, the list shrinks to 4. With exactly 3
					// values nothing is removed, yet mod is still set.
					for(int ii=0; ii<count; ii++) {
						if(tempSubParametr.values.size()>tempParametr.xmlParam.values.size())
							tempSubParametr.values.remove(tempSubParametr.values.size()-1);
					}
					tempSubParametr.mod=true;
				}
				// RefreshLayout then removes or inflates the matching sub-rows and updates the
				// level label through RefreshComplexParametr.
				RefreshLayout();
			}
		});
		buttonMinus.setTag(tempParametr);
		Button buttonPlus =tempLayout.findViewById(R.id.button_plus);
		buttonPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Parametr tempParametr=(Parametr)view.getTag();
				SubParametr tempSubParametr=tempParametr.getModeSubParametr();
				if(tempSubParametr != null) {
					int count=tempParametr.xmlParam.values.size();
					// A new level is count Value objects with value and newValue set to "0". Each
					// gets its type from Fill_dt using XML position ii, and the new level is
					// appended after the existing ones.
					for (int ii=0; ii<count; ii++) {
						Value tempValue = new Value();
						tempValue.value = "0";
						tempValue.newValue = "0";
						Elements.Fill_dt(tempParametr, tempValue, ii);
						tempSubParametr.values.add(tempValue);
					}
					tempSubParametr.mod = true;
				}
				RefreshLayout();
			}
		});
		buttonPlus.setTag(tempParametr);
		
		TextView tempTextView=tempLayout.findViewById(R.id.param_name);

		int levels_count=1;
		if (tempParametr.xmlParam.values.size() != 0) {
			// Same rounded-up level count as in RefreshComplexParametr, computed here for the
			// initial label.
			levels_count = tempParametr.getModeSubParametr().values.size() / tempParametr.xmlParam.values.size();
			if (tempParametr.getModeSubParametr().values.size() % tempParametr.xmlParam.values.size() > 0)
				levels_count++;
		}
		String ss=getString(R.string.program_levels)+"("+levels_count+")";
		tempTextView.setText(ss);
		globalVars.SetTextApperance(this, tempTextView);
		group_layout.addView(tempLayout);
	}



	/**
	 * Inflates the sub-row layout for the type of the value and fills its control through
	 * elements. Types not handled here get the unknown layout with nothing filled in.
	 */
	View GetModeView(View convertView, ViewGroup parent, Value tempValue, XMLValue xmlValue) {
		View tempLayout;
		LayoutInflater linflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (tempValue.dt == Value.TYPE_BOOLEAN) {
			tempLayout = linflater.inflate(R.layout.mode_edit_child_item_bool, parent,false);
			CheckBox tempCheckBox = tempLayout.findViewById(R.id.mode_check_box);
			elements.FillCheckBox(tempCheckBox, tempValue);
		} else if ((tempValue.dt == Value.TYPE_FLOAT)||
			(tempValue.dt == Value.TYPE_INT)||
			(tempValue.dt == Value.TYPE_INTEGER)) {
			tempLayout = linflater.inflate(R.layout.mode_edit_child_item_number, parent,	false);
			EditText tempEditText = tempLayout.findViewById(R.id.param_value);
			elements.FillEditText(tempEditText,	tempValue, true);
		} else if (tempValue.dt == Value.TYPE_ENUM) {
			tempLayout=linflater.inflate(R.layout.mode_edit_child_item_spinner, parent, false);
			Spinner tempSpinner = tempLayout.findViewById(R.id.spinner);
			elements.FillSpinner(tempSpinner, tempValue, xmlValue, this);
		} else if ((tempValue.dt == Value.TYPE_STRING)||
			(tempValue.dt == Value.TYPE_UNKNOWN)) {
			tempLayout = linflater.inflate(R.layout.mode_edit_child_item_string,	parent,	false);
			EditText tempEditText = tempLayout.findViewById(R.id.param_value);
			elements.FillEditText(tempEditText, tempValue, false);
		} else {
			tempLayout = linflater.inflate(R.layout.mode_edit_child_item_unknown,	parent,	false);
		}
		return tempLayout;
	}
	//Заполнение данных подпараметра
	View FillSubData(LayoutInflater linflater, ViewGroup group_layout, Parametr tempParametr, Value tempValue, int xmlPosition) {
		View tempLayout = null;
		XMLValue xmlValue = null;
		String ss=element.getParametrName(tempParametr, xmlPosition)+" ";
		if (tempParametr.xmlParam.values.size() > xmlPosition) {
			xmlValue = tempParametr.xmlParam.values.get(xmlPosition);
			tempLayout = GetModeView(tempLayout, group_layout, tempValue, xmlValue);
		} else {
			tempLayout = linflater.inflate(R.layout.mode_edit_child_item_unknown,
					group_layout, false);
		}
		// Some inflated layouts may lack a param_name view, so the label is set only when one is
		// found.
		if (tempLayout.findViewById(R.id.param_name) != null) {
			TextView paramName = tempLayout.findViewById(R.id.param_name);
			paramName.setText(ss);
			globalVars.SetTextApperance(this, paramName);
		}
		tempLayout.setTag(tempValue);
		return tempLayout;
	}
	
	/**
	 * Expands a group that holds only its header. For programming parameters the plus/minus row
	 * comes first, then one row for each value, all under the elements lock.
	 */
	void AddSubData(ViewGroup group_layout, Parametr tempParametr) {
		LayoutInflater linflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		elements.semAcquire();
		SubParametr tempSubParametr = tempParametr.getModeSubParametr();
		//Для параметров с режимом программирования
		if (tempParametr.IsProgramming())
			AddPlusMinusButton(linflater, group_layout, tempParametr);

		for (int ii=0; ii < tempSubParametr.values.size(); ii++) {
			Value tempValue = tempSubParametr.values.get(ii);
			int xmlPosition = GetXMLSubParamPosition(tempParametr, ii);
			View tempLayout = FillSubData(linflater, group_layout, tempParametr, tempValue, xmlPosition);
			group_layout.addView(tempLayout);
		}
		elements.semRelease();
	}	
	
	/**
	 * Two passes over list_layout. The first updates each row whose tag is a mode Parametr of the
	 * current element and removes the rest. The second appends rows for mode parameters that have
	 * none, so after a swipe every old row is removed and rebuilt.
	 */
	void RefreshLayout() {
		ViewGroup root = findViewById(R.id.list_layout);
		if (root != null) {
			int ii=0;
			// ii advances only when a row is kept, because a removal shifts the next child into
			// the same index.
			while (ii < root.getChildCount()) {
				View tempView=root.getChildAt(ii);
				boolean fl_found=false;

				for(Parametr tempParametr:element.Parametrs) {
					if (tempParametr.IsMode() && tempView.getTag()==tempParametr) {
						RefreshData(tempView, tempParametr);
						fl_found=true;
						break;
					}
				}
				//Удаление
				if(!fl_found)
					root.removeViewAt(ii);
				else
					ii++;
			}
			
			for(Parametr tempParametr:element.Parametrs) {
				boolean fl_found=false;
				if (tempParametr.IsMode()) {
					for(int ii1=0; ii1<root.getChildCount(); ii1++) {
						View tempView=root.getChildAt(ii1);
						if(tempView.getTag() == tempParametr) {
							fl_found=true;
							break;
						}
					}
					if(!fl_found) {
						SubParametr tempSubParametr=tempParametr.getModeSubParametr();
						// Parameters without a mode subparameter get no row.
						if (tempSubParametr != null) {
							// The first value decides which kind of row is built for a
							// single-value parameter.
							Value tempValue=tempSubParametr.values.get(0);
							LayoutInflater linflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View tempLayout=null;
							if (tempParametr.xmlParam.values.size()!= 1) {
								tempLayout= linflater.inflate(R.layout.mode_edit_group_item_adv, root,false);
								View name_layout=tempLayout.findViewById(R.id.name_layout);
								if(name_layout != null) {
									name_layout.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											Log.d("ABC", "ModeAdvEditActivity ACTION_DOWN");

											Parametr tempParametr = (Parametr)view.getTag();
											LinearLayout group_layout=(LinearLayout)view.getParent();
											if (group_layout != null) {
												// Tapping the header toggles the group. A single
												// child means collapsed, so sub-rows are added.
												// Otherwise every child after the header is removed,
												// and the group is then checked for changes that
												// need sending.
												if (group_layout.getChildCount() == 1) {
													AddSubData(group_layout, tempParametr);
												} else {
													while(group_layout.getChildCount() > 1)
														group_layout.removeViewAt(1);
													CheckCurrSubParametrModify();
												}
											}
										}
									});
								}

								// Вывод данных программы в свернутом состоянии в заголовок
								SetProgramParametrValue(name_layout, tempSubParametr);

								// The click listener reads the Parametr from this tag.
								name_layout.setTag(tempParametr);
								//Параметр, зависящий от подпараметров
								tempLayout.setTag(tempParametr);
							} else if (tempValue.IsSimpleEdit()) {
								tempLayout= linflater.inflate(R.layout.mode_edit_child_item_number, root,	false);
								String subParamValue=tempValue.newValue;
								EditText tempEditText = tempLayout.findViewById(R.id.param_value);
								tempEditText.setText(subParamValue);
								globalVars.SetTextApperance(this, tempEditText);
								// The value is committed only when Enter is pressed. send_start is
								// then set even if the text equals the old value.
								tempEditText.setOnKeyListener(new View.OnKeyListener() {
									@Override
									public boolean onKey(View view, int keyCode, KeyEvent event) {
										if (event.getAction() == KeyEvent.ACTION_DOWN) {
											if (keyCode == KeyEvent.KEYCODE_ENTER) {
												EditText tempEdit=(EditText)view;
												String text=tempEdit.getText().toString();
												elements.semAcquire();
												SubParametr tempSubParametr=(SubParametr)tempEdit.getTag();
												Value tempValue=tempSubParametr.values.get(0);
												tempValue.newValue=text;
												elements.semRelease();

												tempSubParametr.send_start=1;

												// The check only flags grouped parameters; this row
												// has already set send_start itself.
												CheckCurrSubParametrModify();
											}
										}
										return false;
									}
								});
								
								// The listener finds the SubParametr to write through this tag.
								tempEditText.setTag(tempSubParametr);
							} else if (tempValue.dt == Value.TYPE_BOOLEAN) {
								tempLayout = linflater.inflate(R.layout.mode_edit_child_item_bool,root, false);
								CheckBox tempCheckBox = tempLayout.findViewById(R.id.mode_check_box);
								String subParamValue=tempValue.newValue;
								int num=0;
								try {
									num = Integer.parseInt(subParamValue);
								} catch(NumberFormatException ex) {
									Log.d("ABC", "RefreshData TYPE_BOOLEAN NumberFormatException "+ex);
								}
								// The box is set before the listener is attached, so this initial
								// state is not written back as an edit.
								if (num != 0) {
									tempCheckBox.setChecked(true);
								} else {
									tempCheckBox.setChecked(false);
								}
								// A checked box stores "1" and an unchecked box stores "0".
								// send_start is set only when that differs from the last known
								// value.
								tempCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
										CheckBox tempCheckBox=(CheckBox) buttonView;
										int value = 0;
										if (isChecked) {
											value = 1;
										}
										elements.semAcquire();
										SubParametr tempSubParametr=(SubParametr)tempCheckBox.getTag();
										Value tempValue=tempSubParametr.values.get(0);
										tempValue.newValue =Integer.toString(value);
										if (tempValue.value.equals(tempValue.newValue) == false)
											tempSubParametr.send_start=1;
										elements.semRelease();

										CheckCurrSubParametrModify();
									}
								});
								tempCheckBox.setTag(tempSubParametr);
							} else if (tempValue.dt == Value.TYPE_ENUM) {
								tempLayout=linflater.inflate(R.layout.mode_edit_child_item_spinner,root,false);
								Spinner tempSpinner = tempLayout.findViewById(R.id.spinner);
								// The spinner is filled before its listener is attached.
								FillSpinner(tempSpinner, tempParametr, tempValue);
								tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
									@Override
									public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
										Spinner tempSpinner=(Spinner)parentView;
										Parametr tempParametr=(Parametr)tempSpinner.getTag();

										SubParametr tempSubParametr=tempParametr.getModeSubParametr();
										if(tempSubParametr != null) {
											Value tempValue=tempSubParametr.values.get(0);
											// The spinner position is turned back into an XML list
											// index. With a list subparameter, this is done by
											// finding the chosen label in the full list. Example:
											// items [Off, High] at position 1 give "High", which
											// is index 2, so "2" is stored. Without a list
											// subparameter, the position is stored as it is.
											int num=position;
											SubParametr listSubParametr=tempParametr.getListSubParametr();
											if (listSubParametr != null) {
												XMLValue xmlValue = tempParametr.xmlParam.values.get(0);
												for (int ii = 0; ii < xmlValue.list.size(); ii++) {
													String ss = xmlValue.list.get(ii);
													if (tempSpinner.getAdapter().getItem(position).toString().equals(ss)) {
														num=ii;
														break;
													}
												}
											}

											elements.semAcquire();
											tempValue.newValue=Integer.toString(num);
											if (tempValue.value.equals(tempValue.newValue) == false)
												tempSubParametr.send_start=1;
											elements.semRelease();
											
											CheckCurrSubParametrModify();
										}
									}
									
									@Override
									public void onNothingSelected(AdapterView<?> parentView) {
									}
								});
								tempSpinner.setTag(tempParametr);
							}
							// When no branch matched, tempLayout stays null and the parameter gets
							// no row. Otherwise the row is tagged with its Parametr so that the
							// first pass finds it next time.
							if (tempLayout != null) {
								tempLayout.setTag(tempParametr);
								
								globalVars.elements.semAcquire();
								String ss= element.getParametrName(tempParametr, 0);
								globalVars.elements.semRelease();

								TextView paramName = tempLayout.findViewById(R.id.param_name);
								paramName.setText(ss);
								globalVars.SetTextApperance(this, paramName);
								root.addView(tempLayout);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Each pending CompCadr in globalVars.tempCadrs is parsed into one ParserAnswer, and the rows
	 * are refreshed. The list is cleared before textCadrsSemRelease, so the same cadres are not
	 * parsed again.
	 */
	void ParseAndRefresh() {
		ParserAnswer answer=new ParserAnswer();
		globalVars.textCadrsSemAcquire();
		for(CompCadr crCompCadr:globalVars.tempCadrs) {
			textParser.parse(crCompCadr, answer);
		}
		RefreshLayout();
		globalVars.tempCadrs.clear();
		globalVars.textCadrsSemRelease();
	}
}
