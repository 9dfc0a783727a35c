/*
 * Lists profile attributes together with the connectors and operations that read them. exec first
 * copies every attribute of the "_profile" item into the sorted entries map. It then calls
 * rsbListOperations with listsource set, and each item that call produces comes back through
 * fireItem. fireItem attaches the item's connector and short name to each source path, creating
 * states in missing for paths not in the profile. With source=missing only those paths are output,
 * otherwise only profile attributes are, one item each in name order.
 */
package belvomex.rsbops;

import GalteDex.AttributeBag;
import GalteDex.ContextAdapter;
import GalteDex.PathUtil;
import GalteDex.ScriptContext;

import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import belvomex.RSBCallback;
import belvomex.RSBContext;
import belvomex.RSBItem;
import belvomex.RSBOperation;

public class GetProfile implements RSBCallback, RSBOperation
{
	/**
	 * Keyed by attribute name. TreeMap keeps the output sorted by name.
	 */
	SortedMap entries = new TreeMap();
	/**
	 * Holds source paths that operations name but that are absent from the profile. Their states
	 * get no value here.
	 */
	SortedMap missing = new TreeMap();
	
	
	public String info() 
	{
		return ("<rsb:info desc='Shows the attributes held in the profile.'>" +
        		"<ns prefix='rsb' name='http://www.belvomex.com/ns?RsbOps/v2/'/>" +
        		"<input name=mask desc='The pattern to use to filter profile attributes.' default='*'/>" +
        		"<input name=source desc='The profile to be listed.' values='set, missing' default='set'/>" +
        		"<output name=name desc='The name of the profile attribute.'/>" +
        		"<output name=value desc='The current value of the profile attribute.'/>" +
        		"<output name=connector# desc='The connectors that use this profile entry.'/>" +
        		"<output name=operation# desc='The operations that use this profile entry.'/>" +
        		"</rsb:info>");
	}
	
	

	@Override
	public void exec(RSBContext rsbContext) 
	{
		ScriptContext context = ((ContextAdapter)rsbContext).getContext();
		String mask = rsbContext.getInput("mask");
		String source = rsbContext.getInput("source");
		
		Vector names;
		
		AttributeBag ps = context.lookupItem("_profile");
		names = ps.findAllValues("*");
		for(int i = 0; i < names.size(); i++)
		{
			ProfileState state = new ProfileState(this);
			
			String name = (String) names.get(i);
			state.name = name;
			state.value = ps.getValue(name);
			
			entries.put(name, state);
		}
		
		//SCAN THE OPERATIONS FOR SOURCE
		rsbContext.call("rsbListOperations?listsource=true", null, this, null);
		
		// The comparison is exact, so for example "Missing" falls through to listing the set
		// attributes.
		if(source.equals("missing"))
			entries = new TreeMap(missing);
			
		//CREATE THE OUTPUT
		for(Iterator it = entries.values().iterator(); it.hasNext();)
		{
			ProfileState state = (ProfileState)it.next();
			// The mask is applied only at output time, so both maps hold every name.
			if(PathUtil.matches(state.name, mask))
			{
				rsbContext.setOutput("name", state.name);
				rsbContext.setOutput("value", state.value);
				
				// Each connector and operation is appended under the repeating "#" names of the
				// same item.
				for(int i = 0; i < state.connectors.size(); i++)
					rsbContext.setOutput("connector#", (String)state.connectors.get(i));
					
				for(int i = 0; i < state.operations.size(); i++)
					rsbContext.setOutput("operation#", (String)state.operations.get(i));
				
				rsbContext.pushItem();
			}
		}
	}
	
	

	@Override
	public void fireItem(RSBItem item)
	{
		ProfileState state;
		
		String source = item.getAttr("rsb:source");
		if(source != null)
		{
			// One rsb:source value can name several paths, and each is recorded separately.
			Vector paths = PathUtil.split(source, null);
			for(int i = 0; i < paths.size(); i++)
			{
				// Entries is checked before missing, and an existing state is reused, so one
				// attribute collects the connectors of every operation that reads it.
				if( (state = (ProfileState)entries.get(paths.get(i))) != null ||
					(state = (ProfileState)missing.get(paths.get(i))) != null )
				{
					//DUPLICATES!!!
				}
				else
				{
					state = new ProfileState(this);
					missing.put(paths.get(i), state);
				}
				
				state.name = (String)paths.get(i);
				state.connectors.add(item.getAttr("rsb:connector"));
				state.operations.add(item.getAttr("rsb:shortname"));
			}
		}
	}
}
