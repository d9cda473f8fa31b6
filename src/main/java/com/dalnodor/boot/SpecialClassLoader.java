/*
 * Acts as parent of the server loader: with a null parent, lookups try the bootstrap loader first
 * and reach findClass only on failure. findClass then shares listed packages with the application
 * loader and admits platform classes only from java.sql.
 */
package com.dalnodor.boot;

import java.util.List;

public class SpecialClassLoader extends ClassLoader {
	
	public SpecialClassLoader() {
		super(null);
	}
	
	/**
	 * Copied at construction, so JProBoot.appClassloader must already be set.
	 */
	private ClassLoader appLoader = JProBoot.appClassloader;
	private final ClassLoader baseLoader = ClassLoader.getSystemClassLoader().getParent();
	static List<String> allowedModules = List.of("java.sql");
	
	@Override
    public Class findClass(String name) throws ClassNotFoundException {
		// E.g. javafx.scene.Node resolves through the application loader, so server and
		// application share one JavaFX.
		if (name.startsWith("com.dalnodor.webapi") ||
			name.startsWith("com.dalnodor.boot") ||
			name.startsWith("javafx") ||
			name.startsWith("com.sun.prism") ||
			name.startsWith("com.sun.glass") ||
			name.startsWith("com.sun.media") ||
			name.startsWith("com.sun.javafx")) {
			return appLoader.loadClass(name);
		}
		try {
			Class c = baseLoader.loadClass(name);
			Module module = c.getModule();
			if (!allowedModules.contains(module.getName())) {
				throw new ClassNotFoundException("Module not allowed: " + module.getName());
			}
			return c;
		} catch (Throwable t) {
			// Every failure, the module check included, becomes ClassNotFoundException, so the
			// child URL loader then searches its own URLs.
			throw new ClassNotFoundException("Class not found: " + name, t);
		}
    }

}
