/*
 * Shows and edits the configuration parameters of one element from the shared Elements collection,
 * picked by the "name" and "number" intent extras. Each parameter gets a row in the list layout,
 * tagged with its Parametr, and RefreshLayout matches these rows against the element's config
 * parameters. Edits made through a text field (on Enter), a checkbox or a spinner are written into
 * Value.newValue while the elements semaphore is held. Parameters that are complex or hold several
 * values get a "..." button that opens a dialog with one row per sub-value. Pending text cadrs in
 * globalVars.tempCadrs are parsed and the rows refreshed whenever the handler published in
 * globalVars gets a message, and on every pause. Horizontal flings move to the next or previous
 * config element.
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
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lifecycle order matters here: onCreate picks the element, onResume builds or updates the rows,
 * and onPause parses pending cadrs before the activity gives up its active code.
 */
public class ConfigEditActivity extends AppCompatActivity {

    /**
     * The application object cast to GlobalVars; it holds the shared Elements, the pending cadr
     * list with its semaphore, and the handler slot and activity code this class writes.
     */
    GlobalVars globalVars;
    TextParser textParser;
    /**
     * Same object as globalVars.elements, taken once in onCreate; its semaphore guards every read
     * of element data and every write to a Value.newValue.
     */
    Elements elements;

    /**
     * The element whose config parameters are on screen; onCreate sets it and the swipe handlers
     * replace it, and RefreshLayout then drops rows that belong to the old element.
     */
    Element element;
    /**
     * Published in globalVars.confEditHandler so a message sent to it runs ParseAndRefresh on this
     * activity's thread; the reference is cleared in onDestroy.
     */
    Handler confEditHandler;

    /**
     * Title is the config string, a dot, then the element name; nothing changes while element is
     * null.
     */
    void setTitle(){
        if(element != null)
            getSupportActionBar().setTitle(getString(R.string.config)+"."+element.getName());
    }

    /**
     * The lookup and title update happen under the semaphore, and RefreshLayout runs only after
     * release because it takes the same semaphore itself around each name lookup.
     */
    void ToNextElement(){
        elements.semAcquire();
        element = elements.getNextConfigElement(element);
        setTitle();
        elements.semRelease();
        RefreshLayout();
    }

