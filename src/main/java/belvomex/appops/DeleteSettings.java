/*
 * Deletes the app_properties rows that match the app and other inputs on the given connection, and
 * reports the result in the success output.
 */
package belvomex.appops;

import GalteDex.TextUtil;
import GalteDex.SqlRunner;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

public class DeleteSettings extends OperationBase implements RSBOperation {

  @Override
  public String info() {
    return "<rsb:info desc='Delete settings'><ns prefix='app' name='http://www.belvomex.com/ns?AppOps/v1/'/><input name='app' desc='The app name of settings.' req='true'/>"
        + "<input name='other' desc='The other config of settings.'/>"
        + "<input name='conn' desc='The connection string or database URL' />"
        + "<output name='success' desc='If true is success. Otherwise false.'  />"
        + "</rsb:info>";
  }

  @Override
  public void exec(RSBContext context) {
    String conn = context.getInput("conn");
    String app = context.getInput("app");
    // A missing other input becomes the empty string, so it matches only rows whose other column
    // is empty.
    String other = TextUtil.defaultIfEmpty(context.getInput("other"), "");
    
    if (!TextUtil.isEmpty(conn) && !TextUtil.isEmpty(app)) {
      try {
        // Single quotes are doubled so that a value such as O'Neil stays inside its SQL literal.
        SqlRunner.execute(context, conn, "DELETE FROM app_properties WHERE app='" + app.replace("'", "''") + "' AND other='" + other.replace("'", "''") + "'", 1);
      
        context.setOutput("success", "true");
      } catch (Exception e) {
        // success is set to false before the exception is rethrown, and the finally block still
        // pushes the item.
        context.setOutput("success", "false");
        throw new RSBException("DeleteSettings", TextUtil.messageOf(e));
      } finally {
        context.pushItem();
      }
    } else {
      // When conn or app is empty, no query runs and no item is pushed.
      setWarning(context, "The app name and connection string must be set.");
    }
  }
}
