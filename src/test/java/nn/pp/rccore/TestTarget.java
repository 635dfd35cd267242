/*
 * Serves an ephemeral loopback port. One daemon thread accepts connections, and each connection
 * gets a daemon thread that reads UTF-8 lines, queues every one, and answers the requests the
 * viewer waits on. The queue is shared by all connections, so tests see lines from every client in
 * arrival order, plus a "closed" marker whenever a connection ends. Tests consume the queue with
 * expect, which skips lines that don't match, or with next.
 */
package nn.pp.rccore;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A target the tests serve on loopback: records every line it gets and answers requests.
 */
public final class TestTarget implements Closeable {

	/**
	 * Port 0 lets the system pick a free port, so targets in parallel or in sequence never clash.
	 */
	private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	/** Reply to video autosense. */
	public volatile String size = "1024 768";

	public TestTarget() throws IOException {
		start(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					start(() -> serve(socket));
				}
			} catch (IOException e) {
				// closed
			}
		});
	}

	private static void start(Runnable task) {
		Thread thread = new Thread(task);
		// Daemon threads don't keep the JVM alive once the tests end, even while a connection is
		// still open.
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Socket socket) {
		try (socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
			for (String line; (line = in.readLine()) != null;) {
				lines.add(line);
				if (line.equals("video autosense")) {
					// Autoflush sends each println at once, so a client blocked on its reply gets
					// it immediately.
					out.println(size);
				} else if (line.startsWith("info ")) {
					out.println("reply to " + line);
				} else if (line.startsWith("switch ") || line.startsWith("audio ")) {
					out.println("ok");
				}
			}
		} catch (IOException e) {
			// connection ended
		}
		// The marker is queued however the connection ended, whether the client closed it or a
		// read failed.
		lines.add("closed");
	}

	public String address() {
		// Tests split this on ':' to get the host and port.
		return "localhost:" + server.getLocalPort();
	}

	/**
	 * Skips lines until the expected one, running the pump while waiting; fails after 5 s.
	 */
	public void expect(String line, Runnable pump) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			// Polling in 5 ms slices lets the pump run often. Lines before the match are dropped
			// for good, and the call gives up after 5000 ms.
			String next = lines.poll(5, TimeUnit.MILLISECONDS);
			if (line.equals(next)) {
				return;
			}
			pump.run();
		}
		fail("target did not get: " + line);
	}

	/**
	 * Returns the next line within the time given, or null.
	 */
	public String next(long millis) throws InterruptedException {
		// A timeout of 0 returns at once, giving null if nothing is queued.
		return lines.poll(millis, TimeUnit.MILLISECONDS);
	}

	@Override
	public void close() throws IOException {
		// Closing the server makes accept throw, which ends the accept thread. Connections already
		// open keep running.
		server.close();
	}
}
