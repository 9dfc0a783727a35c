/*
 * Runs the body of a catch element when a script error matches its code pattern. The caller first
 * hands over the error through setException, which also clears caught; run then compares the error
 * code with the evaluated pattern, and on a match exposes the error through an internal _error bag
 * pushed as the current scope, runs each child handler, and empties the bag again. isCaught tells
 * the caller whether this handler took the error.
 */
package GalteDex;

import java.util.Enumeration;

import belvomex.RSBException;

public class CatchHandler implements ScriptElement
{
  private AttributeBag errorHolder;
  private String errorName = null;
  private RSBException exception;
  private boolean caught;
  private ValueExpression codeMatch;
  private String codeValue;
  private TagElement element;
  
  public CatchHandler(TagElement element)
  {
    this.element = element;
    this.caught = false;

    ElementValidator.validateParent(this.element.getParent());
    // Only call, try, render or script parents are allowed.
    if (!this.element.getParent().getName().equals("call") && 
      !this.element.getParent().getName().equals("try") &&
      !this.element.getParent().getName().equals("render") &&
      !this.element.getParent().getName().equals("script"))
      throw new ScriptException("rsb:catch", "rsb:catch is not allowed as a child of " + 
        this.element.getParent().describe() + ".", this.element);

    // Catch element.
    int count = 0;

    // Without a code attribute the pattern defaults to "*".
    this.codeMatch = new ValueExpression("*", this.element);

    Enumeration attrs = this.element.attributes.elements();
    while (attrs.hasMoreElements())
    {
      TagAttribute attr = (TagAttribute)attrs.nextElement();
      String k = attr.getName();
      String v = attr.getValue();

      if (k.equals("code"))
      {
        this.codeMatch = new ValueExpression(v, this.element);
      }
      else
        throw new ScriptException("rsb:catch", "Unknown attribute " + k + ".", this.element);

      count++;
    }
  }

  public boolean isCaught()
  {
    return this.caught;
  }

  public void run(ScriptContext scope)
  {
    scope.flushHandler();
    scope.setLevel(this.element.line);

    // With no pending exception the handler does nothing.
    if (this.exception == null)
      return;

    // Does this catch element capture the current exception?
    if (this.codeMatch.isDynamic() || this.codeValue == null)
      this.codeValue = this.codeMatch.evaluate(scope);

    // codeValue, cached after the first evaluation unless the pattern is dynamic, is matched
    // against the error's code.
    if (PathUtil.matchesCode(this.exception.getCode(), this.codeValue))
    {
      this.caught = true;
      String desc = this.exception.getMessage();
      // When the error has no message, a description built from the exception is used instead.
      if (desc == null)
        desc = PathUtil.describeError(this.exception);

      // Expose the error details to the catch body through an internal
      // _error scope that wraps the current input.
      AttributeBag previousRecordBag = scope.peekInput();

      // The internal bag and its unique name are created on the first match and reused on later
      // runs.
      if (this.errorHolder == null || this.errorName == null)
      {
        this.errorName = scope.uniqueName("_error");
        this.errorHolder = scope.getOrCreateInternal(this.errorName);
      }

      this.errorHolder.assign("_description", desc);
      this.errorHolder.assign("_message", desc);
      this.errorHolder.assign("_code", this.exception.getCode());
      this.errorHolder.assign("_details", this.exception.getDetails());
      // Attaching the previous input as a child lets the catch body still read the original record
      // alongside the error fields.
      this.errorHolder.addChild(previousRecordBag);

      scope.pushScope(this.errorHolder);

      try
      {
        Enumeration children = this.element.getChildren().elements();
        while (children.hasMoreElements())
        {
          TagElement e = (TagElement)children.nextElement();
          ScriptElement h = (ScriptElement)e.handler;

          if (h != null)
            h.run(scope);
        }
      }

      finally
      {
        // Runs even when a child throws: the pushed bag is popped and its attributes and children
        // cleared, so the next run starts from an empty bag.
        scope.popInput();
        this.errorHolder.removeAttribute(null);
        this.errorHolder.clearChildren();
      }
    }
  }

  public String getName()
  {
    return "";
  }

  /**
   * Must be called before run; it resets caught so a handler reused for another error starts
   * unmatched.
   */
  public void setException(RSBException ex)
  {
    this.caught = false;
    this.exception = ex;
  }
}
