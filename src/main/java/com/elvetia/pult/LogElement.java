/*
 * Holds one log row: an element name, a parameter name and a time string, all starting empty so a
 * row never prints null.
 */
package com.elvetia.pult;

class LogElement
{
    String Name;
    String ParametrName;
    String Time;

    LogElement ()
    {
        Name = "";
        ParametrName = "";
        Time = "";
    }
}
