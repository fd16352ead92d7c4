package com.elvetia.pult;

import java.util.ArrayList;

/**
 * One parameter description. visibility stays null when the file gives none; flag "1" marks a
 * programming parameter. A new XMLParam has no values.
 */
class XMLParam
{
    String id;
    ArrayList<String> visibility;
    String flag;
    ArrayList<XMLValue> values = new ArrayList<XMLValue>();
}
