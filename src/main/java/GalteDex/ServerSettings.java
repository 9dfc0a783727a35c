package GalteDex;

/**
 * Per-engine output settings read by the console and binary writers.
 */
public class ServerSettings {
	/** Console output as a table (@ctable). */
	public boolean tableMode = false;
	/** Console column width (@csize). */
	public String columnWidth = null;
	/** The bytes BinaryResponse writes. */
	public byte[] content = null;
}
