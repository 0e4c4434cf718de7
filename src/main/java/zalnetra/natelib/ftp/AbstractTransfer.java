/*
 * Shared state and helpers for a thread that moves one file over a socket using a line-based
 * command protocol. Subclasses open the socket and streams, then exchange commands as "command
 * number argument" lines, with raw file bytes between them. files and fileStats run in parallel by
 * index, and transferredBytes counts progress for the first file, which is what the getters
 * report. closeAll ends a session by clearing isLive, which the subclass run loops test, and then
 * closing the streams and socket.
 */
package zalnetra.natelib.ftp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

import zalnetra.natelib.NateFileManager;
import zalnetra.natelib.NateonMessenger;
import zalnetra.natelib.entity.NateFile;
import zalnetra.natelib.entity.NateFriend;
import zalnetra.natelib.util.MsgUtil;

/**
 * Base for one peer-to-peer file transfer thread. files and fileStats are kept index-aligned, and
 * the loops only drive index 0.
 */
public abstract class AbstractTransfer extends Thread {
	// //////////////////////////////////////////////////////////////////////// //
	// PROPERTIES
	// ////////////////////////////////////////////////////////////////////////
	protected Socket socket = null;
	/**
	 * Numbers outgoing commands. sendCommand writes the current value and then increments it, so
	 * the first command carries 0.
	 */
	protected int commandCounter = 0;
	// //////////////////////////////////////////////////////////////////////// //
	// CONNECTION INFORMATION
	// ////////////////////////////////////////////////////////////////////////
	public NateFriend ref = null;
	protected NateonMessenger messenger = null;
	protected NateFileManager fileManager = null;
	// //////////////////////////////////////////////////////////////////////// //
	// FLAGS
	// ////////////////////////////////////////////////////////////////////////
	public boolean isLive = false;
	// //////////////////////////////////////////////////////////////////////// //
	// SOCKET
	// ////////////////////////////////////////////////////////////////////////
	protected InputStream input = null;
	protected OutputStream output = null;
	// //////////////////////////////////////////////////////////////////////// //
	// FILE
	// ////////////////////////////////////////////////////////////////////////
	protected ArrayList<NateFile> files = new ArrayList<NateFile>();
	/**
	 * Holds one status per file at the same index as files. Subclasses append an entry in addFile
	 * and addFileList. The code sets 4 on completion and 5 when the transfer is stopped or ends
	 * incomplete.
	 */
	protected ArrayList<Integer> fileStats = new ArrayList<Integer>();
	// //////////////////////////////////////////////////////////////////////// //
	// NETWORK INFO
	// ////////////////////////////////////////////////////////////////////////
	protected String cookie = null;
	protected String host = null;
	protected int port = 5004;

	protected boolean frRequested = false;
	// //////////////////////////////////////////////////////////////////////// //
	// TRANSFER INFO
	// ////////////////////////////////////////////////////////////////////////
	protected long[] transferredBytes = { 0 };

	// //////////////////////////////////////////////////////////////////////// //
	// BUFFER
	// ////////////////////////////////////////////////////////////////////////
	protected byte[] buffer;

	protected String frInfo = null;

	/**
	 * isLive is cleared first so the run loops exit on their next check. Each close has its own
	 * try, so a failure on one stream still lets the others and the socket close.
	 */
	protected void closeAll() {
		isLive = false;
		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {

			}
		}
		if (output != null) {
			try {
				output.close();
			} catch (Exception e) {

			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Needs at least one status entry, since index 0 is set before the connection is closed.
	 */
	public void stopFileTransfer() {
		fileStats.set(0, 5);
		closeAll();
	}

	/**
	 * Polls available() and sleeps 10 ms when nothing is waiting, so the closed-socket check runs
	 * again after each empty poll. CR bytes are dropped and LF ends the line: "FILE 2 START 0
	 * 0\r\n" yields "FILE 2 START 0 0". Returns null on a closed socket, end of stream or
	 * SocketException.
	 */
	protected String readLine() throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b;
		try {
			while (true) {
				if (socket == null || socket.isClosed()) {
					return null;
				}
				if (input.available() > 0) {
					b = input.read();
					if (b == -1) {
						return null;
					}
					if (b == 13) {
						continue;
					}
					if (b == 10) {
						break;
					}
					buf.write(b);
				} else {
					try {
						sleep(10);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (SocketException e) {
			return null;
		}
		MsgUtil.println("<" + buf.toString());
		return new String(buf.toByteArray(), "UTF8");
	}

	public long getCurrentFileSize(int index) {
		return transferredBytes[index];
	}

	/**
	 * Gives an integer percent, truncated: 2500 of 10000 bytes gives 25. transferredBytes has one
	 * slot, so only index 0 is valid.
	 */
	public long getCurrentPercent(int index) {
		return ((long) (((double) transferredBytes[index]) / files
				.get(index).fileSize * 100D));
	}

	/**
	 * Writes the line as UTF-8 and flushes. With commandCounter at 3, sendCommand("FILE", "DATA
	 * 100") sends "FILE 3 DATA 100" and leaves the counter at 4.
	 */
	protected void sendCommand(String command, String arg) throws IOException {
		StringBuffer b = new StringBuffer();
		b.append(command);
		b.append(' ');
		b.append(commandCounter++);
		b.append(' ');
		b.append(arg);
		b.append("\r\n");
		MsgUtil.println(">" + b.toString());
		output.write(b.toString().getBytes("UTF8"));
		output.flush();
	}

	public int getFileCount() {
		return files.size();
	}

	protected NateFile findFile(NateFile f) {
		for (NateFile file : files) {
			if (file.equals(f)) {
				return file;
			}
		}
		return null;
	}

	public void addFile(NateFile file) {
		files.add(file);
	}

	public void addFileList(ArrayList<NateFile> l) {
		files.addAll(l);
	}

	public void removeFile(NateFile file) {
		// the status at the same index goes with it
		int index = files.indexOf(file);
		// The index is taken before removal, and both calls find the first equal entry. The status
		// is dropped only when the file was actually in the list.
		if (files.remove(file)) {
			fileStats.remove(index);
		}
	}

	public String getCookie() {
		return cookie;
	}

	/**
	 * Hands out the internal list, so changes made by the caller affect this transfer.
	 */
	public ArrayList<NateFile> getFileList() {
		return files;
	}

	public NateFile getNateFile() {
		return files.get(0);
	}

	public void set(NateonMessenger messenger, NateFriend ref, String cookie) {
		this.messenger = messenger;
		this.fileManager = messenger.filemgr;
		this.ref = ref;
		this.cookie = cookie;
	}

	public void set(NateonMessenger messenger, NateFriend ref, String cookie,
			int port) {
		this.messenger = messenger;
		this.fileManager = messenger.filemgr;
		this.ref = ref;
		this.cookie = cookie;
		this.port = port;
	}

	public void setNetwork(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setNetwork(String host) {
		String[] s = host.split("[:]");
		this.host = s[0];
		this.port = Integer.parseInt(s[1]);
	}

	public void setRef(NateFriend ref) {
		this.ref = ref;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public void setFR() {
		frRequested = true;
	}

	public void setFR(String key) {
		frInfo = key;
		frRequested = true;
	}

	public int getFileStat(int index) {
		return fileStats.get(index);
	}

	public void setFileStat(int index, int value) {
		fileStats.set(index, value);
	}

}
