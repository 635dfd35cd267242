/*
 * Pairs a runnable with a supplier of its check state; items run it and read isChecked when they
 * are shown. Actions built without a supplier are never checked.
 */
package com.cydavik.kxusgui.ui.action;

import java.util.function.BooleanSupplier;

/**
 * Something a toolbar or menu item does. Check and radio items show {@link #isChecked()}.
 */
public class Action {

  private final Runnable runnable;

  private final BooleanSupplier checked;

  public Action(Runnable runnable) {
    this(runnable, () -> false);
  }

  public Action(Runnable runnable, BooleanSupplier checked) {
    this.runnable = runnable;
    this.checked = checked;
  }

  public final void run() {
    runnable.run();
  }

  public final boolean isChecked() {
    return checked.getAsBoolean();
  }
}
