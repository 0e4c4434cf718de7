// A short example of natelib: a file sent from one messenger to another, an instance message,
// and an SMS. Build with mvn -B test, start the notification and SMS stand-ins (README), then:
// java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<sms port> -cp target/classes \
//     examples/NatelibExample.java <file> <notification server port>
import java.io.File;
import java.util.concurrent.CompletableFuture;

import zalnetra.natelib.NateFileListener;
import zalnetra.natelib.NateonMessenger;
import zalnetra.natelib.entity.NateFile;
import zalnetra.natelib.entity.NateFriend;
import zalnetra.natelib.ftp.FileRecver;
import zalnetra.natelib.ftp.FileSender;
import zalnetra.natelib.msg.InstanceMessage;
import zalnetra.natelib.msg.NateSMS;

public class NatelibExample {
	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		File copy = new File(args[0] + ".recv");
		int nsPort = Integer.parseInt(args[1]);

		// // file transfer
		NateonMessenger me = new NateonMessenger("me@example", "localhost", nsPort);
		NateonMessenger peer = new NateonMessenger("peer@example", "localhost", nsPort);
		NateFileListener listener = new NateFileListener() {
			public void fileRecved(FileRecver recver, NateFile f) {
				System.out.println("== received " + f.getFile() + ", " + f.fileSize + " bytes");
			}

			public void fileSended(FileSender sender, NateFile f) {
				System.out.println("== sent " + f.getFile() + ", " + f.fileSize + " bytes");
			}
		};
		me.addFileListener(listener);
		peer.addFileListener(listener);
		// the receiver listens first and waits up to a second for the sender
		CompletableFuture<FileRecver> recver = CompletableFuture.supplyAsync(() -> peer.filemgr
				.recvFile(new NateFriend("me@example"), "c1", new NateFile(copy, file.length(), "c1"), 5004));
		Thread.sleep(300);
		FileSender sender = me.filemgr.sendFile(new NateFriend("peer@example"), "c1",
				new NateFile(file, file.length(), "c1"), "localhost", 5004);
		sender.join();
		recver.get().join();

		// // instance message
		InstanceMessage im = new InstanceMessage("me@example", "peer@example", "hello from natelib");
		System.out.println("== instance message sent:\n" + im);
		InstanceMessage got = new InstanceMessage(im.toString());
		System.out.println("== parsed: from " + got.getFrom() + " to " + got.getRef() + ": "
				+ got.getMessage());

		// // SMS
		NateSMS sms = new NateSMS("ticket", "me");
		System.out.println("== free SMS: " + sms.getFreeCnt());
		boolean sent = sms.sendSMS("hello", "01011112222", "01033334444");
		System.out.println("== SMS sent: " + sent + ", free SMS now: " + sms.getFreeCnt());
	}
}
