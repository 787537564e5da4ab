/*
 * Row presentation styles a list can use, NONE included.
 */
package com.lanmetra.thechurchapp.handlers.common;

public enum ListStyle {
	DEFAULT, IMAGE, POSITION, DATE, NONE;
}
