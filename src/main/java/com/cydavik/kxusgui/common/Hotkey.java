/*
 * Record of a named key combination: a set of modifier keys plus one key in the product's own
 * numbering.
 */
package com.cydavik.kxusgui.common;

import java.util.EnumSet;

/**
 * A key combination. Key numbers are the product's own: the letters A to Z are 57 to 82.
 */
public record Hotkey(String name, EnumSet<Modifier> modifiers, int key) {

  /**
   * Modifier keys held with the key.
   */
  public enum Modifier {
    Alt, Ctrl
  }
}
