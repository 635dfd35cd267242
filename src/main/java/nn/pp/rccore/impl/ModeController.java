/*
 * Keeps exactly one of two mouse handlers, absolute or relative, registered on the session's view,
 * and swaps their mouse, motion and wheel listeners whenever the mode changes. An adapter
 * registered first records whether the pointer is over the view, and isRelative reports that flag.
 * The controller also sets the view's local cursor to a blank image or back to the default, finds
 * the other open sessions through LocalSession, and stops both handlers' timers together. Both
 * handlers are built once and live as long as the controller.
 */
package nn.pp.rccore.impl;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import nn.pp.common.ui.Notifier;
import nn.pp.rccore.Session;
import nn.pp.rccore.impl.mouse.AbsoluteMouseHandler;
import nn.pp.rccore.impl.mouse.MouseHandler;
import nn.pp.rccore.impl.mouse.RelativeMouseHandler;

/**
 * Joins the mouse handlers of a session to its screen view and keeps the active one installed.
 */
public final class ModeController implements SessionFeature {

	/**
	 * A new TYPE_INT_ARGB image starts with every pixel zero, alpha included, so this one-pixel
	 * cursor draws nothing and hides the local pointer.
	 */
	private static final Cursor BLANK = Toolkit.getDefaultToolkit().createCustomCursor(
			new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "blank");

	private final ScreenView view;
	private final AbsoluteMouseHandler absolute;
	private final RelativeMouseHandler relative;
	/**
	 * Null only inside the constructor before its setMode call. From then on it always holds
	 * absolute or relative, which releaseMouse and getMouseHandler rely on.
	 */
	private MouseHandler handler;
	private final Point position = new Point(0, 0);
	/**
	 * Whether the pointer is over the view.
	 */
	private boolean over = false;
	/**
	 * Only showCursor reads this, and then it restores the blank cursor instead of the default.
	 * hideCursor blanks the cursor whatever this flag says.
	 */
	private boolean cursorHidden = false;

	public ModeController(Logger logger, EventSink sink, ScreenView view, Notifier notifier) {
		this.view = view;
		absolute = new AbsoluteMouseHandler(logger, this, sink);
		relative = new RelativeMouseHandler(logger, this, sink, notifier);
		// Added before any handler, so the handlers see the new state.
		view.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				over = true;
			}

			@Override
			public void mouseExited(MouseEvent e) {
				over = false;
			}
		});
		// Every controller starts in absolute mode. Because handler is still null, no previous
		// handler is released.
		setMode(false, false);
	}

	/**
	 * Installs the handler of a mode: the relative one for Standard mode and for Single Mouse
	 * Cursor, which forces it, else the absolute one.
	 */
	public void setMode(boolean relativeMode, boolean singleCursor) {
		// This is applied to the relative handler on every call, whichever handler is installed
		// next. So setMode(false, false) also clears the suspension.
		relative.setSuspended(singleCursor);
		// The outgoing handler is released and deactivated before its listeners come off the view,
		// so it no longer receives events from the view.
		if (handler != null) {
			handler.release();
			handler.deactivate();
			view.removeMouseListener(handler);
			view.removeMouseMotionListener(handler);
			view.removeMouseWheelListener(handler);
		}
		// For example, setMode(false, true) installs the relative handler because the single
		// cursor forces it, while setMode(false, false) installs the absolute one.
		handler = relativeMode || singleCursor ? relative : absolute;
		handler.activate();
		view.addMouseListener(handler);
		view.addMouseMotionListener(handler);
		view.addMouseWheelListener(handler);
	}

	/**
	 * Releases the mouse unless the active handler is free already.
	 */
	public void releaseMouse() {
		if (!handler.isAvailable()) {
			handler.release();
		}
	}

	public MouseHandler getMouseHandler() {
		return handler;
	}

	public ScreenView getComponent() {
		return view;
	}

	/**
	 * The view doubles as the PointerListener, so whatever is reported to it moves the crosshair
	 * that ScreenView paints.
	 */
	public ScreenView getPointerListener() {
		return view;
	}

	public void updatePosition(Point p) {
		position.setLocation(p);
	}

	/**
	 * True while the pointer is over this session's view, so events are relative to it.
	 */
	public boolean isRelative() {
		// The flag starts false, so this reports false until the view has received an entered
		// event.
		return over;
	}

	/**
	 * The other open sessions.
	 */
	public List<Session> getSessions() {
		// Sessions are matched by identity on getFeature. A new list is built on every call, so
		// with two consoles open each one sees one other session.
		List<Session> others = new ArrayList<Session>();
		for (LocalSession s : LocalSession.getSessions()) {
			if (s.getFeature() != this) {
				others.add(s);
			}
		}
		return others;
	}

	public void setCursorHidden(boolean hidden) {
		cursorHidden = hidden;
		showCursor();
	}

	/**
	 * Shows the local cursor over the view, unless it is set hidden.
	 */
	public void showCursor() {
		// Component.setCursor(null) makes the view inherit its parent's cursor.
		view.setCursor(cursorHidden ? BLANK : null);
	}

	public void hideCursor() {
		view.setCursor(BLANK);
	}

	public Dimension getScreenSize() {
		// This is the size of the local default screen, not of the view or of the target.
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	public void stopTimers() {
		absolute.stopTimers();
		relative.stopTimers();
	}
}
