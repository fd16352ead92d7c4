/*
 * Decodes a received packet of device records and merges each record into the Elements collection
 * held by GlobalVars. parseBroadcast and the public parse copy the packet bytes into chars. The
 * private parse then walks the text record by record: device name, device number, parameter name
 * with an optional one-character modifier, value count, a one-character value type, and then the
 * values themselves. The values are read by ParseBinParams, ParseFloatBinParams or
 * ParseOtherParams. Each decoded record goes to CompProtocolHandler, which finds or creates the
 * Element, Parametr and SubParametr using paramInfo, stores the values and sets change flags on
 * the ParserAnswer.
 */
package com.elvetia.pult;

import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;

//
// Парсинг пакета данных
//
public class TextParser
{
    GlobalVars globalVars;
    ParamInfo paramInfo;
    Elements elements;

    /**
     * Takes paramInfo and elements from the given GlobalVars, so this parser updates the same
     * objects as the rest of the program.
     */
    TextParser(GlobalVars t_globalVars)
    {
        globalVars = t_globalVars;
        paramInfo = t_globalVars.paramInfo;
        elements = t_globalVars.elements;
    }

    // search digit in string
    static int FindDigit(String in_ss, int st_pos)
    {
        for (int ii = st_pos; ii < in_ss.length(); ii++)
        {
            if (Character.isDigit(in_ss.charAt(ii)))
                return ii;
        }

        return -1;
    }

    // search digit in stringbuffer
    static int FindDigit(StringBuffer in_ss, int st_pos)
    {
        for (int ii = st_pos; ii < in_ss.length(); ii++)
        {
            if (Character.isDigit(in_ss.charAt(ii)))
                return ii;
        }

        return -1;
    }

    // find alpha
    int FindAlpha(StringBuffer in_ss, int st_pos)
    {
        for (int ii = st_pos; ii < in_ss.length(); ii++)
        {
            if (Character.isLetter(in_ss.charAt(ii)))
                return ii;
        }

        return -1;
    }

    // binary params parsing
    int ParseBinParams(StringBuffer in_ss, int t_count, int st_pos, ArrayList<String> ValuesArray)
    {
        if (t_count < 0 || t_count > in_ss.length() - st_pos)
            return in_ss.length();

        ValuesArray.add(in_ss.substring(st_pos, st_pos + t_count));

        return t_count + st_pos;
    }

    // binary float params parsing
    int ParseFloatBinParams(StringBuffer in_ss, CompCadr compCadr, int t_count, int st_pos, ArrayList<String> ValuesArray)
    {
        float float_value;
        int int_value;

        if (t_count < 0 || t_count > (in_ss.length() - st_pos) / 4)
            return in_ss.length();

        for (int ii = 0; ii < t_count; ii++)
        {            
            try
            {
                int_value = 	((compCadr.Body[4*ii + st_pos]   & 0xff) << 24)	|
                        ((compCadr.Body[4*ii + st_pos+1] & 0xff) << 16)	|
                        ((compCadr.Body[4*ii + st_pos+2] & 0xff) << 8 )	|
                        (compCadr.Body[4*ii + st_pos+3] & 0xff);
                float_value = Float.intBitsToFloat(int_value);

                // Rounds the float's exact binary value to 3 decimals HALF_UP, so 0.1f, held as
                // 0.100000001..., is stored as the text "0.1".
                float_value = new BigDecimal(float_value).setScale(3, RoundingMode.HALF_UP).floatValue();

                ValuesArray.add(Float.toString(float_value));
            }
            catch (NumberFormatException ex)
            {
                Log.d("ABC", "ParseFloatBinParams NumberFormatException "+ex);
                break;
            }
        }

        return 4*t_count + st_pos;
    }

    // find Separator
    int FindSeparator(StringBuffer in_ss, int st_pos)
    {
        for (int ii = st_pos; ii < in_ss.length(); ii++)
        {
            if (in_ss.charAt(ii) == '\t')
                return ii;
        }

        return -1;
    }

    // is Modificator ?
    boolean IsModificator(char ch)
    {
        if (Character.isLetter(ch))
            return false;

        return true;
    }

