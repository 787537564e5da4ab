package com.lanmetra.thechurchapp.handlers.settings;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Hosts the settings on SDK 21 and above: its theme has no action bar, as SettingsFragment puts
 * its own toolbar in a collapsing app bar.
 */
public class SettingsActivity extends FragmentHostActivity
{
}
