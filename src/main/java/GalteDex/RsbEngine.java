/*
 * Creates and fills script contexts for one base directory and one output directory. The
 * constructor normalises baseDir, builds a StateStore, a ScriptHost that takes it and a directory
 * DataSource that takes the host, then reads engine properties that set two static values shared
 * by every engine in the JVM. createContext builds a ScriptContext seeded with request meta data,
 * proxy settings and internal items; executeWithParams, executeWithItem and executeRequest then
 * fill its input, parse its format and refresh the meta link, while executeOperation only runs the
 * plain processor. registerCallEngine passes output-directory jars that are not on the class path
 * to a call engine, and release shuts the state store down.
 */
package GalteDex;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBItem;

public class RsbEngine implements ServerContext {

	/**
	 * Static, so one value is shared by every engine; each constructor overwrites it from its own
	 * properties.
	 */
	public static boolean useNativeJavaCaller = false;

	// Names of the jars already found on the class path.
	private static Set loadedJarNames = null;
	// Ensure that we only scan OutputDir once.
	private File[] jarFiles = null;

    /**
     * Static and overwritten by any engine whose properties contain a platform entry; otherwise it
     * keeps its initial value.
     */
    public static String platform = "Java";

	private String baseDir = null;
	private String outputDir = null;

	private ScriptHost executor = null;

	private StateStore stateStore = null;

    /**
     * createContext writes this placeholder into the serialNumber of every context it builds.
     */
    private String undefinedSerialNumber = "INVALID_UNDEFINED_SNO";

	private int serialCounter = 0;


    private DataSource dataSource = null;

    private ServerSettings settings = new ServerSettings();

    private ServiceTable services = new ServiceTable();



	private static void setMetaLink(ScriptContext context) {
        String datapath = PathUtil.dataPath(context.peekInput());
        AttributeBag bag = context.getOrCreateInternal("_meta");

        // Get the current path without variables
        String htmllink = PathUtil.currentPath() + "?@html";

        // define @meta:link
        bag.setSingleValue("rss:link", htmllink);

        context.state.dataPath = datapath;
    }

	public RsbEngine(String baseDir, String outputDir) {
		// A null or empty baseDir becomes ".", and a missing trailing separator is appended, so
		// "app" becomes "app/" where the separator is '/'; the string is never empty here, so
		// charAt is in range.
		if ((baseDir == null) || (baseDir.equals(""))) this.baseDir = ".";
		else this.baseDir = baseDir;
		if (this.baseDir.charAt(this.baseDir.length() - 1) != File.separatorChar) this.baseDir += File.separatorChar;
		// outputDir is kept exactly as given and may be null, in which case loadJarsFromClasspath
		// skips listing jars.
		this.outputDir = outputDir;

		// The state store must exist before the ScriptHost, which receives it, and the host must
		// exist before the data source, which receives the host.
		this.stateStore = new StateStore(this);
		this.executor = new ScriptHost(stateStore);
        this.dataSource = new DirectoryDataSource(this.outputDir, this.executor);

        EngineProperties props = new EngineProperties(this.baseDir);
		// Taken from the property on every construction, then forced to true when the platform
		// property is google_app_engine, whatever use_native_java_caller says.
		RsbEngine.useNativeJavaCaller = "true".equalsIgnoreCase(props.get("use_native_java_caller"));

		String config = props.get("platform");
		if(config != null)
		{
			if (config.equalsIgnoreCase("google_app_engine")) {
			  RsbEngine.useNativeJavaCaller = true;
			}
			RsbEngine.platform = config;
		}

	}

    public DataSource getDataSource() {
        return this.dataSource;
    }

	public String getBaseDir() {
		return this.baseDir;
	}

	public ScriptHost getExecutor() {
		return this.executor;
	}

	public StateStore getStateStore() {
		return this.stateStore;
	}

	/**
	 * Returns the same ScriptHost object as getExecutor.
	 */
	public ServerEnvironment getEnvironment() {
		return this.executor;
	}

	public ServerSettings getSettings() {
		return this.settings;
	}

	public ServiceTable getServices() {
		return this.services;
	}

	/**
	 * Gives the call engine the jars of the lib dir that are not on the class path.
	 */
	public void registerCallEngine(CallEngine callEngine) {
		loadJarsFromClasspath(callEngine);
	}


