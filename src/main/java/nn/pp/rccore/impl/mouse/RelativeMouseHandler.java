package nn.pp.rccore.impl.mouse;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import nn.pp.common.Messages;
import nn.pp.common.ui.Notifier;
import nn.pp.rccore.impl.EventSink;
import nn.pp.rccore.impl.ModeController;

/**
 * Relative mouse handler (single cursor mode). Movement deltas are accumulated
 * and sent periodically, while a robot keeps warping the mouse cursor back to
 * the center of the view.
 */
public final class RelativeMouseHandler extends MouseHandler implements FocusListener {

	private Notifier notifier;
	/**
	 * Guards lastPosition and the deltas, shared between the event thread and the flush timer
	 * thread.
	 */
	private Object lock = new Object();

	/* Shared by all instances, created by the first constructor call.
	 */
	private static Robot robot = null;

	private java.util.Timer moveTimer, robotTimer, ignoreTimer;

	/**
	 * Whether the mouse is captured in relative mode.
	 */
	private boolean capturing = false;
	/**
	 * Accumulated movement deltas and button state, sent every 10 ms.
	 */
	private int deltaX, deltaY, buttonState = 0;

	/**
	 * Forced single cursor mode, set by {@link #setSuspended}.
	 */
	private boolean singleMode = false;
	private boolean ignoringMove = false;
	private boolean resetScheduled = false;
	/**
	 * The pending ignore timeout. Each warp drops it, so an earlier warp's timeout clears nothing.
	 */
	private TimerTask ignoreTimeout;

	private boolean recentered = false;
	private int recenterCount = 0;

	/**
	 * Warps the mouse cursor to the center of the view, in steps of at most
	 * 500 pixels per axis.
	 */
	private Runnable recenterTask = new Runnable() {
		@Override
		public void run() {
			if (robot != null && capturing) {
				if (mode.getComponent().isVisible()) {
					try {
						// Target in screen coordinates. For example, component origin (100,50)
						// with center (400,300) gives (500,350).
						Point p = getCenter();
						Point origin = mode.getComponent().getLocationOnScreen();
						int targetX = origin.x + p.x;
						int targetY = origin.y + p.y;
						// lastPosition is set to the center in component coordinates before
						// warping, so the warp's own move yields no delta.
						synchronized (lock) {
							// Pretend we were there, so we don't require forced movement.
							lastPosition.setLocation(p);
						}
						if (recenterCount++ == 1) {
							recenterCount = 0;
						}
						recentered = false;
						// moveRelative skips events until the pointer reaches the center or 200 ms
						// pass.
						synchronized (lock) {
							ignoreTimeout = null;
							resetScheduled = false;
							ignoringMove = true;
						}
						// At most 50 attempts, each moving at most 500 px per axis. For example, x
						// from 100 towards 1400 goes 600, 1100, 1400. The loop stops once the
						// pointer is reported at the target.
						for (int i = 50; i-- > 0;) {

							int xPos = targetX;
							int yPos = targetY;

							// If the pointer location cannot be read, the warp goes straight to
							// the target.
							try {
								Point loc = MouseInfo.getPointerInfo().getLocation();
								if(targetX - loc.x > 500) {
									xPos = loc.x + 500;										
								} else if(loc.x - targetX > 500) {
									xPos = loc.x - 500;										
								}
								if(targetY - loc.y > 500) {
									yPos = loc.y + 500;										
								} else if(loc.y - targetY > 500) {
									yPos = loc.y - 500;										
								}
							} catch(Exception e) {}
							robot.mouseMove(xPos, yPos);
							
							try {
								Point loc = MouseInfo.getPointerInfo().getLocation();
								if(loc.x == targetX && loc.y == targetY)
									break;
							} catch(Exception e) {}
							
						}
					} catch (Exception e) {
						logger.log(Level.WARNING, "Exception when moving mouse cursor to screen center", e);
					}
				}
			}
		}
	};

	public RelativeMouseHandler(Logger logger, ModeController mode, EventSink sink, Notifier notifier) {
		super(logger, mode, sink);
		this.notifier = notifier;
		// The robot is shared. If creation fails it stays null, later constructors retry, and
		// warping is skipped until then.
		if (robot == null) {
			try {
				robot = new Robot();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception creating mouse robot", e);
			}
		}
	}

	/**
	 * Cancels all timers.
	 */
	@Override
	public final void stopTimers() {
		if(moveTimer != null)
			moveTimer.cancel();
		if(robotTimer != null)
			robotTimer.cancel();
		if(ignoreTimer != null)
			ignoreTimer.cancel();
	}

