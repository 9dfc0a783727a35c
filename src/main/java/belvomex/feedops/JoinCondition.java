/*
 * Holds one condition of a join between master and detail items: an attribute name on each side
 * and a comparison operator, all checked once in the constructor. matches reads both attributes
 * and compares them through JoinUtils.compareValues, using the caller's parse cache.
 */
package belvomex.feedops;

import java.util.Hashtable;

import belvomex.RSBItem;

class JoinCondition
{
    private String masterAttr;

    private String detailAttr;

    private String operator = "=";

    JoinCondition(String master_attr, String detail_attr, String operator)
    {

        if (JoinUtils.isEmpty(master_attr))
        {
            throw JoinUtils.newError("The master attribute name should not be empty.");
        }

        if (JoinUtils.isEmpty(detail_attr))
        {
            throw JoinUtils.newError("The detail attribute name should not be empty.");
        }

        // Only the six operators =, <>, >, <, >= and <= are accepted; anything else, null
        // included, is rejected here.
        if (!("=".equals(operator)) && !("<>".equals(operator)) && !(">".equals(operator)) && !("<".equals(operator)) && !(">=".equals(operator)) && !("<=".equals(operator)))
        {
            throw JoinUtils.newError("Invalid operator.");
        }

        this.masterAttr = master_attr;
        this.detailAttr = detail_attr;
        this.operator = operator;
    }

    public boolean matches(RSBItem master_item, RSBItem detail_item, Hashtable cache)
    {
        String m = master_item.getAttr(masterAttr);
        String d = detail_item.getAttr(detailAttr);
        int c = JoinUtils.compareValues(m, d, cache);

        if ("=".equals(operator))
        {
            return c == 0;
        }
        else if ("<>".equals(operator))
        {
            return c != 0;
        }
        else if (">".equals(operator))
        {
            // c compares the master value with the detail value, so > holds when the master value
            // sorts before the detail one: master 3 and detail 5 give c < 0 and a match.
            return c < 0;
        }
        else if ("<".equals(operator))
        {
            return c > 0;
        }
        else if (">=".equals(operator))
        {
            return c <= 0;
        }
        else if ("<=".equals(operator))
        {
            return c >= 0;
        }
        else
        {
            throw JoinUtils.newError("Invalid operator " + operator);
        }
    }
}
