/*
 * Imports a script library for later calls. The constructor accepts lib, prefix and ns attributes
 * in any letter case, requires lib, and requires ns whenever prefix is given; run evaluates them
 * in the current scope, resolves the library path and passes a missing ns or prefix as null to the
 * call engine's importLibrary.
 */
package GalteDex;

import java.util.Enumeration;

class ImportOperation implements ScriptElement
{
  private ValueExpression libAttribute;
  protected TagElement sourceElement;
  private ValueExpression namespaceAttribute;
  private ValueExpression prefixAttribute;
  
  public ImportOperation(TagElement element)
  {
    this.sourceElement = element;

    ElementValidator.validateParent(this.sourceElement.getParent());

    int count = 0;
    Enumeration attrs = this.sourceElement.attributes.elements();
    while (attrs.hasMoreElements())
    {
      TagAttribute attr = (TagAttribute)attrs.nextElement();
      String k = attr.getName();
      String v = attr.getValue();

      // Attribute names are compared case-insensitively, so LIB and Lib both set the library.
      if (k.equalsIgnoreCase("lib"))
      {
        this.libAttribute = new ValueExpression(v, this.sourceElement);
      }
      else if (k.equalsIgnoreCase("prefix"))
      {
        this.prefixAttribute = new ValueExpression(v, this.sourceElement);
      }
      else if (k.equalsIgnoreCase("ns"))
      {
        this.namespaceAttribute = new ValueExpression(v, this.sourceElement);
      }
      else
        throw new ScriptException("rsb:import", "Unknown attribute " + k + ".", this.sourceElement);

      count++;
    }

    if (this.libAttribute == null)
      throw new ScriptException("rsb:import", "Attribute 'lib' must be specified for rsb:import.", this.sourceElement);

    // ns without prefix is allowed; only prefix without ns is rejected.
    if (this.prefixAttribute != null && this.namespaceAttribute == null)
      throw new ScriptException("rsb:import", "Attribute 'ns' must be specified with the 'prefix' attribute in rsb:import.", this.sourceElement);
  }

  public void run(ScriptContext scope)
  {
    scope.getCallEngine().importLibrary(
      PathUtil.resolvePath(scope, this.libAttribute.evaluate(scope)),
      this.namespaceAttribute != null ? this.namespaceAttribute.evaluate(scope) : null,
      this.prefixAttribute != null ? this.prefixAttribute.evaluate(scope) : null);
  }

  public String getName()
  {
    // Returns the unevaluated lib text as written in the script.
    return this.libAttribute.getRaw();
  }
}
