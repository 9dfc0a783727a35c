package GalteDex;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Takes the bytes of a cached feed file and, on close, replays it as the run did: the channel onto
 * the meta item, then each item to the operation. Names RssCache stored unprefixed get their own
 * names back.
 */
public class CachedFeedReader {
	private ScriptContext context;
	private ByteArrayOutputStream data = new ByteArrayOutputStream();

	public CachedFeedReader(ScriptContext context) {
		this.context = context;
	}

	public void write(byte[] data) {
		this.data.write(data, 0, data.length);
	}

	public void close() {
		Vector records = FeedCall.read(data.toByteArray());
		for (int i = 0; i < records.size(); i++) {
			AttributeBag record = (AttributeBag) records.elementAt(i);
			ScriptItem target = i == 0 ? context.peekMeta() : context.peekOutput();
			if (i > 0)
				target.removeAttribute("*");
			Enumeration keys = record.getValues().keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String name = key.startsWith(RssCache.PLAIN + ":") ? key.substring(RssCache.PLAIN.length() + 1) : key;
				target.setValues(name, (Vector) record.getValues().get(key));
			}
			if (i > 0)
				context.runOperation(target);
		}
	}
}
