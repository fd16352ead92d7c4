/*
 * One decoded frame: a fixed 8192-byte body and its used length.
 */
package com.elvetia.pult;

class CompCadr
{
	static int MAX_COMP_BODY_LENGTH = 8192;

	byte Body[];
	int Length;

	CompCadr()
	{
		Body = new byte[MAX_COMP_BODY_LENGTH];
	}
}
