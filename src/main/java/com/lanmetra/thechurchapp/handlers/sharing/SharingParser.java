package com.lanmetra.thechurchapp.handlers.sharing;

/**
 * Created by CarouselContentParser, which keeps nothing from it, so it has no members.
 */
public class SharingParser {
}
