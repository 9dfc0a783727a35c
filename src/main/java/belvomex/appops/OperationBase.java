/*
 * Shared helper that records a message in an operation's warning# output.
 */
package belvomex.appops;

import belvomex.RSBContext;

public class OperationBase {
  public void setWarning(RSBContext context, String message) {
    context.setOutput("warning#", message);
  }
}
