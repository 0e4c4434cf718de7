package zalnetra.natelib.entity;

import java.io.File;

/**
 * A file of a transfer: the local file, its size and the cookie the peer gave it.
 */
public class NateFile {
	public long fileSize = 0;
	private File file = null;
	private String cookie = null;

	public NateFile(File file, long fileSize, String cookie) {
		this.file = file;
		this.fileSize = fileSize;
		this.cookie = cookie;
	}

	public File getFile() {
		return this.file;
	}

	public String getCookie() {
		return this.cookie;
	}
}
