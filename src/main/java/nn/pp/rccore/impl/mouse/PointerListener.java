/*
 * Receives the target pointer's absolute moves, relative deltas, wheel turns and button actions.
 */
package nn.pp.rccore.impl.mouse;

/**
 * Follows the target's pointer as the mouse handlers move it.
 */
public interface PointerListener {

	void onMove(int x, int y, int buttons);

	void onDelta(int dx, int dy, int buttons);

	void onWheel(int rotation, int buttons);

	void onButtons(int action);
}
