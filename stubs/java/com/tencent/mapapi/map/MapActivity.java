// Stand-in for the Tencent map SDK's map activity base: a plain Activity (the map is a renderer).
package com.tencent.mapapi.map;

import android.app.Activity;

public class MapActivity extends Activity {
}
