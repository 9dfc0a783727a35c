/*
 * Lists the registered operations whose class name or id matches the mask and whose package
 * matches the connector filter. exec loads the full registry, skips class names it has already
 * seen, and hands each selected operation to outputOperation. outputOperation instantiates the
 * operation, parses its info, and pushes one item. Any listsource input adds the rsb:source
 * output, which GetProfile depends on when it calls this operation with listsource=true. listinfo
 * adds rsb:info from NameMapper.nameOf.
 */
package belvomex.rsbops;

import GalteDex.ComponentLoader;
import GalteDex.ContextAdapter;
import rsbserver.InfoDocument;
import GalteDex.PathUtil;
import GalteDex.ScriptContext;

import java.util.Hashtable;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;
import belvomex.RSBUtils;

public class ListOperations implements RSBOperation
{
	public String info()
	{
		return("<rsb:info desc='Lists the operations available to the engine or in the specified assembly.' treatas='list'>" +
				"<ns prefix='rsb' name='http://www.belvomex.com/ns?RsbOps/v2/'/>" +
				"<input name=mask desc='To select the operations listed based on name.' default='*' />" +
				"<input name=connector desc='To select the operations listed based on connector.' default='*' />" +
				"<input name=assembly desc='The name of the assembly to probe for operations.'/>" +
				"<input name=connector_info desc='The complete info of a connector.' style='multi-line'/>" +
				"<input name=listinfo desc='To optionally list the entire info of the operation.' default='false' value='false, true'/>" +
				"<output name=rsb:name desc='The name of the operation.'/>" +
				"<output name=rsb:description desc='Brief description of what the operation does.'/>" +
				"<output name=rsb:shortName desc='The alias of the operation.'/>" +
				"<output name=rsb:connector desc='The name of the connector.'/>" +
				"<output name=rsb:library desc='The library that contains this operation.'/>" +
				"<output name=rsb:info desc='Info of the operation.'/>" +
				"</rsb:info>");
	}



	public void exec(RSBContext rsbContext)
	{
		ScriptContext context = ((ContextAdapter)rsbContext).getContext();
		OperationInfo[] ops;
		String mask = rsbContext.getInput("mask");
		String connectorMask = rsbContext.getInput("connector");
		rsbContext.getInput("assembly");
		rsbContext.getInput("connector_info");
		// This is a presence test, so any value, even "false", turns on the source output; only a
		// missing input turns it off.
		boolean showSource = (rsbContext.getInput("listsource") != null);
		boolean showInfo = RSBUtils.getAsBool(rsbContext.getInput("listinfo"));
		
		// A class name is recorded before the filters are checked. Its first occurrence decides
		// the outcome, and later entries with the same class are skipped even if their id would
		// match.
		Hashtable keys = new Hashtable();
		ExtensionRegistry registry = new ExtensionRegistry();
			
		registry.load(context);
		ops = registry.getOperations();


		for(int i = 0; i < ops.length; i++)
		{
			//check for the existence of an operation in the hashtable
			String connector = ops[i].getPackageName();

			String key = ops[i].getClassName();
			if(!keys.containsKey(key))
				keys.put(key, "");
			else
				continue;

			// The connector passes if it matches the filter pattern, or equals the package prefix
			// plus the filter, with or without an "ops" suffix, ignoring case.
			if((PathUtil.matches(ops[i].getClassName(), mask) || PathUtil.matches(ops[i].getId(), mask)) &&
				(PathUtil.matches(connector, connectorMask) || connector.toLowerCase().equals("belvomex." + connectorMask.toLowerCase()) || connector.toLowerCase().equals("belvomex." + connectorMask.toLowerCase() + "ops")))
			{
				outputOperation(rsbContext, ops[i], showSource, showInfo);
			}
		}
	}


	private void outputOperation(RSBContext rsbContext, OperationInfo op, boolean listSource, boolean showInfo)
	{
		rsbContext.clear("rsb");

		RSBOperation operation = null;
		
		try
		{
			// A class that cannot be instantiated aborts the whole listing with cannot_instantiate
			// rather than being skipped.
			operation = (RSBOperation)ComponentLoader.newInstance(op.getType());
		}
		catch(Exception ex)
		{
			throw(new RSBException("cannot_instantiate", "Unable to instantiate " + op.getClassName()));
		}

		InfoDocument doc = new InfoDocument(op.getClassName());
		doc.parse(operation.info());

		rsbContext.setOutput("rsb:name", op.getClassName());
		rsbContext.setOutput("rsb:shortname", op.getId());
		rsbContext.setOutput("rsb:description", doc.getDescription());
		rsbContext.setOutput("rsb:connector", op.getPackageName());
		rsbContext.setOutput("rsb:library", op.getPackageName());

		if(showInfo)
			rsbContext.setOutput("rsb:info", NameMapper.nameOf(doc));

		if(listSource)
			rsbContext.setOutput("rsb:source", doc.source());

		// Each operation becomes one item titled "Operation: " plus its id, with its description
		// as the second argument.
		rsbContext.pushItem("Operation: " + op.getId(), doc.getDescription());
	}
}
