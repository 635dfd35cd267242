/*
 * Sends mouse activity to the pointer listener and the event sink as absolute positions with a
 * button bitmask, and passes a held-button drag between sessions whose mouse handlers are also of
 * this class. On exit, the buttons held here are offered to each peer. A peer that entered less
 * than 100 ms ago takes them at once and becomes the hover target; the other peers keep them saved
 * for their next entry. Outside relative mode, press, release, move and drag events here are
 * replayed on the hover target, rebased to its component. If no peer has taken the buttons after
 * 100 ms, a release is sent from here.
 */
package nn.pp.rccore.impl.mouse;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

import nn.pp.rccore.Session;
import nn.pp.rccore.impl.EventSink;
import nn.pp.rccore.impl.LocalSession;
import nn.pp.rccore.impl.ModeController;
import nn.pp.rccore.impl.SessionFeature;

/**
 * Absolute mouse handler, simply checking if mouse is down or up and where on the
 * canvas it is when anything happens.
 */
public final class AbsoluteMouseHandler extends MouseHandler {

	/**
	 * Peer that receives this handler's events after the buttons were handed to it; null when
	 * there is none.
	 */
	private AbsoluteMouseHandler hoverTarget = null;
	/**
	 * Button mask saved by a peer's exit and taken on the next entry; -1 means nothing is saved.
	 */
	private int savedButtons = -1;
	/**
	 * True for 100 ms after an entry that found peers, so an exiting peer can hand its buttons
	 * over directly.
	 */
	private boolean awaitingDelay = false;

	/**
	 * True when the buttons came from a peer; that peer forwards events here only while this is
	 * set.
	 */
	private boolean buttonsRestored = false;

	public AbsoluteMouseHandler(Logger logger, ModeController mode, EventSink sink) {
		super(logger, mode, sink);
	}

	@Override
	public final void dispatchAction(int action) {
		PointerListener pl;
		// Nothing is applied or sent without a pointer listener; the last position is reported
		// with the current buttons.
		if((pl = mode.getPointerListener()) != null) {
			pl.onButtons(action);
			pl.onMove(lastPosition.x, lastPosition.y, buttons);
			sink.sendPosition(lastPosition.x, lastPosition.y, buttons);
		}
	}

	@Override
	public final void activate() {
		logger.log(Level.FINER, "Activating absolute mouse handler (double cursor mode)");
		super.activate();
	}
	
	@Override
	public final void deactivate() {
		logger.log(Level.FINER, "Deactivating absolute mouse handler (double cursor mode)");
		super.deactivate();
	}
	
	@Override
	protected final int currentButtons() {
		return buttons;
	}
	
	@Override
	public final void release() {
		this.dispatchAction(Session.Actions.RELEASE);
	}

	private void moveCursor(MouseEvent e, boolean offset) {
		// Rebases screen coordinates onto this component, e.g. screen (500,300) with origin
		// (400,200) gives (100,100).
		if(offset) {
			Point origin = mode.getComponent().getLocationOnScreen();
			e = new MouseEvent(e.getComponent(), e.getID(), e.getWhen(), e.getModifiers(),
					e.getXOnScreen()-origin.x, e.getYOnScreen()-origin.y, e.getClickCount(),
					e.isPopupTrigger(), e.getButton());
		}
		PointerListener pl;
		// Position is stored and sent only when a pointer listener exists.
		if((pl = mode.getPointerListener()) != null) {
			cursorPosition.setLocation(e.getX(), e.getY());
			mode.updatePosition(cursorPosition);
			lastPosition.setLocation(cursorPosition);
			pl.onMove(cursorPosition.x, cursorPosition.y, buttons);
			sink.sendPosition(cursorPosition.x, cursorPosition.y, buttons);
		}
	}

	@Override
	public final void setSuspended(boolean set) {
	}

	private List<AbsoluteMouseHandler> findPeers() {

		List<AbsoluteMouseHandler> peers = new ArrayList<AbsoluteMouseHandler>();

		for(Session peer : mode.getSessions()) {
			SessionFeature feature;
			MouseHandler handler;
			// Casts every session to LocalSession and keeps only mode controllers whose handler is
			// of this class.
			if((feature = ((LocalSession) peer).getFeature()) != null &&
					feature instanceof ModeController && (handler = ((ModeController) feature).getMouseHandler()) instanceof AbsoluteMouseHandler)
				peers.add((AbsoluteMouseHandler) handler);
		}

		return peers;

	}

    @Override
    public final void mouseEntered(MouseEvent e) {
    	
    	// Saved buttons are taken only if none are held here.
    	if(buttons == 0 && savedButtons != -1) {
			buttons = savedButtons;
			buttonsRestored = true;
    	} else {
    		
    		List<AbsoluteMouseHandler> peers = findPeers();
    		// With no peers there is nothing to hand over, so the buttons are cleared.
    		if(!peers.isEmpty()) {
    			awaitingDelay = true;
    			Timer t = new Timer(100, new ActionListener() {
    				@Override
    				public void actionPerformed(ActionEvent e) {
    					awaitingDelay = false;
    				}
    			});
    			t.setRepeats(false);
    			t.start();
    		} else {
    			buttonsRestored = false;
    	    	reset();
    		}
    		
    	}
    	
    	// The saved mask is used up on every entry, whichever branch ran.
    	savedButtons = -1;
    	
    }
    