  @SuppressWarnings("unchecked")
  public void executeWithParams(RSBContext ctx, Hashtable params) {
    // ctx must be the ContextAdapter that createContext returns; any other RSBContext fails this
    // cast.
    ScriptContext context = ((ContextAdapter)ctx).getContext();
    AttributeBag input = context.getOrCreateInternal("_input");
    // Clears every existing input attribute so values from an earlier call do not carry over.
    input.removeAttribute("*");

    if (params != null) {
      Enumeration enu = params.keys();
      while(enu.hasMoreElements()) {
        String key = (String)enu.nextElement();
        Object val = params.get(key);

        String ns = PathUtil.namespaceOf(key);
        // Only keys whose namespaceOf is null are rewritten by toSafeName; for example "my name"
        // becomes "my_name", while a key with a namespace is kept as given.
        if (ns == null) {
            key = TextUtil.toSafeName(key);
        }

        // A String value is assigned once; each element of an ArrayList is assigned in turn under
        // key + "#", and must be a String or the cast fails; values of any other type are ignored.
        if (val instanceof String) {
          input.assign(key, (String)val);
        } else if (val instanceof ArrayList) {
          for (Object value : (ArrayList) val) {
            input.assign(key + "#", (String)value);
          }
        }
      }
    }
    // The format is parsed only after the input is filled, and the meta link is set last so its
    // data path reflects the new input.
    context.parseFormat();
    setMetaLink(context);
  }

  public void executeWithItem(RSBContext ctx, RSBItem item) {
    ScriptContext context = ((ContextAdapter)ctx).getContext();
    AttributeBag input = context.getOrCreateInternal("_input");
    input.removeAttribute("*");
    // The input is rebuilt from the item's attributes, so item must be an ItemWrapper.
    input.mergeFrom(((ItemWrapper)item).getAttributes(), false);
    context.parseFormat();
    RsbEngine.setMetaLink(context);
  }

  public RSBContext createContext(ResponseHandler handler, OutputStream templateStream, OutputStream responseStream) {
		ScriptContext context = new ScriptContext(this, handler, templateStream, responseStream);

        // Without a current request this whole block is skipped, and no meta link, httpmethod or
        // useragent is set here.
        RequestScope scope = RequestTracker.current();
        if ((scope != null) && (scope.getRequest() != null)) {
            // Save the meta addressing information
            setMetaLink(context);

            // Method check
            String method = scope.getRequest().getMethod().toLowerCase();
            String xmethod = scope.getRequest().getHeader("X-HTTP-Method");
            // A POST carrying an X-HTTP-Method header records that header as the method; for
            // example POST with X-HTTP-Method "DELETE" stores "delete". Otherwise the real method
            // is stored, lower-cased.
            if (method.equalsIgnoreCase("post") && (xmethod != null)) {
                context.peekMeta().setSingleValue("data:httpmethod", xmethod.toLowerCase());
            } else {
                context.peekMeta().setSingleValue("data:httpmethod", method.toLowerCase());
            }

            String agent = scope.getRequest().getHeader("User-Agent");
            if (agent != null) {
                context.peekMeta().setSingleValue("data:useragent", agent.toLowerCase());
            }
        }
		context.state.outputDir = this.outputDir;
        // Properties are read again from baseDir for every context; each proxy or logoperation key
        // that is present overrides the context's value, and absent keys leave it untouched.
        EngineProperties props = new EngineProperties(this.baseDir);

        String prop = props.get("proxy_server");
        if (prop != null) context.state.server = prop;

        prop = props.get("proxy_port");
        if (prop != null) context.state.port = prop;

        prop = props.get("proxy_user");
        if (prop != null) context.state.user = prop;

        prop = props.get("proxy_password");
        if (prop != null) context.state.password = prop;

        prop = props.get("proxy_ssl");
        if (prop != null) context.state.ssl = prop;

        prop = props.get("proxy_authscheme");
        if (prop != null) context.state.authScheme = prop;

        prop = props.get("proxy_auto");
        if (prop != null) context.state.auto = prop;

        prop = props.get("logoperation");
        if (prop != null) context.state.logOperation = prop;

		context.state.baseDir = this.baseDir;
		// The _profile item holds the local profile settings (profile.properties in the app root).
		ProfileSettings.seed(context);
		// Response headers are set on _httpheaders and the status on _response; off a request (the
		// console) they are plain items.
		context.getOrCreateInternal("_httpheaders");
		context.getOrCreateInternal("_response");

        // Every context gets the same placeholder serial number.
        context.state.serialNumber = this.undefinedSerialNumber;
        // Give a RSBContext to the caller
        return new ContextAdapter(context);
  }

  public void executeOperation(RSBContext ctx, SystemInfo systemInfo) {
    ScriptContext context = ((ContextAdapter)ctx).getContext();
    RequestProcessor processor = new RequestProcessor();
    processor.process(context, systemInfo);
}

  public void executeRequest(RSBContext ctx, SystemInfo systemInfo) {
    ScriptContext context = ((ContextAdapter)ctx).getContext();
    boolean usesoap = systemInfo.getDecodedValue("@soap") != null;
    // A request whose decoded @soap value is non-null goes to the SOAP processor; every other
    // request uses the form processor.
    RequestProcessor processor = usesoap ? new SoapRequestProcessor() : new FormRequestProcessor();

    processor.process(context, systemInfo);
    // Exceute the current format
    context.parseFormat();

    // For a form post, each input attribute whose name starts with "up_" is also assigned under
    // the name without that prefix; for example "up_title" is copied to "title", and the "up_"
    // entry is kept.
    if (context.state.formPost) {
        // Forms post handling
        AttributeBag bag = context.peekInput();
        Vector names = bag.findAllValues("up_*");
        for(int i = 0; i < names.size(); i++) {
            String name = (String)names.get(i);
            String value = bag.getValue(name);
            bag.assign(name.substring(3), value);
        }
    }

    // Save the meta addressing information
    setMetaLink(context);
  }

