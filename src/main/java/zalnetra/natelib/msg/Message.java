/*
 * Holds a command, a numeric code and space-separated parameters, and renders them as one
 * CRLF-terminated line.
 */
package zalnetra.natelib.msg;

public class Message {
	int code;
	String[] params;
	protected String endLine = null;
	protected String startLine = null;

	String command;

	public Message() {

	}

	public Message(String message, int code) {
		SetMessage(message, code);
	}

	/**
	 * 
	 * @param message
	 *            : without <code>command</code> or <code>code</code>
	 * @param code
	 */
	public void SetMessage(String message, int code) {
		this.code = code;
		// Splits on single spaces, so repeated spaces produce empty parameters; command keeps its
		// previous value.
		this.params = message.split(" ");
	}

	/**
	 * 
	 * @param command
	 * @param message
	 *            : without <code>command</code> or <code>code</code>
	 * @param code
	 */
	public void SetMessage(String command, String message, int code) {
		this.code = code;
		this.command = command;
		this.params = message.split(" ");
	}

	public String toString() {
		// Output is command, code and then each parameter, separated by spaces; with command
		// unset, the main example prints "null 0 hi hello world".
		String m = command + " " + code;
		for (int i = 0; i < this.params.length; i++) {
			m += " " + this.params[i];
		}
		return m + "\r\n";
	}

	public static void main(String[] main) {
		Message m = new Message("hi hello world", 0);
		System.out.println(m.toString());
	}
}
