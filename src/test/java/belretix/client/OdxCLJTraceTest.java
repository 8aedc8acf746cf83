/*
 * Checks two ways to switch on the client trace: a clienttracefile option appended to the URL
 * after a semicolon, and a writer set on DriverManager. Each test starts and ends with both
 * writers cleared, so trace output from one test cannot land in another test's file.
 */
package belretix.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 22: tracing to a file named in the URL, and to DriverManager's log writer.
 */
class OdxCLJTraceTest {

	@TempDir
	Path dir;
	Path env, trace;

	@BeforeEach
	void setUp() throws Exception {
		Class.forName("belretix.jdbc.OdxJDBCDriver");
		env = dir.resolve("test.xml");
		Files.writeString(env, "<environment/>");
		trace = dir.resolve("client.trc");
		OdxCLJTrace.setLogWriter((PrintWriter) null);
	}

	@AfterEach
	void tearDown() {
		DriverManager.setLogWriter(null);
		OdxCLJTrace.setLogWriter((PrintWriter) null);
	}

	@Test
	void clientTraceFileInUrl() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:belretix:" + env + ";clienttracefile=" + trace)) {
			// A statement runs before the connection closes, so the trace holds both the connect
			// call and the executed SQL.
			c.createStatement().execute("SELECT 1");
		}
		String text = Files.readString(trace);
		// The trace text is passed as the failure message, so a failing check shows what was
		// written.
		assertTrue(text.contains("OdxJDBCDriver.connect("), text);
		assertTrue(text.contains("executeSQL: SELECT 1"), text);
	}

	@Test
	void driverManagerLogWriter() throws Exception {
		DriverManager.setLogWriter(new PrintWriter(new FileWriter(trace.toFile())));
		DriverManager.getConnection("jdbc:belretix:" + env).close();
		assertTrue(Files.readString(trace).contains("OdxJDBCDriver.connect(jdbc:belretix:"));
	}
}
