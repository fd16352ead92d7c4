/*
 * Keeps the list of Element objects, each holding Parametrs, their SubParametres and the Value
 * history of each, and answers lookups over that tree. Category predicates (IsSession, IsState,
 * IsInfo, IsDiag, IsConfig, IsMode) sort elements and parameters into groups. Positional getters
 * and their matching counts number the members of a group in list order, so a view can ask for a
 * count and then for each index. The Fill methods bind a Value to an Android widget, and their
 * listeners write user edits into Value.newValue while holding the one-permit semaphore.
 * AddCommand queues a command by storing its argument as the only Value of a SubParametr named
 * after the command.
 */
package com.elvetia.pult;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

public class Elements {
    /**
     * All known elements. The positional getters and the next and previous navigation depend on
     * the order of this list, so reordering it renumbers every group.
     */
    public ArrayList<Element> array = new ArrayList<>();
    /**
     * Cleared together with array in clear(); nothing else in this class reads or writes it.
     */
    public ArrayList<LogElement> log=new ArrayList<>();

    /**
     * Static, so turning it on logs every acquire and release made through any instance.
     */
    public static boolean debug_sem = false;

    /**
     * Blocks until the single permit is free. If the wait is interrupted, the exception is only
     * logged and the method returns without having taken a permit.
     */
    void semAcquire(){
        try { sem.acquire(); } catch (InterruptedException e) { Log.d("ABC", "InterruptedException = "+e); }
        if(debug_sem) Log.d("ABC", "Elements semAcquire");
    }
    /**
     * Logs before the release so that the log entry appears while the permit is still held.
     */
    void semRelease(){
        if(debug_sem) Log.d("ABC", "Elements semRelease");
        sem.release();
    }

    static final String POSTFIX_DESIRED = "*";
    static final String POSTFIX_MEASURED = "";

    /**
     * These templates are static and shared. AddCommandAdv writes elementName and elementNumber
     * into them, so a template keeps the target of its most recent use until it is reassigned.
     */
    static CommandType COMMAND_RUN_METHOD=new CommandType("H", 0, "RunMethod", "~", "i");
    static CommandType COMMAND_SAVE_SETTINGS=new CommandType("N", 1, "SS", "", "i");
    static CommandType COMMAND_SAVE_ARCHITECTURE=new CommandType("N", 1, "SA", "", "i");
    static CommandType COMMAND_SAVE_CONFIG=new CommandType("N", 1, "SC", "", "i");
    static CommandType COMMAND_SAVE_METHOD=new CommandType("N", 1, "SM", "", "s");
    static CommandType COMMAND_LOAD_METHOD=new CommandType("N", 1, "LM", "", "i");
    static CommandType COMMAND_GOTO_COOLING=new CommandType("N", 1, "GC", "", "i");
    static CommandType COMMAND_START=new CommandType("H", 0, "Start", "~", "i");
    static CommandType COMMAND_STOP=new CommandType("H", 0, "Stop", "~", "i");
    static CommandType COMMAND_ADD_DEVICE=new CommandType("N", 1, "AD", "", "i");
    static CommandType COMMAND_REMOVE_DEVICE=new CommandType("N", 1, "RD", "", "i");
    /**
     * One permit, so only one holder at a time. The widget listeners below take it around each
     * write to newValue.
     */
    Semaphore sem = new Semaphore(1);

    int req_run_method;

    /**
     * Removes every element whose Number is above 1000. An element numbered exactly 1000 stays.
     * Removing through the iterator avoids the ConcurrentModificationException that calling
     * array.remove inside a for-each loop would raise.
     */
    void BCClear(){
        Iterator<Element> iterator = array.iterator();
        while (iterator.hasNext()){
            if(iterator.next().Number > 1000) iterator.remove();
        }
    }

    /**
     * Linear search that returns the first element matching both number and name, or null if none
     * matches. It matches the same way as findElement, but takes its arguments in the reverse
     * order.
     */
    Element getElement(String elementName, int elementNumber){
        for (Element crElement: array){
            if((crElement.Number == elementNumber)&&(crElement.Name.equals(elementName))) return crElement;
        }
        return null;
    }

