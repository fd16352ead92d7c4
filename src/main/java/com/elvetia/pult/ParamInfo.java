/*
 * Bundles an XMLDevice list and a list of virtual device names, both created empty.
 */
package com.elvetia.pult;

import java.util.ArrayList;

class ParamInfo
{
    ParamInfo()
    {
        devices=new ArrayList<XMLDevice>();
        virtualDevices=new ArrayList<String>();
    }

    ArrayList<XMLDevice> devices;
    ArrayList<String> virtualDevices;
}
