// Stand-in for the Baidu map SDK's overlay base: the map is a renderer, so an overlay only sits in
// the map view's list.
package com.baidu.mapapi.map;

public class Overlay {
}
