/*
 * Formatter that returns "true" or "false" depending on whether the current request's user holds
 * the role named by the first argument. The attribute value must be single but is otherwise
 * ignored.
 */
package belvomex.formatters;

import GalteDex.RequestScope;
import GalteDex.SystemInfo;

import belvomex.RSBFormatter;

public class isuserinrole extends SingleValueFormatter implements RSBFormatter
{

	public isuserinrole() {
	}

	public String info() {
		return "<rsb:info title='[rss:attr | isuserinrole([role])]' desc='Checks to see if the current user is in the specified role.'>" +
		"<ns prefix=HTML             name=http://www.belvomex.com/formatters/html />" +
        "<input name='role' desc='The role to check.' required='true' />" +
		"<output desc='The string true/false if the user is in the specified role.'/>" +
		"</rsb:info>";
	}

	@Override
	public String evaluate(String value, String[] args) {
		SystemInfo info = RequestScope.current().getSystemInfo();
		// args[0] is required; with no arguments, the ArrayIndexOutOfBoundsException is caught in
		// format and rethrown as an RSBException.
		return info.isUserInRole(args[0]) ? "true" : "false";
	}	
}
