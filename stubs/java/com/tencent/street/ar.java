// Stand-in for the Tencent street-view engine's event sink (16 a long press starts, 17 a press
// ends): the engine is a renderer, so the events go nowhere.
package com.tencent.street;

public class ar {
	private static final ar instance = new ar();

	public static ar a() {
		return instance;
	}

	public void a(int event) {
	}
}
