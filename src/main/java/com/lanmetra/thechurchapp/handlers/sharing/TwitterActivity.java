package com.lanmetra.thechurchapp.handlers.sharing;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Hosts the Twitter login and tweet fragments in a translucent window over the screen that
 * shared (its theme in the manifest).
 */
public class TwitterActivity extends FragmentHostActivity {
}
