package nn.pp.rccore;

/**
 * A console session with one target.
 */
public interface Session {

	/**
	 * Actions dispatched to the active mouse handler.
	 */
	interface Actions {
		/** Releases the mouse buttons. */
		int RELEASE = 0;
		/** Sends the pointer position again. */
		int SYNC = 1;
	}
}
