package GalteDex;

import java.io.IOException;

import belvomex.RSBException;

/**
 * Literal text of a script or template, with its [values] filled in, written to the template
 * stream (ScriptContext.outStream) when there is one.
 */
public class TextNode implements ScriptCommand {
	private ValueExpression value;

	public TextNode(String text, ScriptNode node) {
		value = new ValueExpression(text, node);
	}

	public void run(ScriptContext context) {
		if (context.outStream == null)
			return;
		try {
			context.outStream.write(BufferCodec.toBytes(value.evaluate(context)));
		} catch (IOException e) {
			throw new RSBException("rsb:output", ConnectionException.describe(e));
		}
	}

	public String text() {
		return value.getRaw();
	}
}
