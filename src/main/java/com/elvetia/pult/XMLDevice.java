package com.elvetia.pult;

import java.util.ArrayList;

/**
 * One device description from paramsinfo. type is "detectors", "auxiliary" or "unknown". info
 * holds the display names; with paramref, Element.getName picks one by that parameter's value.
 */
class XMLDevice
{
    String id;
    String type;
    String paramref;
    ArrayList<String> info = new ArrayList<String>();
    ArrayList<XMLParam> params = new ArrayList<XMLParam>();
}