    @Override
    public final void mouseExited(final MouseEvent e) {
    	
    	hoverTarget = null;
    	
    	final List<AbsoluteMouseHandler> peers = findPeers();
    	if(peers.isEmpty()) {
    		
    		forwardRelease(e);
    		
    	} else {
    		
    		boolean noHit = true;

    		for(AbsoluteMouseHandler peer : peers) {
    			
    			boolean restored = false;
    			// The first peer inside its entry window takes the buttons and ends the search;
    			// peers visited before it keep a saved copy.
    			if(peer.awaitingDelay) {
    				peer.buttons = buttons;
    				peer.buttonsRestored = true;
    				peer.awaitingDelay = false;
    				restored = true;
    			} else {
    				peer.savedButtons = buttons;
    				peer.buttonsRestored = false;
    			}

    			if(restored) {
    				noHit = false;
    				hoverTarget = peer;
    				break;
    			}
    			
    		}
    		
    		// Buttons are cleared here before the timer runs, so a later release is sent with no
    		// buttons held.
    		reset();
    		
    		if(noHit) {
    			Timer t = new Timer(100, new ActionListener() {

    				@Override
    				public void actionPerformed(ActionEvent ev) {
    					// After 100 ms, saved masks are dropped and any peer that restored buttons
    					// becomes the target; if none did, a release follows.
    					hoverTarget = null;
    					for(AbsoluteMouseHandler peer : peers) {
    						peer.savedButtons = -1;
    						if(peer.buttonsRestored)
    							hoverTarget = peer;
    					}
    					if(hoverTarget == null)
    						forwardRelease(e);
    				}
    				
    			});
    			t.setRepeats(false);
    			t.start();
    		}
    	}
    	
    }
    
    private void forwardRelease(MouseEvent e) {
    	
    	hoverTarget = null;
    	
    	reset();
    	
    	// Only sends a release if the event still shows button 1, 2 or 3 down; buttons are already
    	// 0 when it is sent.
    	if((e.getModifiersEx() & (InputEvent.BUTTON1_DOWN_MASK|InputEvent.BUTTON2_DOWN_MASK|InputEvent.BUTTON3_DOWN_MASK)) != 0) {
        	moveCursor(new MouseEvent(e.getComponent(), MouseEvent.MOUSE_RELEASED,
            		e.getWhen(), 0, e.getX(), e.getY(),
            		1, false), false);
    	}
    	
    }
    
    private void clearDelay() {
		// Any local event ends the handover window and drops the buttons.
		if(awaitingDelay) {
			awaitingDelay = false;
			reset();
		}
    }
    
    @Override
    public final void mousePressed(MouseEvent e) {
    	
    	clearDelay();

    	if(mode.isRelative()) {
    		press(e, false);
    	} else {
    		// Outside relative mode, events go only to a hover target that took the buttons; with
    		// no target nothing is sent, and a target that did not take them gets a release from
    		// here.
    		if(hoverTarget != null) {
    	    	if(hoverTarget.buttonsRestored) {
    	    		hoverTarget.press(e, true);
    	    	} else {
    	    		forwardRelease(e);
    	    	}
    		}
    	}
    	
    }
    
    private void press(MouseEvent e, boolean offset) {
		// Focus is requested on the component that takes the press, which can be the peer's.
		mode.getComponent().requestFocusInWindow();
		buttons = updateButtons(e, true);
		moveCursor(e, offset);
    }
	
	@Override
	public final void mouseReleased(MouseEvent e) {

    	clearDelay();

    	if(mode.isRelative()) {
    		release(e, false);
    	} else {
    		if(hoverTarget != null) {
    	    	if(hoverTarget.buttonsRestored) {
    	    		hoverTarget.release(e, true);
    	    	} else {
    	    		forwardRelease(e);
    	    	}
    		}
    	}

	}
	
	private void release(MouseEvent e, boolean offset) {
		buttons = updateButtons(e, false);
		moveCursor(e, offset);
	}

	@Override
    public final void mouseMoved(MouseEvent e) {

    	clearDelay();

    	if(mode.isRelative()) {
    		moveCursor(e, false);
    	} else {
    		if(hoverTarget != null) {
    	    	if(hoverTarget.buttonsRestored) {
    	    		hoverTarget.moveCursor(e, true);
    	    	} else {
    	    		forwardRelease(e);
    	    	}
    		}
    	}

    }
	
	@Override
	public final void mouseDragged(MouseEvent e) {

    	clearDelay();

    	if(mode.isRelative()) {
    		moveCursor(e, false);
    	} else {
    		if(hoverTarget != null) {
    	    	if(hoverTarget.buttonsRestored) {
    	    		hoverTarget.moveCursor(e, true);
    	    	} else {
    	    		forwardRelease(e);
    	    	}
    		}
    	}
		
	}

}
