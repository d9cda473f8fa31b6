// Stand-in for the server's MonocleInitializer, which can't be had here: it selects the headless
// platform as the server does before an app's UI starts.
package com.dalnodor.internal.server;

public class MonocleInitializer {

	public static void initialize() {
		System.setProperty("glass.platform", "Monocle");
		System.setProperty("monocle.platform", "Headless");
		System.out.println("headless platform selected: Monocle");
	}
}
