package com.lanmetra.thechurchapp.dataObjects;

/**
 * A field whose tap writes an email to address.
 */
public class EmailField extends Field
{
	/**
	 * Filled from the field's value element. The inherited value stays null.
	 */
	public String address;
	public String subject;
	public String body;
}
