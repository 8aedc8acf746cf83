package belretix;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * The tests' temporary environment file, test.xml in the given folder, and connections to it
 * through DriverManager, as a program makes them.
 */
public final class TestEnvironment
{
	public static String url(Path dir) throws Exception
	{
		Path env = dir.resolve("test.xml");
		// The file is written only when absent, so later calls for the same folder keep it.
		if(!Files.exists(env))
			Files.writeString(env, "<environment/>");
		// The driver class is loaded before DriverManager is asked for the URL.
		Class.forName("belretix.jdbc.OdxJDBCDriver");
		return "jdbc:belretix:" + env.toAbsolutePath();
	}

	public static Connection connect(Path dir) throws Exception
	{
		return DriverManager.getConnection(url(dir));
	}
}
