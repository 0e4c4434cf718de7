package zalnetra.natelib;

import java.net.InetAddress;
import java.util.Vector;

import zalnetra.natelib.entity.NateFile;
import zalnetra.natelib.entity.NateFriend;
import zalnetra.natelib.ftp.FileRecver;
import zalnetra.natelib.ftp.FileSender;
import zalnetra.natelib.util.MsgUtil;

/**
 * Starts the file transfers of one messenger and keeps them while they run.
 */
public class NateFileManager {
	/**
	 * This machine's address, advertised in REQC RES.
	 */
	public static String localhost = null;
	static {
		try {
			localhost = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			localhost = InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	private NateonMessenger messenger = null;
	private Vector<FileSender> senders = new Vector<FileSender>();
	private Vector<FileRecver> recvers = new Vector<FileRecver>();

	public NateFileManager(NateonMessenger messenger) {
		this.messenger = messenger;
	}

	public FileSender sendFile(NateFriend ref, String cookie, NateFile file, String host,
			int port) {
		FileSender sender = new FileSender(this.messenger, ref, cookie);
		sender.setNetwork(host, port);
		sender.addFile(file);
		this.senders.add(sender);
		sender.init();
		return sender;
	}

	/**
	 * Waits up to one second for the sender to dial port.
	 */
	public FileRecver recvFile(NateFriend ref, String cookie, NateFile file, int port) {
		FileRecver recver = new FileRecver(this.messenger, ref, cookie);
		recver.addFile(file);
		recver.setPort(port);
		this.recvers.add(recver);
		recver.init();
		return recver;
	}

	public void removeFileSender(FileSender sender) {
		this.senders.remove(sender);
	}

	public void removeFileRecever(FileRecver recver) {
		this.recvers.remove(recver);
	}

	/**
	 * The receiver could not listen, so its transfer is over.
	 */
	public void procRecvFR(FileRecver recver) {
		recver.setFileStat(0, 5);
		removeFileRecever(recver);
		MsgUtil.err.println("recv failed : " + recver.getName());
	}
}