    // float params parsing
    int ParseFloatParams(StringBuffer in_ss, int t_count, int st_pos, ArrayList<String> ValuesArray)
    {
        float float_value;
        int count = 0;
        int currValuesPos = 0;

        if (st_pos == in_ss.length())
            return 0;

        for (int ii = st_pos; ii < in_ss.length(); ii++)
        {
            currValuesPos = FindSeparator(in_ss, ii);

            if (currValuesPos == -1)
                return 0;
            
            try
            {
                float_value = Float.parseFloat(in_ss.substring(ii,currValuesPos));

                float_value = new BigDecimal(float_value).setScale(1, RoundingMode.HALF_UP).floatValue();

                ValuesArray.add(Float.toString(float_value));
            }
            catch (NumberFormatException ex)
            {
                Log.d("ABC", "ParseFloatParams NumberFormatException "+ex);
            }

            // The loop's ii++ then steps past the tab onto the next field's first char.
            ii = currValuesPos;
            count++;

            if (count >= t_count)
                break;
        }

        return currValuesPos + 1;
    }

    // int params parsing
    int ParseIntParams(StringBuffer in_ss, int t_count, int st_pos, ArrayList<String> ValuesArray)
    {
        int int_value;
        int count = 0;
        int currValuesPos = 0;

        if (st_pos == in_ss.length())
                return 0;

        for (int ii = st_pos; ii < in_ss.length(); ii++)
        {
            currValuesPos = FindSeparator(in_ss, ii);

            if (currValuesPos == -1)
            return 0;

            try
            {
                int_value = Integer.parseInt(in_ss.substring(ii,currValuesPos));

                ValuesArray.add(Integer.toString(int_value));
            }
            catch (NumberFormatException ex)
            {
                Log.d("ABC", "ParseIntParams NumberFormatException "+ex);
            }

            ii = currValuesPos;
            count++;

            if (count >= t_count)
                break;
        }

        return currValuesPos + 1;
    }

    // other params parsing
    int ParseOtherParams(StringBuffer in_ss, int t_count, int st_pos, ArrayList<String> ValuesArray)
    {
        int count = 0;
        int currValuesPos = 0;

        if (st_pos == in_ss.length())
                return st_pos;

        for (int ii = st_pos; ii < in_ss.length(); ii++)
        {
            currValuesPos = FindSeparator(in_ss, ii);

            if (currValuesPos == -1)
                return st_pos;

            ValuesArray.add(in_ss.substring(ii,currValuesPos));

            ii = currValuesPos;
            count++;

            if (count >= t_count)
                break;
        }

        return currValuesPos + 1;
    }

    // broadcast parsing
    void parseBroadcast(CompCadr compCadr)
    {
        // Source 0 marks broadcast data, which parse renumbers from 1000; this local answer is
        // dropped after the call, so its flags go nowhere.
        ParserAnswer answer = new ParserAnswer();
        parse(compCadr, answer, 0);
    }

    // on demand parsing
    void parse(CompCadr compCadr, ParserAnswer answer)
    {
        // Clears the caller's answer so that its flags reflect only this packet.
        if (answer != null)
            answer.clear();

        parse(compCadr, answer, 1);
    }

