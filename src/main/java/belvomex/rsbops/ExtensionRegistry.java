/*
 * Finds extension classes in jar files and class folders. Each public, concrete class other than
 * ScriptOperation goes into one of four tables, chosen by the first of four base types it extends:
 * operations, formatters, item formatters or feed formatters. A jar that yields an operation class
 * also records a connector for that class's package. load must run before lookups: it installs the
 * call engine's class loader, then either adopts tables already published in the request-scope
 * store or scans and publishes its own. Entries are keyed by lower-cased class name and
 * lower-cased id, so lookups need lower-case keys.
 */
package belvomex.rsbops;

import GalteDex.PathUtil;
import GalteDex.RequestScope;
import rsbserver.ScopeStore;
import GalteDex.ScriptContext;
import GalteDex.ScriptOperation;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import belvomex.RSBFeedFormatter;
import belvomex.RSBFormatter;
import belvomex.RSBItemFormatter;
import belvomex.RSBOperation;

class ExtensionRegistry {
  /**
   * Maps the lower-cased class name and the lower-cased id to the same OperationInfo; the other
   * three OperationInfo tables use the same scheme.
   */
  private Hashtable operations = new Hashtable();
  private Hashtable formatters = new Hashtable();
  private Hashtable itemFormatters = new Hashtable();
  private Hashtable feedFormatters = new Hashtable();
  /**
   * Maps a TypeEntry's name to the TypeEntry; filled only from jars, never from class folders.
   */
  private Hashtable connectors = new Hashtable();
  /**
   * Every Class.forName here uses this loader; it stays this class's loader until load or the
   * context overload of registerJar replaces it.
   */
  private ClassLoader loader = ExtensionRegistry.class.getClassLoader();

