/*
 * Serves each HTTP request by running the script file that its servlet path maps to under the web
 * root. A per-request RequestScope is opened first and closed in the finally of service. The
 * engine gets the web root, WEB-INF/lib, the response stream, and the request as both plain and
 * OData input. A missing file yields 404, engine failures are logged through the engine, and each
 * handled request is logged.
 */
package belvomex;

import GalteDex.PathUtil;
import GalteDex.RequestScope;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RSBData extends HttpServlet {

  private String mapPath(String p) {
    return getServletContext().getRealPath(p);
  }
  
  private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
    
    RequestScope.begin(getServletContext(), request, response);

    String basePath = mapPath("/");
    String libDir = PathUtil.combine(PathUtil.combine(basePath, "WEB-INF"), "lib");
    RSBEngine engine = new RSBEngine(basePath, libDir);

    engine.setResponseStream(response.getOutputStream());
    engine.setInput(request);
    engine.setOdataInput(request);
    
    try {
     String targetFile = mapPath(request.getServletPath());
     File f = new File(targetFile);
     if(f.exists()) {
       engine.call(targetFile);
     } else {
       response.sendError(HttpServletResponse.SC_NOT_FOUND);
     }
    } catch (Exception e) {
      engine.logException("", e);
    }
    finally {
      engine.logRequest();
    }
  }
  
  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      handleRequest(request, response);
    } catch (Exception e) {
      // Failures outside the engine's own handling, such as during setup, are written into the
      // response with the stack trace and both mapped paths.
      PrintWriter pw = new PrintWriter(response.getOutputStream());
      pw.println("Exception happened:<br/><pre>");
      e.printStackTrace(pw);
      pw.println("</pre>");
      pw.println("ServletPath: "+mapPath(request.getServletPath()));
      pw.println("ContextPath: "+mapPath(request.getContextPath()));
      pw.flush();
    } finally {
      RequestScope.end();
    }
  }
}
