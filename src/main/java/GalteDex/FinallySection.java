/*
 * Runs the children of an rsb:finally node in document order, after checking at build time that
 * the node sits under a call, try, render or script parent.
 */
package GalteDex;

import java.util.Enumeration;

public class FinallySection implements ScriptCommand {

    private ScriptNode node;

    public FinallySection(ScriptNode anode) {
        this.node = anode;

		// A parent is required, and any other parent local name raises a syntax error that names
		// that parent.
		NodeAssert.notNull(this.node.getParent());
        if ((this.node.getParent().getLocalName().equals("call"))
			|| (this.node.getParent().getLocalName().equals("try"))
            || (this.node.getParent().getLocalName().equals("render"))
			|| (this.node.getParent().getLocalName().equals("script"))) {

        } else {
            throw new ScriptSyntaxException("rsb:finally", "rsb:finally is not allowed as a child of " + this.node.getParent().getName() + ".", this.node);
        }
    }

    public void run(ScriptContext context) {
        // Pending output is flushed and the context level is set to this node's level before any
        // child runs.
        context.flushHandler();
        context.setLevel(node.level);
        Enumeration renum = this.node.getChildren().elements();
        while(renum.hasMoreElements()) {
            ScriptNode child = (ScriptNode)renum.nextElement();
			ScriptCommand command = (ScriptCommand) child.command;
            if (command != null) command.run(context);
        }
    }

    public String text() {
        // Contributes no text, whatever children the node has.
        return "";
    }
}
