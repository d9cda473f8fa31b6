// Stand-in for a user's app, named by -Djpro.realMain.
package app;

import java.util.Arrays;

public class StandInApp {

	public static void main(String[] args) {
		System.out.println("app started with " + Arrays.toString(args)
				+ ", glass.platform=" + System.getProperty("glass.platform"));
	}
}
