/*
 * Saves settings sent as rec:-prefixed inputs into the app_properties table, creating the table if
 * it is missing. For each such input, the old rows for that name are deleted first. All new values
 * are then inserted by one INSERT OR REPLACE built from SELECT rows joined with UNION ALL. Errors
 * become a warning, and exec pushes one item on every path.
 */
package belvomex.appops;

import GalteDex.TextUtil;
import GalteDex.SqlRunner;

import belvomex.RSBContext;
import belvomex.RSBOperation;

public class SetSettings extends OperationBase implements RSBOperation {
  /**
   * Collects the SELECT rows that appendSettings builds; exec runs the insert only when this
   * buffer is non-empty.
   */
  private StringBuffer upsertClauses = new StringBuffer();
  
  @Override
  public String info() {
    return "<rsb:info desc='Sets settings'><ns prefix='app' name='http://www.belvomex.com/ns?AppOps/v1/'/><input name='app' desc='The app name of settings.' req='true'/>"
        + "<input name='other' desc='The other config of settings.'/>"
        + "<input name='conn' desc='The connection string or database URL' />"
        + "<input name='rec:*' desc='The setting name and value.' default=''/>"
        + "<output name='warning#' desc='Any warning messages during an update'  />"
        + "</rsb:info>";
  }

  @Override
  public void exec(RSBContext context) {
    String conn = context.getInput("conn");
    String app = context.getInput("app");
    String other = TextUtil.defaultIfEmpty(context.getInput("other"), "");
    
    if (!TextUtil.isEmpty(conn) && !TextUtil.isEmpty(app)) {
      try {
        SqlRunner.execute(context, conn, "CREATE TABLE IF NOT EXISTS app_properties(app TEXT NOT NULL, name TEXT NOT NULL, value TEXT, other TEXT, PRIMARY KEY (app, name, other), UNIQUE (app, name, other))", 1);
        // The deletes run per attribute inside appendSettings, before the combined insert.
        appendSettings(context, app, other, "rec:");
        if (upsertClauses.length() > 0)
          SqlRunner.execute(context, conn, "INSERT OR REPLACE INTO app_properties(app, name, value, other) " + upsertClauses.toString(), 1);
        // This is set whether or not any rec: inputs were present.
        context.setOutput("SetSettings", "Settings save success.");
      } catch (Exception e) {
        setWarning(context, "Settings save failed. " + TextUtil.messageOf(e));
      } 
    } else {
      setWarning(context, "The app name and connection string must be set.");
    }
    context.pushItem();
  }
  
  private void appendSettings(RSBContext context, String app, String other, String prefix) {
    String[] attrs = context.getInputItem().listAttrs(prefix + "*");
    if (attrs != null && attrs.length > 0) {
      for (int i = 0; i < attrs.length; i++) {
        String currentAttr = attrs[i];
        // Strips the prefix; for example, rec:color becomes color.
        currentAttr = currentAttr.substring(prefix.length());

        int count = context.getInputItem().getAttrCount(attrs[i]);
        // Removes both the plain name and any numbered variants such as color#1 and color#2, so a
        // value list that shrinks leaves no stale rows behind.
        SqlRunner.execute(context, context.getInput("conn"), "DELETE FROM app_properties WHERE (name='" + currentAttr.replace("'", "''") + "' OR name LIKE '" + currentAttr.replace("'", "''") + "#%') AND app='" + app.replace("'", "''") + "' AND other='" + other.replace("'", "''") + "'", 1);

        for (int j = 0; j < count; j++) {
          String currentSettings = context.getInputItem().getAttr(attrs[i], j);

          if (upsertClauses.length() > 0)
            upsertClauses.append(" UNION ALL");

          // A single value keeps the bare name, while several values are numbered from 1. For
          // example, the values red and blue for color are stored as color#1=red and color#2=blue.
          String attrName = (count > 1) ? (currentAttr + "#" + (j + 1)) : currentAttr;
          upsertClauses.append(" SELECT '").append(app.replace("'", "''")).append("', '").append(attrName.replace("'", "''")).append("', '").append(currentSettings.replace("'", "''")).append("', '").append(other.replace("'", "''")).append("'");
        }
      }
    }
  }

}