    // parse
    private void parse(CompCadr compCadr, ParserAnswer answer , int source)
    {
        StringBuffer in_ss = new StringBuffer(compCadr.Length);
        DynamicTextCadr textCadr;

        int ii = 0, pos = 0;
        int pos1, pos2, pos3, pos4;
        String temp_ss, temp_ss1;

        // Masking with 0xff maps each byte to a char from 0 to 255, keeping the one-to-one index
        // match with Body that ParseFloatBinParams relies on.
        for (int ii_ = 0; ii_ < compCadr.Length; ii_++)
            in_ss.append((char)(compCadr.Body[ii_] & 0xff));

        // One DynamicTextCadr is reused for every record and only its ValuesArray is cleared, so a
        // number that fails to parse keeps the previous record's value.
        textCadr = new DynamicTextCadr();

        // For the record "AB12T*1i25" followed by a tab, the steps below give DevName "AB",
        // DevNumber 12, ParamName "T", ParamMod "*", ValuesCount 1, type 'i' and the value "25".
        // They leave ii just past the tab, ready for the next record.
        while (ii < in_ss.length())
        {
            textCadr.ValuesArray.clear();

            // DevName
            pos1 = FindDigit(in_ss,ii);
            // Any step that cannot find its boundary ends the whole packet, so a trailing partial
            // record is dropped.
            if (pos1 == -1) break;
            textCadr.DevName = in_ss.substring(ii,pos1);

            // DevNumber
            ii = pos1;
            pos2 = FindAlpha(in_ss,ii);
            if (pos2 == -1) break;
            temp_ss = in_ss.substring(ii,pos2);
            try
            {
                textCadr.DevNumber = Integer.parseInt(temp_ss);
            }
            catch (NumberFormatException ex)
            {
                Log.d("ABC", "TextParser: parse DevNumber NumberFormatException " + compCadr.Length + " " + in_ss.length() + " " + pos2 + " " + temp_ss + " in_ss = " + in_ss +" "+ex);
            }

            // ParamName
            ii = pos2;
            pos3 = FindDigit(in_ss,ii);
            if (pos3 == -1) break;
            String tempString = in_ss.substring(ii,pos3);
            // ParamMod
            if (IsModificator(tempString.charAt(tempString.length()-1)))
            {
                textCadr.ParamName = tempString.substring(0,tempString.length()-1);
                textCadr.ParamMod = tempString.substring(tempString.length()-1,tempString.length());
            }
            else
            {
                textCadr.ParamName = tempString;
                textCadr.ParamMod = "";
            }

            // ValuesCount
            ii = pos3;
            pos4 = FindAlpha(in_ss,ii);
            if (pos4 == -1) break;
            temp_ss1 = in_ss.substring(ii,pos4);
            try
            {
                textCadr.ValuesCount = Integer.parseInt(temp_ss1);
            }
            catch (NumberFormatException ex)
            {
                Log.d("ABC", "TextParser: parse ValuesCount NumberFormatException " + compCadr.Length + " " + in_ss.length() + " " + pos4 + " " + temp_ss1 + " in_ss = " + in_ss +" "+ex);
            }

            // ValueType
            ii = pos4;
            textCadr.ValuesType = in_ss.substring(ii, ii+1);

            // ValuesArray
            ii++;
            // 'b' means raw text and 'F' means binary floats; every other type letter is read as
            // tab-terminated text fields.
            if (textCadr.ValuesType.charAt(0)=='b')
                pos = ParseBinParams(in_ss, textCadr.ValuesCount, ii, textCadr.ValuesArray);
            else
            if (textCadr.ValuesType.charAt(0)=='F')
                pos = ParseFloatBinParams(in_ss, compCadr, textCadr.ValuesCount, ii, textCadr.ValuesArray);
            else
            {
                pos = ParseOtherParams(in_ss, textCadr.ValuesCount, ii, textCadr.ValuesArray);
                if (pos == -1)
                    return;
            }
            ii = pos;

            // broadcast devices are numbered from 1000
            if (source == 0) textCadr.DevNumber += 1000;

            CompProtocolHandler(textCadr, answer);
        } // while
    }

