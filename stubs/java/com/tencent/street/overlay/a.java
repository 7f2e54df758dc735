// Stand-in for the Tencent street-view engine's overlay namespace: the listener the arrow overlay
// reports its steps to.
package com.tencent.street.overlay;

public class a {
	public interface a_2 {
		/** Move this many steps along the street. */
		void a(int steps);
	}
}
