/*
 * Abstract destination for byte arrays; each subclass decides where the bytes go.
 */
package GalteDex;

public abstract class ByteSink {

	public abstract void write(byte[] buff);
}
