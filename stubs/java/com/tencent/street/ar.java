// Stand-in for the Tencent street-view engine's event sink (16 a long press starts, 17 a press
// ends): the engine is a renderer, so the events are only counted.
package com.tencent.street;

import java.util.HashMap;
import java.util.Map;

public class ar {
	private static final ar instance = new ar();
	private final Map<Integer, Integer> counts = new HashMap<Integer, Integer>();

	public static ar a() {
		return instance;
	}

	public synchronized void a(int event) {
		Integer n = counts.get(event);
		counts.put(event, n == null ? 1 : n + 1);
	}

	public synchronized int count(int event) {
		Integer n = counts.get(event);
		return n == null ? 0 : n;
	}
}
