/*
 * Mutable fields describing one parsed node, all starting unset; the last four hold parsed
 * attribute-name details.
 */
package GalteDex;

class ParseState
{
  int position = -1;
  String name = null;
  String value = null;
  boolean isEnd = false;
  String prefix = null;
  String uri = null;
  boolean hasAttributes = false;
  boolean isEmptyElement = false;
  // attribute names (PathUtil.parseAttribute)
  boolean wildcard = false;
  boolean indexed = false;
  boolean byNamespace = false;
  int index = 0;
}
