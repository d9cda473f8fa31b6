/*
 * Launches JProBoot in a separate JVM of the running JDK and checks its combined output and exit
 * code. Each test builds a command line for run, which writes the child's output to a temporary
 * file, waits at most 60 seconds and stores the exit code in the exit field, which the assertions
 * read afterwards. The tests cover a class-path launch and a module launch, each with an app named
 * by jpro.realMain, as well as a launch without an app, an app class that does not exist, and no
 * server class path.
 */
package com.dalnodor.boot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Starts JProBoot in a child java process, as its users do, with the stand-ins of stubs/. */
class JProBootMainTest {

	/**
	 * The loader class name in this text means the test passes only if the server class is loaded
	 * by JProBoot's own loader, not by the app class path.
	 */
	static final String SERVER_LINE = "server started, loaded by com.dalnodor.boot.JProBoot$JProServerURLClassLoader";
	static final String APP_LINE = "app started with [hello, world], glass.platform=Monocle";

	/**
	 * A relative path, so it resolves against the child's working directory, which it inherits
	 * from the test run.
	 */
	static final String SERVER = "-Djprocp=target/test-classes";

	/**
	 * Set by run and valid only after run returns.
	 */
	int exit;

	String run(String... command) throws Exception {
		List<String> line = new ArrayList<>();
		line.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		line.addAll(List.of(command));
		File output = File.createTempFile("jproboot", ".out");
		output.deleteOnExit();
		// Merging stderr into stdout and writing to a file rather than a pipe keeps the child from
		// blocking on a full pipe buffer while the test waits.
		Process process = new ProcessBuilder(line).redirectErrorStream(true).redirectOutput(output).start();
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		// Kills the child if the wait timed out; the assertion below then fails before exitValue
		// could throw on a still-running process.
		process.destroyForcibly();
		assertTrue(ended, "JProBoot did not end within 60 seconds");
		exit = process.exitValue();
		return Files.readString(output.toPath());
	}

	static String classPath() {
		return "target/classes" + File.pathSeparator + "target/test-classes";
	}

	@Test
	void startsTheAppAfterTheHeadlessPlatformThenTheServer() throws Exception {
		String output = run(SERVER, "-Djpro.realMain=app.StandInApp", "-cp", classPath(), "com.dalnodor.boot.JProBoot", "hello", "world");
		assertEquals(0, exit, output);
		assertTrue(output.indexOf("initialize monocle:") >= 0, output);
		// Requires the app line to come after the headless marker; a missing app line gives -1 and
		// fails, because the marker's index is already checked to be at least 0.
		assertTrue(output.indexOf(APP_LINE) > output.indexOf("initialize monocle:"), output);
		assertTrue(output.contains(SERVER_LINE), output);
	}

	@Test
	void startsTheServerAloneWithoutAnApp() throws Exception {
		String output = run(SERVER, "-cp", classPath(), "com.dalnodor.boot.JProBoot");
		assertEquals(0, exit, output);
		assertTrue(output.contains(SERVER_LINE), output);
		// Without jpro.realMain no headless initialisation is expected.
		assertFalse(output.contains("initialize monocle:"), output);
	}

	@Test
	void startsTheSameWayAsTheModule() throws Exception {
		// The boot classes go on the module path and the test classes on the class path, launched
		// by module name.
		String output = run(SERVER, "-Djpro.realMain=app.StandInApp", "-p", "target/classes", "-cp", "target/test-classes",
				"-m", "com.dalnodor.boot/com.dalnodor.boot.JProBoot", "hello", "world");
		assertEquals(0, exit, output);
		assertTrue(output.contains(APP_LINE), output);
		assertTrue(output.contains(SERVER_LINE), output);
	}

	@Test
	void anAppClassThatDoesNotExistEndsTheStart() throws Exception {
		String output = run(SERVER, "-Djpro.realMain=app.Missing", "-cp", classPath(), "com.dalnodor.boot.JProBoot");
		assertNotEquals(0, exit, output);
		assertTrue(output.contains("JProBoot: got exception: java.lang.ClassNotFoundException: app.Missing"), output);
	}

	@Test
	void aMissingServerClassPathIsReportedWithoutAnApp() throws Exception {
		// No jprocp is given, so the test checks only that the error is reported and the server
		// never starts, not the exit code.
		String output = run("-cp", classPath(), "com.dalnodor.boot.JProBoot");
		assertTrue(output.contains("com.dalnodor.boot.JProBoot: got exception: "), output);
		assertFalse(output.contains("server started"), output);
	}
}
