package belvomex.dbops;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

/**
 * Stand-in for the database connector's query operation (dbQuery), which is not part of this
 * project. It runs the SQL that rsbDataServices hands an entity script in _odata
 * (<rsb:call op="dbQuery" input="_odata"/>): each @name in it is bound as the value of param:name,
 * and each row is pushed as one item (after an INSERT on SQLite, the row it added). connection
 * is a jdbc: URL or the path of a SQLite file.
 */
public class Query implements RSBOperation {

  // A quoted SQL literal is kept as it is; an @name outside one becomes a parameter.
  private static final Pattern PARAM = Pattern.compile("'(?:[^']|'')*'|@(\\w+)");

  public String info() {
    return "<rsb:info desc='Runs a SQL statement with parameters and pushes one item per row.'>" +
        "<input name=query desc='The SQL; @name marks a parameter.' required=true/>" +
        "<input name=param:* desc='The value of each parameter.'/>" +
        "<input name=connection desc='A jdbc: URL or the path of a SQLite file.' required=true/>" +
        "<input name=table desc='The table, to read back the row that an INSERT added.'/>" +
        "<output name=* desc='The columns of the row.'/>" +
        "</rsb:info>";
  }

  public void exec(RSBContext context) {
    String conn = context.getInput("connection");
    if (conn == null || conn.length() == 0) {
      throw new RSBException("db:query", "The connection must be given.");
    }
    String url = conn.startsWith("jdbc:") ? conn : "jdbc:sqlite:" + context.mapPath(conn);
    StringBuffer sql = new StringBuffer();
    Vector values = new Vector();
    Matcher m = PARAM.matcher(context.getInput("query"));
    while (m.find()) {
      if (m.group(1) != null) {
        values.add(context.getInput("param:" + m.group(1)));
        m.appendReplacement(sql, "?");
      }
    }
    m.appendTail(sql);
    Connection c = null;
    try {
      c = DriverManager.getConnection(url);
      PreparedStatement st = c.prepareStatement(sql.toString());
      for (int i = 0; i < values.size(); i++) {
        st.setString(i + 1, (String)values.get(i));
      }
      ResultSet rs = st.execute() ? st.getResultSet() : null;
      // SQLite: the row that an INSERT added is read back, so the service answers with the new entity.
      if (rs == null && url.startsWith("jdbc:sqlite:") && sql.toString().startsWith("INSERT")) {
        rs = c.createStatement().executeQuery("SELECT * FROM [" + context.getInput("table") + "] WHERE rowid=last_insert_rowid()");
      }
      if (rs != null) {
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
          // Columns are named in lower case, as rsbDataServices names them (its count reads rowcount).
          for (int i = 1; i <= md.getColumnCount(); i++) {
            context.setOutput(md.getColumnLabel(i).toLowerCase(), rs.getString(i));
          }
          context.pushItem();
        }
      }
    } catch (SQLException e) {
      throw new RSBException("db:query", e.getMessage());
    } finally {
      try {
        if (c != null) c.close();
      } catch (SQLException e) {
      }
    }
  }
}
