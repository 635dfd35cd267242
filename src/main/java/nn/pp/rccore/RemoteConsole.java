/*
 * Connects to one target and builds its local side: a session, a screen view inside a borderless
 * scroll pane, and a mode controller registered as the session's feature. Key presses in the view
 * are compared against the hotkey map, and matching ids go to the callback. The constructor
 * connects and auto-senses before returning, so a new console already knows the target's
 * resolution. close stops the timers before it closes the socket.
 */
package nn.pp.rccore;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

import nn.pp.common.ui.Notifier;
import nn.pp.rccore.impl.LocalSession;
import nn.pp.rccore.impl.ModeController;
import nn.pp.rccore.impl.ScreenView;

/**
 * The console of one target: its session, the screen view in a scroll pane, the mouse modes and
 * the session's hotkeys.
 */
public final class RemoteConsole {

	private final LocalSession session;
	private final ScreenView view = new ScreenView();
	private final JScrollPane scrollPane = new JScrollPane(view);
	private final ModeController modes;
	/**
	 * Maps hotkey ids to key strokes and is replaced as a whole by setHotkeys. Until a callback is
	 * set, matches go to an empty consumer and are dropped.
	 */
	private Map<Integer, KeyStroke> hotkeys = new HashMap<Integer, KeyStroke>();
	private IntConsumer hotkeyCallback = (id) -> { };

	/**
	 * Connects to the target and asks for its resolution.
	 */
	public RemoteConsole(String host, int port, Logger logger, Notifier notifier) throws IOException {
		session = new LocalSession(host, port);
		modes = new ModeController(logger, session, view, notifier);
		// sendPosition reads the feature to convert view coordinates, so the controller is set as
		// soon as it is built.
		session.setFeature(modes);
		scrollPane.setBorder(null);
		view.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(e);
				// Runs on the AWT thread. Every id whose stroke equals the pressed one is
				// reported, so two ids with the same stroke both fire.
				hotkeys.forEach((id, key) -> {
					if (key.equals(stroke)) {
						hotkeyCallback.accept(id);
					}
				});
			}
		});
		// An IOException or an unparsable reply here propagates, and no console is returned.
		autoSense();
	}

	/**
	 * Asks the target for its resolution and shows the screen at it.
	 */
	public void autoSense() throws IOException {
		// Expects a reply such as "1024 768", width then height separated by one space. A
		// malformed reply throws NumberFormatException or ArrayIndexOutOfBoundsException.
		String[] size = session.request("video autosense").split(" ");
		view.setTargetSize(new Dimension(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
	}

	/**
	 * Sets the hotkeys by their ids, replacing the ones set before.
	 */
	public void setHotkeys(Map<Integer, KeyStroke> hotkeys) {
		this.hotkeys = hotkeys;
	}

	/**
	 * Sets what receives the id of a hotkey pressed in the view.
	 */
	public void setHotkeyCallback(IntConsumer callback) {
		this.hotkeyCallback = callback;
	}

	public JScrollPane getComponent() {
		return scrollPane;
	}

	public ScreenView getView() {
		return view;
	}

	public LocalSession getSession() {
		return session;
	}

	public ModeController getModeController() {
		return modes;
	}

	public void close() {
		// Timers stop before the socket closes.
		modes.stopTimers();
		session.close();
	}
}
