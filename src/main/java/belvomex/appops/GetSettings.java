/*
 * Reads every app_properties row for an app and other value and returns them as one item whose
 * attribute names are the setting names. exec copies that item into the output and pushes it,
 * turning any failure into a warning.
 */
package belvomex.appops;

import GalteDex.RsbStackTraceException;
import GalteDex.TextUtil;
import GalteDex.SqlRunner;

import belvomex.RSBContext;
import belvomex.RSBItem;
import belvomex.RSBOperation;

public class GetSettings extends OperationBase implements RSBOperation {

  @Override
  public String info() {
    return "<rsb:info desc='Gets settings.'><ns prefix='app' name='http://www.belvomex.com/ns?AppOps/v1/'/><input name='app' desc='The app name of settings.' req='true'/>"
        + "<input name='other' desc='The other config of settings.'/>"
        + "<input name='conn' desc='The connection string or database URL' />"
        + "<output name='*' desc='The setting name and value.'/>"
        + "</rsb:info>";
  }
  
  /**
   * Returns null when conn or app is empty or when the query yields no rows. Query failures are
   * rethrown wrapped in RsbStackTraceException.
   */
  public RSBItem getSettings(RSBContext context) {
    String conn = context.getInput("conn");
    String app = context.getInput("app");
    String other = TextUtil.defaultIfEmpty(context.getInput("other"), "");

    RSBItem ret = null;
    if (!TextUtil.isEmpty(conn) && !TextUtil.isEmpty(app)) {
      try {
        RSBItem[] result = SqlRunner.execute(context, conn, "SELECT * FROM app_properties WHERE app='" + app.replace("'", "''") + "' AND other='" + other.replace("'", "''") + "'", 1);
        
        if (result != null && result.length > 0) {
          ret = context.createItem();
          
          for (int i = 0; i < result.length; i++) {
            RSBItem currentItem = result[i];
            // Rows with an empty value are skipped. For example, rows (theme, dark) and (lang,
            // empty) give an item with only theme=dark.
            if (!TextUtil.isEmpty(currentItem.getAttr("value")))
              ret.setAttr(currentItem.getAttr("name"), currentItem.getAttr("value"));
          }
        }
      } catch(Exception ex) {
        throw new RsbStackTraceException(ex);
      }
    } else {
      setWarning(context, "The app name and connection string must be set.");
    }
    return ret;
  }
  
  @Override
  public void exec(RSBContext context) {
  
    try {
      RSBItem settings = getSettings(context);
      if (settings != null) {
        context.getOutputItem().copyFrom(settings);
      }
    } catch (Exception e) {
      // Catching what getSettings throws lets exec still push one item per call; when the read
      // fails, that item carries only the warning.
      setWarning(context, "Get settings failed. " + TextUtil.messageOf(e));
    }
    context.pushItem();
  }
}
