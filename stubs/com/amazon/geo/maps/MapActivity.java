// Stand-in for the Amazon Maps SDK's MapActivity (the SDK is not served): the base activity that
// hosts map views. Here it is a plain activity, since the SDK's own map service is not rebuilt.
package com.amazon.geo.maps;

import android.app.Activity;

public class MapActivity extends Activity
{
}
