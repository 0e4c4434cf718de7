/*
 * NateonMessenger's fire methods pass each finished receive to fileRecved and each finished send
 * to fileSended, for every added listener.
 */
package zalnetra.natelib;

import zalnetra.natelib.entity.NateFile;
import zalnetra.natelib.ftp.FileRecver;
import zalnetra.natelib.ftp.FileSender;

/**
 * Told when a transfer has finished.
 */
public interface NateFileListener {
	void fileRecved(FileRecver recver, NateFile file);

	void fileSended(FileSender sender, NateFile file);
}
