/*
 * Builds an SWT toolbar for a session window that holds the session's action buttons, optionally
 * followed by a drag-to-move title and minimize, full-screen and close buttons. The items are
 * rebuilt in one of three modes: mode 0 shows everything, mode 1 drops the secondary items and
 * mode 2 also drops the primary ones. When the title bar is built with resize handling, a resize
 * listener measures the free width and picks the widest mode that still fits, then gives the title
 * item whatever width remains. The constructor must run applyMode first, because the title bar and
 * its listener are created only during that first rebuild.
 */
package com.cydavik.kxusgui.ui;

import com.cydavik.kxusgui.ui.action.MacroAction;
import com.cydavik.kxusgui.ui.util.SwtUtil;

import java.util.ArrayList;

import nn.pp.i18n.Translator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public final class WindowToolbar extends ToolbarBase {

  private ToolBar decorationsBar;

  private ArrayList<ToolItem> primaryItems = new ArrayList<ToolItem>();

  private ArrayList<ToolItem> secondaryItems = new ArrayList<ToolItem>();

  /**
   * Starts at -1 so that the constructor's applyMode(0, true) never matches the early return and
   * always builds the items.
   */
  private int mode = -1;

  private ToolItem titleItem;

  private boolean dragging = false;

  /**
   * Cursor and shell positions are kept in display coordinates, which stay put while the shell
   * moves under the pointer; coordinates relative to the moving control would not.
   */
  private Point lastCursor = new Point(0, 0);

  private Point windowOrigin = new Point(0, 0);

  private MouseListener mouseHandler = new MouseAdapter() {

    @Override
    public final void mouseDown(MouseEvent e) {
      // Dragging is refused in full-screen mode, so the full-screen shell cannot be moved.
      if (!session.isFullScreen()) {
        dragging = true;
        lastCursor = display.getCursorLocation();
        windowOrigin = shell.getLocation();
        if (!toolBar.isDisposed()) {
          toolBar.setCursor(dragCursor);
        }
      }
    }

    @Override
    public final void mouseUp(MouseEvent e) {
      stopDrag();
    }
  };

  /**
   * Moves the shell by the pointer's change since the previous event and then stores the new
   * positions, so each step adds only a small delta. For example, a cursor going from 100:50 to
   * 104:48 moves a shell at 300:200 to 304:198.
   */
  private MouseMoveListener mouseMoveHandler =
      SwtUtil.mouseMoveListener((e) -> {
        if (dragging) {
          Point newCursor = display.getCursorLocation();
          int xDelta = newCursor.x - lastCursor.x;
          int yDelta = newCursor.y - lastCursor.y;
          Point newWindow =
              new Point(windowOrigin.x + xDelta, windowOrigin.y + yDelta);
          shell.setLocation(newWindow);

          windowOrigin = newWindow;
          lastCursor = newCursor;
        }
      });

  /**
   * Any mouse-track callback forwarded by SwtUtil ends a drag, as do shell events through
   * shellHandler below, so the drag state cannot stay set when the mouse-up never reaches the
   * title.
   */
  private MouseTrackListener mouseTrackHandler =
      SwtUtil.mouseTrackListener((e) -> stopDrag());

  private ShellListener shellHandler =
      SwtUtil.shellListener((e) -> stopDrag());

  @Override
  protected final Control[] getControls() {
    // The title and decoration entries are null when embedded, because buildTitleBar never runs in
    // that case.
    return new Control[] { toolBar, titleComposite, titleLabel, decorationsBar };
  }

  /**
   * Forces a redraw of the toolbar by hiding and showing it again.
   */
  private void refresh() {
    // Hiding and showing again forces a redraw. The visibility check keeps a hidden toolbar from
    // being shown by this call.
    if (!toolBar.isDisposed() && toolBar.isVisible()) {
      toolBar.setVisible(false);
      toolBar.setVisible(true);
    }
  }

  /**
   * Creates the toolbar for the given session window.
   * 
   * @param showControls
   *          whether to show the control items
   * @param embedded
   *          whether the toolbar is embedded, i.e. has no title bar
   */
  public WindowToolbar(SessionWindow session, boolean showControls,
                       boolean embedded) {

    super(session.getShell());

    this.session = session;
    this.showControls = showControls;
    this.embedded = embedded;

    // Cursors are OS resources that SWT does not free on its own, so the dispose listener below
    // releases both when the toolbar goes away.
    this.dragCursor = new Cursor(display, SWT.CURSOR_SIZEALL);
    this.normalCursor = new Cursor(display, SWT.CURSOR_ARROW);

    applyMode(0, true);

    toolBar.addDisposeListener((e) -> {
      this.dragCursor.dispose();
      this.normalCursor.dispose();
    });
  }

  /**
   * Rebuilds the toolbar items for the given mode.
   * 
   * @param newMode
   *          New toolbar mode
   * @param resize
   *          whether to adapt the toolbar to resize events
   */
  private void applyMode(int newMode, boolean resize) {

    // A repeated call with the current mode leaves the items alone, so resize events that stay
    // within one mode only change the title width.
    if (this.mode == newMode) {
      return;
    }

    this.mode = newMode;

    // Removes every item and its attached control. This also disposes titleComposite and, as its
    // child, titleLabel, so later code checks isDisposed on them.
    beginRebuild();

    // cleanup
    for (ToolItem entry : toolBar.getItems()) {
      if (entry.getControl() != null) {
        entry.getControl().dispose();
      }
      entry.dispose();
    }
    primaryItems.clear();
    secondaryItems.clear();

    // Without showControls no action items are added, and only the title bar (if not embedded)
    // remains.
    if (showControls) {

      ToolItem connectionItem =
          addItemWithTooltip("toolbar_settings.png", Translator.translate("Connection"),
              Translator.translate("Connection Properties ..."));
      bind(session.getConnectionAction(), connectionItem);

      // Keyboard, mouse, video, USB, power and external items exist only in modes 0 and 1 and are
      // tracked as primary items for the width calculation. Connection and View appear in every
      // mode.
      if (newMode < 2) {
        ToolItem keyboardItem =
            addItem("toolbar_keyboard.png", Translator.translate("Keyboard"));
        bind(session.getKeyboardAction(), keyboardItem);
        primaryItems.add(keyboardItem);

        Menu keyboardMenu = new Menu(shell, SWT.POP_UP);
        // Each time the callback runs it disposes the old entries and rebuilds the list from the
        // session's current keyboard macros.
        attachDynamicMenu(keyboardItem, keyboardMenu, () -> {

          for (MenuItem item : keyboardMenu.getItems()) {
            item.dispose();
          }

          boolean lastItem = false;
          int itemCount = 0;
          for (MacroAction action : session.getKeyboardMacros()) {
            // The first macro never gets a separator. After that, a separator goes in wherever the
            // group flag changes between neighbours: flags false, false, true give one separator
            // before the third entry.
            if (itemCount++ > 0) {
              // separate groups of macros
              if (action.getGroupFlag() != lastItem) {
                new MenuItem(keyboardMenu, SWT.SEPARATOR);
              }
            }
            MenuItem item = new MenuItem(keyboardMenu, SWT.PUSH);
            item.setText(action.getName());
            bindMenuItem(action, item);
            lastItem = action.getGroupFlag();
          }
        });
      }

      if (newMode < 2) {
        ToolItem mouseItem =
            addItem("toolbar_mouse.png", Translator.translate("Mouse"));
        bind(session.getMouseAction(), mouseItem);
        primaryItems.add(mouseItem);

        Menu mouseMenu = new Menu(shell, SWT.POP_UP);
        attachMenu(mouseItem, mouseMenu);

        MenuItem item =
            new MenuItem(mouseMenu, SWT.PUSH);
        item.setText(Translator.translate("Synchronize Mouse"));
        bindMenuItem(session.getSyncMouseAction(), item);

        item = new MenuItem(mouseMenu, SWT.CHECK);
        item.setText(Translator.translate("Single Mouse Cursor"));
        bindMenuItem(session.getSingleCursorAction(), item);

        new MenuItem(mouseMenu, SWT.SEPARATOR);

        item = new MenuItem(mouseMenu, SWT.RADIO);
        item.setText(Translator.translate("Absolute"));
        bindMenuItem(session.getAbsoluteMouseAction(), item);

        item = new MenuItem(mouseMenu, SWT.RADIO);
        item.setText(Translator.translate("Automatic"));
        bindMenuItem(session.getAutomaticMouseAction(), item);

        item = new MenuItem(mouseMenu, SWT.RADIO);
        item.setText(Translator.translate("Standard"));
        bindMenuItem(session.getStandardMouseAction(), item);
      }

      if (newMode < 2) {
        ToolItem videoItem =
            addItemWithTooltip("toolbar_video.png", Translator.translate("Video"),
                Translator.translate("Video Settings ..."));
        bind(session.getVideoSettingsAction(), videoItem);
        primaryItems.add(videoItem);
      }

      if (newMode < 2) {
        ToolItem usbItem =
            addItemWithTooltip("toolbar_usb.png", Translator.translate("USB"),
                Translator.translate("USB Devices ..."));
        bind(session.getUsbAction(), usbItem);
        primaryItems.add(usbItem);
      }

      if (newMode < 2) {
        ToolItem powerItem =
            addItemWithTooltip("toolbar_power.png", Translator.translate("Power"),
                Translator.translate("Power Operations"));
        bind(session.getPowerAction(), powerItem);
        primaryItems.add(powerItem);

        Menu powerMenu = new Menu(shell, SWT.POP_UP);
        attachMenu(powerItem, powerMenu);

        MenuItem item =
            new MenuItem(powerMenu, SWT.PUSH);
        item.setText(Translator.translate("Power On"));
        bindMenuItem(session.getPowerOnAction(), item);
        item = new MenuItem(powerMenu, SWT.PUSH);
        item.setText(Translator.translate("Power Off"));
        bindMenuItem(session.getPowerOffAction(), item);

        item = new MenuItem(powerMenu, SWT.PUSH);
        item.setText(Translator.translate("Power Cycle"));
        bindMenuItem(session.getPowerCycleAction(), item);
      }

      if (newMode < 2) {
        ToolItem externalItem =
            addItemWithTooltip("toolbar_external.png", Translator.translate("External"),
                Translator.translate("External Device Settings ..."));
        bind(session.getExternalDeviceAction(), externalItem);
        primaryItems.add(externalItem);
      }

      ToolItem viewItem =
          addItem("toolbar_view.png", Translator.translate("View"));
      bind(session.getViewAction(), viewItem);

      Menu viewMenu = new Menu(shell, SWT.POP_UP);
      attachMenu(viewItem, viewMenu);

      MenuItem item =
          new MenuItem(viewMenu, SWT.PUSH);
      item.setText(Translator.translate("Fit window to Target"));
      bindMenuItem(session.getFitWindowAction(), item);

      item = new MenuItem(viewMenu, SWT.CHECK);
      item.setText(Translator.translate("Retain Window Size"));
      bindMenuItem(session.getRetainSizeAction(), item);

      item = new MenuItem(viewMenu, SWT.CHECK);
      item.setText(Translator.translate("Scale Video"));
      bindMenuItem(session.getScaleVideoAction(), item);

      item = new MenuItem(viewMenu, SWT.CHECK);
      item.setText(Translator.translate("Show Window Decorations"));
      bindMenuItem(session.getWindowDecorationsAction(), item);

      item = new MenuItem(viewMenu, SWT.CHECK);
      item.setText(Translator.translate("Full-Screen Mode"));
      bindMenuItem(session.getFullScreenAction(), item);

      item = new MenuItem(viewMenu, SWT.CHECK);
      item.setText(Translator.translate("Hide Mouse Cursor"));
      bindMenuItem(session.getHideCursorAction(), item);

      new MenuItem(viewMenu, SWT.SEPARATOR);
      item = new MenuItem(viewMenu, SWT.PUSH);
      item.setText(Translator.translate("Refresh Video"));
      bindMenuItem(session.getRefreshVideoAction(), item);

      // The switch item needs mode 0 and the environment variable DEBUG_SWITCH set to exactly "1".
      if (newMode <= 0 && "1".equals(System.getenv("DEBUG_SWITCH"))) {
        ToolItem switchItem =
            addItemWithTooltip("toolbar_switch.png", Translator.translate("Switch"),
                Translator.translate("Switch to target ..."));
        bind(session.getSwitchAction(), switchItem);
        secondaryItems.add(switchItem);
      }

      // Everything in this block exists only in mode 0 and is listed in secondaryItems, the first
      // group dropped when space runs short.
      if (newMode <= 0) {

        ToolItem separator = new ToolItem(toolBar, SWT.SEPARATOR);
        secondaryItems.add(separator);

        ToolItem syncItem =
            addItem("toolbar_mousesync.png", Translator.translate("Synchronize Mouse"));
        bind(session.getSyncMouseAction(), syncItem);
        secondaryItems.add(syncItem);

        ToolItem autoItem =
            addItem("toolbar_autosense.png", Translator.translate("Auto-sense Video"));
        bind(session.getAutoSenseAction(), autoItem);
        secondaryItems.add(autoItem);

        MacroAction keyAction = session.getCtrlAltDelMacro();
        ToolItem keyItem =
            addItem("toolbar_ctrl_alt_del.png", keyAction.getName());
        bind(keyAction, keyItem);
        secondaryItems.add(keyItem);

        // The icon and label reflect the full-screen state at rebuild time. Both choices are bound
        // to the same full-screen action.
        ToolItem magItem =
            this.session.isFullScreen() ? addItem(
                "toolbar_restore.png", Translator.translate("Restore Window")) : addItem(
                "toolbar_fullscreen.png", Translator.translate("Full-Screen Mode"));
        bind(session.getFullScreenAction(), magItem);
        secondaryItems.add(magItem);

        magItem =
            addItem("toolbar_magfit.png",
                Translator.translate("Fit window to Target"));
        bind(session.getFitWindowAction(), magItem);
        secondaryItems.add(magItem);
      }
    }

    // The listeners are removed before rebuilding and added again afterwards. Because this runs on
    // every mode change, adding without removing would register toolBar and shell handlers twice.
    if (!embedded) {

      if (titleComposite != null && !titleComposite.isDisposed()) {

        titleComposite.removeMouseListener(mouseHandler);
        titleComposite.removeMouseMoveListener(mouseMoveHandler);
        titleComposite.removeMouseTrackListener(mouseTrackHandler);
      }

      if (titleLabel != null && !titleLabel.isDisposed()) {

        titleLabel.removeMouseListener(mouseHandler);
        titleLabel.removeMouseMoveListener(mouseMoveHandler);
        titleLabel.removeMouseTrackListener(mouseTrackHandler);
      }

      toolBar.removeMouseTrackListener(mouseTrackHandler);

      shell.removeShellListener(shellHandler);

      // Only the constructor's call passes resize as true, so the resize listener is installed
      // once. Later rebuilds from that listener pass false.
      buildTitleBar(resize);

      if (titleComposite != null && !titleComposite.isDisposed()) {
        titleComposite.addMouseListener(mouseHandler);
        titleComposite.addMouseMoveListener(mouseMoveHandler);
        titleComposite.addMouseTrackListener(mouseTrackHandler);
      }

      if (titleLabel != null && !titleLabel.isDisposed()) {

        titleLabel.addMouseListener(mouseHandler);
        titleLabel.addMouseMoveListener(mouseMoveHandler);
        titleLabel.addMouseTrackListener(mouseTrackHandler);
      }

      toolBar.addMouseTrackListener(mouseTrackHandler);

      shell.addShellListener(shellHandler);
    }

    endRebuild();

    // Packing sizes the toolbar to its new set of items.
    toolBar.pack();
  }

  /**
   * Builds the title and the window decoration buttons.
   * 
   * @param resize
   *          whether to adapt the toolbar to resize events
   */
  private void buildTitleBar(boolean resize) {

    // The title is a separator item whose control is a composite. Its width is set explicitly by
    // the resize listener.
    titleItem = new ToolItem(toolBar, SWT.SEPARATOR);
    titleComposite = new Composite(toolBar, SWT.NONE);
    titleItem.setControl(titleComposite);

    GridLayout grid =
        SwtUtil.gridLayout(1, 0, 0, 0);
    grid.marginTop = 8;
    grid.marginLeft = 20;
    titleComposite.setLayout(grid);

    titleLabel = new Label(titleComposite, SWT.NONE);
    titleLabel.setLayoutData(SwtUtil.gridData(1));

    if (title != null) {
      titleLabel.setText(title);
    }

    // The label's current font is copied with the height set to 11 and bold style applied. Only
    // the first FontData entry is used. The new Font is disposed together with the label.
    FontData[] fontData =
        titleLabel.getFont().getFontData();
    fontData[0].setHeight(11);
    fontData[0].setStyle(SWT.BOLD);
    final Font font = new Font(display, fontData[0]);
    titleLabel.setFont(font);
    titleLabel.addDisposeListener((e) -> font.dispose());

    decorationsBar =
        new ToolBar(toolBar, SWT.RIGHT | SWT.HORIZONTAL);

    ToolItem minItem =
        addIconItem("toolbar_decorations_minimize.png");
    bind(session.getMinimizeAction(), minItem);

    // The middle decoration button shows a restore or maximize icon according to the current
    // full-screen state and triggers the full-screen action.
    String maxIcon =
        "toolbar_decorations_"
            + (session.isFullScreen() ? "restore" : "maximize")
            + ".png";
    ToolItem maxItem = addIconItem(maxIcon);
    bind(session.getFullScreenAction(), maxItem);

    ToolItem clsItem =
        addIconItem("toolbar_decorations_close.png");
    bind(session.getCloseAction(), clsItem);

    ToolItem barItem = new ToolItem(toolBar, SWT.SEPARATOR);
    barItem.setControl(decorationsBar);
    // The decorations bar is nested in a separator item whose width is set to the bar's computed
    // preferred width.
    barItem.setWidth(decorationsBar.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);

    if (resize) {
      // how wide are all items in total
      toolBar.pack();
      // After pack, total is the summed item width and startSize is the part of the toolbar width
      // that no item covers. Both are measured once in mode 0 and captured by the listener.
      int total = 0;
      for (ToolItem item : toolBar.getItems()) {
        total += item.getWidth();
      }

      // width of everything but the title
      int additional = total - titleItem.getWidth();
      int startSize = (toolBar.getSize().x - total);

      // how wide are the features together
      int secondary = 0;
      for (ToolItem item : secondaryItems) {
        secondary += item.getWidth();
      }

      int primary = 0;
      for (ToolItem item : primaryItems) {
        primary += item.getWidth();
      }
      // Widths of the items each mode drops, taken in mode 0 so they stay valid after those items
      // are disposed.
      int secondaryWidth = secondary;
      int featuresWidth = secondary + primary;

      // resize event
      toolBar.addListener(SWT.Resize, (e) -> {

        // The title's room is the toolbar width minus the other items and startSize. With
        // additional 500 and startSize 0: width 700 gives candidate 200, so mode 0 with a
        // 200-pixel title; width 450 gives -50, which with secondaryWidth 120 means mode 1 with a
        // 70-pixel title.
        int windowSize = toolBar.getSize().x;
        // candidate width of the title is
        // windowSize - additional - startSize

        int candidate = windowSize - additional - startSize;
        if (candidate > 0) {
          // set mode
          applyMode(0, false);
          titleItem.setWidth(candidate);
        } else if (-candidate < secondaryWidth) {
          // dropping the secondary items makes enough room
          applyMode(1, false);
          // Removing the secondary items frees secondaryWidth pixels for the title.
          titleItem.setWidth(candidate + secondaryWidth);
        } else {
          // In mode 2 the title gets the candidate plus all feature widths, clamped at zero. For
          // example, candidate -200 and featuresWidth 350 give 150.
          applyMode(2, false);
          // it could actually be negative
          int remaining = candidate + featuresWidth;
          if (remaining < 0) {
            remaining = 0;
          }
          titleItem.setWidth(remaining);
        }
        // The listener reads the titleItem field, so after a rebuild it sizes the newly created
        // title item rather than the disposed one.
        refresh();
      });
    }
  }

  /**
   * Ends a window drag and restores the normal cursor.
   */
  private void stopDrag() {
    dragging = false;
    if (!toolBar.isDisposed()) {
      toolBar.setCursor(normalCursor);
    }
  }

  private final SessionWindow session;

  private final boolean showControls;

  private final boolean embedded;

  private Composite titleComposite = null;

  private Label titleLabel = null;

  private String title = null;

  private final Cursor dragCursor;

  private final Cursor normalCursor;

  /**
   * Has no effect until the title bar exists, which never happens when embedded. The title is kept
   * so that rebuilds in buildTitleBar restore it.
   */
  public final void setTitle(String newTitle) {
    if (titleLabel != null) {
      title = newTitle;
      titleLabel.setText(newTitle);
      refresh();
    }
  }

  @Override
  public final void setVisible(boolean value) {

    if (toolBar.isDisposed()) {
      return;
    }

    if (embedded) {
      toolBar.setVisible(value);
      // The refresh is posted through asyncExec and runs after the current event work. It does not
      // happen inside this call.
      display.asyncExec(() -> {
        this.refresh();
      });
    } else {

      if (value) {
        toolBar.setVisible(value);

        // When shown as an overlay, the toolbar is sized to the shell's client width and raised to
        // the top of its siblings' z-order. When hidden, it is lowered before being hidden.
        Rectangle area = shell.getClientArea();
        super.adjustToWidth(area.width);

        toolBar.moveAbove(null);

      } else {
        toolBar.moveBelow(null);
        toolBar.setVisible(value);
      }
    }
  }

}
