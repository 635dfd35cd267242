package nn.pp.rccore.impl.mouse;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.logging.Logger;

import nn.pp.rccore.impl.EventSink;
import nn.pp.rccore.impl.ModeController;

/**
 * Base class for handling mouse input for a specific mouse mode.
 */
public abstract class MouseHandler extends InputContext {
	
	/**
	 * Buttons state, updated as they're pressed or released, reported to the various
	 * listeners.
	 */
	protected int buttons = 0;
	/**
	 * Last known pointer position.
	 */
	protected Point lastPosition = new Point(0,0);
	protected Point cursorPosition = new Point(0,0);
	
	protected Logger logger;
	protected ModeController mode;
	protected EventSink sink;
	
	/**
	 * @param mode A reference to the event processor, primarily needed for
	 * accessing the current pointer listener when events arrive.
	 * @param sink A reference to the sink for sending generated
	 * events to the remote host.
	 */
	public MouseHandler(Logger logger, ModeController mode, EventSink sink) {
		super();
		this.logger = logger;
		this.mode = mode;
		this.sink = sink;
	}

	/**
	 * Stops any internal timers.
	 */
	public void stopTimers() {}

	/**
	 * Called when this handler becomes active. Some handlers may start
	 * internal timers.
	 */
	public void activate() {}

	/**
	 * Called when this handler is deactivated.
	 */
	public void deactivate() {}

	/**
	 * Maps only buttons 1 to 3 to bits 1, 2 and 4. Any other button, including NOBUTTON, gives
	 * mask 0 and leaves the state unchanged. For example, holding left and right gives 5.
	 */
	protected final int updateButtons(MouseEvent e, boolean state) {
		int btnMask = 0;
		int btn = e.getButton();
		if(btn == MouseEvent.BUTTON1)
			btnMask = 1;
		else if(btn == MouseEvent.BUTTON2)
			btnMask = 2;
		else if(btn == MouseEvent.BUTTON3)
			btnMask = 4;
		
		if(state)
			buttons |= btnMask;
		else
			buttons &= ~btnMask;
		
		// Returns the updated field so callers can store or forward it in one step.
		return buttons;
	}
	
	/**
	 * Reset internal state. Clears the button state.
	 */
	public final void reset() {
		buttons = 0;
	}
	
	/**
	 * Handle an external button action.
	 * @param action The action received.
	 */
	public abstract void dispatchAction(int action);
	/**
	 * Releases the mouse.
	 */
	public abstract void release();
	
	/**
	 * Button mask reported with wheel events. Subclasses choose which of their own states counts
	 * as current.
	 */
	protected abstract int currentButtons();


	/**
	 * Process mouse wheel events by forwarding the wheel rotation to the
	 * pointer listener and the host.
	 * @param ev The {@link MouseWheelEvent} with details on what happened.
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent ev) {
		int change = ev.getWheelRotation();
		// This local shadows the field, so wheel events carry the subclass's view of the buttons.
		int buttons = currentButtons();
		PointerListener pl = mode.getPointerListener();
		if(pl != null) {
			pl.onWheel(change, buttons);
		}
		// Sent to the host even when there is no pointer listener.
		sink.sendWheel(change, buttons);
	}
	
	/**
	 * @param set The new suspended state.
	 */
	public void setSuspended(boolean set) {}

	/**
	 * Leaves relative mode, if the handler has one.
	 */
	public void exitRelativeMode() {}

	/**
	 * Handlers that do not override this are never reported as available.
	 */
	public boolean isAvailable() {
		return false;
	}

}
