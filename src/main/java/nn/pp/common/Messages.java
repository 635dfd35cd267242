/*
 * Gets the console core's texts through Translator, which returns them unchanged.
 */
package nn.pp.common;

import nn.pp.i18n.Translator;

/**
 * Texts of the console core.
 */
public final class Messages {

	private Messages() {
	}

	public static String get(String text) {
		return Translator.translate(text);
	}
}
