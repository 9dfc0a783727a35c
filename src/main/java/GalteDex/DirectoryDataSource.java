package GalteDex;

/**
 * The engine's lib directory as a data source.
 */
public class DirectoryDataSource implements DataSource {
	public String dir;
	ScriptHost host;

	public DirectoryDataSource(String dir, ScriptHost host) {
		this.dir = dir;
		this.host = host;
	}
}
