/*
 * Lists connector modules by reading each library jar's manifest and emitting one item per
 * connector with its file name and manifest attributes. Without an assembly input it loads the
 * ExtensionRegistry. If only an operation filter is set, it outputs the connector of the first
 * matching operation. Otherwise it lists all registered connectors sorted with NameComparator.
 * With an assembly it describes that one library under the name "external". exec stores both
 * filters in fields that outputConnector reads, so they must be set before any output, and
 * manifest IOExceptions become RSBException.
 */
package belvomex.rsbops;

import GalteDex.ContextAdapter;
import GalteDex.PathUtil;
import GalteDex.ScriptContext;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.RSBUtils;

public class ListConnectors implements RSBOperation
{
	/**
	 * These are only defaults; exec overwrites both from the inputs on every call.
	 */
	private String operationFilter = "*";
	private String connectorFilter = "*";

	public String info() 
	{
		return("<rsb:info desc='Lists all available modules or reads modules information from a specified assembly.' treatas='list'>" +
				"<ns prefix='rsb' name='http://www.belvomex.com/ns?RsbOps/v2/'/>" +
				"<input name=connector desc='To select the connector to be listed based on name.' default='*'/>" +
				"<input name=operation desc='To select the modules based on an operation name.' default='*'/>" +
				"<input name=assembly desc='The assembly to read the module information from.'/>" +
				"<input name=listinfo desc='To optionally list the info of the connector.' def='false' values='false, true'/>" +
				"<output name=connector desc='The name of the module.'/>" +
				"<output name=library desc='The name of the library that contains the module.'/>" +
				"<output name=description desc='The description of the module.'/>" +
				"<output name=title desc='The title of the module.'/>" +
				"<output name=company desc='The company that authored the module.'/>" +
				"<output name=product desc='The name of the product.'/>" +
				"<output name=copyright desc='The copyright of the module.'/>" +
				"<output name=version desc='The version of the module.'/>" +
				"<output name=info desc='The info of the connector.'/>" +
				"<output name=date desc='The creation date of the module.'/>" +
				"<output name=keywords desc='Keywords that describe the utility of the connector.'/>" +
				"</rsb:info>");
	}
	
	
	
	@Override
	public void exec(RSBContext rsbContext) 
	{
		connectorFilter = rsbContext.getInput("connector");		
		operationFilter = rsbContext.getInput("operation");
		
		String assemblyName = rsbContext.getInput("assembly");
		RSBUtils.getAsBool(rsbContext.getInput("listinfo"));
		
		ScriptContext context = ((ContextAdapter)rsbContext).getContext();
		
		try
		{
			// Only null selects the registry. An empty assembly name still goes to libPath below.
			if(assemblyName == null)
			{
				ExtensionRegistry registry = new ExtensionRegistry(); 
				registry.load(context);
				
				
				//special behavior for in case an operation was specified!
				if(!operationFilter.equals("*") && connectorFilter.equals("*"))
				{
					OperationInfo[] ops = registry.getOperations();
					
					for(int i = 0; i < ops.length; i++)
					{
						OperationInfo op = ops[i];
						// An operation matches by id, by class name, or by class name against the
						// filter with the package prefix added, so a short filter can select a
						// fully qualified class.
						if(PathUtil.matches(op.getId(), operationFilter) ||
						   PathUtil.matches(op.getClassName(), operationFilter) ||
						   PathUtil.matches(op.getClassName(), "belvomex." + operationFilter))
						{
							TypeEntry con = registry.getConnector(op.getPackageName());
							if(con != null)
							{
								outputConnector(rsbContext, con.getName(), new File(con.getPath()));
								// Only the first matching operation that has a registered
								// connector produces output. Matches without a connector are
								// passed over.
								break;
							}
						}
					}
				}
				else
				{
					TypeEntry[] cons = registry.getConnectors();
					Arrays.sort(cons, new NameComparator(this));
					
					for(int i = 0; i < cons.length; i++)
						outputConnector(rsbContext, cons[i].getName(), new File(cons[i].getPath()));
				}
			}
			else
			{
				// The "external" name still passes through the connector filter in
				// outputConnector, so with a filter other than "*" that does not match it, nothing
				// is emitted.
				outputConnector(rsbContext, "external", new File(ExtensionRegistry.libPath(context, assemblyName)));
			}
		}
		catch(IOException ex)
		{
			throw(new RSBException("rsbListConnectors", "The operation could not be completed: " + ex.getMessage()));
		}
	}
	
	
	
	/**
	 * A connector passes if its name matches the filter pattern, or equals the package prefix plus
	 * the filter, with or without an "ops" suffix, ignoring case. For example, filter "net"
	 * accepts a connector named prefix plus "netops".
	 */
	private void outputConnector(RSBContext rsbContext, String connectorName, File f) throws IOException
	{
		if(!PathUtil.matches(connectorName, connectorFilter) &&
			!connectorName.toLowerCase().equals("belvomex." + connectorFilter.toLowerCase()) &&
			!connectorName.toLowerCase().equals("belvomex." + connectorFilter.toLowerCase() + "ops"))
			return;
			
		// A connector named anonymous is never listed, even when the filter matches it.
		if(connectorName.equals("anonymous"))
			return;
		
		JarFile jarFile;
		Attributes attributes;
		jarFile = new JarFile(f.getAbsolutePath()); 
		
		Manifest mf;
		try
		{
			mf = jarFile.getManifest();
		}
		finally
		{
			// The manifest is obtained before the jar is closed, and its attributes are read
			// afterwards from the Manifest object.
			jarFile.close();
		}
		attributes = mf.getMainAttributes();
		
		rsbContext.clear("rsb");
		
		//output the fields that we would like to see in the output.
		rsbContext.setOutput("library", f.getName());
		rsbContext.setOutput("connector", connectorName);
		
		//attributes of the assembly
		rsbContext.setOutput("company", attributes.getValue("Company"));
		rsbContext.setOutput("configuration", attributes.getValue("Configuration"));
		
		rsbContext.setOutput("copyright", attributes.getValue("Copyright"));
		rsbContext.setOutput("description", attributes.getValue("Description"));
		rsbContext.setOutput("product", attributes.getValue("Product"));
		rsbContext.setOutput("title", attributes.getValue("Specification-Title"));
		rsbContext.setOutput("version", attributes.getValue("Implementation-Version"));
		
		String keywords = attributes.getValue("Keywords");
		
		// Keywords falls back to an empty string when the manifest lacks it, while the other
		// attributes are passed through as returned.
		if(keywords == null)
			keywords = "";
			
		rsbContext.setOutput("keywords", keywords);
		
		// Each connector becomes one item titled "Module:" plus its name.
		rsbContext.pushItem("Module:" + connectorName, "");
	}
}
