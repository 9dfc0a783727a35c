/*
 * Runs the body children of an rsb:try node, sends a failure to its catch handlers in order, and
 * runs its finally section afterwards. addChild takes CatchHandler and FinallySection children out
 * of the node's child list, so run and text see only body commands. An RSBException is passed on
 * as it is, while any other Exception is wrapped as a "system" RSBException; if no handler reports
 * it caught, it is rethrown.
 */
package GalteDex;

import java.util.Enumeration;
import java.util.Vector;

import belvomex.RSBException;

public class TrySection implements ScriptCommand, CommandContainer {

    private ScriptNode node;
    /**
     * CatchHandler commands in the order addChild received them; that order decides which handler
     * gets the first chance.
     */
    private Vector catchers;

    /**
     * Holds at most one section; addChild rejects a second.
     */
    private FinallySection finallySection = null;

    public TrySection(ScriptNode anode) {
        this.node = anode;

        this.catchers = new Vector();

        if (this.node.attributes != null && this.node.attributes.size() != 0) {
            throw new ScriptSyntaxException("rsb:try", "rsb:try should not have any attributes.", this.node);
        }
    }

    public void run(ScriptContext context) {
        context.flushHandler();
        context.setLevel(node.level);
        try {
            Enumeration renum = this.node.getChildren().elements();
            while(renum.hasMoreElements()) {
                ScriptNode child = (ScriptNode)renum.nextElement();
                ScriptCommand command = (ScriptCommand) child.command;
                if (command != null) command.run(context);
            }
        } catch (RSBException e) {
            // Returning from a catch block still runs the finally block; the finally section also
            // runs after normal completion and when handleFailure rethrows.
            handleFailure(e, context);
            return;
        } catch (Exception e) {
            // Other exceptions are wrapped with a message from ConnectionException.describe, so
            // handlers only ever receive an RSBException; an Error is caught by neither block and
            // only triggers the finally section.
            handleFailure(new RSBException("system", ConnectionException.describe(e)), context);
            return;
        } finally {
            if (this.finallySection != null) {
                this.finallySection.run(context);
            }

        }
    }
    /**
     * Pass the exception to each catch handler until one of them handles it;
     * rethrow it otherwise.
     * @param e
     * @param ctx
     */
    private void handleFailure(RSBException e, ScriptContext ctx) {
        boolean errorHandled = false;
        // Each handler receives the exception and runs; the first whose isCaught is true ends the
        // loop, so later handlers never run. With no handlers, errorHandled stays false and the
        // exception is rethrown.
        for(int i = 0; i < this.catchers.size(); i++) {
            CatchHandler h = (CatchHandler)this.catchers.elementAt(i);
            h.setException(e);
            h.run(ctx);
            errorHandled = h.isCaught();
            if (errorHandled) break;
        }
        if (!errorHandled)
            // no one handled the error properly.
            // rethrow the custom exception
            throw e;
    }

    public void addChild(ScriptNode child) {
        if (child.command instanceof CatchHandler) {
            // Removing the child keeps run and text from treating the handler as a body command.
            this.node.removeChild(child);
            this.catchers.addElement(child.command);
        } else
        if (child.command instanceof FinallySection) {
            if (this.finallySection != null) {
                throw new ScriptSyntaxException("rsb:finally", "rsb:finally can not be repeated within a rsb:try section.", this.node);
            }
            this.finallySection = (FinallySection)child.command;
            this.node.removeChild(child);
        }
    }
    /**
     * Only body children contribute text; the catch and finally children removed by addChild add
     * nothing.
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
