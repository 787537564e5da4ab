package com.lanmetra.widgets.showcase;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;

/**
 * Content handler for the "showcase" handler name; its feed is parsed into the fields every
 * content handler has.
 */
public class ShowcaseContentHandler extends ContentHandler {
}
