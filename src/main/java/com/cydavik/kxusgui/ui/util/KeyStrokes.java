/*
 * Turns a Hotkey into a Swing KeyStroke, mapping its modifiers to AWT masks and its letter key to
 * the matching AWT virtual key.
 */
package com.cydavik.kxusgui.ui.util;

import com.cydavik.kxusgui.common.Hotkey;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Conversion of hotkeys to Swing key strokes.
 */
public final class KeyStrokes {

  /**
   * Key number of the letter A.
   */
  private static final int KEY_A = 57;

  private KeyStrokes() {
  }

  /**
   * Returns the Swing key stroke of the given hotkey.
   */
  public static KeyStroke toKeyStroke(Hotkey hotkey) {
    int modifiers = 0;
    if (hotkey.modifiers().contains(Hotkey.Modifier.Ctrl)) {
      modifiers |= InputEvent.CTRL_DOWN_MASK;
    }
    if (hotkey.modifiers().contains(Hotkey.Modifier.Alt)) {
      modifiers |= InputEvent.ALT_DOWN_MASK;
    }
    // Letters are consecutive in both numberings: key 57 maps to VK_A, and 82 maps to VK_A + 25,
    // which is VK_Z. Keys outside 57 to 82 are shifted the same way without any range check.
    return KeyStroke.getKeyStroke(KeyEvent.VK_A + hotkey.key() - KEY_A, modifiers);
  }
}
