/*
 * Splits a byte stream into frames that open with 0xC0 and close with 0xC1, using 0x7D as an
 * escape byte. An escaped 0xE0, 0xE1 or 0x5D is XORed with 0x20, so 7D E1 becomes C1. Parse
 * appends each completed frame's unescaped bytes to the caller's list and returns how many it
 * added. A frame whose start byte appears with no end byte after it is saved in Rest, so the next
 * call can finish it. One instance must therefore be reused for consecutive reads of the same
 * stream.
 */
package com.elvetia.pult;

import java.util.ArrayList;

public class CadrsParser
{
	static int MAX_REST_SIZE = 65536;

	/**
	 * Unfinished frame tail from the previous call, starting at its 0xC0; RestLength is its byte
	 * count, and 0 means nothing is pending.
	 */
	byte[] Rest;
	int RestLength;

	public CadrsParser()
	{
		Rest = new byte[MAX_REST_SIZE];
	}

	int Parse(ArrayList<CompCadr> Cadrs, byte[] t_Frame, int t_Length)
	{
		int ii, jj, cntCadrs = 0;
		byte flStartWrite = 0, flCE = 0;
		int crSymb = 0;
		CompCadr tempCadr = new CompCadr();

		// The saved tail runs through the same state machine first, and its state carries into the
		// loop over the new bytes.
		if (RestLength > 0)
		{
			for (ii = 0; ii < RestLength; ii++)
			{
				if (Rest[ii] == (byte) 0xC0)
				{
					tempCadr.Length = 0;
					crSymb = 0;
					// Writing starts only if an end byte follows this start byte, later in Rest or
					// anywhere in the new bytes.
					for (jj = ii; jj < RestLength; jj++)
					{
						if (Rest[jj] == (byte) 0xC1)
						{
							flStartWrite = 1;
						}
					}

					if (flStartWrite == 0)
					{
						for (jj = 0; jj < t_Length; jj++)
						{
							if (t_Frame[jj] == (byte) 0xC1)
							{
								flStartWrite = 1;
							}
						}
					}

					if (flStartWrite == 0)
					{

						if (t_Length <= Rest.length && RestLength - ii + t_Length <= Rest.length)
						{
							for (jj = Math.max(t_Length - ii, 0); jj < t_Length; jj++)
								Rest[jj] = t_Frame[jj];

							for (jj = ii; jj < t_Length; jj++)
								Rest[RestLength - ii + jj] = t_Frame[jj];
							RestLength = RestLength - ii + t_Length;
						}
					}
					flCE = 0;
				}
				else
				{
					if (flCE == 1)
					{
						// Only these three bytes may follow an escape; any other byte abandons the
						// current frame.
						if (Rest[ii] == (byte) 0xE0 || Rest[ii] == (byte) 0xE1 || Rest[ii] == (byte) 0x5D)
						{
							// A frame longer than Body is dropped, and the write position is
							// reset.
							if (crSymb < tempCadr.Body.length)
							{
								tempCadr.Body[crSymb++] = (byte) (Rest[ii] ^ (byte) 0x20);
							}
							else
							{
								flStartWrite = 0;
								crSymb = 0;
							}
						}
						else
						{
							flStartWrite = 0;
						}
						flCE = 0;
					}
					else
					{
						if (Rest[ii] == (byte) 0xC1)
						{
							if (flStartWrite == 1)
							{
								// The end byte completes the frame: Length records the bytes
								// written, and a new CompCadr takes the next frame.
								tempCadr.Length = crSymb;
								flStartWrite = 0;
								cntCadrs++;
								Cadrs.add(tempCadr);

								tempCadr = new CompCadr();
								crSymb = 0;
							}
						}
						else
						{
							if (flStartWrite == 1)
							{
								if (Rest[ii] == (byte) 0x7D)
								{
									flCE = 1;
								}
								else
								{
									if (crSymb < tempCadr.Body.length)
									{
										tempCadr.Body[crSymb++] = Rest[ii];
									}
									else
									{
										flStartWrite = 0;
										crSymb = 0;
									}
								}
							}
						}
					}
				}
			}
		}

		for (ii = 0; ii < t_Length; ii++)
		{
			if (t_Frame[ii] == (byte) 0xC0)
			{
				tempCadr.Length = 0;
				crSymb = 0;
				// A start byte in new data discards any pending tail, which is saved again below
				// only if no end byte follows.
				RestLength = 0;
				for (jj = ii; jj < t_Length; jj++)
				{
					if (t_Frame[jj] == (byte) 0xC1)
					{
						flStartWrite = 1;
					}
				}
				// Example: C0 01 02 with no C1 leaves Rest = C0 01 02 and RestLength 3; a
				// following call with 03 C1 then yields a frame with body 01 02 03.
				if (flStartWrite == 0 && t_Length - ii <= Rest.length)
				{
					for (jj = ii; jj < t_Length; jj++)
					{
						Rest[jj - ii] = t_Frame[jj];
					}
					RestLength = t_Length - ii;
				}
				flCE = 0;
			}
			else
			{
				if (flCE == 1)
				{
					if (t_Frame[ii] == (byte) 0xE0 || t_Frame[ii] == (byte) 0xE1 || t_Frame[ii] == (byte) 0x5D)
					{
						if (crSymb < tempCadr.Body.length)
						{
							tempCadr.Body[crSymb++] = (byte) (t_Frame[ii] ^ (byte) 0x20);
						}
						else
						{
							flStartWrite = 0;
							crSymb = 0;
						}
					}
					else
					{
						flStartWrite = 0;
					}
					flCE = 0;
				}
				else
				{
					if (t_Frame[ii] == (byte) 0xC1)
					{
						if (flStartWrite == 1)
						{
							tempCadr.Length = crSymb;
							flStartWrite = 0;
							Cadrs.add(tempCadr);
							tempCadr = new CompCadr();
							cntCadrs++;
							crSymb = 0;
							// A completed frame clears any pending tail.
							RestLength = 0;
						}
					}
					else
					{
						if (flStartWrite == 1)
						{
							if (t_Frame[ii] == (byte) 0x7D)
							{
								flCE = 1;
							}
							else
							{
								if (crSymb < tempCadr.Body.length)
								{
									tempCadr.Body[crSymb++] = t_Frame[ii];
								}
								else
								{
									flStartWrite = 0;
									crSymb = 0;
								}
							}
						}
					}
				}
			}
		}
		return cntCadrs;
	}
}
