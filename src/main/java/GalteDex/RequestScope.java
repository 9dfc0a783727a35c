/*
 * Wraps the servlet context, request and response of one request and stores the wrapper in
 * RequestTracker's thread-local. Engine code on the request thread can then reach it through
 * current() without having it passed along. begin or enter installs the scope, and end or exit
 * removes it. The Info views read the live request on each call. The scope also maps virtual paths
 * to files and exposes application attributes as a store that all requests share.
 */
package GalteDex;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import rsbserver.ScopeStore;

/**
 * One servlet request as the engine sees it: request, response and application scope, kept per
 * thread by RequestTracker between begin (enter) and end (exit).
 */
public class RequestScope implements HttpContext, ScopeStore
{
   private ServletContext application;
   private HttpServletRequest request;
   private HttpServletResponse response;

   RequestScope(ServletContext application, HttpServletRequest request, HttpServletResponse response)
   {
      this.application = application;
      this.request = request;
      this.response = response;
   }

   public static RequestScope begin(ServletContext application, HttpServletRequest request, HttpServletResponse response)
   {
      RequestScope scope = new RequestScope(application, request, response);
      // Replaces any scope already on this thread; servlet threads are pooled, so without end a
      // later request on the same thread would still find this scope.
      RequestTracker.scopes.set(scope);
      return scope;
   }

   public static RequestScope enter(ServletContext application, HttpServletRequest request, HttpServletResponse response)
   {
      return begin(application, request, response);
   }

   public static void end()
   {
      // Must run after every request, including a failed one, for the reason given at begin.
      RequestTracker.scopes.remove();
   }

   public static void exit()
   {
      end();
   }

   public static RequestScope current()
   {
      return RequestTracker.current();
   }

   /** The session of the current request, null when there is none. */
   public static Session getSession()
   {
      RequestScope scope = current();
      // getSession(false) only checks for a session and creates none, so a request without one
      // gets null.
      if ( scope == null || scope.request.getSession(false) == null )
         return null;
      return new Session(scope.request);
   }

   public HttpServletRequest getRequest()
   {
      return request;
   }

   public HttpServletResponse getResponse()
   {
      return response;
   }

   /** A virtual path ("~" is the application root) as a file-system path. */
   public String resolveUrl(String path)
   {
      // Example: "~/data/x.txt" and "data/x.txt" both become "/data/x.txt" before getRealPath,
      // which gives null where the container cannot map the path to a file.
      if ( path.startsWith("~") )
         path = path.substring(1);
      return application.getRealPath(path.startsWith("/") ? path : "/" + path);
   }

   /** "~" paths from the application root, others from the folder of the requested script. */
   public String mapPath(String path)
   {
      // Paths starting with "/" are also resolved from the application root, not from the script's
      // folder.
      if ( path.startsWith("~") || path.startsWith("/") )
         return resolveUrl(path);
      String servletPath = request.getServletPath();
      // Example: servlet path "/api/orders.rsb" and path "x.txt" give "/api/x.txt"; a servlet path
      // with no slash leaves the path as given.
      return resolveUrl(servletPath.substring(0, servletPath.lastIndexOf('/') + 1) + path);
   }

   public SystemInfo getSystemInfo()
   {
      // Each call returns a new view over this scope's request; it copies nothing, so each value
      // reflects the request at the moment it is read.
      return new Info();
   }

   public RequestInfo getRequestInfo()
   {
      return new Info();
   }

   public ResponseItem response()
   {
      return new ResponseItem(null);
   }

   // application scope

   public Object get(String name)
   {
      // Application attributes are shared by every request of the web app, not only this one.
      return application.getAttribute(name);
   }

   public void put(String name, Object value)
   {
      application.setAttribute(name, value);
   }

   private static String[] list(java.util.Enumeration e)
   {
      // Copies the names into a String array in enumeration order.
      Vector v = new Vector(Collections.list(e));
      return (String[])v.toArray(new String[v.size()]);
   }

   /**
    * The request's values under SystemInfo's names: getDecodedValue, getRawValue and getValue read a
    * parameter, getLocalValue an attribute, getPath is the servlet path and listTypes the content type.
    */
   class Info implements RequestInfo
   {
      public boolean isUserInRole(String role) { return request.isUserInRole(role); }
      public String getContextPath() { return request.getContextPath(); }
      public String getRequestURI() { return request.getRequestURI(); }
      public String getRequestURL() { return request.getRequestURL().toString(); }
      public String getVersion() { return request.getProtocol(); }
      public String getEncoding() { return request.getCharacterEncoding(); }
      public String getLocalValue(String key) { Object v = request.getAttribute(key); return v == null ? null : v.toString(); }
      public String getValue(String key) { return request.getParameter(key); }
      public String getHeader(String key) { return request.getHeader(key); }
      public String getPath() { return request.getServletPath(); }
      /**
       * Decoded and raw reads both return the container's already decoded parameter value.
       */
      public String getDecodedValue(String key) { return request.getParameter(key); }
      public String getRawValue(String key) { return request.getParameter(key); }
      public String getSafeValue(String key) { return PathUtil.xmlEncode(request.getParameter(key)); }
      public String getAuthType() { return request.getAuthType(); }
      public int getPort() { return request.getServerPort(); }
      public boolean isSecure() { return request.isSecure(); }
      public String getPathInfo() { return request.getPathInfo(); }
      public String getQueryString() { return request.getQueryString(); }
      public String[] listKeys() { return list(request.getParameterNames()); }
      public String[] getParameterValues(String key) { return request.getParameterValues(key); }
      /**
       * Always has one element, which is null when the request has no content type.
       */
      public String[] listTypes() { return new String[] { request.getContentType() }; }
      public String[] listHeaders() { return list(request.getHeaderNames()); }
      public String[] listNames() { return list(request.getAttributeNames()); }
      public String[] listValues()
      {
         Vector v = new Vector();
         // Flattens the values of all parameters into one array, keeping each parameter's values
         // in order.
         for ( String[] values : request.getParameterMap().values() ) Collections.addAll(v, values);
         return (String[])v.toArray(new String[v.size()]);
      }

      public String[] listCookieNames()
      {
         Cookie[] cookies = request.getCookies();
         // getCookies gives null when the request carries no cookies; that case becomes an empty
         // array.
         String[] names = new String[cookies == null ? 0 : cookies.length];
         for ( int i = 0; i < names.length; i++ ) names[i] = cookies[i].getName();
         return names;
      }

      public InputStream openStream()
      {
         try
         {
            return request.getInputStream();
         }
         catch (IOException ex)
         {
            // A failure to open the body is thrown unchecked.
            throw new RsbStackTraceException(ex);
         }
      }
   }
}
