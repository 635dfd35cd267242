/*
 * A named Action whose runnable sends a key macro. The name labels it, and the group flag splits
 * the keyboard menu into groups.
 */
package com.cydavik.kxusgui.ui.action;

/**
 * A keyboard macro; running it sends the macro to the target.
 */
public final class MacroAction extends Action {

  private final String name;

  private final boolean groupFlag;

  public MacroAction(String name, boolean groupFlag, Runnable runnable) {
    super(runnable);
    this.name = name;
    this.groupFlag = groupFlag;
  }

  public String getName() {
    return name;
  }

  /**
   * Macros with the same flag form one group of the keyboard menu.
   */
  public boolean getGroupFlag() {
    return groupFlag;
  }
}
