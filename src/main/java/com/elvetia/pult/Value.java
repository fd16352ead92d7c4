/*
 * Holds one stored value of a subparameter: its text, a pending edit copy, an alarm flag and a dt
 * type code.
 */
package com.elvetia.pult;

class Value
{
    String value;
    String newValue;
    boolean outOfRange = false;

    static byte TYPE_UNKNOWN = 0;
    static byte TYPE_BOOLEAN = 1;
    static byte TYPE_FLOAT = 2;
    static byte TYPE_INT = 3;
    static byte TYPE_INTEGER = 4;
    static byte TYPE_ENUM = 5;
    static byte TYPE_STRING = 6;

    static String OUT_OF_RANGE_VALUE = "1";
    byte dt = TYPE_UNKNOWN;

    /**
     * False only for boolean and enum types.
     */
    boolean IsSimpleEdit(){
        if (dt==TYPE_INTEGER || dt==TYPE_INT || dt==TYPE_FLOAT || dt==TYPE_STRING || dt==TYPE_UNKNOWN)
            return true;
        else
            return false;
    }
}
