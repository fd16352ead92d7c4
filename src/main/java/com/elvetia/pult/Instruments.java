/*
 * Holds the instrument list, the auto-connection address that GlobalVars saves and loads, and a
 * current address.
 */
package com.elvetia.pult;

import java.util.ArrayList;

class Instruments
{
    String autoConnectionAddress = "";

    ArrayList<Instrument> instruments = new ArrayList<Instrument>();

    String currAddress = "";

    public Instruments()
    {
        this.instruments = new ArrayList<Instrument>();
    }
}
