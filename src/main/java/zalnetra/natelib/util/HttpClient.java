package zalnetra.natelib.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends an HttpOutgoingMsg and returns the whole response as one string.
 */
public class HttpClient {
	private String host = null;
	private HttpOutgoingMsg message = null;
	private String visitedURL = null;

	public void makeConnection(String host) {
		this.host = host;
	}

	public void setMessage(HttpOutgoingMsg message) {
		// kept by reference: the caller changes the same message between calls
		this.message = message;
	}

	/**
	 * Returns the status line, each header as "Name: value" and the body lines, joined with
	 * nothing between them.
	 */
	public String navigate() throws IOException {
		visitedURL = "http://" + host + message.path;
		HttpURLConnection con = (HttpURLConnection) new URL(visitedURL).openConnection();
		con.setInstanceFollowRedirects(false);
		con.setRequestMethod(message.method);
		if (message.Cookie != null) {
			con.setRequestProperty("Cookie", message.Cookie);
		}
		if (message.Referer != null) {
			con.setRequestProperty("Referer", message.Referer);
		}
		if (message.method.equals("POST")) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write((message.body == null ? "" : message.body).getBytes("UTF8"));
			out.close();
		}

		StringBuffer sb = new StringBuffer(con.getHeaderField(0));
		for (int i = 1; con.getHeaderField(i) != null; i++) {
			sb.append(con.getHeaderFieldKey(i)).append(": ").append(con.getHeaderField(i));
		}
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		if (in != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF8"));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
		}
		con.disconnect();
		return sb.toString();
	}

	public String getVisitedURL() {
		return visitedURL;
	}
}
