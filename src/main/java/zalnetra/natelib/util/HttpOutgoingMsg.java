package zalnetra.natelib.util;

/**
 * One HTTP request. Cookie and Referer stay set until the caller changes them, so one message can
 * be reused for a chain of pages.
 */
public class HttpOutgoingMsg {
	public String Cookie = null;
	public String Referer = null;

	String method = null;
	String path = null;
	String body = null;

	public HttpOutgoingMsg(String method, String host, String path) {
		set(method, host, path);
	}

	/**
	 * The host is the one HttpClient.makeConnection was given.
	 */
	public void set(String method, String host, String path) {
		this.method = method;
		this.path = path;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
