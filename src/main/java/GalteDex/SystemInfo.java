package GalteDex;

import java.io.InputStream;

/**
 * Read access to host, user, port, security and keyed values. It also lists keys, names, headers
 * and groups, and can open an input stream.
 */
public interface SystemInfo {
  boolean hasKey(String key);

  String getHost();
  String getUser();
  String getVersion();
  String getEncoding();
  String getLocalValue(String key);
  String getValue(String key);

  String getTextValue(String key);
  String getLocale();
  String getPath();
  String getDecodedValue(String key);
  String getRawValue(String key);
  String getSafeValue(String key);
  String getRealm();

  int getPort();
  boolean isSecure();

  InputStream openStream();

  String getSource();
  String getTarget();

  String[] listKeys();
  String[] listSubkeys(String key);
  String[] listTypes();
  String[] listHeaders();
  String[] listNames();
  String[] listValues();
  String[] listGroups();
}
