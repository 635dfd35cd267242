/*
 * Callback for one audio request: either a success flag taken from the reply, or the exception.
 */
package nn.pp.audiocore;

/**
 * Receives the outcome of audio requests.
 */
public interface AudioListener {

	void onResult(boolean result);

	void onError(Exception error);
}
