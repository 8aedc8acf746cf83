import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * jdbcsql jobs 1-6: start, CONNECT/DISCONNECT, SQL and display settings, AUTOFETCH and FETCH,
 * SET, and USE files.
 */
class jdbcsqlJobsTest {

	@TempDir
	Path dir;
	Path env;

	@BeforeEach
	void setUp() throws Exception {
		env = dir.resolve("test.xml");
		Files.writeString(env, "<environment/>");
	}

	/** Runs jdbcsql with the given console input (ending with EXIT); returns the output without trailing blanks. */
	private static String run(String input, String... args) {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			System.setIn(new ByteArrayInputStream(input.getBytes()));
			System.setOut(new PrintStream(buf, true));
			jdbcsql.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return buf.toString().replaceAll("(?m)[ \t]+$", "");
	}

	private static int count(String text, String part) {
		return text.replaceAll("(?m)[ \t]+$", "").split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void job1StartHelpAndUnknownOption() {
		String out = run("", "-help");
		assertTrue(out.startsWith("Belretix JDBC SQL program"), out);
		assertTrue(out.contains("  java jdbcsql [connection_string] [options]"), out);
		assertTrue(out.contains("    -use=\"file [, file ...]\""), out);
		assertTrue(run("", "-bogus").contains("*E* Unknown command line: -bogus"));
	}

	@Test
	void job2ConnectAndDisconnect() throws Exception {
		Files.writeString(dir.resolve("e.dsn"), "<environment/>");
		Files.writeString(dir.resolve("e.xml"), "<environment/>");
		Path base = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
		Path rel = base.relativize(dir), shown = base.resolve(rel);
		String out = run("CONNECT " + rel.resolve("e") + "\n"
			+ "DISCONNECT;\n"
			+ "CONNECT TO " + rel.resolve("test") + " WITH strict\n"
			+ "CONNECT [localhost:7555]" + rel.resolve("test.xml") + "&relaxed;\n"
			+ "CONNECT " + env + "&relaxed;\n"
			+ "CONNECT " + dir.resolve("nothere.xml") + "\n"
			+ "EXIT\n");
		assertTrue(out.contains("Connected to " + shown.resolve("e.dsn") + "\n> Disconnected\n"), out);
		assertTrue(out.contains("Connected to " + shown.resolve("test.xml") + "\n"), out);
		assertTrue(out.contains("Connected to [localhost:7555]" + shown.resolve("test.xml") + "\n"), out);
		// An absolute path keeps its options apart from the target, as a relative name does.
		assertTrue(out.contains("Connected to " + env + "\n"), out);
		assertTrue(out.contains("*E* Environment file " + dir.resolve("nothere.xml") + " not found"), out);
	}

	@Test
	void job3SqlMessagesAndDisplaySettings() {
		String out = run("SET PAGELENGTH 0\n"
			+ "CONNECT " + env + "\n"
			+ "CREATE TABLE t (id INTEGER, name VARCHAR(40));\n"
			+ "INSERT INTO t VALUES (1, 'alpha');\n"
			+ "INSERT INTO t VALUES (2, NULL);\n"
			+ "INSERT INTO t SELECT id + 2, name FROM t WHERE id = 1;\n"
			+ "UPDATE t SET name = 'gamma' WHERE id = 3;\n"
			+ "DELETE FROM t WHERE id > 3;\n"
			+ "SET NULL_INDICATORS ~\n"
			+ "SELECT * FROM t ORDER BY id;\n"
			+ "SET HEX ONLY\n"
			+ "SELECT name FROM t WHERE id = 1;\n"
			+ "SET HEX OFF\n"
			+ "SET MULTILINE 2\n"
			+ "SELECT '" + "word ".repeat(20) + "' AS txt FROM t WHERE id = 1;\n"
			+ "SET PAGELENGTH 5\n"
			+ "SELECT id FROM t ORDER BY id;\n"
			+ "q\n"
			+ "DROP TABLE t;\n"
			+ "EXIT\n");
		assertTrue(out.contains("Temporary table T created"), out);
		assertEquals(3, count(out, "1 row inserted into T"), out);
		assertTrue(out.contains("1 row updated in T"), out);
		assertTrue(out.contains("0 rows deleted from T"), out);
		assertTrue(out.matches("(?s).*\nID +NAME\n-+ +-+\n1 +alpha\n2 +~\n3 +gamma\n3 rows returned\n.*"), out);
		assertTrue(out.contains("\n616c706861\n1 row returned"), out);
		assertTrue(out.contains("\n>> word word"), out);
		// Page of 5 lines: blank, header, 2 rows, then the prompt; 'q' ends the output.
		assertTrue(out.contains("\n1\n2\nPress <RETURN> to continue, 'Q' to quit or '/' to stop paging ..."), out);
		assertEquals(1, count(out, "3 rows returned"), out);
		assertTrue(out.contains("Temporary table T dropped"), out);
	}

	@Test
	void job4AutofetchOffAndFetch() {
		String out = run("SET PAGELENGTH 0\n"
			+ "CONNECT " + env + "\n"
			+ "CREATE TABLE f (id INTEGER);\n"
			+ "INSERT INTO f VALUES (1);\n"
			+ "INSERT INTO f SELECT id + 1 FROM f;\n"
			+ "INSERT INTO f SELECT id + 2 FROM f;\n"
			+ "SET AUTOFETCH OFF\n"
			+ "SELECT id FROM f ORDER BY id;\n"
			+ "FETCH 2\n"
			+ "FETCH ALL\n"
			+ "DROP TABLE f;\n"
			+ "EXIT\n");
		assertTrue(out.contains("Select statement processed\n>\nID\n-+\n1\n2\n2 rows returned\n>\nID\n-+\n3\n4\n2 rows returned\n"
			.replace("-+", "-----------")), out);
	}

	@Test
	void job5SetOptionsKeptOverReconnect() {
		String out = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> run("SET PAGELENGTH 0\n"
			+ "CONNECT " + env + "\n"
			+ "CREATE TABLE s (id INTEGER);\n"
			+ "INSERT INTO s VALUES (1);\n"
			+ "INSERT INTO s SELECT id + 1 FROM s;\n"
			+ "INSERT INTO s SELECT id + 2 FROM s;\n"
			+ "SET TOP 2\n"
			+ "DISCONNECT\n"
			+ "CONNECT " + env + "\n"
			+ "SELECT id FROM s;\n"
			+ "SET BENCHMARK ON\n"
			+ "SELECT id AS bench FROM s;\n"
			+ "SET BENCHMARK OFF\n"
			+ "SET DEFAULTS\n"
			+ "SET TIMER ON\n"
			+ "SET TIMERONLY ON\n"
			+ "SELECT id AS tonly FROM s;\n"
			+ "SET DEFAULTS\n"
			+ "SET PAGELENGTH 0\n"
			+ "SELECT id FROM s;\n"
			+ "SET REQUIRED_OPTIMIZATION DEFAULT\n"
			+ "SET NOSUCH 1\n"
			+ "DROP TABLE s;\n"
			+ "EXIT\n"));
		int replayed = out.indexOf("2 rows returned");
		assertTrue(replayed > out.lastIndexOf("Connected to"), out);
		assertTrue(out.indexOf("4 rows returned") > replayed, out);
		assertTrue(out.contains("*E* Unrecognized SET option [NOSUCH 1]."), out);
		assertEquals(1, count(out, "Unrecognized SET option"), out);
		// Benchmark and timer-only modes print no data, at the default page length too.
		assertFalse(out.contains("BENCH") || out.contains("TONLY"), out);
		assertEquals(1, count(out, "> Elapsed "), out);
	}

