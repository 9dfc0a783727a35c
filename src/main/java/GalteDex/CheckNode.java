/*
 * Implements the rsb:check statement. The constructor reads the parsed node's attributes, and
 * check has two modes: with only 'attr' it defers to MatchStatement using the fixed "hasvalue"
 * operator, and with 'value' it evaluates that expression itself and runs either the nested
 * statements or the else branch.
 */
package GalteDex;

import java.util.Enumeration;

/**
 * This class implements the rsb:check statement. Without 'value' it works
 * like its base class; with 'value' it runs the nested statements when the
 * value is neither empty nor "false".
 */

class CheckNode extends MatchStatement {

    private ValueExpression valueMatcher = null;

    /**
     * Construct from the parsed node.
     */
    public CheckNode(ScriptNode parseNode) {
        super();

        node = parseNode;
        elseNode = null;

        Enumeration e2 = node.attributes.elements();
        int i = 0;
        // Attribute names are compared case-insensitively; any name other than attr, item, action
        // or value stops parsing with a ScriptException.
        while (e2.hasMoreElements()) {
            ScriptAttribute attr = (ScriptAttribute) e2.nextElement();
            String name = attr.getName();
            String value = attr.getValue();
            if (name.equalsIgnoreCase("attr")) {
                attrMatcher = new ValueExpression(value, node);
            }
            else if (name.equalsIgnoreCase("item")) {
                itemMatcher = new ValueExpression(value, node);
            }
            else if (name.equalsIgnoreCase("action")) {
                action = value;
            }
            else if (name.equalsIgnoreCase("value")) {
                valueMatcher = new ValueExpression(value, node);
            }
            else {
                throw new ScriptException("rsb:check", "Unknown attribute "
                        + name + ".", node);
            }
            i++;
        }

        // Fixed for every rsb:check, so the inherited check always runs with the "hasvalue"
        // operator.
        operator = "hasvalue";

        // Check for required attributes
        if (attrMatcher == null && valueMatcher == null) {
            throw new ScriptException("rsb:check", "Attribute 'attr' or "
                    + "'value' must be specified for rsb:check.", node);
        }

        // Together with the check above, this leaves exactly one of 'attr' and 'value' configured.
        if (valueMatcher != null && (attrMatcher != null || pattern != null)) {
            throw new ScriptException("rsb:check", "If 'value' is "
                    + "specified 'attr' may not be specfied in rsb:check.", node);
        }

    }

    @Override
    public void check(ScriptContext sc) {
        if (valueMatcher == null) {
            super.check(sc);
            return;
        }

        String result = valueMatcher.evaluate(sc);
        // "false" is compared case-insensitively, so "FALSE" or "False" also selects the else
        // branch, as does an empty result.
        if (result.equals("") || result.equalsIgnoreCase("false")) {
            if (elseNode != null) {
                elseNode.execute(sc);
            }
            return;
        }

        Enumeration e2 = node.getChildren().elements();
        while (e2.hasMoreElements()) {
            ScriptNode nestedNode = (ScriptNode) e2.nextElement();
            ScriptHandler childNode = (ScriptHandler) nestedNode.handler;
            // Children run in document order; a child with no handler is skipped rather than
            // treated as an error.
            if (childNode != null) {
                childNode.execute(sc);
            }
        }

        return;
    }

}