	/**
	 * A second call finds stateStore null and skips the shutdown; after release, getExecutor and
	 * getStateStore return null.
	 */
	public void release() {
        if (this.stateStore != null) {
            this.stateStore.shutdown();
        }
		this.stateStore = null;
		this.executor = null;
	}

    /**
     * Builds the static set of jar file names visible to the class loaders once per JVM, lists the
     * jar files in outputDir once per engine, and saves each listed jar whose file name is not in
     * that set into the call engine.
     */
    protected void loadJarsFromClasspath(StoreLookup callEngine) {
        // Scan the classpath for the JAR's and load them up
        String nextjar = null;

        // Built once per JVM and shared by all engines. Only jar file names are stored, not their
        // paths.
        // The class lock makes a second engine wait until the set is whole.
        synchronized (RsbEngine.class) {
        // Because only names are compared, a jar in outputDir counts as loaded whenever any class
        // path entry has the same file name, even if it lives in another folder.
        if (loadedJarNames == null) {
          loadedJarNames = Collections.synchronizedSet(new HashSet());

          URL[] urls = TextUtil.classpathUrls();
          for(int i = 0; i < urls.length; i++) {
              nextjar = PathUtil.fileName(urls[i].getFile());
              loadedJarNames.add(nextjar);
          }
          if (ClassLoader.getSystemClassLoader().getParent() instanceof java.net.URLClassLoader) {
            urls = ((URLClassLoader)ClassLoader.getSystemClassLoader().getParent()).getURLs();
            for(int i = 0; i < urls.length; i++) {
                nextjar = PathUtil.fileName(urls[i].getFile());
                loadedJarNames.add(nextjar);
            }
          }
          if (ClassLoader.getSystemClassLoader() instanceof java.net.URLClassLoader) {
            urls = ((URLClassLoader)ClassLoader.getSystemClassLoader()).getURLs();
            for(int i = 0; i < urls.length; i++) {
                nextjar = PathUtil.fileName(urls[i].getFile());
                loadedJarNames.add(nextjar);
            }
          }
          if (getClass().getClassLoader() instanceof java.net.URLClassLoader) {
            urls = ((URLClassLoader)getClass().getClassLoader()).getURLs();
            for(int i = 0; i < urls.length; i++) {
                nextjar = PathUtil.fileName(urls[i].getFile());
                loadedJarNames.add(nextjar);
            }
          }
          // generic approach to make sure everything is loaded properly
          try {
            // A manifest found inside a jar has a URL path ending in "!/META-INF/MANIFEST.MF";
            // cutting that suffix leaves the jar's path, whose file name is added. Paths without
            // the suffix are skipped, and a failure here keeps whatever names were already
            // gathered.
            java.util.Enumeration enu = ClassLoader.getSystemClassLoader().getResources("META-INF/MANIFEST.MF");
            while(enu.hasMoreElements()) {
                String path = ((java.net.URL)enu.nextElement()).getFile();
                int pos = path.lastIndexOf("!/META-INF/MANIFEST.MF");
                if (pos != -1) {
                  path = path.substring(0, pos);
                  loadedJarNames.add(PathUtil.fileName(path));
                }
            }
          }
          catch(Exception e) {
          }
        }
        }

        // The listing is cached on this engine, so jars added to outputDir later are not seen; if
        // listFiles returns null, as for a missing directory, the listing is tried again on the
        // next call.
        if (this.jarFiles == null) {
            if (this.outputDir != null) {
                this.jarFiles =
                  new File(this.outputDir).listFiles(new JarFileFilter(this));
            }
        }

        if ((loadedJarNames != null) && (this.jarFiles != null)) {
            for(int i = 0; i < this.jarFiles.length; i++) {
                try {
                    // Get the name of the jar
                    String name = this.jarFiles[i].getName();
                    // Check whether the jar is already in the classpath
                    // If it is not in the classpath, then insert it
                    // into the saved entries

                    if (!loadedJarNames.contains(name)) {
                      // The jar's canonical path is saved with null for the other two arguments; a
                      // failure on one jar skips only that jar.
                      callEngine.saveEntry(this.jarFiles[i].getCanonicalPath(), null, null);
                    }
                } catch (Exception e) {
                   // Do nothing for error on the particular entry
                   // Let it go
                }
            }
        }
    }

	/**
	 * When the JVM finalizes the engine, release runs, so the state store is shut down even if no
	 * caller released it.
	 */
	@Override
	public void finalize() throws Throwable{
		release();
        super.finalize();
    }

}
