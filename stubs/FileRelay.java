// Stand-in for the file relay (FR) that both sides of a transfer dial when they can't reach
// each other, for runs and tests on this machine.
// Start: java stubs/FileRelay.java <port>
// "FRIN <trid> <id> <key>" waits under <key> and is answered "FRIN <trid> 100". An ATHC whose
// fifth field ends with a waiting key is passed on to that receiver, then bytes are piped both
// ways until either side closes.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileRelay {
	static Map<String, Socket> waiting = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	static void serve(Socket client) {
		try {
			String line = readLine(client.getInputStream());
			String[] f = line == null ? new String[0] : line.split(" ");
			if (f.length == 4 && f[0].equals("FRIN")) {
				waiting.put(f[3], client);
				client.getOutputStream().write(("FRIN " + f[1] + " 100\r\n").getBytes("UTF-8"));
				System.out.println("FRIN waiting: " + f[3]);
				return;
			}
			if (f.length > 4 && f[0].equals("ATHC")) {
				for (String key : waiting.keySet()) {
					if (f[4].endsWith(key)) {
						Socket recver = waiting.remove(key);
						recver.getOutputStream().write((line + "\r\n").getBytes("UTF-8"));
						System.out.println("ATHC joined: " + key);
						new Thread(() -> pipe(recver, client)).start();
						pipe(client, recver);
						return;
					}
				}
			}
			client.close();
		} catch (IOException e) {
			System.err.println("relay: " + e);
		}
	}

	static void pipe(Socket from, Socket to) {
		byte[] buf = new byte[8192];
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			// the other direction closed both
		}
		try {
			from.close();
			to.close();
		} catch (IOException e) {
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0) {
				return null;
			}
			if (b != '\r') {
				buf.write(b);
			}
		}
		return buf.toString("UTF-8");
	}
}
