package com.lanmetra.thechurchapp.dataObjects;

/**
 * One name/value row of the "other fields"; subclasses carry what a tap on the row needs.
 */
public class Field
{
	public String name;
	public String value;

	/***
	 * Creates a copy of the object
	 */
	public Field copy()
	{
		Field result = new Field();

		copyTo(result);

		return result;
	}

	protected void copyTo(Field destination)
	{
		destination.name = this.name;
		destination.value = this.value;
	}

	@Override
	public String toString()
	{
		// A null name or value prints as "null".
		return String.format("Name: %s Value: %s", name, value);
	}
}
