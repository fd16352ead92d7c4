/*
 * One component of a Parametr. Its role flags let Parametr look it up as desired, measured, alarm,
 * mode, config or list. values holds Value objects whose last entry is the newest; counter and
 * session_values supply the samples that SignalActivity plots.
 */
package com.elvetia.pult;

import java.util.ArrayList;

class SubParametr {
    String Type;
    String Postfix;
    boolean mod;
    byte force_mod;
    byte send_count;
    byte send_start;
    ArrayList<Value> values;
    ArrayList<Float> session_values;
    int counter;
    boolean list;

    // Типы параметров
    boolean desired;
    boolean measured;
    boolean alarm;
    boolean mode;
    boolean config;

    SubParametr(){
        desired = false;
        measured = false;
        alarm = false;
        mode = false;
        config = false;
        list = false;
        values = new ArrayList<Value>();
    }
}
