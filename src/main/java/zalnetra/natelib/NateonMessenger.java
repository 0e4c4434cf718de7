/*
 * Ties one user ID to its own notification-server socket and its own NateFileManager. The
 * constructor opens the socket at once, so it throws IOException when the server can't be reached,
 * and filemgr is built last with this messenger. Listeners sit in a plain ArrayList. Each fire
 * method calls every one of them in order of addition, on the caller's thread, so a listener that
 * throws stops the ones after it.
 */
package zalnetra.natelib;

import java.io.IOException;
import java.util.ArrayList;

import zalnetra.natelib.entity.NateFile;
import zalnetra.natelib.entity.NateOwner;
import zalnetra.natelib.ftp.FileRecver;
import zalnetra.natelib.ftp.FileSender;

/**
 * One signed-in user: the notification server connection, the file transfers and their listeners.
 */
public class NateonMessenger {
	/**
	 * Public so callers start transfers straight through it, as in
	 * messenger.filemgr.sendFile(...).
	 */
	public NateFileManager filemgr = null;
	private NateOwner owner = null;
	private NateNS ns = null;
	private ArrayList<NateFileListener> fileListeners = new ArrayList<NateFileListener>();

	public NateonMessenger(String id, String nsHost, int nsPort) throws IOException {
		this.owner = new NateOwner(id);
		this.ns = new NateNS(nsHost, nsPort);
		this.filemgr = new NateFileManager(this);
	}

	public NateNS getNS() {
		return this.ns;
	}

	public NateOwner getOwner() {
		return this.owner;
	}

	public void addFileListener(NateFileListener l) {
		// Duplicates are kept, so a listener added twice gets each event twice.
		this.fileListeners.add(l);
	}

	public void fireFileRecved(FileRecver recver, NateFile file) {
		for (NateFileListener l : this.fileListeners) {
			l.fileRecved(recver, file);
		}
	}

	public void fireFileSended(FileSender sender, NateFile file) {
		for (NateFileListener l : this.fileListeners) {
			l.fileSended(sender, file);
		}
	}
}
