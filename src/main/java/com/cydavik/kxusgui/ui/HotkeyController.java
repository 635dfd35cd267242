package com.cydavik.kxusgui.ui;

import com.cydavik.kxusgui.common.Hotkey;
import com.cydavik.kxusgui.ui.util.KeyStrokes;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.logging.Level;

import javax.swing.KeyStroke;

import nn.pp.rccore.RemoteConsole;

/**
 * Provide all support for session global hotkeys registered via
 * {@link nn.pp.rccore.RemoteConsole}.
 */
public final class HotkeyController {

  /**
   * Default hotkeys.
   */
  private static final Hotkey defaultMenuHotkey =
      new Hotkey(nn.pp.i18n.Translator.translate("Ctrl+Alt+M"),
          EnumSet.of(Hotkey.Modifier.Alt, Hotkey.Modifier.Ctrl),
          69);
  private static final Hotkey defaultFullScreenHotkey =
      new Hotkey(nn.pp.i18n.Translator.translate("Ctrl+Alt+F"),
          EnumSet.of(Hotkey.Modifier.Alt, Hotkey.Modifier.Ctrl),
          62);

  private final SessionWindow window;
  private final RemoteConsole hotkeyRegistry;

  /**
   * Either hotkey may be set to null, which leaves it unregistered.
   */
  private Hotkey menuHotkey = defaultMenuHotkey;
  private Hotkey fullScreenHotkey = defaultFullScreenHotkey;

  /**
   * Constructs a hotkey controller for the given viewer window.
   * 
   * @param window
   *          parent viewer window
   */
  public HotkeyController(SessionWindow window) {
    this.window = window;
    this.hotkeyRegistry = window.getRemoteConsole();
  }

  /**
   * Registers the configured hotkeys.
   */
  public final void registerHotkeys() {

    // Keys 0 and 1 are the IDs that handleHotkey dispatches on, so change both places together. A
    // null hotkey gets no entry.
    HashMap<Integer, KeyStroke> hotkeys = new HashMap<Integer, KeyStroke>() { {
        if (menuHotkey != null) {
          put(0, KeyStrokes.toKeyStroke(menuHotkey));
        }
        if (fullScreenHotkey != null) {
          put(1, KeyStrokes.toKeyStroke(fullScreenHotkey));
        }
      }
    };

    // The whole set is passed at once. Setter changes reach the registry only on the next call.
    hotkeyRegistry.setHotkeys(hotkeys);
  }

  // define all configuration points
  public final void setMenuHotkey(Hotkey menuHotkey) {
    this.menuHotkey = menuHotkey;
  }

  public final void setFullScreenHotkey(Hotkey fullScreenHotkey) {
    this.fullScreenHotkey = fullScreenHotkey;
  }

  public final Hotkey getMenuHotkey() {
    return menuHotkey;
  }

  public final Hotkey getFullScreenHotkey() {
    return fullScreenHotkey;
  }

  /**
   * Handles incoming hotkey events for the given ID.
   */
  public final void handleHotkey(final int id) {

    switch (id) {
    case 0: // menu hotkey
      window.showMenu();
      break;
    case 1: // full-screen hotkey
      // This toggles, so the same hotkey both enters and leaves full-screen mode.
      window.setFullScreen(!window.isFullScreen());
      break;
    default:
      // Unknown IDs are only logged, never thrown.
      window.getLogger().log(Level.WARNING,
          "Unknown hotkey received: " + id);
    }
  }
}