    /**
     * Applies one record to elements; every lookup and change happens between
     * elements.semAcquire() and elements.semRelease().
     */
    void CompProtocolHandler(DynamicTextCadr textCadr, ParserAnswer answer)
    {
        elements.semAcquire();

        Element tempElement = elements.findElement(textCadr.DevName, textCadr.DevNumber);

        if (tempElement == null)
        {    // не найден
            tempElement = new Element();
            tempElement.Name = textCadr.DevName;
            tempElement.Number = textCadr.DevNumber;

            // The loop does not stop at the first match, so if several devices share the id, the
            // last one supplies info, paramref and Type; a type other than the two checked leaves
            // Type at its default.
            for (XMLDevice crDevice : paramInfo.devices)
            {
                if (crDevice.id.equals(tempElement.Name))
                {
                    tempElement.info = crDevice.info;
                    tempElement.paramref = crDevice.paramref;

                    if (crDevice.type.equals("detectors"))
                        tempElement.Type = Element.DETECTOR_TYPE;
                    else if (crDevice.type.equals("auxiliary"))
                        tempElement.Type = Element.AUXILIARY_TYPE;
                }
            }

            elements.addElement(tempElement);
        }

        Parametr tempParametr = elements.findParametr(tempElement, textCadr.ParamName);

        if (tempParametr == null)
        {
            tempParametr = new Parametr();
            tempParametr.Name = textCadr.ParamName;

            // The name "S" marks a signal parameter, which also gets the larger session history
            // below.
            if (tempParametr.Name.equals("S"))
                tempParametr.signal = true;

            for (XMLDevice crDevice : paramInfo.devices)
            {
                if (crDevice.id.equals(tempElement.Name))
                {
                    for (XMLParam crParam : crDevice.params)
                    {
                        if (crParam.id.equals(tempParametr.Name))
                        {
                            // Info is the first text of the first configured value, when both
                            // exist.
                            if (crParam.values.size() > 0)
                            {
                                if (crParam.values.get(0).info.size() > 0)
                                    tempParametr.Info = crParam.values.get(0).info.get(0);
                            }

                            tempParametr.xmlParam = crParam;
                            tempParametr.setTypes(crParam);
                        }
                    }
                }
            }

            // Guarantees a non-null xmlParam, since the code below reads xmlParam.values and
            // xmlParam.visibility.
            if (tempParametr.xmlParam == null)
                tempParametr.xmlParam = new XMLParam();

            tempElement.Parametrs.add(tempParametr);
        }
                                
        SubParametr tempSubParametr = elements.findSubParametr(tempParametr, textCadr.ParamMod);

        if (tempSubParametr == null)
        {
            tempSubParametr = new SubParametr();
            tempSubParametr.Postfix = textCadr.ParamMod;
            tempSubParametr.Type = textCadr.ValuesType;

            // The postfix selects at most one role flag; an unlisted postfix such as "&" sets
            // none.
            if (tempSubParametr.Postfix.equals(""))
                tempSubParametr.measured = true;
            else if (tempSubParametr.Postfix.equals("*"))
                tempSubParametr.desired = true;
            else if (tempSubParametr.Postfix.equals("!"))
                tempSubParametr.alarm = true;
            else if (tempSubParametr.Postfix.equals("~"))
                tempSubParametr.mode = true;
            else if (tempSubParametr.Postfix.equals("="))
                tempSubParametr.config = true;
            else if (tempSubParametr.Postfix.equals("#"))
                tempSubParametr.list = true;
            tempParametr.SubParametres.add(tempSubParametr);
        }

        int new_size;
        new_size = textCadr.ValuesArray.size();

        // A count of 0 means clear all values, because ParseOtherParams still stores one field in
        // that case; the count decides, not the array size.
        if (textCadr.ValuesCount == 0) new_size = 0;

        boolean flag_session = false;
        byte[] old_dt;
        int dt_size;

        // Session subparameters keep a history: each reading appends new Value objects and a float
        // to session_values instead of overwriting.
        if (tempParametr.sessionType && (tempSubParametr.desired || tempSubParametr.measured))
            flag_session = true;

        // keep old parameters dt
        dt_size = tempParametr.xmlParam.values.size();
        // dt_size is the number of values configured for this parameter. Existing dt codes are
        // copied only if the subparameter already holds at least that many; otherwise dt_size
        // becomes 0 and new values get their type from Elements.Fill_dt.
        old_dt = new byte[dt_size];
        if (tempSubParametr.values.size() > 0 && tempSubParametr.values.size() >= dt_size)
            for (int ii = 0; ii < dt_size; ii++)
                old_dt[ii] = tempSubParametr.values.get(ii).dt;
        else
            dt_size = 0;

        // delete last parameters
        if (flag_session == false && tempSubParametr.values.size() > new_size)
        {
            // Outside session mode, extra values are trimmed: with 5 stored and 2 received, index
            // 2 is removed three times, leaving indices 0 and 1.
            int remove_count = tempSubParametr.values.size() - new_size;
            for (int ii = 0; ii < remove_count; ii++)
                tempSubParametr.values.remove(new_size);
        }


        for (int ii = 0; ii < new_size; ii++)
        {
            // Before each value, the list loses its front entry once it holds more than 500, which
            // bounds the growth in session mode.
            String ss = textCadr.ValuesArray.get(ii);

            // limit stored values
            if (tempSubParametr.values.size() > 500)
                tempSubParametr.values.remove(0);

            Value newValue = null;
            int max_size;

            if (ii < tempSubParametr.values.size())
                newValue = tempSubParametr.values.get(ii);

            if (flag_session == true)
            {
                // Once session_values holds more than max_size entries, the oldest is dropped
                // before adding, so it keeps at most max_size + 1 floats: 3001 for "S", 251
                // otherwise. Non-numeric values are logged and not kept.
                max_size = 250;

                if (tempParametr.Name.equals("S"))
                    max_size = 3000;

                // The ArrayList capacity is only an initial sizing; the limit comes from max_size.
                if (tempSubParametr.session_values == null)
                {
                    if (tempParametr.Name.equals("S"))
                        tempSubParametr.session_values = new ArrayList<Float>(250);
                    else
                        tempSubParametr.session_values = new ArrayList<Float>(3000);
                }

                if (tempSubParametr.session_values != null)
                {
                    if (tempSubParametr.session_values.size() > max_size)
                        tempSubParametr.session_values.remove(0);

                    try
                    {
                        float floatValue = Float.parseFloat(ss);

                        tempSubParametr.session_values.add(floatValue);
                    }
                    catch (NumberFormatException ex)
                    {
                        Log.d("ABC", "CompProtocolHandler session NumberFormatException "+ex);
                    }
                }
            }

            // Outside session mode, the Value at the same index is reused; in session mode a new
            // one is always appended.
            if (newValue == null || flag_session == true)
            {
                newValue = new Value();

                // A new value takes its type from the saved old_dt at its index when available,
                // and otherwise from Fill_dt by position.
                if (dt_size > 0 && ii < dt_size)
                    newValue.dt = old_dt[ii];
                else
                    Elements.Fill_dt(tempParametr, newValue, ii);

                tempSubParametr.values.add(newValue);
            }

            newValue.value = ss;
            newValue.newValue = ss;

            // special mark for alarms
            if (tempSubParametr.alarm == true)
            {
                // Any alarm value other than "0" is marked out of range.
                if (newValue.value.equals("0") == false)
                    newValue.outOfRange = true;
                else
                    newValue.outOfRange = false;
            }

            // Fresh data resets force_mod and send_start.
            tempSubParametr.force_mod = 0;
            tempSubParametr.send_start = 0;

            // Wrapping to 0 at Integer.MAX_VALUE keeps the counter from overflowing into negative
            // numbers.
            if (tempSubParametr.counter == Integer.MAX_VALUE)
                tempSubParametr.counter = 0;
            else
                tempSubParametr.counter++;
        }

        // messages to log buffer
        if (tempParametr.IsMessage())
        {
            // Message parameters add a log entry stamped with the current local time, written
            // without zero padding, for example 9:5:7.
            LogElement logElement = new LogElement();            
            logElement.Name = tempElement.getName();
            logElement.ParametrName = tempElement.getParametrName(tempParametr, 0);

            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            int second = calendar.get(Calendar.SECOND);            
            logElement.Time = hour + ":" + minute + ":" + second;

            elements.log.add(logElement);
        }

        // clear configs
        if (tempParametr.Name.equals("CC"))
            tempElement.ClearConfig();
        // clear method
        if (tempParametr.Name.equals("CM"))
            tempElement.ClearMethod();
        // clear all permit
        if (tempElement.Name.equals("N") && tempParametr.Name.equals("N"))
            elements.ClearPermit();
        // delete device
        if (tempParametr.Name.equals("Lost"))
            elements.array.remove(tempElement);
        // delete parameter
        if (tempSubParametr.Postfix.equals("&"))
            tempElement.Parametrs.remove(tempParametr);
        // monitoring
        if (tempParametr.Name.equals("DP") || tempParametr.Name.equals("NC"))
            tempElement.RemoveAlarmParametr(tempParametr);

        // Flags are set only when xmlParam has a visibility entry. The special names above run
        // first, so a "Lost" record removes the element but can still flag the answer.
        if (answer != null && tempParametr != null && tempParametr.xmlParam.visibility != null)
        {
            if (tempParametr.IsConfig())
                answer.configModified = 1;
            if (tempParametr.IsState())
                answer.stateModified = 1;
            if (tempParametr.IsMode())
                answer.modeModified = 1;
        }

        elements.semRelease();
    } // CompProtocolHandler
}
