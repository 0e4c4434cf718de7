/*
 * Sends one file to a friend. init connects to the friend, first advertising its own address
 * through the NS unless the friend requested the transfer, then opens the file and starts the
 * thread. run sends ATHC, answers ACCEPT with the file size, and on START streams the file in DATA
 * blocks until the byte count reaches the size. The receiver's END sets status 4, fires the sent
 * event and ends the loop; an incomplete count leaves status 5. Cleanup closes the file and
 * connection and removes the sender from the file manager.
 */
package zalnetra.natelib.ftp;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import zalnetra.natelib.NateFileManager;
import zalnetra.natelib.NateonMessenger;
import zalnetra.natelib.entity.NateFile;
import zalnetra.natelib.entity.NateFriend;
import zalnetra.natelib.util.MsgUtil;

public class FileSender extends AbstractTransfer {
	private FileInputStream fileIn = null;
	/**
	 * True from FILE START until the last byte is sent; while it is set, the loop writes data and
	 * reads no commands.
	 */
	private boolean sending = false;
	private NateFile currentFile = null;

	// //////////////////////////////////////////////////////////////////////// //
	// CONSTRUCTOR
	// ////////////////////////////////////////////////////////////////////////

	public FileSender() {
		// Empty rather than null because frInfo is concatenated into the ATHC line, where null
		// would appear as the text "null".
		this.frInfo = "";
	}

	public FileSender(NateonMessenger messenger, NateFriend ref, String cookie) {
		this.frInfo = "";
		set(messenger, ref, cookie);
	}

	// //////////////////////////////////////////////////////////////////////// //
	// FILE MAN
	// ////////////////////////////////////////////////////////////////////////

	public void set(NateonMessenger messenger, NateFileManager fileManager,
			NateFriend ref, String cookie) {
		// Unlike the base set, this takes the file manager as given instead of reading
		// messenger.filemgr.
		this.messenger = messenger;
		this.fileManager = fileManager;
		this.ref = ref;
		this.cookie = cookie;
	}

	// //////////////////////////////////////////////////////////////////////// //
	// PROC FILE
	// ////////////////////////////////////////////////////////////////////////

	private void handleFile(String msg) throws IOException {
		String[] args = msg.split(" ");

		// RECV -> FILE ACCEPT cookie 0
		// SEND -> FILE INFO FILENAME 12963 CHAT 0
		if (args[2].equals("ACCEPT")) {
			// Replies with the size, then reopens the file so the data stream starts at byte 0.
			this.sendCommand("FILE", "INFO FILENAME " + currentFile.fileSize
					+ " CHAT 0");
			this.fileIn.close();
			this.fileIn = new FileInputStream(currentFile.getFile());

			// RECV -> FILE START 0 0
		} else if (args[2].equals("START")) {
			// The offset in args[3] becomes the progress count.
			this.transferredBytes[0] = Long.parseLong(args[3]);
			fileStats.set(0, 2);
			this.sending = true;

		}
		// RECV -> FILE END N 0
		else if (args[2].equals("END")) {
			fileStats.set(0, 4);
			this.sending = false;
			this.isLive = false;
			messenger.fireFileSended(this, currentFile);
		}
	}

	// //////////////////////////////////////////////////////////////////////// //
	// RUNNABLE
	// ////////////////////////////////////////////////////////////////////////

	public void init() {
		// Requires set and at least one file. If the file cannot be opened, the connection is
		// closed at once.
		this.isLive = true;
		connect();
		if (!isLive) {
			return;
		}

		currentFile = files.get(0);

		try {
			this.fileIn = new FileInputStream(currentFile.getFile());
		} catch (Exception e) {
			e.printStackTrace();
			this.isLive = false;
			closeAll();
		}

		this.buffer = new byte[8191];
		if (isLive) {
			this.start();
		}
	}

	private void connect() {
		try {

			// Unless the friend asked first, the local address on port 5004 and the cookie go to
			// the friend through the NS before this side dials host:port.
			if (!frRequested) {

				try {
					String args = "REQC RES " + NateFileManager.localhost
							+ ":5004 " + cookie;

					messenger.getNS().sendCTOC(ref.getNateID(), args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			this.socket = new Socket(host, port);
			MsgUtil.println("sender : connected");
			this.input = socket.getInputStream();
			this.output = socket.getOutputStream();
			transferredBytes[0] = 0;
			this.isLive = true;
		} catch (SocketTimeoutException e) {
			this.isLive = false;
		} catch (Exception e) {
			MsgUtil.err.println("host : " + host + " port : " + port);
			e.printStackTrace();
			this.isLive = false;
		}
	}

	// //////////////////////////////////////////////////////////////////////// //
	// MAIN LOOP
	// ////////////////////////////////////////////////////////////////////////

	@Override
	public void run() {
		this.setName("FILE SEND " + ref.getNateID());

		// SEND ATHC start msg
		try {
			// Starts the handshake with owner ID, friend ID, and cookie followed by frInfo. The
			// decrement lets the next command reuse this number.
			this.sendCommand("ATHC", messenger.getOwner().getID() + " "
					+ ref.getNateID() + " " + cookie + frInfo + "   6004 0");
			this.commandCounter--;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// RUNNABLE VALUE
		String line = null;

		// INIT FILE
		currentFile = files.get(0);

		while (isLive) {
			try {
				if (sending) {
					// DATA FILE SEND
					int s = (int) (currentFile.fileSize - transferredBytes[0] < buffer.length ? currentFile.fileSize
							- transferredBytes[0]
							: buffer.length);
					// The chunk is the smaller of the remaining bytes and the buffer length: a
					// 20000-byte file goes out as 8191, 8191 and 3618.
					sendData(s);

					if (currentFile.fileSize == transferredBytes[0]) {
						fileStats.set(0, 4);
						// Clearing sending lets the same iteration go on to read the receiver's
						// END.
						this.sending = false;
					}
				}

				if (!this.sending) {
					line = readLine();
				}

				// line stays null while sending, and lines other than FILE are ignored.
				if (line != null) {
					if (line.startsWith("FILE")) {
						this.handleFile(line);
					}
					line = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		try {
			fileIn.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (transferredBytes[0] != currentFile.fileSize) {
			fileStats.set(0, 5);
		}

		this.closeAll();
		MsgUtil.println("Terminated : " + getName());

		this.isLive = false;

		messenger.filemgr.removeFileSender(this);
	}

	@Override
	public void addFile(NateFile file) {
		super.addFile(file);
		// Sender entries start at status 1.
		fileStats.add(1);
	}

	@Override
	public void addFileList(ArrayList<NateFile> file) {
		super.addFileList(file);
		for (int i = 0; i < file.size(); i++) {
			fileStats.add(1);
		}
	}

	// //////////////////////////////////////////////////////////////////////// //
	// DATA SEND
	// ////////////////////////////////////////////////////////////////////////

	private void sendData(int n) throws IOException {
		try {
			// The header line is followed by exactly n raw bytes with no terminator, which the
			// receiver counts off. n never exceeds buffer.length, so each read fits the buffer.
			this.sendCommand("FILE", "DATA " + n);
			int len = 0;
			int tmp = 0;
			while (len < n) {
				tmp = this.fileIn.read(buffer, 0, n - len);
				if (tmp == -1) {
					isLive = false;
					break;
				}
				transferredBytes[0] += tmp;
				len += tmp;
				this.output.write(buffer, 0, tmp);
			}
			if (currentFile.fileSize < transferredBytes[0]) {
				MsgUtil.errPrintln("File Size over");
			}
		} catch (Exception e) {
			e.printStackTrace();
			isLive = false;
		}
	}
}
