/*
 * Tees written bytes: every write goes into an in-memory copy and, when inner isn't null, to inner
 * too; writeCache hands the whole copy to CacheFile.store.
 */
package GalteDex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes the output on and keeps a copy, which writeCache stores in its CacheFile.
 */
public class CacheOutput extends OutputStream {
	private OutputStream inner;
	private CacheFile file;
	private ByteArrayOutputStream copy = new ByteArrayOutputStream();

	public CacheOutput(OutputStream inner, CacheFile file, ScriptContext context) {
		this.inner = inner;
		this.file = file;
	}

	public void write(int b) throws IOException {
		copy.write(b);
		if (inner != null)
			inner.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		copy.write(b, off, len);
		if (inner != null)
			inner.write(b, off, len);
	}

	public void flush() throws IOException {
		if (inner != null)
			inner.flush();
	}

	/**
	 * Stores every byte written so far, so call it after the last write; a second call stores the
	 * full copy again.
	 */
	public void writeCache() throws IOException {
		file.store(copy.toByteArray());
	}
}
