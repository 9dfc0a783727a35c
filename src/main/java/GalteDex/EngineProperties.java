package GalteDex;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * The engine settings in engine.properties of the app root (proxy_*, logoperation, platform,
 * use_native_java_caller). A missing file gives no settings.
 */
public class EngineProperties {
	Properties props = new Properties();

	public EngineProperties(String baseDir) {
		File f = new File(baseDir, "engine.properties");
		if (f.isFile()) {
			InputStream in = null;
			try {
				in = new FileInputStream(f);
				props.load(in);
			} catch (Exception e) {
			} finally {
				try {
					if (in != null) in.close();
				} catch (Exception e) {}
			}
		}
	}

	public String get(String key) {
		return props.getProperty(key);
	}
}
