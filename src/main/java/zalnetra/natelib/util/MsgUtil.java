package zalnetra.natelib.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Trace output and the decoding of escaped payloads.
 */
public class MsgUtil {
	public static PrintStream err = System.err;

	public static void println(String msg) {
		System.out.println(msg);
	}

	public static void errPrintln(String msg) {
		err.println(msg);
	}

	/**
	 * Each %XX (two hex digits) becomes that byte and the bytes are read as UTF-8; everything else
	 * stays as it is.
	 */
	public static String getRealString(String str) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while (i < str.length()) {
			if (str.charAt(i) == '%' && i + 2 < str.length()
					&& Character.digit(str.charAt(i + 1), 16) >= 0
					&& Character.digit(str.charAt(i + 2), 16) >= 0) {
				out.write(Integer.parseInt(str.substring(i + 1, i + 3), 16));
				i += 3;
			} else {
				// copies the text up to the next '%' as it is
				int next = str.indexOf('%', i + 1);
				if (next < 0) {
					next = str.length();
				}
				out.writeBytes(str.substring(i, next).getBytes(StandardCharsets.UTF_8));
				i = next;
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
