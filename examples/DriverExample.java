/*
 * Runs the driver once from start to finish against the environment file named by the first
 * argument. It connects, creates a table, inserts two rows, prints them in id order and drops the
 * table.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Uses the Belretix JDBC driver as a library: java DriverExample <environment file>
 */
public class DriverExample
{
	public static void main(String[] args) throws Exception
	{
		Class.forName("belretix.jdbc.OdxJDBCDriver");
		try(Connection conn = DriverManager.getConnection("jdbc:belretix:" + args[0]);
			Statement stmt = conn.createStatement())
		{
			stmt.executeUpdate("create table example (id integer, name varchar(20))");
			try(PreparedStatement insert = conn.prepareStatement("insert into example values (?, ?)"))
			{
				insert.setInt(1, 1);
				insert.setString(2, "first");
				insert.executeUpdate();
				// The same prepared statement is reused, and the two set calls overwrite
				// parameters 1 and 2 before the second insert.
				insert.setInt(1, 2);
				insert.setString(2, "second");
				insert.executeUpdate();
			}
			ResultSet rs = stmt.executeQuery("select id, name from example order by id");
			while(rs.next())
				System.out.println(rs.getInt(1) + " " + rs.getString(2));
			// The drop runs only if every step above succeeded; if an insert or the query throws,
			// the table stays behind.
			stmt.executeUpdate("drop table example");
		}
	}
}
