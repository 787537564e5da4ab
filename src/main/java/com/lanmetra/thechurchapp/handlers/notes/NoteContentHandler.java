package com.lanmetra.thechurchapp.handlers.notes;

import com.lanmetra.thechurchapp.handlers.common.ContentHandler;

/**
 * Content action of a note, such as the "create" action in a note's action list; NoteHandler reads
 * its feed uri, command and init data.
 */
public class NoteContentHandler extends ContentHandler
{
}
