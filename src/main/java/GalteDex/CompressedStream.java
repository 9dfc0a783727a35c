package GalteDex;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes cached feed bytes to the response stream (the template stream when there is none),
 * as they are.
 */
public class CompressedStream {
	private ScriptContext context;

	public CompressedStream(ScriptContext context) {
		this.context = context;
	}

	public void write(byte[] data) throws IOException {
		OutputStream out = context.getOutput() != null ? context.getOutput() : context.outStream;
		if (out != null)
			out.write(data);
	}
}
