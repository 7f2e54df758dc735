// Stand-in for the Baidu map SDK result type of the same name: the app only names it.
package com.baidu.mapapi.search;

public class MKSuggestionResult {
}
