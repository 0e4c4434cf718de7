package zalnetra.natelib.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zalnetra.natelib.NateFileListener;
import zalnetra.natelib.NateFileManager;
import zalnetra.natelib.NateonMessenger;
import zalnetra.natelib.Stub;
import zalnetra.natelib.entity.NateFile;
import zalnetra.natelib.entity.NateFriend;
import zalnetra.natelib.util.MsgUtil;

class TransferTest {
	static Stub ns;
	static Stub relay;
	static NateonMessenger a;
	static NateonMessenger b;
	static List<String> events = Collections.synchronizedList(new ArrayList<String>());
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		ns = new Stub("NotificationServer");
		relay = new Stub("FileRelay");
		a = new NateonMessenger("me@x", "localhost", ns.port);
		b = new NateonMessenger("peer@x", "localhost", ns.port);
		for (NateonMessenger m : List.of(a, b)) {
			m.addFileListener(new NateFileListener() {
				public void fileRecved(FileRecver recver, NateFile file) {
					// m is captured per loop pass, so each event names the messenger that fired
					// it, e.g. "peer@x recved 30000".
					events.add(m.getOwner().getID() + " recved " + file.fileSize);
				}

				public void fileSended(FileSender sender, NateFile file) {
					events.add(m.getOwner().getID() + " sended " + file.fileSize);
				}
			});
		}
	}

	@AfterAll
	static void stop() {
		ns.close();
		relay.close();
	}

	static File source(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes the content repeatable: the same size always gives the same
		// bytes.
		new Random(size).nextBytes(data);
		return Files.write(dir.resolve(name), data).toFile();
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * B starts receiving from A on port; returns once it listens.
	 */
	static CompletableFuture<FileRecver> recvAsync(int port, File to, long size, String cookie)
			throws Exception {
		CompletableFuture<FileRecver> r = CompletableFuture.supplyAsync(() -> b.filemgr.recvFile(
				new NateFriend("me@x"), cookie, new NateFile(to, size, cookie), port));
		// recvFile blocks in its one-second accept, so it runs on a pool thread, and the 300 ms
		// pause lets it start listening before the caller dials.
		Thread.sleep(300);
		return r;
	}

	static void assertDone(File src, File dst, AbstractTransfer... transfers) throws Exception {
		for (AbstractTransfer t : transfers) {
			// The bounded join followed by isAlive fails the test instead of hanging when a
			// transfer never ends.
			t.join(5000);
			assertFalse(t.isAlive());
			assertEquals(4, t.getFileStat(0));
			assertEquals(100, t.getCurrentPercent(0));
		}
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(dst.toPath()));
	}

	@Test
	void directTransferTwiceOnOnePort() throws Exception {
		File src = source("direct", 30000);
		int port = freePort();
		// The second round can only pass if the first round's listening socket was released, since
		// both rounds use the same port.
		for (int round = 0; round < 2; round++) {
			events.clear();
			File dst = dir.resolve("direct.recv" + round).toFile();
			CompletableFuture<FileRecver> r = recvAsync(port, dst, src.length(), "c1");
			FileSender s = a.filemgr.sendFile(new NateFriend("peer@x"), "c1",
					new NateFile(src, src.length(), "c1"), "localhost", port);
			assertDone(src, dst, r.get(), s);
			// A short pause so that both listener callbacks have landed before events is read.
			Thread.sleep(100);
			// Sorted because the send and the receive may finish in either order.
			Collections.sort(events);
			assertEquals(List.of("me@x sended 30000", "peer@x recved 30000"), events);
		}
		// Expects the advertised port to be 5004, whatever port this test listened on.
		assertTrue(ns.printed("CTOC to peer@x: REQC RES " + NateFileManager.localhost + ":5004 c1"));
	}

	@Test
	void transferThroughRelay() throws Exception {
		File src = source("relay", 20000);
		File dst = dir.resolve("relay.recv").toFile();
		FileRecver recver = new FileRecver(b, new NateFriend("me@x"), "c2");
		recver.addFile(new NateFile(dst, src.length(), "c2"));
		// With key k42 the receiver registers at the relay and, as the next assertion shows, asks
		// me@x over CTOC to dial the relay instead of a direct port.
		recver.setFR("k42");
		recver.setNetwork("localhost:" + relay.port);
		recver.init();
		assertTrue(ns.printed("CTOC to me@x: REQC FR localhost:" + relay.port + " c2 k42"));

		FileSender sender = new FileSender(a, new NateFriend("peer@x"), "c2");
		sender.addFile(new NateFile(src, src.length(), "c2"));
		sender.setFR("k42");
		sender.setNetwork("localhost", relay.port);
		sender.init();
		assertDone(src, dst, recver, sender);
		// No direct-address offer (REQC RES) may have been sent for cookie c2 on the relay path.
		assertFalse(ns.lines.stream().anyMatch(l -> l.contains("REQC RES") && l.endsWith(" c2")));
	}

	@Test
	void receiveErrors() throws Exception {
		int port = freePort();
		File dst = dir.resolve("err.recv").toFile();

		// nobody dials: after the one-second accept the manager's fallback ends it
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// The error stream is swapped only around the call so that the "recv failed" line printed
		// by procRecvFR can be checked.
		MsgUtil.err = new PrintStream(err, true);
		FileRecver idle = b.filemgr.recvFile(new NateFriend("me@x"), "c3",
				new NateFile(dst, 10, "c3"), port);
		MsgUtil.err = System.err;
		assertTrue(err.toString().contains("recv failed"));
		idle.join(3000);
		assertFalse(idle.isAlive());
		assertEquals(5, idle.getFileStat(0));

		// a DATA count beyond the bytes still expected
		CompletableFuture<FileRecver> r = recvAsync(port, dst, 10, "c3");
		Socket peer = new Socket("localhost", port);
		// DATA 11 claims more than the 10 bytes the NateFile expects, which must end the receiver
		// in state 5.
		peer.getOutputStream().write("FILE 0 DATA 11\r\n".getBytes());
		FileRecver over = r.get();
		over.join(3000);
		assertFalse(over.isAlive());
		assertEquals(5, over.getFileStat(0));
		peer.close();

		// stopped half way
		r = recvAsync(port, dst, 10, "c3");
		peer = new Socket("localhost", port);
		peer.getOutputStream().write("FILE 0 DATA 5\r\n12345".getBytes());
		FileRecver stopped = r.get();
		// Waits up to two seconds until the first 5 bytes are stored; 5 of 10 gives 5 * 100 / 10 =
		// 50 percent.
		for (int i = 0; i < 100 && stopped.getCurrentFileSize(0) < 5; i++) {
			Thread.sleep(20);
		}
		assertEquals(50, stopped.getCurrentPercent(0));
		// Stopping part way must end the thread in state 5.
		stopped.stopFileTransfer();
		stopped.join(3000);
		assertFalse(stopped.isAlive());
		assertEquals(5, stopped.getFileStat(0));
		peer.close();
	}
}
