package nn.pp.rccore.impl.mouse;

import java.awt.event.MouseAdapter;

/**
 * Receives the mouse, motion and wheel events of the screen view.
 */
public abstract class InputContext extends MouseAdapter {
}
