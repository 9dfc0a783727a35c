/*
 * Lists formatters with their usage information. exec fills an ExtensionRegistry from either the
 * full registry or one named jar. For each requested kind (attribute, item and feed, all three in
 * that order for "all") it passes the registry's list to outputFormatters. outputFormatters
 * instantiates each class once, parses its info into an InfoDocument, and pushes one item with
 * name, alias, description, group, inputs, outputs, library and module. loadFormatterInfo picks
 * the interface to call from the formatter's kind code.
 */
package belvomex.rsbops;

import GalteDex.ComponentLoader;
import GalteDex.ContextAdapter;
import rsbserver.InfoDocument;
import rsbserver.InputParam;
import GalteDex.ScriptContext;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBFeedFormatter;
import belvomex.RSBFormatter;
import belvomex.RSBItemFormatter;
import belvomex.RSBOperation;

public class ListFormatters implements RSBOperation
{
	public String info()
	{
		return ("<rsb:info desc='Lists the formatters, and their usage information if available.'>" +
				"<ns prefix='rsb' name='http://www.belvomex.com/ns?RsbOps/v2/'/>" +
				"<input name=assembly desc='The name of the assembly to probe for formatters.'/>" +
				"<input name=mask desc='The pattern to use to list formatters.' default='*'/>" +
				"<input name=type desc='The type of formatters to list.' values='attribute, item, feed, all' default='all'/>" +
				"<output name=rsb:name desc='The name of the formatter.'/>" +
				"<output name=rsb:shortname desc='An alias for the formatter if available.'/>" +
				"<output name=rsb:type desc='The type of the formatter.'/>" +
				"<output name=rsb:description desc='Brief description of what the formatter does.'/>" +
				"<output name=rsb:output desc='The output of the formatter.'/>" +
				"<output name=rsb:module desc='The module name of the formatter.'/>" +
				"<output name=rsb:library desc='The library that contains the formatter.'/>" +
				"<output name=rsb:input_name# desc='The name of the input parameter.'/>" +
				"<output name=rsb:input_desc# desc='A short description of the input parameter.'/>" +
				"<output name=rsb:input_required# desc='Whether the input parameter is required or not.'/>" +
				"</rsb:info>");				
	}



	/**
	 * Set by exec from the type input. It is compared exactly, so a value other than all,
	 * attribute, item or feed lists nothing.
	 */
	private String type;

	public void exec(RSBContext rsbContext)
	{
		ScriptContext context = ((ContextAdapter)rsbContext).getContext();
		OperationInfo[] infos;
		rsbContext.getInput("mask");
		String assemblyName = rsbContext.getInput("assembly");
		type = rsbContext.getInput("type");

		ExtensionRegistry registry = new ExtensionRegistry();

		// A null or empty assembly loads the full registry; otherwise only the named jar is
		// registered.
		if(assemblyName == null || assemblyName.length() == 0)
		{
			registry.load(context);
		}
		else
		{
			registry.registerJar(context, new File(ExtensionRegistry.libPath(context, assemblyName)));
		}

		if(type.equals("all") || type.equals("attribute"))
		{
			infos = registry.getFormatters();
			outputFormatters(rsbContext, infos);
		}

		if(type.equals("all") || type.equals("item"))
		{
			infos = registry.getItemFormatters();
			outputFormatters(rsbContext, infos);
		}

		if(type.equals("all") || type.equals("feed"))
		{
			infos = registry.getFeedFormatters();
			outputFormatters(rsbContext, infos);
		}
	}

	private void outputFormatters(RSBContext rsbContext, OperationInfo[] infos)
	{
		// The table is new for each call, so duplicate class names are skipped within one kind,
		// but a class registered under two kinds is listed under each.
		Hashtable keys = new Hashtable();

		for(int i = 0; i < infos.length; i++)
		{
			String name = infos[i].getClassName();
			if(!keys.containsKey(name))
			{
				keys.put(name, "");
			}
			else
			{
				continue;
			}

			String infoXml = loadFormatterInfo(infos[i]);

			InfoDocument doc = new InfoDocument(infos[i].getClassName());
			doc.parse(infoXml);

			rsbContext.setOutput("rsb:name", name);
			rsbContext.setOutput("rsb:shortname", infos[i].getId());
			rsbContext.setOutput("rsb:description", doc.getDescription());
			rsbContext.setOutput("rsb:usage", doc.usage);

			// Only the first group of the info document is output.
			if(doc.groups().size() > 0)
				rsbContext.setOutput("rsb:group", (String)doc.groups().elementAt(0));

			rsbContext.setOutput("rsb:type", infos[i].getKindName());

			//inputs
			Vector temp = doc.inputs();
			for(int j = 0; j < temp.size(); j++)
			{
				InputParam param = (InputParam)temp.elementAt(j);

				// The index j keeps the three input lists parallel, so the name, description and
				// required flag of input j share one position.
				rsbContext.setOutput("rsb:input_name", param.name, j);
				rsbContext.setOutput("rsb:input_desc", param.description, j);
				rsbContext.setOutput("rsb:input_required", param.required + "", j);
			}

			//outputs
			temp = doc.outputs();
			for(int j = 0; j < temp.size(); j++)
				rsbContext.setOutput("rsb:output", ((InputParam)temp.elementAt(j)).description, j);

			rsbContext.setOutput("rsb:library", infos[i].getLibrary());
			rsbContext.setOutput("rsb:module", infos[i].getPackageName());

			// The item title is the usage text when there is one, otherwise "Formatter " plus the
			// class name.
			if(doc.usage.length() > 0)
				rsbContext.pushItem(doc.usage, null);
			else
				rsbContext.pushItem("Formatter " + name, null);
		}
	}


	/**
	 * Kind codes 2, 3 and 4 select RSBFormatter, RSBItemFormatter and RSBFeedFormatter. Any other
	 * code leaves the switch and reaches the final throw, which sits outside the try and so keeps
	 * its own message. Load or info() failures are reported as could not load.
	 */
	private String loadFormatterInfo(OperationInfo info)
	{
		try
		{
			Object obj = ComponentLoader.newInstance( info.getType() );

			switch(info.getKind())
			{
				case 2:
					return(((RSBFormatter)obj).info());

				case 3:
					return(((RSBItemFormatter)obj).info());

				case 4:
					return(((RSBFeedFormatter)obj).info());

				default:
					break;
			}
		}
		catch(Throwable ex)
		{
			throw(new RSBException("rsb:getinfo", "Could not load operation " + info.getClassName()));
		}
		throw(new RSBException("rsb:getinfo", "Invalid formatter type"));
	}
}
