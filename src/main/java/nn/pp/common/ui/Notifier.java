/*
 * Single-method callback the console uses to show a short notice to the user.
 */
package nn.pp.common.ui;

/**
 * Shows a short notice to the user.
 */
public interface Notifier {

	void show(String message);
}
