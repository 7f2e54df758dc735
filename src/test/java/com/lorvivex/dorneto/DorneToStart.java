/*
 * Runs the app once under Robolectric. It prepares the device, applies network and position from
 * system properties, starts the tab activity and lets it run for the given seconds. It then prints
 * the screen description and every stub-server request, and draws the window to a PNG when asked.
 */
package com.lorvivex.dorneto;

import com.lorvivex.dorneto.host.DorneToHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the stub server and the app under Robolectric, and prints what the screen shows and what
 * the server was asked (README: "Start the app").
 * System properties: start.lat and start.lon (the device position; default 天安门 in the stub data,
 * "none" for no position), start.network (PS, WIFI or NONE), start.seconds (how long start-up
 * runs), start.png (a file to draw the window into).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DorneToStart {
	@Test
	public void start() throws Exception {
		String lat = System.getProperty("start.lat", "39.9087"), lon = System.getProperty("start.lon", "116.3975");
		DorneToHost.prepareDevice();
		DorneToHost.setNetwork(System.getProperty("start.network", "PS"));
		// When start.lat is none the latitude passed is null, but the longitude is still parsed,
		// from its default when unset.
		DorneToHost.setDeviceLocation(lat.equals("none") ? null : Double.valueOf(lat), Double.valueOf(lon));
		DorneToTab tab = DorneToHost.start();
		// The property is in seconds, so the default 3 runs the app for 3000 ms.
		DorneToHost.run(1000 * Long.parseLong(System.getProperty("start.seconds", "3")));
		System.out.println("==== DorneTo as started ====\n" + DorneToHost.describe(tab));
		for (stubserver.StubServer.Request r : stubserver.StubServer.requests())
			System.out.println("stub server got: " + r.host + r.path);
		String png = System.getProperty("start.png");
		if (png != null) {
			DorneToHost.png(tab, png);
			System.out.println("window drawn into " + png);
		}
	}
}
