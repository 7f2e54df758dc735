// Stand-in for the Tencent map SDK's location listener.
package com.tencent.mapapi.map;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
