// Stand-in for the Tencent map SDK result type of the same name: the app only names it.
package com.tencent.mapapi.route;

public class QRouteSearchResult {
}
