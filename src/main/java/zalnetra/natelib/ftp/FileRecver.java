/*
 * Receives one file from a friend: init either listens on the port or dials the friend, opens the
 * destination file and starts the thread. run answers the handshake commands, asks the sender to
 * start at offset 0, and copies each DATA block from the socket straight into the file until the
 * byte count reaches the file size. It then sends END, sets status 4 and fires the received event;
 * any other exit marks status 5. Either way it removes itself from the file manager and closes the
 * connection.
 */
package zalnetra.natelib.ftp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import zalnetra.natelib.NateonMessenger;
import zalnetra.natelib.entity.NateFile;
import zalnetra.natelib.entity.NateFriend;
import zalnetra.natelib.util.MsgUtil;

public class FileRecver extends AbstractTransfer {

	// //////////////////////////////////////////////////////////////////////// //
	// VARIABLES
	// ////////////////////////////////////////////////////////////////////////

	private ServerSocket serverSocket = null;
	private FileOutputStream fileOut = null;
	/**
	 * Set to files.get(0) by init; the loop and receiveData track only this file.
	 */
	private NateFile currentFile = null;

	// //////////////////////////////////////////////////////////////////////// //
	// CONSTRUCTOR
	// ////////////////////////////////////////////////////////////////////////

	public FileRecver() {

	}

	public FileRecver(NateonMessenger messenger, NateFriend ref, String cookie) {
		set(messenger, ref, cookie);
	}

	private void listen() {
		try {
			serverSocket = new ServerSocket(port);
			// accept() waits at most one second. On timeout the file manager's procRecvFR takes
			// over and the thread is not started.
			serverSocket.setSoTimeout(1000);
		} catch (BindException e) {
			MsgUtil.err.println("bind err port : " + port);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			socket = serverSocket.accept();
			input = socket.getInputStream();
			output = socket.getOutputStream();

			// Progress counts from zero for this connection.
			this.transferredBytes[0] = 0;
			this.isLive = true;
		} catch (InterruptedIOException e) {
			this.isLive = false;
			messenger.filemgr.procRecvFR(this);
			return;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// frees the port for the next receive
			try {
				serverSocket.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Used when frRequested is set: dials host:port and announces itself with FRIN, the friend's
	 * ID and frInfo. Any failure clears isLive, so init returns without starting the thread.
	 */
	private void connect() {
		try {
			this.socket = new Socket(host, port);
			this.input = socket.getInputStream();
			this.output = socket.getOutputStream();

			sendCommand("FRIN", ref.getNateID() + " " + frInfo);
		} catch (Exception e) {
			this.isLive = false;
			e.printStackTrace();
		}
	}

	/**
	 * Must be called after set and after files are added, since it reads ref and files.get(0). The
	 * thread starts only if connecting or listening and opening the output file all left isLive
	 * set.
	 */
	public void init() {
		this.isLive = true;
		this.setName("FILE RECV : " + ref.getNateID());

		if (this.frRequested) {
			this.connect();
		} else {
			this.listen();
		}
		if (!isLive) {
			return;
		}

		currentFile = files.get(0);

		try {
			this.fileOut = new FileOutputStream(currentFile.getFile());
		} catch (Exception e) {
			e.printStackTrace();
			this.isLive = false;
		}

		this.buffer = new byte[8191];

		if (isLive) {
			this.start();
		}
	}

	// //////////////////////////////////////////////////////////////////////// //
	// MAIN LOOP
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public void run() {
		String msg = null;
		while (this.isLive) {
			try {
				msg = null;

				// Completion is checked before reading, so END goes out on the iteration after the
				// last DATA block is written. A zero-byte file ends at once.
				if (transferredBytes[0] == currentFile.fileSize) {
					sendCommand("FILE", "END N 0");
					this.isLive = false;
					fileStats.set(0, 4);
					messenger.fireFileRecved(this, currentFile);
					break;
				}

				// A null line means the socket closed or the stream ended; the cleanup below then
				// marks the file incomplete.
				msg = readLine();
				if (msg == null) {
					break;
				}

				if (msg.startsWith("ATHC")) {
					this.handleAthc(msg);
				} else if (msg.startsWith("FILE")) {
					this.handleFile(msg);
				} else if (msg.startsWith("FRIN")) {

					// Relays a REQC FR line with this side's host, port, cookie and frInfo to the
					// friend through the messenger's NS connection, not over this socket.
					messenger.getNS().sendCTOC(
							ref.getNateID(),
							"REQC FR " + host + ":" + port + " " + cookie + " "
									+ frInfo);

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		try {
			fileOut.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (transferredBytes[0] != currentFile.fileSize) {
			fileStats.set(0, 5);
		}

		messenger.filemgr.removeFileRecever(this);

		this.closeAll();
		MsgUtil.println("Terminated : " + getName());
	}

	// //////////////////////////////////////////////////////////////////////// //
	// PROC FUNCTIONS
	// ////////////////////////////////////////////////////////////////////////

	private void handleAthc(String msg) throws IOException {
		// Replies with tokens 6 and 7 of the incoming line, so that line needs at least eight
		// space-separated tokens. The decrement makes FILE ACCEPT reuse ATHC's number: from
		// counter 0 both go out as 0 and the counter ends at 1.
		String[] args = msg.split(" ");
		sendCommand("ATHC", "100 " + args[6] + " " + args[7]);
		this.commandCounter--;
		sendCommand("FILE", "ACCEPT " + currentFile.getCookie() + " 0");
	}

	private void handleFile(String msg) throws IOException {
		// The keyword sits at index 2 because index 1 holds the peer's command number.
		String[] args = msg.split(" ");

		// -> FILE INFO 100000 receive.bin CHAT 0
		if (args[2].equals("INFO")) {
			sendCommand("FILE", "START 0 0");
			this.fileStats.set(0, 3);
		}
		// -> FILE DATA 3000
		if (args[2].equals("DATA")) {
			receiveData(0, Integer.parseInt(args[3]));
		}
	}

	// //////////////////////////////////////////////////////////////////////// //
	// FILE MAN
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public void addFileList(ArrayList<NateFile> file) {
		super.addFileList(file);
		for (int i = 0; i < file.size(); i++) {
			// Each added file gets a status of 0, which keeps fileStats aligned with files.
			fileStats.add(0);
		}
	}

	@Override
	public void addFile(NateFile file) {
		super.addFile(file);
		fileStats.add(0);
	}

	private void receiveData(int index, int n) throws IOException {
		try {
			int tmp = 0;
			int bufSize = 0;
			int count = 0;
			// n must fit the bytes still expected. With a 10000-byte file and 9000 received, an n
			// of 1500 is refused and the transfer ends.
			if (n < 0 || n > this.currentFile.fileSize - transferredBytes[0]) {
				MsgUtil.errPrintln("File Size over");
				this.isLive = false;
				return;
			}
			// Copies exactly n raw bytes in reads of at most buffer.length, looping because each
			// read may return fewer bytes.
			while (count < n) {
				bufSize = n - count > buffer.length ? buffer.length : n - count;
				tmp = this.input.read(buffer, 0, bufSize);
				if (tmp == -1) {
					this.isLive = false;
					break;
				}
				fileOut.write(buffer, 0, tmp);
				transferredBytes[0] += tmp;
				count += tmp;
			}

			if (this.currentFile.fileSize < transferredBytes[0]) {
				MsgUtil.errPrintln("File Size over");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// the stream is out of step with the commands, so the loop ends
			this.isLive = false;
		}
		this.fileOut.flush();
	}

	public void setPort(int port) {
		this.port = port;
	}
}
