/*
 * Raises a script error on demand. The constructor reads code, message and details attributes,
 * requires code and fills a missing message or details with empty expressions; run evaluates all
 * three in the current scope and throws a ScriptException carrying the details.
 */
package GalteDex;

import java.util.Enumeration;

public class ThrowElement implements ScriptElement
{
  private ValueExpression codeAttribute;
  private ValueExpression detailsAttribute;
  private ValueExpression messageAttribute;
  private TagElement sourceElement;

  public ThrowElement(TagElement element)
  {
    this.sourceElement = element;

    // Throw element can be anywhere.

    int count = 0;
    Enumeration attrs = this.sourceElement.attributes.elements();
    while (attrs.hasMoreElements())
    {
      TagAttribute attr = (TagAttribute)attrs.nextElement();
      String k = attr.getName();
      String v = attr.getValue();

      if (k.equals("code"))
      {
        this.codeAttribute = new ValueExpression(v, this.sourceElement);
      }
      else if (k.startsWith("desc") || k.startsWith("mes"))
      {
        this.messageAttribute = new ValueExpression(v, this.sourceElement);
      }
      else if (k.startsWith("details"))
      {
        this.detailsAttribute = new ValueExpression(v, this.sourceElement);
      }
      else
        throw new ScriptException("rsb:throw", "Unknown attribute " + k + ".", this.sourceElement);

      count++;
    }

    if (this.codeAttribute == null)
      throw new ScriptException("rsb:throw", "Attribute code must be specified.", this.sourceElement);

    // These defaults let run evaluate all three without null checks, giving an empty message or
    // details.
    if (this.messageAttribute == null)
      this.messageAttribute = new ValueExpression("", this.sourceElement);

    if (this.detailsAttribute == null)
      this.detailsAttribute = new ValueExpression("", this.sourceElement);
  }

  public void run(ScriptContext scope)
  {
    scope.flushHandler();
    scope.setLevel(this.sourceElement.line);

    ScriptException e = new ScriptException(
      this.codeAttribute.evaluate(scope),
      this.messageAttribute.evaluate(scope),
      this.sourceElement);
    
    e.setDetails(this.detailsAttribute.evaluate(scope));

    throw e;
  }

  public String getName()
  {
    return "";
  }
}
