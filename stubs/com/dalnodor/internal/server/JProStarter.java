// Stand-in for the server's JProStarter, which can't be had here: it only reports that it started.
package com.dalnodor.internal.server;

public class JProStarter {

	public static void main(String[] args) {
		System.out.println("server started, loaded by " + JProStarter.class.getClassLoader());
	}
}