  /**
   * Shares the tables through the request-scope store. The first load publishes this instance's
   * tables and later loads adopt them, so registrations made through any sharing instance are
   * visible to all. With no store, the tables stay private. The first load scans the jars of the
   * lib dir, then the engine's own jar or classes folder.
   */
  public void load(ScriptContext ctx) {
    // Set before scanning, since loadAndRegister resolves every class name through this loader.
    this.loader = ctx.getCallEngine().classLoader();
    ScopeStore db = RequestScope.current();
    if (db == null) {
      scan(ctx);
    } else {
      // Only the operations key is tested; the other four tables are taken as published together
      // with it.
      if (db.get("BELVOMEX_OPERATIONS")!=null) {
        this.operations = (Hashtable)db.get("BELVOMEX_OPERATIONS");
        this.formatters = (Hashtable)db.get("BELVOMEX_FORMATTERS");
        this.itemFormatters = (Hashtable)db.get("BELVOMEX_ITEM_FORMATTERS");
        this.feedFormatters = (Hashtable)db.get("BELVOMEX_FEED_FORMATTERS");
        this.connectors = (Hashtable)db.get("BELVOMEX_CONNECTORS");
      } else {
        scan(ctx);
        // Published after the scan, so the next load through this store finds filled tables and
        // skips scanning.
        db.put("BELVOMEX_OPERATIONS",this.operations);
        db.put("BELVOMEX_FORMATTERS",this.formatters);
        db.put("BELVOMEX_ITEM_FORMATTERS",this.itemFormatters);
        db.put("BELVOMEX_FEED_FORMATTERS",this.feedFormatters);
        db.put("BELVOMEX_CONNECTORS",this.connectors);
      }
    }    
  }
  private void scan(ScriptContext ctx) {
    // The lib dir comes from the state's outputDir; when that is null, only the own code location
    // is scanned.
    String libDir = ctx.getState().outputDir;
    File[] jars = libDir == null ? null : new File(libDir).listFiles();
    for (int i = 0; jars != null && i < jars.length; i++) {
      // The suffix test ignores case, so Tools.JAR counts; a null listing from a missing or
      // unreadable dir skips the loop.
      if (jars[i].getName().toLowerCase().endsWith(".jar")) registerJar(jars[i]);
    }
    try {
      // The code location is a folder when running from compiled classes and a jar otherwise; any
      // failure here skips registering the own code.
      File own = new File(ExtensionRegistry.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      if (own.isDirectory()) registerFolder(own, own);
      else registerJar(own);
    } catch (Exception ex) {
    }
  }
  // A classes folder registers its extensions but no connector, since connectors come from a jar's manifest.
  private void registerFolder(File dir, File root) {
    File[] files = dir.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      String name = files[i].getPath();
      if (files[i].isDirectory()) registerFolder(files[i], root);
      else if (name.endsWith(".class")) loadAndRegister(name.substring(root.getPath().length() + 1, name.length() - 6).replace(File.separatorChar, '.'), root.getName());
    }
  }
  /**
   * With a null outputDir, the two-argument File constructor treats name as a path on its own, so
   * it resolves against the working directory.
   */
  public static String libPath(ScriptContext ctx,String name) {
    String libDir = ctx.getState().outputDir;
    return new File(libDir,name).getAbsolutePath();    
  }
  /**
   * The name must already be lower-case, since every key is stored lower-cased.
   */
  public synchronized OperationInfo getOperation(String name) {
     return (OperationInfo)this.operations.get(name);
  }
  public synchronized TypeEntry getConnector(String name) {
     return (TypeEntry)this.connectors.get(name);
  }
  public OperationInfo[] getOperations() {
     return toArray(this.operations);
  }
  public OperationInfo[] getFormatters() {
     return toArray(this.formatters);
  }
  public OperationInfo[] getItemFormatters() {
     return toArray(this.itemFormatters);
  }
  public OperationInfo[] getFeedFormatters() {
     return toArray(this.feedFormatters);
  }
  /**
   * Synchronized so the array size and the enumeration see the same contents.
   */
  public synchronized TypeEntry[] getConnectors() {
    TypeEntry[] entries = new TypeEntry[this.connectors.size()];
    int i = 0;
    for(Enumeration en = this.connectors.elements();en.hasMoreElements();i++) {
      entries[i] = (TypeEntry)en.nextElement();
    }
    return entries;
  }
  public ExtensionRegistry() {
  } 
  /**
   * Class names come from entry paths, so a/b/Op.class becomes a.b.Op. Classes load through the
   * engine's loader once load has run (it sees the lib dir's jars), else through this class's
   * loader. Any failure ends the scan silently.
   */
  public void registerJar(File jarFile) {
     JarFile jar = null;
     try {      
       jar = new JarFile(jarFile.getAbsolutePath());
       Enumeration en = jar.entries();
       ZipEntry entry = null;
       int entryCount = 0;
       while(en.hasMoreElements()) {
          entry = (ZipEntry)en.nextElement();
          String entryName = entry.getName().replace('/','.');          
          if (!entryName.endsWith(".class")) {
             continue;
          }
          entryName = entryName.substring(0,entryName.length()-".class".length());
          Class extn = loadAndRegister(entryName,jarFile.getName());
          // register returns the matched base type, so only operation classes lead to a connector.
          if (extn == RSBOperation.class) {
            if (!Class.forName(entryName, false, loader).equals(ScriptOperation.class)) {
              // The connector is named after the operation's package and is recorded only while no
              // connector is stored under that name.
              String connName = TypeEntry.packageOf(entryName);
              if (!this.connectors.containsKey(connName)) {
                registerConnector(connName,jarFile);
              }
            }
          }
       }
     } catch (Throwable ex) {
     } finally {
       try {
         // Closing in finally releases the jar whether the scan finished or a throwable cut it
         // short.
         if (jar != null) jar.close();
       } catch (IOException ex) {
       }
     }
  }
  /** One jar (-assembly), through the engine's loader, which sees the lib dir's jars. */
  public void registerJar(ScriptContext ctx, File jarFile) {
    this.loader = ctx.getCallEngine().classLoader();
    registerJar(jarFile);
  }
  public Class loadAndRegister(String entryName,String jarName) {
    try {
      // Passing false defers static initializers, so scanning a class does not run its static
      // code.
      Class obj = Class.forName(entryName, false, loader);
      // Interfaces, abstract or non-public classes and ScriptOperation itself are passed over.
      if (obj.isInterface() || Modifier.isAbstract(obj.getModifiers()) || !Modifier.isPublic(obj.getModifiers()) || obj == ScriptOperation.class) {
         return null;
      }
      // Also null when the class extends none of the four base types or fails to load.
      return register(obj,jarName);
    } catch (Throwable ex) {
    }
    return null;
  }
  public Class register(Class obj,String jarName) {
    Class baseType = null;
    Class op = RSBOperation.class;
    Class fmt = RSBFormatter.class;
    Class ip = RSBItemFormatter.class;
    Class fp = RSBFeedFormatter.class;
    // The checks run in a fixed order, so a class assignable to several base types lands only in
    // the first matching table.
    if (op.isAssignableFrom(obj)) {
      registerOperation(obj,jarName);
      baseType = op;
    } else if (fmt.isAssignableFrom(obj)) {
      registerFormatter(obj,jarName);
      baseType = fmt;
    } else if (ip.isAssignableFrom(obj)) {
      registerItemFormatter(obj,jarName);
      baseType = ip;
    } else if (fp.isAssignableFrom(obj)) {
      registerFeedFormatter(obj,jarName);
      baseType = fp;
    }
    return baseType;
  }
  private synchronized void registerOperation(Class obj,String jarName) {
    // The last argument marks the table: 1 operation, 2 formatter, 3 item formatter, 4 feed
    // formatter.
    OperationInfo op = new OperationInfo(obj,jarName,1);
    // Hashtable.put replaces, so a later class with the same lower-cased name or id overrides an
    // earlier one; lib jars are scanned before the own code location, so own classes win such
    // clashes.
    this.operations.put(op.getClassName().toLowerCase(),op);
    this.operations.put(op.getId().toLowerCase(),op);
  }
  private synchronized void registerFormatter(Class obj,String jarName) {
    OperationInfo fmt = new OperationInfo(obj,jarName,2);
    this.formatters.put(fmt.getClassName().toLowerCase(),fmt);
    this.formatters.put(fmt.getId().toLowerCase(),fmt);
  }
  private synchronized void registerItemFormatter(Class obj,String jarName) {
    OperationInfo ip = new OperationInfo(obj,jarName,3);
    this.itemFormatters.put(ip.getClassName().toLowerCase(),ip);
    this.itemFormatters.put(ip.getId().toLowerCase(),ip);
  }
  private synchronized void registerFeedFormatter(Class obj,String jarName) {
    OperationInfo fp = new OperationInfo(obj,jarName,4);
    this.feedFormatters.put(fp.getClassName().toLowerCase(),fp);
    this.feedFormatters.put(fp.getId().toLowerCase(),fp);
  }
  private synchronized void registerConnector(String connName,File jarFile) {
    TypeEntry tp = new TypeEntry(connName,jarFile);
    this.connectors.put(tp.getName(),tp);  
  }
  /**
   * Values are enumerated once per key, so an entry whose class name and id differ appears twice
   * in the result.
   */
  private synchronized OperationInfo[] toArray(Hashtable hash) {
    OperationInfo[] array = new OperationInfo[hash.size()];
    int i=0;
    for(Enumeration en=hash.elements();en.hasMoreElements();i++) {
      array[i] = (OperationInfo)en.nextElement();
    }
    return array;
  }
}
