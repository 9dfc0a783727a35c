/*
 * Runs script files for HTTP requests. Each request opens a RequestScope, builds an engine over
 * the web root and WEB-INF/lib, and checks the mapped servlet path with FileServiceRouter before
 * calling it; a missing file returns 404. With the useNewStream init parameter, output is
 * collected in memory and written through the response writer as UTF-8 text after a successful
 * call. Otherwise the engine writes straight to the response stream.
 */
package belvomex;

import GalteDex.FileServiceRouter;
import GalteDex.PathUtil;
import GalteDex.RequestScope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RSBScript extends HttpServlet {

  /**
   * Set by each servlet's own init parameter. init can only set it to true, never back.
   */
  private boolean useNewStream = false;
  private String mapPath(String p) {
    return getServletContext().getRealPath(p);
  }

  private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

    RequestScope.begin(getServletContext(), request, response);
    // The empty path maps to the web root here.
    String basePath = mapPath("");
    String libDir = PathUtil.combine(PathUtil.combine(basePath, "WEB-INF"), "lib");
    RSBEngine engine = new RSBEngine(basePath, libDir);
    ByteArrayOutputStream out = null;
    try {
      // buffer the response and write it as UTF-8 text when enabled
      if (useNewStream) {
        out = new ByteArrayOutputStream();
        engine.setResponseStream(out);
      } else {
        engine.setResponseStream(response.getOutputStream());
      }
      engine.setInput(request);

      String targetFile = mapPath(request.getServletPath());
      if (new FileServiceRouter(null).exists(targetFile, "")) {
        engine.call(targetFile);
        // Buffered output reaches the client only after the call returns without error; on failure
        // the buffer is discarded.
        if (useNewStream && out != null) {
          response.setCharacterEncoding("UTF-8");
          response.getWriter().write(out.toString("UTF-8"));
        }
      } else {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    }
    catch (Exception e) {
      engine.logException("", e);
    }
    finally {
      // The buffer is closed whether or not the call succeeded, before the request is logged.
      if (out != null) {
        out.close();
      }
      engine.logRequest();
    }
  }

  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      handleRequest(request, response);
    } catch (Exception e) {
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

  /**
   * Reads useNewStream from the servlet config, case-insensitively; a missing parameter or a read
   * failure leaves buffering off.
   */
  @Override
  public void init() throws ServletException {
    super.init();
    try {
      String v = getServletConfig().getInitParameter("useNewStream");
      if(v != null && v.equalsIgnoreCase("true")) {
        useNewStream = true;
      }
    } catch (Exception e) {}
  }
}
