package GalteDex;

import belvomex.RSBException;
import belvomex.RSBFeedFormatter;
import belvomex.RSBFormatter;
import belvomex.RSBItemFormatter;
import belvomex.RSBOperation;

/**
 * Resolves a component name to a new instance, using the entries stored in the call engine.
 */
public class ComponentLoader {

    private ScriptHost registry = new ScriptHost(null);

    public static Object newInstance(Class cls) throws IllegalAccessException, InstantiationException {
        return cls.newInstance();
    }


    public ComponentLoader() {
    }

    /**
     * Load the feed formatter with the given name
     * @param ref The formatter name
     * @param ctx The context used to look up the formatter
     * @return The formatter; an exception is raised if it cannot be found
     */
    public RSBFeedFormatter loadFeedFormatter(String ref, ScriptContext ctx) {
    	Object component = load(ref, 4, ctx);
    	if (component == null) throw new RSBException("rsb:load_formatter", "The formatter '" + ref + "' could not be found.");
    	// The cast throws ClassCastException if the entry found is of a different kind.
    	return (RSBFeedFormatter)component;
    }


    /**
     * Load the formatter with the given name
     * @param ref The formatter name
     * @param ctx The context used to look up the formatter
     * @return The formatter; an exception is raised if it cannot be found
     */
    public RSBFormatter loadFormatter(String ref, ScriptContext ctx) {
    	Object component = load(ref, 2, ctx);
    	if (component == null) throw new RSBException("rsb:load_formatter", "The formatter '" + ref + "' could not be found.");
    	return (RSBFormatter)component;
    }


    /**
     * Load the item formatter with the given name
     * @param ref The formatter name
     * @param ctx The context used to look up the item formatter
     * @return The formatter; an exception is raised if it cannot be found
     */
    public RSBItemFormatter loadItemFormatter(String ref, ScriptContext ctx) {
    	Object component = load(ref, 3, ctx);
    	if (component == null) throw new RSBException("rsb:load_formatter", "The formatter '" + ref + "' could not be found.");
    	return (RSBItemFormatter)component;
    }
    /**
     * Load the operation with the given name
     * @param ref The operation name
     * @param ctx The context used to look up the operation
     * @return The operation; an exception is raised if it cannot be found
     */
    public RSBOperation loadOperation(String ref, ScriptContext ctx) {
        Object component = load(ref, 1, ctx);
        if (component == null) throw new RSBException("rsb:load_operation", "The operation '" + ref + "' could not be found.");
        return (RSBOperation)component;
    }


    /**
     * Retrieve a formatter or an operation using a ref string.
     * @param ref An identifier for the class to load
     * @param type 1: operation, 2: formatter, 3: item formatter, 4: feed formatter
     * @param ctx Context in which the class is used
     */
    Object load(String ref, int type, ScriptContext ctx) {
        StoreLookup callEngine = ctx.getCallEngine();
        String rsbref = PathUtil.resolveRef(ref);
        if (rsbref == null)
            rsbref = ref;

        ComponentEntry entry = null;
        if ((entry == null)
              && ((type == 2)
              		|| (type == 3)
              		|| (type == 4))) {
        	String packagePrefix = "";
        	if (type == 2) packagePrefix = "belvomex.formatters.";
        	else if (type == 3) packagePrefix = "belvomex.itemformatters.";
        	else if (type == 4) packagePrefix = "belvomex.feedformatters.";
            // Formatter kinds (types 2 to 4) are looked up with their package prefix, first
            // lowercased and then as given, and finally bare. These lookups use ref, not the
            // resolved rsbref.
            entry = callEngine.findEntry(packagePrefix + ref.toLowerCase(), type);
            if (entry == null)
                entry = callEngine.findEntry(packagePrefix + ref, type);
            if (entry == null)
                entry = callEngine.findEntry(ref, type);
        }
        else {
            // Operations try "belvomex." plus the resolved ref, then the resolved ref alone. When
            // resolveRef gives null, the raw ref is used.
            entry = callEngine.findEntry("belvomex." + rsbref, type);
            if (entry == null)
                entry = callEngine.findEntry(rsbref, type);
        }
        if (entry != null) {
            try {
            	// A compiled class takes precedence over a script. An entry with neither a class
            	// nor both script fields yields null.
            	if (entry.componentClass != null) {
                    // This needs an accessible no-argument constructor, and any failure is turned
                    // into an RSBException.
                    return newInstance(entry.componentClass);
            	} else if ((entry.scriptFile != null) && (entry.scriptName != null)) {
                    return new ScriptOperation(entry.scriptFile, entry.scriptName);
            	}
            } catch (Exception e) {
                registry.logError("Error while instantiating operation/formatter object", e);
                throw new RSBException("rsb:load_operation", "Unable to instantiate class " + ref + ". " + e.getMessage());
            }
        }
        return null;
    }
}
