/*
 * Exposes toabsolutepath under another formatter name without adding behavior.
 */
package belvomex.formatters;

import belvomex.RSBFormatter;

public class pathtoabsolute extends toabsolutepath implements RSBFormatter
{
}
