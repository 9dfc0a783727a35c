/*
 * Produces the usage description of an operation as a feed of its attributes, filtered by
 * attribute type and name mask. The description is taken from the first source that applies. The
 * first is a non-empty info_xml input, parsed directly. Next is the info() text of an operation
 * class found through an ExtensionRegistry, built either from one named jar or from the full
 * registry. Last is a script file read through the fileRead feed and loaded by ScriptLoader. In
 * each branch the InfoDocument gets the type and mask before it is written to the script context.
 */
package belvomex.rsbops;

import GalteDex.ComponentLoader;
import GalteDex.ContextAdapter;
import rsbserver.InfoDocument;
import GalteDex.ScriptContext;
import rsbserver.ScriptLoader;

import java.io.File;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBOperation;

/*
 * This operation will use the Info interface to communicate information
 * about the script's inputs, outputs, namespace definition-set, and attributes
 * that are expected by each of the operations within the script.
 */
public class GetInfo implements RSBOperation
{
	public String info() 
	{
		return ("<rsb:info desc='Gets the usage information for an operation.' treatas='list'>" +
				"<ns prefix='info' name='http://www.belvomex.com/ns?RsbOps/v2/'/>" +
				"<input name=name desc='Name of the operation.' required='true'/>" +
				"<input name=info_xml desc='If info_xml is specified the operation simply generates a feed out of it.' default='' style='multi-line'/>" +
				"<input name=type desc='The type of attributes to list.' default=all value='all, input, output, namespace'/>" +
				"<input name=mask desc='List only the attributes whose name matches to the specified mask.' default='*'/>" +
				"<input name=assembly desc='The name of the assembly to probe for the specified operation.'/>" +
				"<output name=name desc='The name of the input or output attribute.'/>" +
				"<output name=type desc='The type of the attribute - input or output.'/>" +
				"<output name=description desc='Brief text describing the attribute.'/>" +
				"<output name=source desc='An optional profile element from which the input value may be read.'/>" +
				"<output name=req desc='If the attribute is required or not - only for input attributes.'/>" +
				"<output name=def desc='The default for an input attribute if specified.'/>" +
				"</rsb:info>");
	}
	
	
		
	@Override
	public void exec(RSBContext rsbContext) 
	{
		ScriptContext context = ((ContextAdapter)rsbContext).getContext();
		InfoDocument doc = null;
		// Type stays ALL unless the input equals input, output or namespace, ignoring case; "all"
		// or any unknown word lists every kind.
		int type = InfoDocument.ALL;
		
		String name = rsbContext.getInput("name");
		String typeInput = rsbContext.getInput("type");
		String assembly = rsbContext.getInput("assembly");
		// Name is remapped and lowercased further down, so the unmodified value is kept for the
		// document title, the script path and the error messages.
		String original_name = name;
		
		String infoXml = rsbContext.getInput("info_xml");
		
		if(typeInput.toLowerCase().equals("input"))
			type = InfoDocument.INPUT;
		else if(typeInput.toLowerCase().equals("output"))
			type = InfoDocument.OUTPUT;
		else if(typeInput.toLowerCase().equals("namespace"))
			type = InfoDocument.NAMESPACE;
		
		
		// A non-empty info_xml skips every lookup, and the document is labelled with the requested
		// name.
		if(infoXml != null && infoXml.length() != 0)
		{
			doc = new InfoDocument(original_name);
			doc.setType(type);
			doc.setMask(rsbContext.getInput("mask"));
			doc.parse(infoXml);
			
			doc.writeTo(context);
		}
		else
		{
			OperationInfo info = null;
			if(assembly != null && assembly.length() != 0)
			{
				ExtensionRegistry registry = new ExtensionRegistry();
				registry.registerJar(context, new File(ExtensionRegistry.libPath(context, assembly)));
				// With an assembly, only that jar is registered, and the lowercased name is looked
				// up as given, without the name mapping or prefixed lookup used below.
				info = registry.getOperation(name.toLowerCase());
			}
			else
			{
				ExtensionRegistry registry = new ExtensionRegistry();
				registry.load(context);
				
				// The name is replaced by its NameMapper entry if there is one and then
				// lowercased. The package-prefixed id is tried first and the bare id second.
				String newName = NameMapper.toOpsName(name);
				if(newName != null) name = newName;
				name = name.toLowerCase();
				
				info = registry.getOperation("belvomex." + name);
				if(info == null) info = registry.getOperation(name);
			}
			
			// With no registered match, the original name is treated as a script path and resolved
			// through mapPath.
			if(info == null) //try loading the scripting specific operation
			{
				try
				{
					RSBItem item = rsbContext.createItem();
					item.setAttr("file", rsbContext.mapPath(original_name));
					
					RSBItem[] file_items = rsbContext.getFeed("fileRead", item);
					if(file_items != null && file_items.length > 0 && file_items[0].getAttr("data") != null)
					{
						ScriptLoader loader = new ScriptLoader(null);
						loader.load(null, rsbContext.mapPath(original_name), file_items[0].getAttr("data"), null, null);
						
						// A script that yields no operation ends the call without writing any
						// output.
						if(loader.operation == null)
							return;
							
						doc = loader.operation.getInfo();
						if(doc == null)
							throw(new RSBException("rsb:getinfo", "Operation " + name + " which is an RSBScript operation does not define info."));
						
						doc.setType(type);
						doc.setMask(rsbContext.getInput("mask"));
						doc.writeTo(context);
					}
					else
						throw(new RSBException("rsbGetInfo", "File not found: " + original_name));
				}
				catch(Throwable ex)
				{
					throw(new RSBException("rsb:getinfo", "Operation " + original_name + " was not found or it does not define Info."));
				}
				
				// Returning here keeps the registry-based code below from running with a null
				// info.
				return;
			}
			
			doc = new InfoDocument(original_name);
			doc.setType(type);
			doc.setMask(rsbContext.getInput("mask"));
			doc.parse(loadOperationInfo(info));
			
			doc.writeTo(context);
		}
	}
	
	
	
	/**
	 * Creates a fresh instance of the operation's type through ComponentLoader only to read its
	 * info() text. Any loading, construction or info() failure is reported as an RSBException
	 * naming the class.
	 */
	private String loadOperationInfo(OperationInfo info)
	{
		try
		{
			RSBOperation operation = (RSBOperation)ComponentLoader.newInstance( info.getType() );
			
			return(new String(operation.info().getBytes("UTF-8"), "UTF-8"));
		}
		catch(Throwable ex)
		{
			throw(new RSBException("rsb:getinfo", "Could not load operation " + info.getClassName()));
		}
	}
}
