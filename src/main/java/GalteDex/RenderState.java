package GalteDex;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import rsbserver.ProxySettings;

/**
 * Per-context render state: output format and mode, engine dirs and settings, and the proxy (inherited).
 */
public class RenderState extends ProxySettings
{
   // format and output (ScriptContext.parseFormat)
   public String format = null;
   public String mode = null;
   public String jsonpCallback = null;
   public String formatParam = null;
   public String csize = null;
   public boolean ctable = false;
   public boolean gadgetMode = false;
   /** Format options set by @fmtoptions (PathUtil.setFlag/hasOption). */
   public Vector options = new Vector();
   public String operationName = null;
   public String source = null;
   public String prefixStack = null;

   // set by the engine
   public String baseDir = null;
   public String outputDir = null;
   public String dataPath = null;
   public String serialNumber = null;
   public String logOperation = null;
   public boolean formPost = false;
   public boolean cloneItems = false;

   public CallEngine callEngine = null;
   /** Names of the items put by putItem. */
   public Vector itemNames = new Vector();
   public Vector namespaces = new Vector();
   public Stack frames = new Stack();
   public Hashtable operations = new Hashtable();
}
