/*
 * Serves each HTTP request by running a template file through an RSBEngine and writing its output
 * to the response. service sets the content type, delegates to handleRequest, and calls
 * RequestScope.exit in its finally block to pair with the RequestScope.enter at the start of
 * handleRequest. handleRequest maps the servlet path to a file. When a .rst master file exists in
 * the same directory it runs that file instead, and it answers 404 when the page file is missing.
 * Failures are written back to the client as an HTML fragment.
 */
package belvomex;

import GalteDex.BufferCodec;
import GalteDex.ContextAdapter;
import GalteDex.FileServiceExt;
import GalteDex.FileServiceRouter;
import GalteDex.AttributeBag;
import GalteDex.PathUtil;
import GalteDex.RequestScope;
import GalteDex.ScriptContext;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RSB template servlet.
 */
@SuppressWarnings({"serial", "unused"})
public class RSBTemplate extends HttpServlet {
  
  // Maps a web path to a filesystem path through the servlet context. The servlet API allows this
  // to return null when the path has no real file.
  private String resolvePath(String path) {
    return getServletContext().getRealPath(path);
  }
  
  /**
   * Process the servlet request.
   */
  private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
    RequestScope.enter(getServletContext(), request, response);
    
    // prepare RSBEngine for execution
    String appRoot = resolvePath("");
    // The engine gets the application root and its WEB-INF/lib directory; for example, root
    // /srv/app gives /srv/app/WEB-INF/lib.
    RSBEngine engine = new RSBEngine(appRoot, PathUtil.combine(PathUtil.combine(appRoot, "WEB-INF"), "lib"));
    engine.setTemplateStream(response.getOutputStream());
    engine.setInput(request);
    ScriptContext scriptContext = ((ContextAdapter)engine.runtime).getContext();
    // In info mode the engine's response stream is also pointed at the HTTP output.
    if ("info".equals(scriptContext.state.mode))
      engine.setResponseStream(response.getOutputStream());
    
    try {
      // execute the template
      String servletPath = resolvePath(request.getServletPath());
      FileServiceExt svcFiles = new FileServiceRouter(null);
      if (svcFiles.exists(servletPath, "")) {
        String servletDir = PathUtil.getDirectory(servletPath);
        String pageName = PathUtil.getFileName(servletPath);
        // A master file named .rst beside the page takes over rendering. The page file name is
        // handed to it as _master.content.
        String masterFile = PathUtil.combine(servletDir, ".rst");
        if (svcFiles.exists(masterFile, "")) {
          AttributeBag masterContext = scriptContext.getOrCreateInternal("_master");
          scriptContext.state.itemNames.add("_master");
          masterContext.setSingleValue("content", pageName);
          engine.call(masterFile); 
        }
        else
          engine.call(servletPath); 
      }
      else {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
      }
    } catch(Exception ex) {
      // The exception is logged first and then described to the client. The message is encoded
      // before it goes into the HTML, and the stack trace is printed only when there is no
      // message.
      engine.logException("", ex);

      // respond back with exception
      PrintWriter writer = new PrintWriter(response.getOutputStream());
      
      writer.println("Exception happened:<br/><pre>");
      if (ex.getMessage() != null) {
        writer.println("<font color='red'>" + BufferCodec.encode(9, ex.getMessage()) + "</font>");
      }
      else
        ex.printStackTrace(writer);
      writer.println("</pre>");
      writer.println("ServletPath: " + resolvePath(request.getServletPath()));
      writer.println("ContextPath: " + resolvePath(request.getContextPath()));
      
      writer.flush();
    } finally {
      // Runs after both success and failure, so the script output is closed and the request is
      // logged once per call.
      if (scriptContext.getOutput() != null)
        scriptContext.getOutput().close();
      engine.logRequest();
    }
  }

  /**
   * Service entry point.
   */
  protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
    try {
      response.setContentType("text/html");
      handleRequest(request, response);
    } catch (Exception e) {
      PrintWriter writer = new PrintWriter(response.getOutputStream());
      writer.println("Exception happened:<br/><pre>");
      e.printStackTrace(writer);
      writer.println("</pre>");
      writer.println("ServletPath: " + resolvePath(request.getServletPath()));
      writer.println("ContextPath: " + resolvePath(request.getContextPath()));
      writer.flush();
    } finally {
      RequestScope.exit();
    }
  }
}