	/**
	 * When activating this handler, set up the delta event timer and the warp timer.
	 */
	@Override
	public final void activate() {

		logger.log(Level.FINER, "Activating relative mouse handler (single cursor mode)");

		if(moveTimer != null)
			moveTimer.cancel();
		// A cancelled java.util.Timer cannot be reused, so each activation creates new timers.
		// Flushing runs on the timer thread every 10 ms.
		moveTimer = new java.util.Timer("RelMouse");
		moveTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				flushDelta();
			}
		}, 10, 10);

		if(robotTimer != null)
			robotTimer.cancel();
		robotTimer = new java.util.Timer("RobotMove");
		robotTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Warping always runs on the Swing event thread.
				SwingUtilities.invokeLater(recenterTask);
			}
		}, 500, 500);

		if(ignoreTimer != null)
			ignoreTimer.cancel();
		// Starts empty. moveRelative schedules the 200 ms ignore timeout on it.
		ignoreTimer = new java.util.Timer("RobotMoveIgnore");

		mode.getComponent().addFocusListener(this);

	}

	/**
	 * When deactivating this handler, cancel the timers and stop listening
	 * for focus changes.
	 */
	@Override
	public final void deactivate() {

		logger.log(Level.FINER, "Deactivating relative mouse handler (single cursor mode)");

		if(moveTimer != null)
			moveTimer.cancel();

		if(robotTimer != null)
			robotTimer.cancel();

		if(ignoreTimer != null)
			ignoreTimer.cancel();

		mode.getComponent().removeFocusListener(this);

	}

	/**
	 * Sends the accumulated movement deltas to the pointer listener and the
	 * host, if there is a listener.
	 */
	private void flushDelta() {
		PointerListener pl = mode.getPointerListener();
		synchronized (lock) {
			// Without a listener, deltas keep accumulating and are not sent to the host.
			if((deltaX != 0 || deltaY != 0) && pl != null) {
				pl.onDelta(deltaX, deltaY, buttonState);
				sink.sendDelta(deltaX, deltaY, buttonState);
				deltaY = 0;
				deltaX = 0;
			}
		}
	}

	@Override
	public final void dispatchAction(int action) {
	}

	@Override
	public final void release() {
		exitRelativeMode();
	}
	
	@Override
	public final void exitRelativeMode() {
		capturing = false;
		mode.showCursor();
		// No notice in forced single cursor mode.
		if(!singleMode)
			notifier.show(Messages.get("Single mouse mode left, click to control mouse again"));
	}
	
	private void startCapture() {
		capturing = true;
		mode.hideCursor();
		SwingUtilities.invokeLater(recenterTask);
	}
	
	@Override
	public final boolean isAvailable() {
		return !capturing && !singleMode;
	}

	@Override
	protected final int currentButtons() {
		return buttonState;
	}

	/**
	 * Starts capturing when entering the focused component, if already capturing
	 * or in single cursor mode.
	 */
	@Override
	public final void mouseEntered(MouseEvent e) {
		// Capture resumes only if the component holds focus.
		if((capturing || singleMode) && mode.getComponent().isFocusOwner()) {
			startCapture();
		}
	}

	/**
	 * While capturing with focus, warp back to the center. Otherwise release
	 * the buttons and leave relative mode.
	 */
	@Override
	public final void mouseExited(MouseEvent e) {
		if(capturing && mode.getComponent().isFocusOwner()) {
			SwingUtilities.invokeLater(recenterTask);
		} else {
			// Sends an all-released state to the host before leaving relative mode.
			reset();
			sendButtons(null, false);
			exitRelativeMode();
		}
	}

	@Override
	public final void mousePressed(MouseEvent e) {
		// The click that starts capture is not sent. Capture begins on its release.
		mode.getComponent().requestFocusInWindow();
		if(capturing)
			sendButtons(e, true);
	}

	/**
	 * Sends the release while capturing, otherwise starts capturing.
	 */
	@Override
	public final void mouseReleased(MouseEvent e) {
		if(capturing)
			sendButtons(e, false);
		else {
			startCapture();
		}
	}

	@Override
	public final void mouseMoved(MouseEvent e) {
		if(mode.getComponent().isFocusOwner() && capturing) {
			moveRelative(e);
		}
	}

	@Override
	public final void mouseDragged(MouseEvent e) {
		if(mode.getComponent().isFocusOwner() && capturing) {
			moveRelative(e);
		}
	}

	/**
	 * View position of the nearest enclosing scroll pane, or (0,0) without one.
	 */
	private Point getViewOffset() {
		Component p = mode.getComponent().getParent();
		while(p != null) {
			if(p instanceof JScrollPane) {
				JScrollPane sc = (JScrollPane) p;
				JViewport vp = sc.getViewport();
				return vp.getViewPosition();
			}
			p = p.getParent();
		}
		return new Point(0, 0);
	}

	/**
	 * Return the visible area of this component, or its size bound to the
	 * screen size.
	 * @return View size.
	 */
	private Dimension getViewSize() {

		// Clamped to the viewport extent or the screen. For example, 1920x1080 inside an 800x600
		// viewport gives 800x600.
		Component p = mode.getComponent().getParent();
		Dimension result;
		Dimension size = mode.getComponent().getSize();

		while(p != null) {

			if(p instanceof JScrollPane) {

				JScrollPane sc = (JScrollPane) p;
				JViewport vp = sc.getViewport();
				result = vp.getExtentSize();
				return new Dimension(Math.min(size.width, result.width),
						Math.min(size.height, result.height));

			}

			p = p.getParent();

		}

			Dimension screenSize = mode.getScreenSize();
			result = new Dimension(
						screenSize.width < size.width ? screenSize.width : size.width,
								screenSize.height < size.height ? screenSize.height : size.height);

		return result;

	}

	/**
	 * Return the center of the view area.
	 * @return The coordinate where the mouse is to be warped to.
	 */
	private Point getCenter() {
		// In component coordinates. For example, an 800x600 view scrolled to (100,50) gives
		// (500,350).
		Dimension view = getViewSize();
		Point point = new Point(view.width / 2, view.height / 2);
		Point offset = getViewOffset();
		point = new Point(point.x + offset.x, point.y + offset.y);
		return point;
	}

	private void sendButtons(MouseEvent e, boolean state) {
		// Pending motion is flushed first so the host sees moves before the button change.
		flushDelta();
		buttonState = e == null ? 0 : updateButtons(e, state);
		PointerListener pl = mode.getPointerListener();
		if(pl != null) {
			pl.onDelta(0, 0, buttonState);
		}
		sink.sendDelta(0, 0, buttonState);
	}

	private void moveRelative(MouseEvent e) {

		Point center = getCenter();
		cursorPosition.setLocation(e.getPoint());

		// After a warp, movement is ignored until the pointer reaches the center
		// or 200 ms have passed.
		if(ignoringMove) {
			// Covers center-2 to center+1 on each axis.
			Rectangle sweetSpot = new Rectangle(center.x-2, center.y-2, 4, 4);

			if(sweetSpot.contains(e.getPoint())) {
				ignoringMove = false;
				// The arrival event adds no delta, since lastPosition already holds the center.
				return;
			} else if(!resetScheduled) {
				resetScheduled = true;
				// Only one timeout is scheduled per warp. Events during the ignore phase are
				// dropped.
				ignoreTimer.schedule(ignoreTimeout = new TimerTask() {
					@Override
					public void run() {
						synchronized (lock) {
							if (ignoreTimeout == this) {
								resetScheduled = false;
								ignoringMove = false;
							}
						}
					}
				}, 200);
				return;
			} else {
				return;
			}

		}

		synchronized (lock) {
			// For example, last (400,300) and now (410,295) add +10 and -5.
			int deltaXMove = cursorPosition.x - lastPosition.x;
			int deltaYMove = cursorPosition.y - lastPosition.y;
			deltaX += deltaXMove;
			deltaY += deltaYMove;
			lastPosition.setLocation(e.getPoint());
		}

		// Recenters within 1 px of the left or top edge, or 2 px of the right or bottom edge.
		Rectangle view = new Rectangle(getViewOffset(), getViewSize());

		// Warp back to the center when near the edge of the view.
		if(e.getX() <= view.x+1 || e.getY() <= view.y+1 || e.getX() >= view.x+view.width-2 || e.getY() >= view.y+view.height-2) {
			SwingUtilities.invokeLater(recenterTask);
		}

	}


	@Override
	public final void setSuspended(boolean set) {
		this.singleMode = set;
	}

	/**
	 * Starts capturing on focus gain in single cursor mode.
	 */
	@Override
	public final void focusGained(FocusEvent e) {

		// Capture starts only in forced single mode, outside capture, while the mode is relative.
		if(singleMode && !capturing && mode.isRelative()) {
			startCapture();
		}

	}

	@Override
	public final void focusLost(FocusEvent e) {

	}

}
