package com.lanmetra.thechurchapp.handlers.reader;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

/**
 * Reader list: a table feed of articles, shown like any other table.
 */
public class ReaderHandler extends TableHandler
{
	public ReaderHandler()
	{
		super();
		// This is set after super(), so it replaces any type TableHandler's constructor sets.
		type = HandlerType.Reader;
	}
}
