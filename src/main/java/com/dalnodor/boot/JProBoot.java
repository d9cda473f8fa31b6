/*
 * Runs a program in two separate class-loader worlds. The application runs from the loader that
 * loaded this class. The server code comes from its own URL class loader, built from a class-path
 * list given by system properties. When jpro.realMain is set, main first initializes Monocle
 * through the server loader and starts that application's main in its own thread; in every case it
 * then starts JProStarter in another thread. The server loader is built once and cached.
 */
package com.dalnodor.boot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

public class JProBoot {

	/**
	 * Must be set before the first getJProClassLoader call, because SpecialClassLoader copies it
	 * when constructed; main fills it only while still null, so an earlier assignment wins.
	 */
	public static ClassLoader appClassloader = null;
	static ClassLoader jproClassLoader = null;
	/**
	 * Kept so startApp can pass main's arguments on to the real application's main.
	 */
	static String[] startArguments;
	
	public static void main(String... startArguments) {
	    try {
	    	if (appClassloader == null) {
	    		// Set the classloader for the main app to the default context classloader.
	    		appClassloader = Thread.currentThread().getContextClassLoader();
	    	}
	    	JProBoot.startArguments = startArguments;
	    	if (System.getProperty("jpro.realMain") != null) {
	    		// Make sure the monocle platform is already initialized
		    	System.out.println("initialize monocle:");
		    	// Runs before startApp so the platform is ready when the application starts; this
		    	// call also creates and caches the server loader.
		    	initializeMonocle();
	    		
	    		// Now load and start the main application
	    		startApp();
	    	}
	    	// Now load and start jpro
	    	startJPro();
	    } catch (Throwable e) {
	    	throw new RuntimeException("JProBoot: got exception: " + e, e);
	    }    	
    }

	public static void initializeMonocle() throws Exception {
		Class monocleInitializerClass = getJProClassLoader().loadClass("com.dalnodor.internal.server.MonocleInitializer");
		monocleInitializerClass.getMethod("initialize").invoke(null);
	}

	public static ClassLoader getJProClassLoader() throws IOException {
		if (jproClassLoader != null) {
			return jproClassLoader;
		}
		String[] deps = getDeps();
		URL[] urls = new URL[deps.length];
	    for (int i=0; i<deps.length; i++) {
	        urls[i] = new File(deps[i]).toURI().toURL();
	    }
	    // The parent SpecialClassLoader decides which classes the server loader shares with the
	    // application instead of taking them from these URLs.
	    jproClassLoader = new JProServerURLClassLoader(urls, new SpecialClassLoader());
	    return jproClassLoader;
	}
	
    public static String[] getDeps() throws IOException {
    	if (System.getProperty("jprocpfile") != null) {
			// The file property takes precedence over jprocp; one of the two must be set.
			InputStreamReader inputStreamReader = new InputStreamReader(new FileInputStream(System.getProperty("jprocpfile")), StandardCharsets.UTF_8);
			try (BufferedReader br = new BufferedReader(inputStreamReader)) {
		    String line;
		    String content = "";
		    while ((line=br.readLine())!=null) {
		      if (!content.isEmpty()) content += "\n";
		      content += line;                  
		    }
		    // Strips the byte order mark character that may lead a UTF-8 file.
		    content = content.replace("\uFEFF","");
		    // Splits on the platform path separator, e.g. "a.jar:b.jar" on Unix yields two
		    // entries.
		    return content.split(File.pathSeparator);
			}
		}
    	
    	return System.getProperty("jprocp").split(File.pathSeparator);
    }
    
    public static void callMain(Class<?> mainClass, String[] args) throws SecurityException, NoSuchMethodException, IllegalArgumentException {
    	Method method = mainClass.getMethod("main", String[].class);
		try {
			// The cast passes args as the one String[] parameter instead of spreading it as
			// varargs; exceptions from main are printed, while a missing main method is thrown to
			// the caller.
			method.invoke(null, (Object) args);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	public static void startInThread(Class<?> c, String[] args) {
		Thread th = new Thread(() -> {
			try {
				callMain(c, args);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		});
		// Code in the started main that uses the context loader then resolves through its own
		// class's loader.
		th.setContextClassLoader(c.getClassLoader());
		th.start();
	}

	static void startJPro() {
		try {
			Class starterClass = getJProClassLoader().loadClass("com.dalnodor.internal.server.JProStarter");
			// The starter gets no arguments; failures are printed, not thrown, so main still
			// returns normally.
			startInThread(starterClass, new String[0]);
			
		} catch (Throwable e) {
			System.out.println("com.dalnodor.boot.JProBoot: got exception: " + e);
			e.printStackTrace();
		}
	}

	static void startApp() throws ClassNotFoundException {
		// Loaded through this class's own loader, not the server loader, keeping application
		// classes apart from server classes.
		Class jproRealMainClass = JProBoot.class.getClassLoader().loadClass(System.getProperty("jpro.realMain"));
		startInThread(jproRealMainClass, startArguments);
	}

	static class JProServerURLClassLoader extends URLClassLoader {
		public JProServerURLClassLoader(URL[] urls, ClassLoader loader) {
			super(urls, loader);
		}
	}
	
}
