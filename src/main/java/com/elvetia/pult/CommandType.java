/*
 * Holds one command: the target element's name and number, the command name, and its postfix and
 * type strings.
 */
package com.elvetia.pult;

class CommandType
{
	String elementName;
	int elementNumber;
	String commandName;
	String postfix;
	String type;

	CommandType(String t_elementName, int t_elementNumber, String t_commandName, String t_postfix, String t_type)
	{
		elementName = t_elementName;
		elementNumber = t_elementNumber;
		commandName = t_commandName;
		postfix = t_postfix;
		type = t_type;
	}

}
