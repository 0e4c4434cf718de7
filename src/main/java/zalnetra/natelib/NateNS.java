package zalnetra.natelib;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import zalnetra.natelib.msg.OutgoingMessage;

/**
 * Connection to the notification server.
 */
public class NateNS {
	private Socket socket = null;
	private OutputStream output = null;
	private int trid = 0;

	public NateNS(String host, int port) throws IOException {
		this.socket = new Socket(host, port);
		this.output = socket.getOutputStream();
	}

	/**
	 * "CTOC trid nateID length\r\n", then the msg bytes, passed on to nateID by the server.
	 */
	public synchronized void sendCTOC(String nateID, String msg) throws IOException {
		byte[] payload = msg.getBytes("UTF8");
		OutgoingMessage m = new OutgoingMessage();
		m.SetMessage("CTOC", nateID + " " + payload.length, this.trid++);
		this.output.write(m.toString().getBytes("UTF8"));
		this.output.write(payload);
		this.output.flush();
	}
}