    /**
     * Counts elements that have at least one session parameter. The break stops the inner scan at
     * the first match, so an element with three such parameters counts once. This numbering
     * matches getSignalElement.
     */
    int getSignalElementsCount(){
        int count = 0;
        for (Element tempElement: array){
            for (Parametr tempParametr: tempElement.Parametrs) {
                if (tempParametr.IsSession()) {
                    count = count + 1;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Same one-per-element count as getSignalElementsCount, using IsState. It sets the index range
     * accepted by getStateElement.
     */
    int getStateElementsCount(){
        int count = 0;
        for (Element tempElement: array){
            for (Parametr tempParametr: tempElement.Parametrs) {
                if (tempParametr.IsState()) {
                    count = count + 1;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * One-per-element count using IsInfo, paired with getInfoElement.
     */
    int getInfoElementsCount(){
        int count = 0;
        for (Element tempElement: array){
            for (Parametr tempParametr: tempElement.Parametrs) {
                if (tempParametr.IsInfo()) {
                    count = count + 1;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * One-per-element count using IsDiag, paired with getDiagElement.
     */
    int getDiagElementsCount(){
        int count = 0;
        for (Element tempElement: array){
            for (Parametr tempParametr: tempElement.Parametrs) {
                if (tempParametr.IsDiag()) {
                    count = count + 1;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * One-per-element count using IsConfig. Unlike getNextConfigElement, it does not check
     * visibility.
     */
    int getConfigElementsCount(){
        int count = 0;
        for (Element tempElement: array){
            for (Parametr tempParametr: tempElement.Parametrs) {
                if (tempParametr.IsConfig()) {
                    count = count + 1;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * One-per-element count using IsMode, paired with getModeElement.
     */
    int getModeElementsCount(){
        int count = 0;
        for (Element tempElement: array){
            for (Parametr tempParametr: tempElement.Parametrs) {
                if (tempParametr.IsMode()) {
                    count = count + 1;
                    break;
                }
            }
        }
        return count;
    }

    /**
     * pos is a zero-based index among the qualifying elements only. For elements A (no session
     * parameter), B (one) and C (two), pos 0 returns B, pos 1 returns C, and pos 2 or any negative
     * pos returns null. The break advances count once per element, which keeps this in step with
     * the count method.
     */
    Element getSignalElement(int pos){
        int count = 0;
        for (Element tempElement: array){
            for (Parametr tempParametr: tempElement.Parametrs) {
                if(tempParametr.IsSession()){
                    if(pos==count) return tempElement;
                    count = count + 1;
                    break;
                }
            }
        }
        return null;
    }

    /**
     * State counterpart of getSignalElement. It returns null when pos is outside 0 to
     * getStateElementsCount()-1.
     */
    Element getStateElement(int pos){
        int count = 0;
        for (Element tempElement: array){
            for (Parametr tempParametr: tempElement.Parametrs) {
                if(tempParametr.IsState()){
                    if(pos==count) return tempElement;
                    count = count + 1;
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Info counterpart of getSignalElement, indexed the same way as getInfoElementsCount.
     */
    Element getInfoElement(int pos){
        int count = 0;
        for (Element tempElement: array){
            for (Parametr tempParametr: tempElement.Parametrs) {
                if(tempParametr.IsInfo()){
                    if(pos==count) return tempElement;
                    count = count + 1;
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Diag counterpart of getSignalElement, indexed the same way as getDiagElementsCount.
     */
    Element getDiagElement(int pos){
        int count = 0;
        for (Element tempElement: array){
            for (Parametr tempParametr: tempElement.Parametrs) {
                if(tempParametr.IsDiag()){
                    if(pos==count) return tempElement;
                    count = count + 1;
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Config counterpart of getSignalElement. It ignores visibility, unlike the next and previous
     * navigation.
     */
    Element getConfigElement(int pos){
        int count = 0;
        for (Element tempElement: array){
            for (Parametr tempParametr: tempElement.Parametrs) {
                if(tempParametr.IsConfig()){
                    if(pos==count) return tempElement;
                    count = count + 1;
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Only parameters with non-null visibility that pass IsConfig take part. Once the given
     * element is met, the next such element in list order is returned. For visible config elements
     * A, B, C this gives next(A)=B and next(C)=C. The element itself is returned when it is last,
     * absent, or has no visible config parameter, so the result is never null.
     */
    Element getNextConfigElement(Element element) {
        int found = 0;
        for (Element tempElement : array) {
            for (Parametr tempParametr : tempElement.Parametrs) {
                if (tempParametr.xmlParam.visibility != null) {
                    if (tempParametr.IsConfig()) {
                        if (found == 1) return tempElement;
                        if (element == tempElement) {
                            found = 1;
                            // Leaving the inner loop here keeps the same element from being
                            // returned as its own successor on the next parameter.
                            break;
                        }
                    }
                }
            }
        }
        return element;
    }

    /**
     * Mirror of getNextConfigElement that walks the list from the end. With A, B, C it gives
     * prev(C)=B and prev(A)=A.
     */
    Element getPrevConfigElement(Element element) {
        int found = 0;
        for (int ii=array.size()-1; ii >= 0; ii--) {
            Element tempElement = array.get(ii);
            for (Parametr tempParametr : tempElement.Parametrs) {
                if (tempParametr.xmlParam.visibility != null) {
                    if (tempParametr.IsConfig()) {
                        if (found == 1) return tempElement;
                        if (element == tempElement) {
                            found = 1;
                            break;
                        }
                    }
                }
            }
        }
        return element;
    }

    /**
     * Mode counterpart of getSignalElement, indexed the same way as getModeElementsCount.
     */
    Element getModeElement(int pos){
        int count = 0;
        for (Element tempElement: array){
            for (Parametr tempParametr: tempElement.Parametrs) {
                if(tempParametr.IsMode()){
                    if(pos==count) return tempElement;
                    count = count + 1;
                    break;
                }
            }
        }
        return null;
    }

    /**
     * Same forward navigation as getNextConfigElement, using IsMode. It returns the argument when
     * there is no later visible mode element.
     */
    Element getNextModeElement(Element element) {
        int found = 0;
        for (Element tempElement : array) {
            for (Parametr tempParametr : tempElement.Parametrs) {
                if (tempParametr.xmlParam.visibility != null) {
                    if (tempParametr.IsMode()) {
                        if (found == 1) return tempElement;
                        if (element == tempElement) {
                            found = 1;
                            break;
                        }
                    }
                }
            }
        }
        return element;
    }

    /**
     * Backward counterpart of getNextModeElement. It returns the argument when there is no earlier
     * visible mode element.
     */
    Element getPrevModeElement(Element element) {
        int found = 0;
        for (int ii=array.size()-1; ii >= 0; ii--) {
            Element tempElement = array.get(ii);
            for (Parametr tempParametr : tempElement.Parametrs) {
                if (tempParametr.xmlParam.visibility != null) {
                    if (tempParametr.IsMode()) {
                        if (found == 1) return tempElement;
                        if (element == tempElement) {
                            found = 1;
                            break;
                        }
                    }
                }
            }
        }
        return element;
    }

    /**
     * Returns the first SubParametr flagged measured, or null if the parameter has none.
     */
    SubParametr getSignalSubParametr(Parametr t_Parametr)
    {
        for(SubParametr tempSubParametr: t_Parametr.SubParametres){
            if(tempSubParametr.measured){
                return tempSubParametr;
            }
        }
        return null;
    }

    /**
     * param_pos is zero-based among this element's state parameters only, and there is no break,
     * so each one counts. If an element has state parameters at list positions 1 and 4, param_pos
     * 1 returns the one at 4. element must not be null.
     */
    Parametr getStateParametr(Element element, int param_pos)
    {
        int count = 0;
        for(Parametr tempParametr: element.Parametrs){
            if(tempParametr.IsState()) {
                if(param_pos==count)
                    return tempParametr;
                count = count + 1;
            }
        }
        return null;
    }

    /**
     * Same indexing as getStateParametr, using IsInfo.
     */
    Parametr getInfoParametr(Element element, int param_pos)
    {
        int count = 0;
        for(Parametr tempParametr: element.Parametrs){
            if(tempParametr.IsInfo()) {
                if(param_pos==count)
                    return tempParametr;
                count = count + 1;
            }
        }
        return null;
    }

    /**
     * Same indexing as getStateParametr, using IsDiag.
     */
    Parametr getDiagParametr(Element element, int param_pos)
    {
        int count = 0;
        for(Parametr tempParametr: element.Parametrs){
            if(tempParametr.IsDiag()) {
                if(param_pos==count)
                    return tempParametr;
                count = count + 1;
            }
        }
        return null;
    }

    /**
     * Same indexing as getStateParametr, using IsConfig.
     */
    Parametr getConfigParametr(Element element, int param_pos)
    {
        int count = 0;
        for(Parametr tempParametr: element.Parametrs){
            if(tempParametr.IsConfig()) {
                if(param_pos==count)
                    return tempParametr;
                count = count + 1;
            }
        }
        return null;
    }

    /**
     * Resolves pos through getStateElement and then counts every state parameter of that element.
     * pos must be within getStateElementsCount(), because a null element makes the loop throw
     * NullPointerException.
     */
    int getStateParametrsCount(int pos)
    {
        Element tempElement = getStateElement(pos);
        int count = 0;
        for(Parametr tempParametr: tempElement.Parametrs){
            if(tempParametr.IsState()) count = count + 1;
        }
        return count;
    }

    /**
     * Same precondition as getStateParametrsCount: pos must be below getInfoElementsCount().
     */
    int getInfoParametrsCount(int pos)
    {
        Element tempElement = getInfoElement(pos);
        int count = 0;
        for(Parametr tempParametr: tempElement.Parametrs){
            if(tempParametr.IsInfo()) count = count + 1;
        }
        return count;
    }

    /**
     * Same precondition as getStateParametrsCount: pos must be below getDiagElementsCount().
     */
    int getDiagParametrsCount(int pos)
    {
        Element tempElement = getDiagElement(pos);
        int count = 0;
        for(Parametr tempParametr: tempElement.Parametrs){
            if(tempParametr.IsDiag()) count = count + 1;
        }
        return count;
    }

    /**
     * Same precondition as getStateParametrsCount: pos must be below getConfigElementsCount().
     */
    int getConfigParametrsCount(int pos)
    {
        Element tempElement = getConfigElement(pos);
        int count = 0;
        for(Parametr tempParametr: tempElement.Parametrs){
            if(tempParametr.IsConfig()) count = count + 1;
        }
        return count;
    }

    /**
     * Unlike the other count methods, this takes the element directly rather than a group index.
     */
    int getSignalParametrsCount(Element t_Element)
    {
        int count = 0;
        for(Parametr tempParametr: t_Element.Parametrs){
            if(tempParametr.IsSession()) count = count + 1;
        }
        return count;
    }

    /**
     * Falls back to the text ??? when pos matches no state element, so callers always get a
     * string.
     */
    String getStateElementName(int pos)
    {
        String ss="???";
        Element tempElement = getStateElement(pos);
        if(tempElement!=null){
            ss = tempElement.getName();
        }
        return ss;
    }

    String getInfoElementName(int pos)
    {
        String ss="???";
        Element tempElement = getInfoElement(pos);
        if(tempElement!=null){
            ss = tempElement.getName();
        }
        return ss;
    }

    String getDiagElementName(int pos)
    {
        String ss="???";
        Element tempElement = getDiagElement(pos);
        if(tempElement!=null){
            ss = tempElement.getName();
        }
        return ss;
    }

    String getConfigElementName(int pos)
    {
        String ss="???";
        Element tempElement = getConfigElement(pos);
        if(tempElement!=null){
            ss = tempElement.getName();
        }
        return ss;
    }

    String getModeElementName(int pos)
    {
        String ss="???";
        Element tempElement = getModeElement(pos);
        if(tempElement!=null){
            ss = tempElement.getName();
        }
        return ss;
    }

    /**
     * Only the first measured SubParametr is examined. It returns the most recently added Value
     * object, not a string. If that SubParametr's list is empty, it returns null even when a later
     * measured SubParametr has values.
     */
    Value getStateMeasuredSubParametrValue(Parametr parametr)
    {
        for(SubParametr tempSubParametr: parametr.SubParametres){
            if(tempSubParametr.measured){
                if (tempSubParametr.values.size() > 0) {
                    return tempSubParametr.values.get(tempSubParametr.values.size()-1);
                }
                return null;
            }
        }
        return null;
    }

    /**
     * True as soon as any SubParametr is flagged alarm. Values are not inspected.
     */
    boolean getStateAlarmSubParametrExist(Parametr parametr)
    {
        for(SubParametr tempSubParametr: parametr.SubParametres){
            if(tempSubParametr.alarm){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value field of the latest Value of the first desired SubParametr, not its
     * newValue, so it does not reflect edits that have not yet been confirmed.
     */
    String getStateDesiredSubParametrValue(Parametr parametr)
    {
        for(SubParametr tempSubParametr: parametr.SubParametres){
            if(tempSubParametr.desired) {
                if(tempSubParametr.values.size() > 0){ return tempSubParametr.values.get(tempSubParametr.values.size()-1).value; }
                return null;
            }
        }
        return null;
    }

    /**
     * Same logic as getDiagSubParametrValue: the value string of the last entry of the first
     * measured SubParametr, or null.
     */
    String getInfoSubParametrValue(Parametr parametr)
    {
        for(SubParametr tempSubParametr: parametr.SubParametres){
            if(tempSubParametr.measured) {
                if(tempSubParametr.values.size() > 0){ return tempSubParametr.values.get(tempSubParametr.values.size()-1).value; }
                return null;
            }
        }
        return null;
    }

    String getDiagSubParametrValue(Parametr parametr)
    {
        for(SubParametr tempSubParametr: parametr.SubParametres){
            if(tempSubParametr.measured) {
                if(tempSubParametr.values.size() > 0){ return tempSubParametr.values.get(tempSubParametr.values.size()-1).value; }
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the first element whose name and number both match. Names are compared
     * case-sensitively, and null is returned when none matches.
     */
    Element findElement(String DevName, int DevNumber)
    {
        for (Element crElement: array)
        {
            if((crElement.Name.equals(DevName))&&(crElement.Number == DevNumber)) return crElement;
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on the parameter name. It returns the first match or null.
     */
    Parametr findParametr(Element t_Element, String ParamName)
    {
        for (Parametr crParametr: t_Element.Parametrs)
        {
            if(crParametr.Name.equals(ParamName)) return crParametr;
        }
        return null;
    }

    /**
     * Calls equals on each stored Postfix, so every SubParametr in the list needs a non-null
     * Postfix.
     */
    SubParametr findSubParametr(Parametr t_Parametr, String Postfix)
    {
        for (SubParametr crSubParametr: t_Parametr.SubParametres)
        {
            if(crSubParametr.Postfix.equals(Postfix)) return crSubParametr;
        }
        return null;
    }

    /**
     * Appends without any duplicate check. With two equal name and number pairs, the lookups
     * return only the first one.
     */
    void addElement(Element tempElement)
    {
        array.add(tempElement);
    }

    int getElementsCount() {
        return array.size();
    }

    /**
     * Empties both lists but leaves the semaphore and req_run_method untouched.
     */
    void clear() {
        array.clear();
        log.clear();
    }

    /**
     * The old listener is removed and setChecked runs before the new listener is attached, so
     * filling the box writes back into no Value. newValue must parse as an integer, otherwise
     * NumberFormatException is thrown. Any nonzero number means checked.
     */
    void FillCheckBox(final CheckBox tempCheckBox, Value tempValue){
        String subParamValue = tempValue.newValue;
        tempCheckBox.setOnCheckedChangeListener(null);
        if (Integer.parseInt(subParamValue) != 0) {
            tempCheckBox.setChecked(true);
        } else {
            tempCheckBox.setChecked(false);
        }
        tempCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The Value is read from the view's tag rather than the captured one, so a box
                // that is filled again with another Value writes into whichever Value it was last
                // given.
                CheckBox tempCheckBox = (CheckBox) buttonView;
                int value = 0;
                if (isChecked) {
                    value = 1;
                }
                semAcquire();
                Value tempValue = (Value)tempCheckBox.getTag();
                tempValue.newValue = Integer.toString(value);
                semRelease();
            }
        });
        // The tag is set last, but the listener only runs on later user changes, by which time the
        // tag is in place.
        tempCheckBox.setTag(tempValue);
    }

    /**
     * The text is shown before the key listener is attached, and setText does not fire key events.
     * The input type is changed only when isNumeric is true, so a view filled earlier as numeric
     * keeps its numeric input type.
     */
    void FillEditText(final EditText tempEditText, Value tempValue, boolean isNumeric){
        String subParamValue = tempValue.newValue;
        tempEditText.setText(subParamValue);
        if (isNumeric){
            tempEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        tempEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only an Enter key press commits the text. Typing without pressing Enter leaves
                // newValue unchanged.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    EditText tempEdit = (EditText)v;
                    String text = tempEdit.getText().toString();
                    semAcquire();
                    Value tempValue = (Value)tempEdit.getTag();
                    tempValue.newValue = text;
                    semRelease();
                    // Returning false lets the view handle the Enter key as usual after the text
                    // has been stored.
                    return false;
                }
                return false;
            }
        });
        tempEditText.setTag(tempValue);
    }
    /**
     * newValue must parse as an integer index into xmlValue.list. For example, "2" selects the
     * third entry, and a non-numeric newValue throws NumberFormatException before the listener is
     * attached.
     */
    void FillSpinner(final Spinner tempSpinner, Value tempValue, XMLValue xmlValue, Context context){
        String subParamValue = tempValue.newValue;
        String[] values;
        int count = xmlValue.list.size();
        values = new String[count];
        for (int ii=0; ii<count; ii=ii+1) {
            values[ii] = xmlValue.list.get(ii);
        }
        ArrayAdapter<String> arrayAdapter;
        arrayAdapter = new ArrayAdapter<String> (context, android.R.layout.simple_spinner_item, values);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tempSpinner.setAdapter(arrayAdapter);
        tempSpinner.setSelection(Integer.parseInt(subParamValue));
        // Spinner can report its current selection once it is laid out, which writes the same
        // index back into newValue.
        tempSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Spinner tempSpinner = (Spinner)parentView;
                Log.d("ABC", "onItemSelected " + position);
                semAcquire();
                Value tempValue = (Value)tempSpinner.getTag();
                // Stores the position as a decimal string, not the text of the chosen entry.
                tempValue.newValue = Integer.toString(position);
                semRelease();
            }
            @Override // do nothing
            public void onNothingSelected(AdapterView<?> parentView) {}
        });
        tempSpinner.setTag(tempValue);
    }

    /**
     * Retargets the shared static template to this element and then adds the command. The template
     * keeps this target afterwards.
     */
    void AddCommandAdv(Element tempElement, CommandType command, String param){
        command.elementName = tempElement.Name;
        command.elementNumber = tempElement.Number;
        AddCommand(command, param);
    }
    /**
     * Applies to every element whose Name equals command.elementName and whose Number matches, or
     * to all elements of that name when elementNumber is 0. With elements P1 and P2, elementNumber
     * 0 writes to both and elementNumber 2 writes only to P2. The Parametr and SubParametr are
     * created when missing.
     */
    void AddCommand(CommandType command, String param){
        for (Element tempElement: array){
            if (tempElement.Name.equals(command.elementName)){
                if ((tempElement.Number == command.elementNumber)||(command.elementNumber == 0)){
                    Parametr tempParametr = findParametr(tempElement, command.commandName);
                    if (tempParametr == null){
                        tempParametr = new Parametr();
                        tempParametr.Name = command.commandName;
                        tempParametr.xmlParam = new XMLParam();
                        tempElement.Parametrs.add(tempParametr);
                    }
                    SubParametr tempSubParametr = findSubParametr(tempParametr, command.postfix);
                    if (tempSubParametr == null){
                        tempSubParametr = new SubParametr();
                        tempSubParametr.Postfix = command.postfix;
                        tempSubParametr.Type = command.type;
                        tempParametr.SubParametres.add(tempSubParametr);
                    }
                    // Old values are dropped, so the command's argument becomes the only Value,
                    // with newValue and value both set to param.
                    tempSubParametr.values.clear();
                    Value tempValue = new Value();
                    tempValue.newValue = param;
                    tempValue.value = param;
                    tempSubParametr.force_mod = 1;
                    tempSubParametr.values.add(tempValue);

                    tempSubParametr.send_count = 5;
                    tempSubParametr.send_start = 1;
                }
            }
        }
    }
    /**
     * Resets alarm state. Alarm SubParametres of session parameters, and of any parameter of an
     * auxiliary element, have outOfRange cleared on every Value.
     */
    void ClearPermit(){
        for (Element tempElement: array){
            for (Parametr tempParametr: tempElement.Parametrs) {
                if (tempParametr.sessionType || tempElement.Type == Element.AUXILIARY_TYPE) {
                    for (SubParametr tempSP : tempParametr.SubParametres) {
                        if (tempSP.alarm) {
                            for (Value tempValue : tempSP.values) {
                                tempValue.outOfRange = false;
                            }
                        }
                    }
                }
                // This check runs independently of the one above, so one parameter can have both
                // changes applied. For the RDY parameter of an element named ED, alarm values
                // become "0" and RemoveAlarmParametr is called on it.
                if(tempElement.Name.equals("ED")&&(tempParametr.Name.equals("RDY"))){
                    for (SubParametr tempSP : tempParametr.SubParametres) {
                        if (tempSP.alarm) {
                            for (Value tempValue : tempSP.values) {
                                tempValue.value = "0";
                            }
                        }
                    }
                    tempElement.RemoveAlarmParametr(tempParametr);
                }
            }
        }
    }

    /**
     * Picks the XMLValue by cycling ii through xmlParam.values. With 3 values, ii 7 gives 7 % 3
     * = 1. With no values, or with a dt string not listed below, newValue.dt is left unchanged.
     */
    static void Fill_dt(Parametr tempParametr, Value newValue, int ii){
        int size = tempParametr.xmlParam.values.size();
        if(size >0) {
            int xmlPosition = ii % size;
            XMLValue xmlValue = tempParametr.xmlParam.values.get(xmlPosition);

            // Matching is case-sensitive. Both "int" and "integer" map to TYPE_INT.
            if (xmlValue.dt.equals("boolean")) { newValue.dt = Value.TYPE_BOOLEAN; } else
            if (xmlValue.dt.equals("float"  )) { newValue.dt = Value.TYPE_FLOAT;   } else
            if (xmlValue.dt.equals("int") || (xmlValue.dt.equals("integer"))) { newValue.dt = Value.TYPE_INT; } else
            if (xmlValue.dt.equals("enum"   )) { newValue.dt = Value.TYPE_ENUM;    } else
            if (xmlValue.dt.equals("unknown")) { newValue.dt = Value.TYPE_UNKNOWN; } else
            if (xmlValue.dt.equals("string" )) { newValue.dt = Value.TYPE_STRING; }
        }
    }

    /**
     * Writes the whole tree to the log under the tag TextParser without taking the semaphore.
     * Visibility is printed only when non-null, and each Value's value is printed rather than its
     * newValue.
     */
    void PrintElements()
    {
        Log.d("TextParser", "PrintElements");
        for (Element tempElement: array)
        {
            Log.d("TextParser", "tempElement.Name: " + tempElement.Name);
            Log.d("TextParser", "tempElement.Number: " + tempElement.Number);
            Log.d("TextParser", "tempElement.Info: ");
            for(String crInfo:tempElement.info){
                Log.d("TextParser", crInfo);
            }
            Log.d("TextParser", "tempElement.Parametrs " + tempElement.Parametrs.size() + ": ");
            for(Parametr tempParametr:tempElement.Parametrs)
            {
                Log.d("TextParser", "tempElement.Parametr.Name: " + tempParametr.Name);
                Log.d("TextParser", "tempElement.Parametr.visibility: ");
                if(tempParametr.xmlParam.visibility != null)
                    for(String vi:tempParametr.xmlParam.visibility){
                        Log.d("TextParser", vi);
                    }
                Log.d("TextParser", "tempElement.SubParametres " + tempParametr.SubParametres.size() + ": ");
                for(SubParametr tempCP:tempParametr.SubParametres)
                {
                    Log.d("TextParser", "tempElement.Parametr.SubParametr.Postfix: " + tempCP.Postfix);
                    Log.d("TextParser", "tempElement.Parametr.SubParametr.Type: " + tempCP.Type);
                    for(Value tempValue:tempCP.values)
                    {
                        Log.d("TextParser", tempValue.value + " ");
                    }
                }
            }
        }
    }
}
