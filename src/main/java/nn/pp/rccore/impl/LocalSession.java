/*
 * Holds the socket to one target and speaks a line protocol over it. send writes one UTF-8 line,
 * and request writes one line and reads one reply; both are synchronized, so no other caller's
 * line can come between a request and its reply. Mouse events become position, delta and wheel
 * lines, with the mode controller set as the feature mapping view coordinates. Every session stays
 * in a static list until it is closed.
 */
package nn.pp.rccore.impl;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nn.pp.rccore.Session;

/**
 * The connection to one target: one text line a message, and one reply line a request.
 */
public final class LocalSession implements Session, EventSink {

	/**
	 * Sessions open in this program. A session leaves the list when closed.
	 */
	private static final List<LocalSession> sessions = new CopyOnWriteArrayList<LocalSession>();

	private final Socket socket;
	private final PrintWriter out;
	private final BufferedReader in;
	private ModeController feature;

	public LocalSession(String host, int port) throws IOException {
		socket = new Socket(host, port);
		// Auto-flush on println, so each line leaves at once.
		out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		// Registered only after the socket has connected.
		sessions.add(this);
	}

	static List<LocalSession> getSessions() {
		return sessions;
	}

	public ModeController getFeature() {
		return feature;
	}

	public void setFeature(ModeController feature) {
		this.feature = feature;
	}

	/**
	 * Sends a message that has no reply.
	 */
	public synchronized void send(String message) {
		out.println(message);
	}

	/**
	 * Sends a request and returns the target's reply line.
	 */
	public synchronized String request(String message) throws IOException {
		out.println(message);
		String reply = in.readLine();
		// A null reply means the stream has ended; it is turned into an EOFException, so callers
		// only need to handle IOException.
		if (reply == null) {
			throw new EOFException("Target closed the connection");
		}
		return reply;
	}

	public void close() {
		// Removal comes first, so a second close leaves the list unchanged, and closing an already
		// closed socket has no effect.
		sessions.remove(this);
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * Sends a position of the screen view, in the target's pixels.
	 */
	@Override
	public void sendPosition(int x, int y, int buttons) {
		// Precondition: setFeature has been called. The view point is converted to target pixels
		// and sent as, for example, "position 512 384 1".
		Point p = feature.getComponent().toTarget(x, y);
		send("position " + p.x + " " + p.y + " " + buttons);
	}

	@Override
	public void sendDelta(int dx, int dy, int buttons) {
		send("delta " + dx + " " + dy + " " + buttons);
	}

	@Override
	public void sendWheel(int rotation, int buttons) {
		send("wheel " + rotation + " " + buttons);
	}
}
