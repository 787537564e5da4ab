package com.lanmetra.thechurchapp;

/**
 * MainActivity of a sub app: a class of its own so that it opens above the main app's
 * MainActivity instead of replacing it; finishing it returns to the main app.
 */
public class SubAppMainActivity extends MainActivity
{
}
