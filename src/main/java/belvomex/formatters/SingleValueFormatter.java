/*
 * Base for formatters that take exactly one attribute value: format checks the array length and
 * hands the single value, which may be null, to the subclass's evaluate.
 */
package belvomex.formatters;

import GalteDex.TextUtil;

import belvomex.RSBException;

public abstract class SingleValueFormatter {

	public abstract String evaluate(String value, String[] args);

	public String format(String[] value, String[] args )
	{
		try
		{
			if( value.length > 1 ) {
				throw new RSBException(TextUtil.classNameOf(this), "This formatter accepts only single valued attributes."); 
			} else if( value.length < 1) {
				throw new RSBException(TextUtil.classNameOf(this), "Attribute value is required."); 
			} else {
				return evaluate(value[0], args);
			}
		}
		catch(Exception e )
		{
			// Every exception, including the two thrown just above and any from evaluate, is
			// rewrapped with the class name and its message.
			throw new RSBException( TextUtil.classNameOf(this), TextUtil.messageOf(e)); 
		}
	}
}
