/*
 * Mouse output toward the target: absolute positions, relative moves and wheel turns, each with
 * the held button state.
 */
package nn.pp.rccore.impl;

/**
 * Receives the mouse events generated for the target.
 */
public interface EventSink {

	void sendPosition(int x, int y, int buttons);

	void sendDelta(int dx, int dy, int buttons);

	void sendWheel(int rotation, int buttons);
}
