package GalteDex;

/**
 * The engine's lib directory as a data source.
 */
public class DirectoryDataSource implements DataSource {
	public DirectoryDataSource(String dir, ScriptHost host) {
	}
}
