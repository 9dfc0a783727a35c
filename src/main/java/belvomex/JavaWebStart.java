/*
 * Servlet context listener that runs the engine event "webstart" when the web application starts
 * and "webend" when it stops. runEvent builds an engine over the web root and WEB-INF/lib, copies
 * any given string fields into a new item as attributes, and calls the event synchronously. Any
 * exception is swallowed.
 */
package belvomex;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class JavaWebStart implements ServletContextListener {

  protected static void runEvent(ServletContextEvent sce, String eventName, Hashtable fields) {
    try {
      ServletContext ctx = sce.getServletContext(); 
      RSBEngine le = new RSBEngine(ctx.getRealPath("/"), ctx.getRealPath("/WEB-INF/lib"));
      RSBItem li = le.createItem();

      if (fields != null) {
        String lsAttr;
        Enumeration e = fields.keys();
        while (e.hasMoreElements()) {
          lsAttr = (String)e.nextElement();
          li.setAttr(lsAttr, (String)fields.get(lsAttr) );
        }
      }
       
      le.callEventSync(eventName, li);            
    } catch (Exception e) {
    }  
  }
  
  public void contextInitialized (ServletContextEvent sce) {
    runEvent(sce, "webstart", null);
  }

  public void contextDestroyed (ServletContextEvent sce) {
    runEvent(sce, "webend", null);
  }

}
