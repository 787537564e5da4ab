package com.lanmetra.thechurchapp.dataObjects;

/**
 * A field whose tap dials number.
 */
public class TelephoneField extends Field
{
	/**
	 * Holds the value element. The inherited value stays null.
	 */
	public String number;
}
