/*
 * Shared base of the toolbars. It owns an SWT tool bar on a shell, creates push items whose icon
 * images are disposed with the item, and binds items and menu entries to Action objects. On every
 * selection, an attached menu is refilled, its entries' check marks are set from their Actions,
 * and it is shown below the item. Subclasses supply their controls, with the icon bar last, and
 * their visibility; beginRebuild and endRebuild bracket item changes.
 */
package com.cydavik.kxusgui.ui;

import com.cydavik.kxusgui.ui.action.Action;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Base of the toolbars: an SWT tool bar on a shell, its items with their icons, and the binding
 * of items and menus to actions.
 */
public abstract class ToolbarBase {

  protected final Display display;

  protected final Shell shell;

  protected final ToolBar toolBar;

  /**
   * The display comes from the shell, and the tool bar is created on that shell at once.
   */
  protected ToolbarBase(Shell shell) {
    this.shell = shell;
    this.display = shell.getDisplay();
    this.toolBar = new ToolBar(shell, SWT.FLAT);
  }

  /**
   * Returns the toolbar's controls; the last one is the bar of icon items.
   */
  protected abstract Control[] getControls();

  public abstract void setVisible(boolean value);

  /**
   * Stops drawing while the items are rebuilt.
   */
  protected final void beginRebuild() {
    toolBar.setRedraw(false);
  }

  protected final void endRebuild() {
    toolBar.setRedraw(true);
  }

  /**
   * Gives the toolbar the given width at its own height.
   */
  protected final void adjustToWidth(int width) {
    // A resize may rebuild the items and pack the bar, so the width is set again after it.
    for (int i = 0; i < 2 && toolBar.getSize().x != width; i++) {
      // At most two passes, each keeping the bar's preferred height, so only the width is forced.
      toolBar.setSize(width, toolBar.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
    }
  }

  protected final ToolItem addItem(String icon, String text) {
    return addItem(toolBar, icon, text);
  }

  protected final ToolItem addItemWithTooltip(String icon, String text, String tooltip) {
    ToolItem item = addItem(toolBar, icon, text);
    item.setToolTipText(tooltip);
    return item;
  }

  /**
   * Adds an item with an icon only to the icon bar.
   */
  protected final ToolItem addIconItem(String icon) {
    // Relies on getControls returning a ToolBar as its last element; any other control makes the
    // cast fail.
    Control[] controls = getControls();
    return addItem((ToolBar) controls[controls.length - 1], icon, null);
  }

  private ToolItem addItem(ToolBar bar, String icon, String text) {
    ToolItem item = new ToolItem(bar, SWT.PUSH);
    // The icon name is resolved from the class-path root by prefixing a slash. The image belongs
    // to the item and is disposed with it.
    Image image = new Image(display, ToolbarBase.class.getResourceAsStream("/" + icon));
    item.setImage(image);
    item.addDisposeListener((e) -> image.dispose());
    // A null text gives an item that shows only its icon.
    if (text != null) {
      item.setText(text);
    }
    return item;
  }

  /**
   * Runs the action when the item is selected.
   */
  protected final void bind(Action action, ToolItem item) {
    item.addListener(SWT.Selection, (e) -> action.run());
  }

  /**
   * Runs the action when the menu item is chosen; the menu shows the action's check state.
   */
  protected final void bindMenuItem(Action action, MenuItem item) {
    // The action is stored as item data, so the menu can refresh the check mark before it opens.
    item.setData(action);
    item.addListener(SWT.Selection, (e) -> {
      // A radio group also reports the item that lost the selection.
      if ((item.getStyle() & SWT.RADIO) == 0 || item.getSelection()) {
        action.run();
      }
    });
  }

  /**
   * Opens the menu below the item when the item is selected.
   */
  protected final void attachMenu(ToolItem item, Menu menu) {
    attachDynamicMenu(item, menu, () -> { });
  }

  /**
   * Opens the menu below the item when the item is selected, after the filler has filled it.
   */
  protected final void attachDynamicMenu(ToolItem item, Menu menu, Runnable filler) {
    // The menu is disposed together with the item.
    item.addDisposeListener((e) -> menu.dispose());
    item.addListener(SWT.Selection, (e) -> {
      // The filler runs first, so entries it adds also get their check state; entries without an
      // Action keep theirs.
      filler.run();
      for (MenuItem entry : menu.getItems()) {
        if (entry.getData() instanceof Action) {
          entry.setSelection(((Action) entry.getData()).isChecked());
        }
      }
      Rectangle bounds = item.getBounds();
      // The menu opens at the item's bottom-left corner, converted from tool bar to display
      // coordinates.
      menu.setLocation(toolBar.toDisplay(bounds.x, bounds.y + bounds.height));
      menu.setVisible(true);
    });
  }
}
