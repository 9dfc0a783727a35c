/*
 * Runs the children of an rsb:last node, which must sit directly under a node whose command is a
 * CallSection or EnumSection and must carry no attributes.
 */
package GalteDex;

import java.util.Enumeration;

public class LastSection implements ScriptCommand {

    private ScriptNode node;

    public LastSection(ScriptNode anode) {
        this.node = anode;

		NodeAssert.notNull(this.node.getParent());
        // The check reads the parent's command object, so that command must already be built when
        // this constructor runs; a parent with a null command fails the check.
        if ((!(this.node.getParent().command instanceof CallSection))
			&& (!(this.node.getParent().command instanceof EnumSection))) {
            throw new ScriptSyntaxException("rsb:last", "rsb:last can only be within rsb:call or rsb:enum.", this.node);
        }

        // A null attribute list is accepted the same as an empty one.
        if (anode.attributes != null && anode.attributes.size() != 0) {
			throw new ScriptSyntaxException("rsb:last", "rsb:last should not have any attributes.", this.node);
        }
    }

    public void run(ScriptContext context) {
        context.flushHandler();
        context.setLevel(node.level);
        Enumeration renum = this.node.getChildren().elements();
        while(renum.hasMoreElements()) {
            ScriptNode child = (ScriptNode)renum.nextElement();
			ScriptCommand command = (ScriptCommand) child.command;
            if (command != null) command.run(context);
        }
    }

    /**
     * Concatenates, in child order, the text of each child that has a command; children without
     * one add nothing, and a node with no children gives an empty string.
     */
    public String text() {
        String outtext = "";
        Enumeration renum = this.node.getChildren().elements();
        while(renum.hasMoreElements()) {
            ScriptNode child = (ScriptNode)renum.nextElement();
            ScriptCommand command = (ScriptCommand) child.command;
            if (command != null) outtext += command.text();
        }
        return outtext;
    }
}
