/*
 * Plain data record holding a device name and number, a parameter name and mode, and typed string
 * values.
 */
package com.elvetia.pult;

import java.util.ArrayList;

class DynamicTextCadr
{
    String DevName;
    int DevNumber;
    String ParamName;
    String ParamMod;
    String ValuesType;
    int ValuesCount;
    ArrayList<String> ValuesArray = new ArrayList<String>();
}
