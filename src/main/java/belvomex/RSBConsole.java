/*
 * Runs engine operations from the command line. main runs the console on a ConsoleRunner thread
 * and waits for it. The console parses the arguments into an operation name plus named values,
 * merges repeated names into lists, and calls an RSBEngine rooted at the working directory that
 * writes to standard output. No arguments or a help argument prints the manifest version lines
 * followed by the usage text.
 */
package belvomex;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class RSBConsole {
  
  String command = null;
  String libDir = null;
  ArrayList arguments = new ArrayList();
  /**
   * Printed after the version lines by printUsage.
   */
  String usageText = 
    "        FeedHub Console Usage\n"+
    "        --------------------\n\n"+
    " You can use the FeedHub console to call FeedHub operations. The first\n"+
    " argument is the name of the operation followed by one or more named\n"+
    " input parameters. Parameters to an operation are specified by providing\n"+
    " an argument for the name (preceded by a '-' character) followed by\n"+
    " the value. Please refer to the examples below.\n \n"+
    " To get help for an operation, simply use --help as an argument to the\n"+
    " operation.\n \n"+
    " Example Usage -- Please see description below.\n"+
    " -----------------------------------------------\n"+
    "(1) Get a remote RSS/ATOM feed. These are natural operations for FeedHub.\n"+
    "    java -jar feedhub.engine.jar  http://news.google.com/?output=rss\n\n"+
    "(2) Invoke an operation from the connector library with parameters.\n"+
    "    java -jar feedhub.engine.jar  smtpSendEmail -from con@feedhub.example -to info@feedhub.example\n\n"+
    "(3) Invoke a script with parameters.\n"+
    "    java -jar feedhub.engine.jar  s3ListObjects.rsb -bucket mybucket\n\n"+
    "(4) Get help for an operation in the connector library.\n"+
    "    java -jar feedhub.engine.jar  smtpSendEmail --help\n\n"+
    "(5) Get help for a remote operation.\n"+
    "    java -jar feedhub.engine.jar  http://mysite.example/myservice.rsb --help\n\n"+
    "(6) Call an operation that takes multiple values for the same parameter.\n"+
    "    java -jar feedhub.engine.jar  feedConcat -feed first.rsb -feed second.rsb\n\n"+
    "(7) Format the output of an operation as HTML. See special parameters.\n"+
    "    java -jar feedhub.engine.jar  s3ListObjects.rsb -bucket mybucket -@html\n\n"+
    "(8) Use a connector from a specific directory.\n"+
    "    java -jar feedhub.engine.jar  amzSearch -title -@libdir \"C:\\MyConnectors\"\n\n"+
    " \n \n"+
    " Special Parameters\n"+
    " ------------------\n"+
    " Certain parameters are not treated as input to an operation, but are\n"+
    " arguments for the FeedHub console itself. They can be used to change the\n"+
    " behavior of the FeedHub console. All special parameters start with the\n"+
    " '@' character and thus can be distinguished from operation parameters.\n \n"+
    " @info   Same as --help. Can be used to get help for an operation.\n"+
    " @html   Formats the output as a html page. Pipe to file as .html.\n"+
    " @rss    Formats the output as RSS. Pipe to file as .xml.\n"+
    " @atom   Formats the output as ATOM. Pipe to file as .xml.\n"+
    " @json   Formats the output as JSON. Pipe to file as .json.\n"+
    " @ctable Formats the console output in a tabular form.\n"+
    " @csize  Size of a column in table format, defaults to 25 columns.\n \n"+
    " Connector discovery and User Profile\n"+
    " ------------------------------------\n\n"+
    " FeedHub Console ships with the FeedHub Server and uses the connectors\n"+
    " and profile settings of FeedHub Server.\n\n"+
    " For any questions or feedback please contact support@feedhub.example\n";

  String[] args = null;
  
  /**
   * The default library directory is the folder that holds the jar or class directory this class
   * was loaded from.
   */
  RSBConsole(String[] args) {
    this.args = args;
    File f = new File(getClass().getProtectionDomain().getCodeSource().getLocation().getFile());
    this.libDir = f.getParent();
  }
  
  private void run() {
    parseArgs();
    // No arguments, --help, \? or -h print the usage instead of calling anything.
    if(command == null || command.equals("--help") || command.equals("\\?") || command.equals("-h")) {
      printUsage();
    } else {
      try {
        Object value;
        Hashtable input = buildParams();

        // Only the first @libdir value is used, and an empty value keeps the default directory.
        if(input.containsKey("@libdir")) {
          value = input.get("@libdir");
          value = ((ArrayList)value).get(0);
          if(value != null && ((String)value).length()!=0) {
            this.libDir = (String)value;
          }
        }
        PrintStream out = System.out;
        // The engine root is the canonical current working directory.
        RSBEngine engine = new RSBEngine(new File(".").getCanonicalPath(), this.libDir);
        engine.setResponseStream(out);
        engine.setTemplateStream(out);
        // Marks the input as coming from the console.
        input.put("@console", "console");
        engine.setInput(input);
        engine.call(command);

      } catch(Exception e) {
        printLine(e.getMessage());
      }
    }
  }
  
  private void printLine(String s) {
    System.out.println(s);
  }
  
  private Hashtable buildParams() {
    int i = 0;
    ConsoleArgument ca;
    String argName;
    Hashtable result = new Hashtable();

    
    while(i<arguments.size()) {
      ca = (ConsoleArgument)(arguments.get(i));
      i++;
      argName = ca.name;
      if(argName.equals("@info") || argName.equals("@help") || argName.equals("-help")) {
        result.put("@infocon", "");
      } else {
        if(result.containsKey(argName)) {
          ((ArrayList)result.get(argName)).add(ca.value);
        } else {
          ArrayList v = new ArrayList();
          v.add(ca.value);
          result.put(argName, v);
        }
      }
    }
    return result;
  }
  
  private void parseArgs() {
    int i = 0;
    int cAny = 1;
    // cName and cAny share the value 1, so after a flag the next argument is read as a new name.
    int cName = 1;
    int cValue = 2;
    int state = cAny;

    if(args == null || args.length==0) {
      return;
    }
      
    this.command = args[0];
    i = 1;
    while(i < args.length) {
      String arg = args[i];
      if (state == cAny) {
        String k = arg;
        // Only one leading dash is removed, so --help becomes -help.
        if (arg.startsWith("-")) {
          k = arg.substring(1);
        }
        ConsoleArgument ca = new ConsoleArgument(this);
        ca.name = k;
        this.arguments.add(ca);
        // console flags take no value, nor does --help
        if (isConsoleParam(k) || k.equals("-help")) {
          state = cName;
        } else {
          state = cValue;
        }
      } else {
        ((ConsoleArgument)this.arguments.get(this.arguments.size()-1)).value = arg;
        state = cAny;
      }
      i++;
    }
  }
  
  private boolean isConsoleParam(String arg) {
    if(arg.startsWith("@")) {
      if ((arg.equals("@format"))
        || (arg.equals("@libdir"))
        || (arg.equals("@csize"))
        || (arg.equals("@x-http-method"))
        ){
        return false;
      }
      return true;
    }
    return false;
  }
  
  private void printUsage() {
    printVersion();
    printLine("");
    printLine(usageText);
  }
  
  /**
   * Reads Product and Implementation-Version from the running jar's manifest. If the jar can't be
   * opened, the fields stay empty, and the jar is closed in every case.
   */
  private void printVersion() {
    String prodName = "";
    String buildDate = "";
    String buildId = "";
    String imageChanger = "";
    String version = "";

    String vs = "";

    // Find Implementation-Version manifest attribute
    JarFile jar = null;
    try {
      jar = new JarFile(new File(getClass().getProtectionDomain().getCodeSource().getLocation().getFile()));
      Manifest manifest = jar.getManifest();
      if (manifest != null) {
       Attributes attr = manifest.getMainAttributes();
       prodName = attr.getValue("Product");
       vs = attr.getValue("Implementation-Version");
       
      }
    } catch(IOException e) {}
    finally {
      try {
        if (jar != null)
          jar.close();
      } catch(IOException e) {}
    }
    printLine("");
    printLine(prodName + " version " + vs);
    printLine(imageChanger);
  }

  /**
   * Holds the runner thread so main can join it.
   */
  static Thread mainThread;

  static void startConsole(Object parameter) {
    String[] args = (String[]) parameter;
    RSBConsole console = new RSBConsole(args);
    console.run();
  }
  
  /**
   * Blocks until the console thread ends.
   */
  public static void main(String[] args) throws InterruptedException {
    mainThread = new ConsoleRunner(args);
    mainThread.start();
    mainThread.join();
  } 
}
