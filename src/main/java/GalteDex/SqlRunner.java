package GalteDex;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * Runs one SQL statement over JDBC and returns its rows as items (none for an update). conn is a
 * JDBC URL, or else the path of a SQLite database file (provider 1, SQLite, as CacheElement names it).
 */
public class SqlRunner {

	public static RSBItem[] execute(RSBContext context, String conn, String sql, int provider) {
		String url = conn.startsWith("jdbc:") ? conn : "jdbc:sqlite:" + context.mapPath(conn);
		Vector rows = new Vector();
		Connection c = null;
		try {
			c = DriverManager.getConnection(url);
			Statement st = c.createStatement();
			if (st.execute(sql)) {
				ResultSet rs = st.getResultSet();
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					RSBItem item = context.createItem();
					for (int i = 1; i <= md.getColumnCount(); i++)
						item.setAttr(md.getColumnLabel(i), rs.getString(i));
					rows.add(item);
				}
			}
		} catch (SQLException e) {
			throw new RSBException("sql", e.getMessage());
		} finally {
			try {
				if (c != null) c.close();
			} catch (SQLException e) {}
		}
		RSBItem[] result = new RSBItem[rows.size()];
		rows.copyInto(result);
		return result;
	}
}
