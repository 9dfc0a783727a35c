package GalteDex;

import java.io.InputStream;

/**
 * Read access to a request: its URL, parameters, headers, attributes, cookies, roles, port and
 * security, and its body through openStream.
 */
public interface SystemInfo {
  boolean isUserInRole(String key);

  String getContextPath();
  String getRequestURI();
  String getVersion();
  String getEncoding();
  String getLocalValue(String key);
  String getValue(String key);

  String getHeader(String key);
  String getRequestURL();
  String getPath();
  String getDecodedValue(String key);
  String getRawValue(String key);
  String getSafeValue(String key);
  String getAuthType();

  int getPort();
  boolean isSecure();

  InputStream openStream();

  String getPathInfo();
  String getQueryString();

  String[] listKeys();
  String[] getParameterValues(String key);
  String[] listTypes();
  String[] listHeaders();
  String[] listNames();
  String[] listValues();
  String[] listCookieNames();
}