	@Test
	void job6UseFilesWithThreadsAndLogs() throws Exception {
		Files.writeString(dir.resolve("a.sql"), "CONNECT " + env + "\n"
			+ ";<COMMON>\nSET NULL_INDICATORS ~\n;<END_COMMON>\n"
			+ "SET PAGELENGTH 0\n"
			+ ";<TEST=1>\nSELECT id AS n1 FROM u;\nUSE " + dir.resolve("c.sql") + "\n"
			+ ";<TEST=2>\nSELECT id AS n2\n  FROM u;\nSELECT * FROM nosuch;\nSELECT id AS n4 FROM u;\n");
		Files.writeString(dir.resolve("c.sql"), "SELECT id AS n5 FROM u;\n");
		// b.sql has no CONNECT: its threads connect to the target of the session that runs it.
		Files.writeString(dir.resolve("b.sql"), "SET PAGELENGTH 0\n"
			+ "SELECT id AS n3\n  FROM u;\n");
		String out = run("CD " + dir + "\n"
			+ "SET PAGELENGTH 0\n"
			+ "CONNECT " + env + "\n"
			+ "CREATE TABLE u (id INTEGER);\n"
			+ "INSERT INTO u VALUES (7);\n"
			+ "SET ERRORS CONTINUE\n"
			+ "USE a.sql, b.sql WITH FILES=2 THREADS=2\n"
			+ "SELECT COUNT(*) AS open_sessions FROM INFORMATION_SCHEMA.SESSIONS;\n"
			+ "SET ERRORS ABORT\n"
			+ "USE b.sql WITH REPEAT=2\n"
			+ "CONNECT nothere.xml\n"
			+ "CONNECT test.xml\n"
			+ "USE b.sql\n"
			+ "CD " + Paths.get(System.getProperty("user.dir")).toAbsolutePath() + "\n"
			+ "EXIT\n");
		assertEquals(2, count(out, " Total (2 files)"), out);
		// The files' threads close their connections when they end, without a DISCONNECT.
		assertTrue(out.contains("\nOPEN_SESSIONS\n--------------------\n1\n"), out);
		// Names resolve in the folder CD went to, and a USE after an error still runs its file.
		assertTrue(out.contains("*E* Environment file " + dir.resolve("nothere.xml") + " not found"), out);
		assertTrue(out.contains("\n> SELECT id AS n3\n>>   FROM u;\n\nN3\n"), out);
		String a = Files.readString(dir.resolve("log/a.sql.1")) + Files.readString(dir.resolve("log/a.sql.2"));
		String b = Files.readString(dir.resolve("log/b.sql.1")) + Files.readString(dir.resolve("log/b.sql.2"));
		assertTrue(Files.readString(dir.resolve("log/a.sql")).contains(dir.resolve("a.sql").toString()));
		assertEquals(1, count(a, "\nN1\n"), a);
		assertEquals(1, count(a, "\nN2\n"), a);
		assertEquals(1, count(b, "\nN3\n"), b);
		// The error skips the rest of its <TEST> in a worker; a nested USE there runs connected.
		assertEquals(0, count(a, "\nN4\n"), a);
		assertEquals(1, count(a, "\nN5\n"), a);
		assertEquals(1, count(a + b, "*E*"), a + b);

		String bench = run("EXIT\n", "-use=" + dir.resolve("a.sql") + "," + dir.resolve("b.sql"),
			"-files=2", "-threads=2", "-benchmark");
		assertTrue(bench.contains(" Total (2 files)"), bench);
		assertFalse(bench.contains("N1"), bench);
	}
}
