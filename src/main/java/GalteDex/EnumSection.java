/*
 * Implements rsb:enum: the constructor sorts its attributes into four expressions, and run builds
 * a list of values, plus attribute names in attr mode. It then runs the child nodes once per value
 * inside a pushed input scope, and hands the last scope to runLast.
 */
package GalteDex;

import java.util.Vector;
import java.util.regex.Pattern;

/**
 * rsb:enum: runs its body once for each value of a list (list, separator) or each attribute of an
 * item (attr pattern, item), with _value, _index (from 1) and _attr in the input. rsb:last runs
 * after the last.
 */
public class EnumSection extends GuardedSection {
	private ValueExpression list, separator, attr, item;

	public EnumSection(ScriptNode node) {
		super(node);
		for (int i = 0; i < node.attributes.size(); i++) {
			ScriptAttribute a = (ScriptAttribute) node.attributes.elementAt(i);
			ValueExpression v = new ValueExpression(a.getValue(), node);
			// Names are matched case-insensitively, and any name starting with sep counts as the
			// separator.
			String k = a.getName().toLowerCase();
			if (k.equals("list"))
				list = v;
			else if (k.startsWith("sep"))
				separator = v;
			else if (k.equals("attr"))
				attr = v;
			else if (k.equals("item"))
				item = v;
			else
				throw new ScriptException("rsb:enum", "Unknown attribute " + a.getName() + ".", node);
		}
		if (list == null && attr == null)
			throw new ScriptException("rsb:enum", "Attribute 'list' or 'attr' must be specified for rsb:enum.", node);
	}

	public void run(ScriptContext ctx) {
		ctx.flushHandler();
		ctx.setLevel(node.level);
		Vector names = new Vector(), values = new Vector();
		if (list != null) {
			String sep = separator == null ? "," : separator.evaluate(ctx);
			String s = list.evaluate(ctx);
			if (s.length() > 0) {
				// The separator is matched literally and the -1 limit keeps empty parts, so
				// "a,,b," gives four rounds; an empty list gives none.
				String[] parts = s.split(Pattern.quote(sep), -1);
				for (int i = 0; i < parts.length; i++)
					values.add(parts[i]);
			}
		} else {
			AttributeBag bag = item == null ? ctx.peekInput() : ctx.findItem(item.evaluate(ctx));
			if (bag == null)
				throw new ScriptException("rsb:enum", "The item '" + item.evaluate(ctx) + "' could not be found.", node);
			String[] name = { attr.evaluate(ctx) };
			bag = ValueExpression.itemOf(ctx, bag, name);
			// "name#" gives a round per value, "name#N" the Nth value, a plain name its first.
			ParseState pa = PathUtil.parseAttribute(name[0]);
			int index = pa != null && pa.indexed ? pa.index : 0;
			// For an indexed name, the text from the last '#' on is cut off before names are
			// matched.
			Vector found = bag.matchNames(index == 0 ? name[0] : name[0].substring(0, name[0].lastIndexOf('#')), true);
			for (int i = 0; i < found.size(); i++) {
				String n = (String) found.elementAt(i);
				Vector all = bag.findValues(n, true);
				for (int j = 0; j < all.size(); j++) {
					// So for values x, y, z of addr, the name addr#2 gives one round with _value y
					// and _attr addr#2.
					if (index == -1 || index == j + 1 || index == 0 && j == 0) {
						names.add(index == 0 ? n : n + "#" + (j + 1));
						values.add(all.elementAt(j));
					}
				}
			}
		}
		ScriptItem scope = null;
		for (int i = 0; i < values.size(); i++) {
			scope = new ScriptItem();
			scope.setSingleValue("_value", (String) values.elementAt(i));
			scope.setSingleValue("_index", String.valueOf(i + 1));
			if (i < names.size())
				scope.setSingleValue("_attr", (String) names.elementAt(i));
			scope.addChild(ctx.peekInput());
			ctx.pushInput(scope);
			try {
				ScriptNode.runChildren(node, ctx);
			} finally {
				ctx.popInput();
			}
		}
		// scope is the last round's item, or null when there were no values.
		runLast(ctx, scope);
	}
}
