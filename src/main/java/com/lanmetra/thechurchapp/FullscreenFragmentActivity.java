package com.lanmetra.thechurchapp;

/**
 * Hosts a handler fragment full screen, under an action bar that overlays the content and that
 * the fragment shows and hides (its theme in the manifest).
 */
public class FullscreenFragmentActivity extends FragmentHostActivity
{
}
