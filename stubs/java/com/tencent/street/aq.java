// Stand-in for the Tencent street-view engine's graphics helper: density-independent pixels, and a
// texture-ready copy of a bitmap (its size raised to powers of two, the image at the top left).
package com.tencent.street;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

public class aq {
	public static float a(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	public static Bitmap a(Bitmap bitmap) {
		Bitmap texture = Bitmap.createBitmap(y.b(bitmap.getWidth()), y.b(bitmap.getHeight()),
				Bitmap.Config.ARGB_8888);
		new Canvas(texture).drawBitmap(bitmap, 0, 0, null);
		return texture;
	}
}
