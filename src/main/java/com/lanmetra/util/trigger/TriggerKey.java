package com.lanmetra.util.trigger;

/**
 * The places in the app a configured trigger can point at; the config names them in lowercase
 * ("sidemenu").
 */
public enum TriggerKey {
    /** The button that opens the side (app) menu. */
    SIDEMENU
}
