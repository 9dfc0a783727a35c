/*
 * Exposes torelativepath under another formatter name without adding behavior.
 */
package belvomex.formatters;

import belvomex.RSBFormatter;

public class pathmakerelative extends torelativepath implements RSBFormatter

{
}
