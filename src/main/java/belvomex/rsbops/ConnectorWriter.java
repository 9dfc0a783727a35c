/*
 * Gathers connector types and operation classes from an ExtensionRegistry and renders each
 * connector with its matching operations as text for .info files. The two-argument constructor
 * loads the registry from the script context; load must then run to fill the connector and
 * operation tables before describeConnector or writeInfoFiles find anything. describeConnector
 * builds one connector's text from InfoMarkup headers and OperationDoc bodies, and writeInfoFiles
 * writes that text into the folder of each connector's path.
 */
package belvomex.rsbops;

import GalteDex.ComponentLoader;
import core.InfoMarkup;
import core.OperationDoc;
import GalteDex.ScriptContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import belvomex.RSBException;
import belvomex.RSBOperation;

/**
 * Collects the connectors and their operations and writes their descriptions
 * as .info files.
 */
public class ConnectorWriter {
  private String connectorName = null;
  private ScriptContext connection = null;
  private ExtensionRegistry registry = null;

  private Hashtable connectorEntries;
  private Hashtable operationsByName;
  private Hashtable attributes;
  private Hashtable parameters;
  private Hashtable results;

  /**
   * Leaves registry null, so load is meant for instances made with the other constructor.
   */
  public ConnectorWriter() {
    connectorEntries = new Hashtable();
    operationsByName = new Hashtable();
    attributes = new Hashtable();
    parameters = new Hashtable();
    results = new Hashtable();
  }

  public ConnectorWriter(String name, ScriptContext conn) {
    this.connectorName = name;
    this.connection = conn;
    connectorEntries = new Hashtable();
    operationsByName = new Hashtable();
    attributes = new Hashtable();
    parameters = new Hashtable();
    results = new Hashtable();

    // The registry is built and loaded here, so load can read connectors and operations right
    // away.
    registry = new ExtensionRegistry();
    registry.load(conn);
  }

  /**
   * Loads the connector and operation data and returns the number of operations.
   */
  public int load() {
    // Connectors are stored keyed by the entry object itself.
    TypeEntry types[] = registry.getConnectors();
    for (int i = 0; i < types.length; i++) {
      connectorEntries.put(types[i], types[i]);
    }

    OperationInfo ops[] = registry.getOperations();
    // Operations are keyed by class name and the first one seen is kept; the returned count still
    // includes every operation the registry gave, duplicates too.
    for (int j = 0; j < ops.length; j++) {
      if (!operationsByName.containsKey(ops[j].getClassName())) {
        operationsByName.put(ops[j].getClassName(), ops[j]);
      }
    }
    
    registry.getFormatters();
    registry.getItemFormatters();
    registry.getFeedFormatters();

    return ops.length;
  }

  public String describeConnector(String connectorName) {
    String info = "";
    boolean found = false;

    // The connector is matched by exact name; with no match the method returns null, which
    // writeInfoFiles skips.
    Enumeration entries = connectorEntries.elements();
    while (entries.hasMoreElements()) {
      TypeEntry te = (TypeEntry)entries.nextElement();

      if (te.getName().equals(connectorName)) {
        info += InfoMarkup.connectorHeader(connection, te.getPath());
        found = true;
        break;
      }
    }

    if (!found) return null;

    // Operations are walked in the order sortedEntries gives, by key through EntryKeyComparator.
    Map.Entry[] sortedEntries = sortedEntries(operationsByName);

    for (int i = 0; i < sortedEntries.length; i++) {
      OperationInfo op = (OperationInfo)sortedEntries[i].getValue();
      String name = op.getClassName();
      String library = op.getLibrary();
      String kind = op.getId();

      // An operation belongs to the connector when its class name starts with the connector name,
      // ignoring case: "mail" takes "Mail.Send" and also "mailbox.Get".
      if (name.toLowerCase().indexOf(connectorName.toLowerCase()) == 0) {
        info += InfoMarkup.operationHeader(name, kind, library);
        OperationDoc doc = new OperationDoc(name);

        doc.setInfo(operationInfo(op));
        doc.setConnection(connection);
        info += doc.render();
        info += "\n</rsb:operation>\n";
      }
    }

    info += "</rsb:connector>\n\n";

    return info;
  }

  public void writeInfoFiles() throws IOException {
    Enumeration names = connectorEntries.elements();
    while (names.hasMoreElements()) {
      TypeEntry te = (TypeEntry)names.nextElement();

      String info = describeConnector(te.getName());
      if (info == null) continue;

      // Keeps the path up to and including its last backslash, e.g. C:\lib\Mail.jar gives C:\lib\
      // and so C:\lib\Mail.info; a path with no backslash yields "", leaving a bare file name.
      String path = te.getPath().substring(0, te.getPath().lastIndexOf("\\") + 1);
      String dll = path + te.getName() + ".dll";
      String file = path + te.getName() + ".info";

      // The .info file is written only when no .dll of the same name exists in that folder;
      // getBytes uses the platform default charset.
      if (!(new File(dll)).exists()) {
        FileOutputStream stream = new FileOutputStream(file);
        try {
          stream.write(info.getBytes());
        } finally {
          stream.close();
        }
      }
    }
  }

  private String operationInfo(OperationInfo op) {
    try {
      // Instantiates the operation's class through ComponentLoader and asks it for its info text;
      // any failure becomes an RSBException naming the class, without the original cause.
      RSBOperation oper = (RSBOperation)ComponentLoader.newInstance(op.getType());
      return oper.info();
    }
    catch (Throwable e) {
      throw new RSBException("rsb:getinfo", "Could not load operation " + op.getClassName());
    }
  }

  /**
   * Copies the table's entries into an array sorted by EntryKeyComparator; the table itself is
   * left as it is.
   */
  public static Map.Entry[] sortedEntries(Hashtable map) {
    Set entries = map.entrySet();
    Map.Entry[] entryArray = (Map.Entry[])entries.toArray(new Map.Entry[entries.size()]);
    Arrays.sort(entryArray, new EntryKeyComparator());

    return entryArray;
  }
}
