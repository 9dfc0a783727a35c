package GalteDex;

import core.CoreDateTime;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A CoreDateTime that formats itself; "s" is the sortable pattern yyyy-MM-ddTHH:mm:ss.
 */
public class DateTime extends CoreDateTime {

	public DateTime(Date date) {
		super(date);
	}

	public static DateTime now() {
		return new DateTime(new Date());
	}

	public String format(String pattern) {
		return new SimpleDateFormat("s".equals(pattern) ? "yyyy-MM-dd'T'HH:mm:ss" : pattern).format(toDate());
	}
}
