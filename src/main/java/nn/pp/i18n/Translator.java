/*
 * Returns each text unchanged, so every text passed through it shows exactly as written.
 */
package nn.pp.i18n;

/**
 * Translates user interface texts. English is the source language and no catalogue ships, so
 * a text translates to itself.
 */
public final class Translator {

	private Translator() {
	}

	public static String translate(String text) {
		return text;
	}
}