    /**
     * Mirror of ToNextElement, using getPrevConfigElement.
     */
    void ToPrevElement(){
        elements.semAcquire();
        element = elements.getPrevConfigElement(element);
        setTitle();
        elements.semRelease();
        RefreshLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, and the toolbar then acts as the
        // action bar so setTitle and the up button work.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_config_edit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Keeps the display on while this screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        globalVars = (GlobalVars) getApplication();
        elements = globalVars.elements;
        textParser = new TextParser(globalVars);
        // The no-argument Handler binds to the looper of the thread running onCreate, so
        // ParseAndRefresh and its view changes run on the UI thread; the message contents are
        // ignored.
        confEditHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ParseAndRefresh();
            }
        };
        globalVars.confEditHandler = confEditHandler;

        Intent intent= getIntent();
        String elementName = intent.getStringExtra("name");
        // With no "number" extra, element number 1 is requested.
        int elementNumber = intent.getIntExtra("number", 1);
        elements.semAcquire();
        element = elements.getElement(elementName, elementNumber);
        setTitle();
        elements.semRelease();

        View tempView = findViewById(R.id.scrollView);
        // The listener feeds every touch to a GestureDetector but returns false, so the scroll
        // view still scrolls normally and only completed flings are acted on.
        tempView.setOnTouchListener(new View.OnTouchListener() {
            private GestureDetector gestureDetector = new GestureDetector(
                    ConfigEditActivity.this,
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                            // A fling counts when the finger travels more than 120 px horizontally
                            // at more than 200 px/s. For example, e1.x 400 and e2.x 250 at
                            // velocityX -900 gives 150 > 120 and 900 > 200, so the view moves to
                            // the next element.
                            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                ToNextElement();
                                return false; // Right to left
                            }

                            // The opposite direction: e2.x minus e1.x above 120 with the same
                            // speed test goes to the previous element.
                            if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                ToPrevElement();
                                return false; // Left to right
                            }

                            return false;
                        }
                    });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the slot stops anything that reads globalVars.confEditHandler from reaching
        // this destroyed instance.
        globalVars.confEditHandler = null;
        Log.d("ABC", "ConfigEditActivity onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Builds the rows on first resume and brings existing rows up to date on later ones, then
        // marks this screen as the current activity code.
        RefreshLayout();
        Log.d("ABC", "ConfigEditActivity onResume");
        globalVars.currActcode = GlobalVars.actConfigEdit;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any cadrs waiting in tempCadrs are parsed and shown before the activity code switches to
        // actOther.
        ParseAndRefresh();
        Log.d("ABC", "ConfigEditActivity onPause");
        globalVars.currActcode = GlobalVars.actOther;
    }

    /**
     * Fling thresholds in pixels and pixels per second, as GestureDetector reports them.
     */
    static private final int SWIPE_MIN_DISTANCE = 120;
    static private final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Used by ShowComplexDialog both for the row label and for choosing which XML value supplies
     * an enum's item list.
     */
    int GetXMLSubParamPosition(Parametr parametr, int childPosition)
    {
        int size = parametr.xmlParam.values.size();

        // Returns childPosition modulo the XML value count, so sub-values reuse the XML
        // descriptions cyclically. For example, size 3 and childPosition 7 give 7 % 3 = 1. With
        // no XML values, childPosition is returned and the row falls back to the placeholder name.
        if (size == 0) return childPosition;
        return childPosition % size;
    }

    /**
     * Builds a dialog with one row per value of the parameter's config sub-parameter. Each editor
     * keeps its Value in its tag and writes newValue there. The sub-parameter is stored in
     * currSubParametr so the cancel listener can compare value with newValue when the dialog
     * closes.
     */
    void ShowComplexDialog(Parametr parametr)
    {
        AlertDialog.Builder complexdialog = new AlertDialog.Builder(this);
        LayoutInflater linflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup layout = (ViewGroup) linflater.inflate(R.layout.config_child_item_dialog, null);
        ViewGroup root = (ViewGroup) layout.findViewById(R.id.list_layout);
        String ss = element.getParametrName(parametr, 0);

        complexdialog.setTitle(ss);
        currSubParametr = parametr.getConfigSubParametr();

        // Each value gets its own row; values whose type is neither simple-edit, boolean nor enum
        // get no row because tempLayout stays null.
        for(int ii=0; ii < currSubParametr.values.size(); ii++)
        {
            Value tempValue = currSubParametr.values.get(ii);
            View tempLayout = null;
            int xmlPosition = GetXMLSubParamPosition(parametr, ii);

            Log.d("ABC", "ConfigAdvEditActivity tempValue "+ parametr.Name + " "+tempValue.value+" tempValue.dt "+(int) tempValue.dt+" xmlPosition "+xmlPosition);

            // The checks run in this order, so a value that passes IsSimpleEdit gets a text field
            // even if its dt is boolean or enum.
            if(tempValue.IsSimpleEdit()) {
                tempLayout = linflater.inflate(R.layout.config_child_item_edit, root, false);
                String subParamValue = tempValue.newValue;
                EditText tempEditText = (EditText) tempLayout.findViewById(R.id.param_value);
                tempEditText.setText(subParamValue);
                globalVars.SetTextApperance(this, tempEditText);
                tempEditText.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int i, KeyEvent event) {
                        // Only an Enter key-down stores the text; text typed without pressing
                        // Enter never reaches newValue. Returning false lets the EditText still
                        // process the key.
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (i == KeyEvent.KEYCODE_ENTER)) {
                            Log.d("ABC", "ConfigAdvEditActivity ACTION_DOWN");
                            EditText tempEdit = (EditText) view;
                            String text = tempEdit.getText().toString();
                            elements.semAcquire();
                            // The Value is read from the view's tag at event time, so setting the
                            // tag after the listener, as done below, is enough.
                            Value tempValue = (Value) tempEdit.getTag();
                            tempValue.newValue = text;
                            elements.semRelease();
                        }
                        return false;
                    }
                });
                tempEditText.setTag(tempValue);
            }
            else
                if(tempValue.dt == Value.TYPE_BOOLEAN) {
                    tempLayout = linflater.inflate(R.layout.config_child_item_check, root, false);
                    CheckBox tempCheckBox = (CheckBox) tempLayout.findViewById(R.id.check_box);
                    String subParamValue = tempValue.newValue;
                    // newValue must parse as an integer: "0" leaves the box unchecked and any
                    // other number checks it.
                    if (Integer.parseInt(subParamValue) != 0) tempCheckBox.setChecked(true);
                    else tempCheckBox.setChecked(false);
                    tempCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            CheckBox tempCheckBox = (CheckBox) buttonView;
                            int value;
                            if (isChecked) value = 1;
                            else value = 0;
                            Log.d("ABC", "ConfigAdvEditActivity onCheckedChanged");
                            elements.semAcquire();
                            Value tempValue = (Value) tempCheckBox.getTag();
                            // The checkbox state is stored back as "1" or "0", the same form the
                            // parse above reads.
                            tempValue.newValue = Integer.toString(value);
                            elements.semRelease();
                        }
                    });
                    tempCheckBox.setTag(tempValue);
                }
                else
                if(tempValue.dt == Value.TYPE_ENUM)
                {
                    tempLayout = linflater.inflate(R.layout.config_child_item_spinner, root, false);
                    Spinner tempSpinner = (Spinner) tempLayout.findViewById(R.id.spinner);
                    // Enum items come from the XML value at xmlPosition, so an enum row needs at
                    // least one XML value to exist.
                    XMLValue xmlValue = parametr.xmlParam.values.get(xmlPosition);
                    int count = xmlValue.list.size();
                    String values[] = new String[count];
                    for(int jj=0; jj<count; jj++)
                        values[jj]=xmlValue.list.get(jj);
                    // создаем адаптер
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
                    // устанавливаем стиль списка
                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    tempSpinner.setAdapter(arrayAdapter);
                    String subParamValue = tempValue.newValue;
                    // Here newValue is used directly as the index into the full XML item list;
                    // there is no filtering like FillSpinner applies with a list sub-parameter.
                    int selection = Integer.parseInt(subParamValue);
                    // Selection is set only when it differs; a selection callback for the position
                    // already shown writes the same number back.
                    if (tempSpinner.getSelectedItemPosition() != selection) tempSpinner.setSelection(selection);
                    tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                            Spinner tempSpinner = (Spinner) parentView;
                            Log.d("ABC", "onItemSelected " + position);
                            Value tempValue = (Value)tempSpinner.getTag();
                            elements.semAcquire();
                            // The chosen position is stored as a decimal string, so it is the XML
                            // list index.
                            tempValue.newValue = Integer.toString(position);
                            elements.semRelease();
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parentView) {
                            // пока ничего не делаем
                        }
                    });
                    tempSpinner.setTag(tempValue);
                }

            if (tempLayout != null) {
                // Every row in the dialog is tagged with the same Parametr; the editors inside
                // carry their own Value tags.
                tempLayout.setTag(parametr);
                globalVars.elements.semAcquire();
                // The label comes from xmlPosition, so sub-values beyond the XML count reuse names
                // cyclically.
                String name_value = element.getParametrName(parametr, xmlPosition);
                globalVars.elements.semRelease();
                TextView param_name = (TextView) tempLayout.findViewById(R.id.param_name);

                if (param_name != null) {
                    param_name.setText(name_value);
                    globalVars.SetTextApperance(this, param_name);
                }

                root.addView(tempLayout);
            }
        }

        complexdialog.setView(layout);
        // The Close button calls cancel(), so it ends up in the same cancel listener as the back
        // key.
        complexdialog.setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        Log.d("ABC", "ConfigAdvEditActivity ShowComplexDialog "+ root.getChildCount());

        complexdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // The field is read when the dialog closes, so it refers to whichever
                // sub-parameter the most recent ShowComplexDialog stored.
                if(currSubParametr == null) return;

                byte fl_mod = 0;

                // The loop stops at the first value whose newValue differs from value; only then
                // is send_start set to 1. A dialog closed with no changes leaves send_start as it
                // was.
                for (Value tempValue : currSubParametr.values) {
                    if(tempValue.value.equals(tempValue.newValue) == false)
                    {
                        fl_mod = 1;
                        break;
                    }
                }

                if(fl_mod == 1)
                {
                    currSubParametr.send_start = 1;
                }
            }
        });

        complexdialog.show();
    }

    /**
     * Last sub-parameter opened in the complex dialog, shared between ShowComplexDialog and its
     * cancel listener.
     */
    SubParametr currSubParametr;

    /**
     * With a list sub-parameter, the spinner shows only the XML items whose indices appear in that
     * list, in list order, and the selection is the entry whose index equals newValue. For
     * example, XML [A,B,C,D], list values "3","1" and newValue "1" give items [D,B] with selection
     * 1. Without a list sub-parameter it shows every XML item and selects newValue directly.
     */
    void FillSpinner(Spinner tempSpinner, Parametr tempParametr, Value tempValue){
        XMLValue xmlValue = tempParametr.xmlParam.values.get(0);
        int count = xmlValue.list.size();
        ArrayList<String> values = new ArrayList<String>();

        // newValue must parse as an integer; unlike the list values below, this parse is not
        // guarded.
        int num = Integer.parseInt(tempValue.newValue);
        int selection = 0;

        SubParametr listSubParametr = tempParametr.getListSubParametr();

        if(listSubParametr != null){
            for(Value crValue:listSubParametr.values){
                int val = 0;
                try
                {
                    // A list value that is not a number is logged and treated as index 0.
                    val = Integer.parseInt(crValue.value);
                }catch(NumberFormatException ex) {
                    Log.d("ABC", "ParseIntParams NumberFormatException "+ex);
                }
                // Indices past the end of the XML list add no item.
                if(xmlValue.list.size()>val)
                    values.add(xmlValue.list.get(val));
                if(num == val)
                    selection = values.size()-1;
            }
        }
        else{
            for(int jj=0; jj<count; jj++)
                values.add(xmlValue.list.get(jj));
            selection = num;
        }

        // создаем адаптер
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
        // устанавливаем стиль списка
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tempSpinner.setAdapter(arrayAdapter);
        // setSelection runs only on a change, so an unchanged row keeps its current selection.
        if(tempSpinner.getSelectedItemPosition() != selection) tempSpinner.setSelection(selection);
    }

    /**
     * Updates an existing row in place from the current newValue. Only single-value, non-complex
     * rows have editors to update; complex rows only get their label checked.
     */
    void RefreshData(View tempView, Parametr tempParametr)
    {
        SubParametr tempSubParametr = tempParametr.getConfigSubParametr();
        // The config sub-parameter must exist and hold at least one value; rows are only created
        // for parameters that met this when RefreshLayout added them.
        Value tempValue = tempSubParametr.values.get(0);
        if (!tempParametr.complexType && tempSubParametr.values.size() <= 1) {
            if (tempValue.IsSimpleEdit()) {
                String subParamValue = tempValue.newValue;
                EditText tempEditText = (EditText) tempView.findViewById(R.id.param_value);
                // A focused text field is left alone, so a refresh never overwrites text the user
                // is still typing.
                if (tempEditText != null && tempEditText.isFocused() == false)
                    tempEditText.setText(subParamValue);
            } else if (tempValue.dt == Value.TYPE_BOOLEAN) {
                CheckBox tempCheckBox = (CheckBox) tempView.findViewById(R.id.check_box);
                String subParamValue = tempValue.newValue;
                if (tempCheckBox != null) {
                    if (Integer.parseInt(subParamValue) != 0) tempCheckBox.setChecked(true);
                    else tempCheckBox.setChecked(false);
                }
            } else if (tempValue.dt == Value.TYPE_ENUM) {
                Spinner tempSpinner = (Spinner) tempView.findViewById(R.id.spinner);
                String subParamValue = tempValue.newValue;
                // The selected position is compared with the raw newValue number; when they
                // differ, FillSpinner rebuilds both the items and the selection.
                if (tempSpinner.getSelectedItemPosition() != Integer.parseInt(subParamValue))
                    FillSpinner(tempSpinner, tempParametr, tempValue);
            }
        }
        // Acquired through elements and released through globalVars.elements, which are the same
        // object set in onCreate.
        elements.semAcquire();

        String ss = element.getParametrName(tempParametr, 0);
        globalVars.elements.semRelease();
        String old_ss = ((TextView) tempView.findViewById(R.id.param_name)).getText().toString();
        // The label is only rewritten when its text actually changed.
        if (old_ss.equals(ss) == false)
            ((TextView) tempView.findViewById(R.id.param_name)).setText(ss);
    }

    /**
     * Works in two passes over the list layout. The first pass refreshes rows whose tag is a
     * config parameter of the current element and removes every other row. The second pass appends
     * a new row for each config parameter that still has none. Tags are compared by reference, so
     * only the exact Parametr objects of element count as matches.
     */
    void RefreshLayout() {
        ViewGroup root = (ViewGroup) findViewById(R.id.list_layout);

        // If the layout has no list_layout view, nothing is built or refreshed.
        if (root != null)
        {
            // The index moves forward only when a row is kept, because removeViewAt shifts the
            // later children down into the current slot.
            for (int ii = 0; ii < root.getChildCount(); ) {
                View tempView = root.getChildAt(ii);
                boolean fl_found = false;
                for (Parametr tempParametr : element.Parametrs) {

                    if(tempParametr.IsConfig() && tempView.getTag() == tempParametr) {
                        RefreshData(tempView, tempParametr);
                        fl_found = true;
                        break;
                    }
                }
                if (fl_found == false) {
                    root.removeViewAt(ii);
                } else ii++;
            }

            for (Parametr tempParametr : element.Parametrs) {
                boolean fl_found = false;

                if(tempParametr.IsConfig() ) {
                    for (int ii = 0; ii < root.getChildCount(); ii++) {
                        View tempView = root.getChildAt(ii);
                        if (tempView.getTag() == tempParametr) {
                            fl_found = true;
                            break;
                        }
                    }

                    if (fl_found == false) {
                        Log.d("ABC", "ConfigAdvEditActivity RefreshLayout fl_found == false");
                        SubParametr tempSubParametr = tempParametr.getConfigSubParametr();
                        // A config parameter without a config sub-parameter gets no row; it is
                        // checked again on every refresh.
                        if(tempSubParametr ==null) continue;
                        Value tempValue = tempSubParametr.values.get(0);
                        LayoutInflater linflater =
                                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View tempLayout = null;

                        // Parameters marked complex, or whose config sub-parameter has more than
                        // one value, get the "..." button instead of an inline editor.
                        if (tempParametr.complexType || tempSubParametr.values.size() > 1)
                        {
                            tempLayout = linflater.inflate(R.layout.config_child_item_complex, root, false);

                            Button tempButton = (Button) tempLayout.findViewById(R.id.button);
                            tempButton.setText("...");
                            tempButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d("ABC", "ConfigAdvEditActivity ACTION_DOWN");
                                    Parametr tempParametr = (Parametr) v.getTag();
                                    ShowComplexDialog(tempParametr);
                                }
                            });
                            // The button carries the Parametr so the click handler can pass it to
                            // ShowComplexDialog.
                            tempButton.setTag(tempParametr);
                        }
                        else
                            if(tempValue.IsSimpleEdit())
                            {
                                tempLayout = linflater.inflate(R.layout.config_child_item_edit, root, false);

                                String subParamValue = tempValue.newValue;
                                EditText tempEditText = (EditText) tempLayout.findViewById(R.id.param_value);
                                tempEditText.setText(subParamValue);
                                globalVars.SetTextApperance(this, tempEditText);
                                tempEditText.setOnKeyListener(new View.OnKeyListener() {
                                    public boolean onKey(View view, int i, KeyEvent event) {
                                        if(((event.getAction()== KeyEvent.ACTION_DOWN)) && (i == KeyEvent.KEYCODE_ENTER))
                                        {
                                            Log.d("ABC", "ConfigAdvEditActivity ACTION_DOWN");
                                            EditText tempEdit = (EditText)view;
                                            String text = tempEdit.getText().toString();
                                            elements.semAcquire();
                                            Value tempValue = (Value)tempEdit.getTag();
                                            tempValue.newValue = text;
                                            elements.semRelease();
                                        }
                                        return false;
                                    }
                                });
                                // Text and checkbox editors are tagged with their Value, but the
                                // spinner below is tagged with its Parametr, because its listener
                                // must reach the list sub-parameter and XML list too.
                                tempEditText.setTag(tempValue);
                            }
                            else
                            if(tempValue.dt == Value.TYPE_BOOLEAN) {
                                tempLayout = linflater.inflate(R.layout.config_child_item_check, root, false);

                                CheckBox tempCheckBox = (CheckBox) tempLayout.findViewById(R.id.check_box);
                                String subParamValue = tempValue.newValue;
                                if(Integer.parseInt(subParamValue)!=0)tempCheckBox.setChecked(true);
                                else tempCheckBox.setChecked(false);
                                tempCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        CheckBox tempCheckBox = (CheckBox)buttonView;
                                        int value;
                                        if(isChecked) value = 1;
                                        else value = 0;
                                        Log.d("ABC", "ConfigAdvEditActivity onCheckedChanged");
                                        elements.semAcquire();
                                        Value tempValue = (Value)tempCheckBox.getTag();
                                        tempValue.newValue = Integer.toString(value);
                                        elements.semRelease();
                                    }
                                });
                                tempCheckBox.setTag(tempValue);
                            }
                            else
                            if(tempValue.dt == Value.TYPE_ENUM) {
                                tempLayout = linflater.inflate(R.layout.config_child_item_spinner, root, false);
                                Spinner tempSpinner = (Spinner) tempLayout.findViewById(R.id.spinner);

                                FillSpinner(tempSpinner, tempParametr, tempValue);

                                tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                        Spinner tempSpinner = (Spinner)parentView;
                                        Parametr tempParametr = (Parametr)tempSpinner.getTag();
                                        SubParametr tempSubParametr = tempParametr.getConfigSubParametr();
                                        if(tempSubParametr != null) {
                                            Value tempValue = tempSubParametr.values.get(0);
                                            // With a list sub-parameter the spinner position is an
                                            // index into the filtered items, so the selected text
                                            // is looked up in the full XML list to get the index
                                            // that is stored. For example, items [D,B] from XML
                                            // [A,B,C,D]: position 0 is "D", found at index 3, so
                                            // newValue becomes "3". With repeated strings in the
                                            // XML list, the first match wins.
                                            int num = position;
                                            SubParametr listSubParametr = tempParametr.getListSubParametr();

                                            if(listSubParametr != null){
                                                XMLValue xmlValue = tempParametr.xmlParam.values.get(0);
                                                for(int ii = 0; ii <xmlValue.list.size(); ii++) {
                                                    String ss = xmlValue.list.get(ii);
                                                    if(tempSpinner.getAdapter().getItem(position).toString().equals(ss)) {
                                                        num = ii;
                                                        break;
                                                    }
                                                }
                                            }
                                            elements.semAcquire();
                                            tempValue.newValue = Integer.toString(num);
                                            elements.semRelease();
                                        }
                                    }
                                    @Override
                                    public void onNothingSelected(AdapterView<?> parentView) {
                                        // пока ничего не делаем
                                    }
                                });
                                tempSpinner.setTag(tempParametr);
                            }

                        if(tempLayout != null){
                            // This tag is what the first pass of RefreshLayout matches rows
                            // against.
                            tempLayout.setTag(tempParametr);
                            globalVars.elements.semAcquire();
                            String ss = element.getParametrName(tempParametr, 0);
                            globalVars.elements.semRelease();
                            TextView param_name = (TextView) tempLayout.findViewById(R.id.param_name);
                            if(param_name!=null){
                                param_name.setText(ss);
                                globalVars.SetTextApperance(this, param_name);
                            }
                            root.addView(tempLayout);
                        }
                    }
                }
            }
        }
    }

    /**
     * Drains the pending cadrs: while holding the text-cadr semaphore it parses each CompCadr into
     * one shared ParserAnswer, refreshes the rows, and clears the list. RefreshLayout runs inside
     * this section and takes the elements semaphore itself, so here the cadr semaphore is always
     * taken before the elements one.
     */
    void ParseAndRefresh()
    {
        ParserAnswer answer = new ParserAnswer();

        globalVars.textCadrsSemAcquire();
        Log.d("ABC", "ConfigAdvEditActivity ParseAndRefresh");
        for (CompCadr crCompCadr : globalVars.tempCadrs) {
            textParser.parse(crCompCadr, answer);
        }

        RefreshLayout();
        // Clearing before the release means each cadr handed to the parser here is removed in the
        // same locked section, so it is not parsed again on the next call.
        globalVars.tempCadrs.clear();
        globalVars.textCadrsSemRelease();
    }
}
