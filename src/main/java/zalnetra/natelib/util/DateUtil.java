/*
 * Formats the current moment in the default time zone; each call builds its own SimpleDateFormat,
 * so no formatter is shared between threads.
 */
package zalnetra.natelib.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	/**
	 * The current time as yyyyMMddHHmmss.
	 */
	public static String getFormattedDate() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
