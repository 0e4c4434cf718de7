// Stand-in for the messenger's notification server, for runs and tests on this machine.
// Start: java stubs/NotificationServer.java <port>
// It reads each client's command lines and prints every CTOC with its payload.
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class NotificationServer {
	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	static void serve(Socket client) {
		try (client) {
			DataInputStream in = new DataInputStream(client.getInputStream());
			String line;
			while ((line = readLine(in)) != null) {
				// CTOC <trid> <id> <length>, then <length> bytes
				String[] f = line.split(" ");
				if (f[0].equals("CTOC") && f.length == 4) {
					byte[] payload = new byte[Integer.parseInt(f[3])];
					in.readFully(payload);
					System.out.println("CTOC to " + f[2] + ": " + new String(payload, "UTF-8"));
				}
			}
		} catch (IOException e) {
			System.err.println("client closed: " + e);
		}
	}

	static String readLine(DataInputStream in) throws IOException {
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
