/*
 * Holds one instrument entry: a name, an address and an auto-connection flag, all set once by the
 * constructor.
 */
package com.elvetia.pult;

class Instrument
{
    String name;
    String address;
    boolean autoConnection;
    Instrument(String t_name, String t_address, boolean t_autoConnection)
    {
        this.name = t_name;
        this.address = t_address;
        this.autoConnection = t_autoConnection;
    }
}
