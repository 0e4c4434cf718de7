// Stand-in for the SMS web pages that NateSMS logs in through and sends with, for runs and
// tests on this machine. It answers as an HTTP proxy would be asked, for any host; point a run
// at it with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>.
// Start: java stubs/SmsServer.java <port> [free count]
// Each login gets a session with the free count; each message sent uses one and is printed.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmsServer {
	static final int PLUS_COUNT = 0;
	static int freeCount = 10;
	static Map<String, Integer> sessions = new HashMap<>();
	static Map<String, String> pending = new HashMap<>();
	static Set<String> opened = new HashSet<>();
	static int next = 1;

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		if (args.length > 1) {
			freeCount = Integer.parseInt(args[1]);
		}
		while (true) {
			try (Socket client = server.accept()) {
				serve(client);
			} catch (IOException e) {
				System.err.println("sms: " + e);
			}
		}
	}

	static void serve(Socket client) throws IOException {
		BufferedReader in = new BufferedReader(
				new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
		String line = in.readLine();
		if (line == null) {
			return;
		}
		// "POST http://host/path?query HTTP/1.1"
		String[] request = line.split(" ");
		String target = request[1];
		String path = target.startsWith("http://") ? target.substring(target.indexOf('/', 7)) : target;
		String query = path.contains("?") ? path.substring(path.indexOf('?') + 1) : "";
		path = path.contains("?") ? path.substring(0, path.indexOf('?')) : path;
		Map<String, String> headers = new HashMap<>();
		while (!(line = in.readLine()).isEmpty()) {
			int idx = line.indexOf(':');
			headers.put(line.substring(0, idx).toLowerCase(), line.substring(idx + 1).trim());
		}
		char[] body = new char[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
		for (int n = 0; n < body.length;) {
			n += in.read(body, n, body.length - n);
		}
		String cookie = headers.getOrDefault("cookie", "");
		String session = cookie.startsWith("SID=") ? cookie.substring(4, cookie.indexOf(';')) : "";
		boolean known = sessions.containsKey(session);

		String head = "";
		String page;
		if (path.equals("/index.php")) {
			String ticket = param(new String(body), "t");
			page = ticket.isEmpty() ? "<html>no ticket</html>"
					: "<a onclick=\"location.href = '/login.jsp?t=" + ticket + "';\">sms</a>";
		} else if (path.equals("/login.jsp")) {
			session = "s" + next++;
			sessions.put(session, freeCount);
			head = "Set-Cookie: SID=" + session + "; path=/\r\nSet-Cookie: TICKET="
					+ param(query, "t") + "; path=/\r\n";
			page = "<form action=\"/nateon_tui/index.jsp\">"
					+ "<input type=hidden name=freeCnt value=\"" + freeCount + "\">"
					+ "<input type=hidden name=fplusCnt value=\"" + PLUS_COUNT + "\"></form>";
		} else if (path.equals("/nateon_tui/index.jsp") && known) {
			// the SMS page opens for the session's own ticket and free count
			String form = new String(body);
			if (cookie.endsWith("TICKET=" + param(form, "ticket"))
					&& param(form, "freeCnt").equals("" + sessions.get(session))) {
				opened.add(session);
			}
			page = "<html>" + path + "</html>";
		} else if (path.equals("/servlets/NateonSparrow") && opened.contains(session)) {
			String id = "" + next++;
			pending.put(session + " " + id, "to " + param(query, "receivenum") + " from "
					+ param(query, "sendnum") + ": " + unescape(param(query, "v_message")));
			page = "<script>location.href = '/sms_result.jsp?id=" + id + "';</script>";
		} else if (path.equals("/sms_result.jsp") && known && sessions.get(session) > 0
				&& pending.containsKey(session + " " + param(query, "id"))) {
			sessions.put(session, sessions.get(session) - 1);
			new PrintStream(System.out, true, StandardCharsets.UTF_8).println("SMS " + pending.remove(session + " " + param(query, "id")));
			page = "<script>function start() { }</script>sent";
		} else {
			page = known ? "<html>" + path + "</html>" : "<html>login first</html>";
		}
		byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
		client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\n"
				+ head + "Content-Length: " + bytes.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		client.getOutputStream().write(bytes);
	}

	static String param(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return "";
	}

	// JavaScript unescape(): %uXXXX and %XX are character codes
	static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			// Unlike JavaScript's unescape, which keeps a '%' as text when too few hex digits
			// follow it, this parses those digits regardless and throws on such input.
			if (s.charAt(i) == '%' && s.startsWith("u", i + 1)) {
				sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 5;
			} else if (s.charAt(i) == '%') {
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}
}
