/*
 * An AudioListener that does nothing, so subclasses override only the outcomes they need.
 */
package nn.pp.audiocore;

/**
 * Audio listener that ignores every outcome.
 */
public abstract class AudioAdapter implements AudioListener {

	@Override
	public void onResult(boolean result) {
	}

	@Override
	public void onError(Exception error) {
	}
}
