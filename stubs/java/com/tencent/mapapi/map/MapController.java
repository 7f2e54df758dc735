// Stand-in for the Tencent map SDK's map controller: the app only names it.
package com.tencent.mapapi.map;

public class MapController {
}
