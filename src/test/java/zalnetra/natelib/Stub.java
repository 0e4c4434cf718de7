/*
 * Launches a stubs/ program in a separate JVM on a port the system reported free, then blocks
 * until that port accepts connections. A background thread copies the child's standard output into
 * lines, which printed polls. The child's standard error goes to this process's error stream, and
 * close destroys the child.
 */
package zalnetra.natelib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs a stand-in of stubs/ on a free loopback port and collects the lines it prints.
 */
public class Stub implements AutoCloseable {
	public final int port;
	public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	private final Process process;

	public Stub(String name, String... args) throws Exception {
		// Port 0 makes the system pick an unused port; the socket is closed again so the child can
		// bind it.
		ServerSocket free = new ServerSocket(0);
		this.port = free.getLocalPort();
		free.close();
		List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
				"stubs/" + name + ".java", "" + this.port));
		cmd.addAll(List.of(args));
		this.process = new ProcessBuilder(cmd).redirectError(Redirect.INHERIT).start();
		new Thread(() -> new BufferedReader(new InputStreamReader(this.process.getInputStream(), StandardCharsets.UTF_8))
				.lines().forEach(this.lines::add)).start();
		// Polls every 50 ms; after 201 refused attempts, about ten seconds, the last IOException
		// is rethrown.
		for (int i = 0;; i++) {
			try {
				new Socket("localhost", this.port).close();
				return;
			} catch (IOException e) {
				if (i == 200) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	/**
	 * Waits up to five seconds for a printed line that contains text.
	 */
	public boolean printed(String text) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			// Streaming over a synchronized list needs its lock held, since the reader thread
			// appends to it meanwhile.
			synchronized (this.lines) {
				if (this.lines.stream().anyMatch(l -> l.contains(text))) {
					return true;
				}
			}
			Thread.sleep(50);
		}
		return false;
	}

	public void close() {
		this.process.destroy();
	}
}
