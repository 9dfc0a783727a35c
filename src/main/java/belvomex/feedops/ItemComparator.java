/*
 * Orders feed items by a list of attributes, each with its own direction and value type, for use
 * with Java's sorting methods. compare delegates to compareItems, which walks the attributes in
 * order and stops at the first one that differs. Null items and missing attributes sort before
 * present ones. Values that fail to parse as a number or date sort before values that parse.
 */
package belvomex.feedops;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import GalteDex.DateTimeValue;

import belvomex.RSBException;
import belvomex.RSBItem;

public class ItemComparator implements Comparator
{
	/**
	 * Parallel arrays with the same index: attribute name, sort direction and type code (1 date, 2
	 * string, 3 case-insensitive string, 4 number). ascending and types must be at least as long
	 * as attrNames.
	 */
	private String [] attrNames;
	private boolean [] ascending;
	private int [] types;

	public ItemComparator(String [] attrNames, boolean [] ascending, int [] types)
	{
		this.attrNames = attrNames;
		this.ascending = ascending;
		this.types     = types;
	}

	public int compare(Object item1, Object item2)
	{
		int retVal = 0;

		try
		{
			retVal = compareItems(item1, item2);
		}
		catch (RSBException rsbe)
		{
			// Any RSBException thrown while comparing is reported as -1, placing item1 first.
			retVal = -1;
		}

		return retVal;
	}

	private int compareItems(Object item1, Object item2)
	{
		int retVal = 0;

		if (item1 == null || item2 == null)
		{
			if (item1 == null && item2 == null)
			{
				retVal = 0; // match
			}
			else
			{
				retVal = item1 == null ? -1 : 1;
			}
		}
		else
		{
			for (int i=0; i<attrNames.length; i++)
			{
				String slot1 = ((RSBItem)item1).getAttr(attrNames[i]);
				String slot2 = ((RSBItem)item2).getAttr(attrNames[i]);

				if (slot1 == null || slot2 == null)
				{
					if (slot1 == null && slot2 == null)
					{
						retVal = 0;
					}
					else
					{
						retVal = slot1 == null ? -1 : 1;
					}
				}
				else
				{
					switch (types[i])
					{
						case 3 : // case-insensitive string
							slot1 = slot1.toLowerCase();
							slot2 = slot2.toLowerCase();
							// fall through
						case 2 : // string
							retVal = slot1.compareTo(slot2);
							break;

						case 4 : // number
						{
							Float float1 = parseFloatValue(slot1);
							Float float2 = parseFloatValue(slot2);

							if (float1 == null || float2 == null)
							{
								if (float1 == null && float2 == null)
								{
									retVal = 0;
								}
								else
								{
									retVal = float1 == null ? -1 : 1;
								}
							}
							else
							{
								retVal = float1.compareTo(float2);
							}
						}

						break;

						case 1 : // date/time
						{
							Date date1 = parseDate(slot1);
							Date date2 = parseDate(slot2);

							if (date1 == null || date2 == null)
							{
								if (date1 == null && date2 == null)
								{
									retVal = 0;
								}
								else
								{
									retVal = date1 == null ? -1 : 1;
								}
							}
							else
							{
								retVal = date1.compareTo(date2);
							}
						}
						break;

						default          : // other types leave the result unchanged
						break;
					}
				}

				// The direction also applies to the null results, so a descending key puts missing
				// values last: slot1 null gives -1, which flips to 1.
				if (!ascending[i])
				{
					retVal *= -1;
				}

				if (retVal != 0)
				{
					break;
				}
			}
		}

		return retVal;
	}

	private java.util.Date parseDate(String str)
	{
		java.util.Date date = null;

		try
		{
			// RSS and Atom dates in the forms DateTimeValue.parse takes, else the default locale's
			// default pattern. Values in any other format parse to null.
			try { return DateTimeValue.parse(str).toDate(); } catch (RSBException other) {}
			SimpleDateFormat sdf = new SimpleDateFormat();
			date = sdf.parse(str);
		}
		catch (Exception e)
		{
			date = null;
		}

		return date;
	}

	private Float parseFloatValue(String str)
	{
		Float floatValue;

		try
		{
			// Values compare as Float, so "10" against "9.5" gives 10 > 9.5, where a string
			// compare would put "10" first.
			floatValue = new Float(Float.parseFloat(str));
		}
		catch (Throwable t)
		{
			floatValue = null;
		}

		return floatValue;
	}
}
