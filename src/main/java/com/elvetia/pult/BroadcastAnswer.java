/*
 * Pairs a responding device's address with the description text listed for it.
 */
package com.elvetia.pult;

class BroadcastAnswer
{
	String Address;
	String Desc;

	BroadcastAnswer(String t_Address, String t_Desc)
	{
		Address = t_Address;
		Desc = t_Desc;
	}
}
