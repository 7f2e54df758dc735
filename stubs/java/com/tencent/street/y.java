// Stand-in for the Tencent street-view engine's helpers: an arrow's label (the compass direction it
// points to) and the next power of two.
package com.tencent.street;

public class y {
	private static final String[] DIRECTIONS = { "北", "东北", "东", "东南", "南", "西南", "西", "西北" };

	public static String a(float angle) {
		int sector = Math.round(((angle % 360) + 360) % 360 / 45f) % 8;
		return DIRECTIONS[sector];
	}

	public static int b(int n) {
		int p = 1;
		while (p < n)
			p <<= 1;
		return p;
	}
}
