package com.elvetia.pult;

import java.util.ArrayList;

/**
 * One value of a parameter: its data type ("boolean", "float", "int", "integer", "enum",
 * "unknown", "string"), its names (picked by paramref's value when set) and the enum texts.
 */
class XMLValue
{
    String dt;
    String paramref;
    ArrayList<String> info = new ArrayList<String>();
    ArrayList<String> list = new ArrayList<String>();
}
