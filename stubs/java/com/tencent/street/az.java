// Stand-in for the Tencent street-view engine's image store: its images are plain placeholder PNGs
// on the class path.
package com.tencent.street;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.io.InputStream;

public class az {
	private static final az instance = new az();

	public static az a() {
		return instance;
	}

	public Bitmap a(String name) {
		try {
			InputStream in = az.class.getResourceAsStream("/" + name);
			Bitmap b = BitmapFactory.decodeStream(in);
			in.close();
			return b;
		} catch (Exception e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	public Point b(String name) {
		Bitmap b = a(name);
		return new Point(b.getWidth(), b.getHeight());
	}
}
