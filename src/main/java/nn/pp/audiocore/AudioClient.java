/*
 * Sends audio start and stop commands over a console session, each from a new thread, so the
 * caller never waits for the reply. The outcome reaches every registered listener through the
 * executor, which for a session window is the SWT thread.
 */
package nn.pp.audiocore;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import nn.pp.rccore.impl.LocalSession;

/**
 * Starts and stops the target's audio. Each call is one request to the target on a background
 * thread; its outcome reaches the listeners through the given executor.
 */
public final class AudioClient {

	/**
	 * A copy-on-write list, so a listener can remove itself while forEach is running.
	 */
	private final List<AudioListener> listeners = new CopyOnWriteArrayList<AudioListener>();
	private final LocalSession session;
	private final Executor callbacks;

	public AudioClient(LocalSession session, Executor callbacks) {
		this.session = session;
		this.callbacks = callbacks;
	}

	public void addListener(AudioListener listener) {
		listeners.add(listener);
	}

	public void removeListener(AudioListener listener) {
		listeners.remove(listener);
	}

	public void start(String name) {
		request("audio start " + name);
	}

	public void stop() {
		request("audio stop");
	}

	private void request(String line) {
		new Thread(() -> {
			try {
				// Only the exact reply "ok" counts as success. An IOException, such as a closed
				// connection, goes to onError instead.
				boolean result = "ok".equals(session.request(line));
				callbacks.execute(() -> listeners.forEach((l) -> l.onResult(result)));
			} catch (IOException e) {
				callbacks.execute(() -> listeners.forEach((l) -> l.onError(e)));
			}
		}, "Audio").start();
	}
}
