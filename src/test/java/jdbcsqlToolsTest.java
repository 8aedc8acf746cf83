import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class jdbcsqlToolsTest
{
	@TempDir
	Path dir;
	String env;

	@BeforeEach
	void environment() throws Exception
	{
		Path file = dir.resolve("test.xml");
		Files.writeString(file, "<environment/>");
		env = file.toString();
	}

	/** Runs jdbcsql.main with the given console input and returns the printed lines. */
	private List<String> run(String input, String... args)
	{
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try
		{
			System.setIn(new ByteArrayInputStream(input.getBytes()));
			System.setOut(new PrintStream(buf, true));
			jdbcsql.main(args);
		}
		finally
		{
			System.setIn(in);
			System.setOut(out);
		}
		return Arrays.asList(buf.toString().split("\\R"));
	}

	private static long count(List<String> lines, String text)
	{
		return lines.stream().filter(l -> l.contains(text)).count();
	}

	@Test
	void versionsAndHelp()
	{
		List<String> out = run("SET PAGELENGTH 0;\nVERSIONS\nHELP\nEXIT\n");
		assertTrue(out.contains(String.format("%-32s %s", "User name", System.getProperty("user.name"))), out.toString());
		assertEquals(1, count(out, "                                JdbcSQL Help"));
		assertTrue(out.contains("CONNECT command syntax:"));
	}

	@Test
	void consoleCommandsAndCommandLine() throws Exception
	{
		Path sub = Files.createDirectory(dir.resolve("sub"));
		Files.writeString(sub.resolve("bad.sql"), "select * from nosuch;\nselect 42 as answer from dual;\n");
		String cmd = "-cmd=CD " + sub + ";PWD;!echo hi;!echo oops 1>&2;SLEEP 0;select 7 as seven from dual;USE bad.sql;CD "
			+ System.getProperty("user.dir");
		List<String> out = run("SLEEP 1\nQUIT\n", env, cmd, "-termination=off", "-errors=continue", "-exit");
		assertEquals(2, count(out, sub.toString()), out.toString());
		assertTrue(out.contains("hi"));
		assertEquals(1, count(out, "oops"));
		assertTrue(out.contains("Slept 0 seconds"));
		assertEquals(1, count(out, "SEVEN"));
		assertEquals(1, count(out, "ANSWER"));
		assertFalse(out.contains("Slept 1 second"));

		// ERRORS EXIT ends the session after a single -use file, and stops the other files of a USE.
		out = run("select 8 as after from dual;\nQUIT\n", env, "-errors=exit", "-use=" + sub.resolve("bad.sql"));
		assertEquals(0, count(out, "AFTER"), out.toString());
		Files.writeString(sub.resolve("late.sql"), "SLEEP 1\nselect * from nosuch;\n");
		Files.writeString(sub.resolve("slow.sql"), "SLEEP 3\nSLEEP 3\nselect 9 as late from dual;\n");
		run("CD " + sub + "\nUSE late.sql, slow.sql WITH FILES=2 THREADS=2\nQUIT\n", env, "-errors=exit");
		run("CD " + System.getProperty("user.dir") + "\nQUIT\n");
		String slow = Files.readString(sub.resolve("log/slow.sql.1")) + Files.readString(sub.resolve("log/slow.sql.2"));
		assertTrue(slow.contains("Slept 3 seconds") && !slow.contains("LATE"), slow);
	}

	@Test
	void connectionPools() throws Exception
	{
		Path props = dir.resolve("pool.properties");
		Files.writeString(props, "factory=org.apache.commons.dbcp.BasicDataSourceFactory\n"
			+ "driverClassName=belretix.jdbc.OdxJDBCDriver\npassword=\nurl=jdbc:belretix:" + env.replace("\\", "/") + "\n");
		List<String> out = run("create table pt (a int);\ninsert into pt values (7);\nSET POOL q=" + props
			+ "\nCONNECT q\nselect * from pt;\nCONNECT " + props + "\nselect * from pt;\nEXIT\n",
			"p", "-pool=p=" + props);
		assertTrue(out.contains("Connected to p"), out.toString());
		assertTrue(out.contains("Connected to q"));
		assertTrue(out.contains("Connected to " + props));
		assertEquals(2, count(out, "1 row returned"));

		// Through a pool to another driver: an unbounded CLOB, then in hex mode a NULL binary value,
		// an unbounded CLOB and a BLOB.
		Path h2 = dir.resolve("h2.properties");
		Files.writeString(h2, "factory=org.apache.commons.dbcp.BasicDataSourceFactory\ndriverClassName=org.h2.Driver\nurl=jdbc:h2:mem:\n");
		out = run("CONNECT " + h2 + "\nselect cast('ab' as clob) as cl from dual;\nSET HEX ONLY\n"
			+ "select cast(null as varbinary(3)) as vb, cast('ab' as clob) as cl, cast(X'0102' as blob(4)) as bl from dual;\nEXIT\n");
		assertEquals(2, count(out, "1 row returned"), out.toString());
		assertTrue(out.stream().anyMatch(l -> l.matches("6162 *")) && out.stream().anyMatch(l -> l.matches("0102 *")), out.toString());
	}

	@Test
	void explain()
	{
		List<String> out = run("create table et (a int);\nEXPLAIN select * from et;\nSET EXPLAIN DETAILS\n"
			+ "EXPLAIN select a from et where a = 1;\nSET AUTOEXPLAIN ON\nselect * from et;\nEXIT\n", env);
		assertEquals(3, count(out, "PUBLIC.ET.tableScan"), out.toString());
		assertEquals(1, count(out, "WHERE \"A\" = 1"));
		assertEquals(0, count(out, "rows returned"));
	}

	@Test
	void qualifyCounts()
	{
		List<String> out = run("create table qt (a int);\ninsert into qt values (1), (2), (3);\n"
			+ "QUALIFY qt WHERE a > 2;\nQUALIFY qt WHERE a > 1;\nSET QUALIFY_COUNTS PARENT PREINTERSECT\n"
			+ "QUALIFY qt WHERE a > 1;\nQUALIFY (qt) qt;\nQUALIFY (qx)qt;\nEXIT\n", env);
		assertEquals(1, count(out, "> 1 QT record qualifies"), out.toString());
		assertEquals(1, count(out, "> 2 QT records qualify"));
		assertEquals(1, count(out, "> 2 QT (2 Parent) (2 Pre-intersect) records qualify"));
		assertEquals(1, count(out, "> 3 QT (3 Pre-intersect) records qualify"));
		assertEquals(1, count(out, "> 3 QT (3 QX) (3 Pre-intersect) records qualify"));
	}

	@Test
	void qaMode()
	{
		List<String> out = run("create table q (a int, b varchar(5));\ninsert into q (a) values (1);\n"
			+ "select * from q;\nSET $QA OFF\nselect * from q;\nSET $QA ON\nCONNECT " + env + "\nselect a + 1 as nx from q;\nEXIT\n", env, "-qa");
		assertEquals(2, count(out, "[NODES="), out.toString());
		assertEquals(2, count(out, "Connected to <filename>"));
		assertEquals(2, count(out, "[SELECT_ITEMS="));
		assertEquals(1, count(out, "1,Expr,\"NX\","));
		assertTrue(out.stream().anyMatch(l -> l.matches("1 +~ *")));
		assertTrue(out.stream().anyMatch(l -> l.matches("1 +<NULL *")));
	}
}
