// Stand-in for the Tencent map SDK's map view: a renderer, so a plain view in the layout.
package com.tencent.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
