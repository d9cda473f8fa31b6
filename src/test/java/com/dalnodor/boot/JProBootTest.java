/*
 * Tests JProBoot's static helpers in-process: reading the server class path from jprocp or a
 * jprocpfile, building the cached isolated loader, and running a main class on its own thread or
 * directly. The tests change system properties and static fields of JProBoot, and clearProperties
 * removes both properties after each test so that they do not leak into later tests. Recorder and
 * Failing are the main classes handed to startInThread and callMain.
 */
package com.dalnodor.boot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JProBootTest {

	@AfterEach
	void clearProperties() {
		System.clearProperty("jprocp");
		System.clearProperty("jprocpfile");
	}

	@Test
	void serverClassPathComesFromJprocpOrFromTheFileThatWins(@TempDir Path dir) throws Exception {
		System.setProperty("jprocp", "a.jar" + File.pathSeparator + "b.jar");
		assertArrayEquals(new String[] {"a.jar", "b.jar"}, JProBoot.getDeps());

		Path file = dir.resolve("cp.txt");
		// The file starts with a byte-order mark and jprocp is still set, so the expected result
		// shows that getDeps drops the mark and that the file takes precedence.
		Files.write(file, ("\uFEFFc.jar" + File.pathSeparator + "d.jar").getBytes(StandardCharsets.UTF_8));
		System.setProperty("jprocpfile", file.toString());
		assertArrayEquals(new String[] {"c.jar", "d.jar"}, JProBoot.getDeps());
	}

	@Test
	void isolatedLoaderSharesOnlyBootAndAdmitsJavaSql() throws Exception {
		JProBoot.appClassloader = getClass().getClassLoader();
		// Clears the cached loader so that getJProClassLoader builds a new one from the jprocp set
		// below.
		JProBoot.jproClassLoader = null;
		System.setProperty("jprocp", "target/no-server");
		ClassLoader loader = JProBoot.getJProClassLoader();

		// A second call returns the same instance, which shows the loader is cached.
		assertSame(loader, JProBoot.getJProClassLoader());
		// JProBoot itself resolves to the very same class, java.sql is visible, while
		// java.net.http and JUnit on the test class path are not.
		assertSame(JProBoot.class, loader.loadClass(JProBoot.class.getName()));
		assertEquals("java.sql", loader.loadClass("java.sql.Connection").getModule().getName());
		assertThrows(ClassNotFoundException.class, () -> loader.loadClass("java.net.http.HttpClient"));
		assertThrows(ClassNotFoundException.class, () -> loader.loadClass("org.junit.jupiter.api.Test"));
	}

	public static class Recorder {
		static String[] args;
		static Thread thread;
		static ClassLoader contextLoader;
		/**
		 * Lets the test wait for main on the other thread; the fields are written before
		 * countDown, so they are visible after await.
		 */
		static final CountDownLatch done = new CountDownLatch(1);

		public static void main(String[] args) {
			Recorder.args = args;
			thread = Thread.currentThread();
			contextLoader = thread.getContextClassLoader();
			done.countDown();
		}
	}

	public static class Failing {
		public static void main(String[] args) {
			throw new IllegalStateException("failing main");
		}
	}

	@Test
	void mainRunsOnItsOwnThreadWithItsLoaderAndItsFailureIsPrinted() throws Exception {
		String[] args = {"one", "two"};
		// A null context loader means the check on contextLoader proves that startInThread sets
		// the loader itself rather than inheriting it.
		Thread.currentThread().setContextClassLoader(null);
		try {
			JProBoot.startInThread(Recorder.class, args);
		} finally {
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
		}
		assertTrue(Recorder.done.await(10, TimeUnit.SECONDS));
		assertSame(args, Recorder.args);
		assertNotSame(Thread.currentThread(), Recorder.thread);
		assertSame(Recorder.class.getClassLoader(), Recorder.contextLoader);

		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures System.err with autoflush, so the printed trace is complete before it is read.
		System.setErr(new PrintStream(printed, true));
		try {
			JProBoot.callMain(Failing.class, args);
		} finally {
			System.setErr(err);
		}
		// callMain returned normally, so it caught the exception from main and printed it to
		// System.err.
		assertTrue(printed.toString().contains("IllegalStateException: failing main"));
	}
}
