/*
 * Drives a real SessionWindow on the default SWT Display against a TestTarget, and checks its
 * toolbar, menus, title bar, dialogs, hotkeys and window state along with the protocol lines the
 * target receives. All SWT work runs on the test thread, so events are handled only by pumping
 * readAndDispatch. Waits for target lines keep pumping, so the window's queued work still
 * proceeds. A display-wide Show filter records the last menu shown, which is how the tests reach
 * toolbar drop-downs. Each test serves a fresh target, then disposes every shell and closes the
 * target.
 */
package com.cydavik.kxusgui.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cydavik.kxusgui.window.WindowState;

import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.SwingUtilities;

import nn.pp.rccore.TestTarget;
import nn.pp.rccore.impl.ScreenView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The session window's jobs, on a target the test serves.
 */
public class SessionWindowTest {

  /**
   * Display.getDefault binds the display to the thread that first calls it, here the one
   * initialising the class. Every SWT call in these tests must then run on that thread.
   */
  private static final Display display = Display.getDefault();

  /**
   * This is static and survives between tests, so it holds whichever menu showed last, possibly
   * one from an earlier test.
   */
  private static Menu shownMenu;

  static {
    // A display filter sees every Show event, whatever the widget, and only menus are kept.
    display.addFilter(SWT.Show, (e) -> {
      if (e.widget instanceof Menu) {
        shownMenu = (Menu) e.widget;
      }
    });
  }

  private TestTarget target;

  private WindowState state;

  @Before
  public void serve() throws IOException {
    target = new TestTarget();
  }

  @After
  public void closeWindows() throws IOException {
    // Every shell is disposed, including dialogs and reopened windows, so nothing from one test
    // lingers into the next.
    for (Shell shell : display.getShells()) {
      shell.dispose();
    }
    // Closing the target only ends its accept loop. Connections it is already serving end when
    // their client closes them.
    target.close();
  }

  private void pump() {
    // readAndDispatch returns false once the queue is empty, so this drains pending events without
    // blocking.
    while (display.readAndDispatch()) {
      // run what is queued
    }
  }

  private void expect(String line) throws InterruptedException {
    // The pump runs between polls on this same thread, so the window can send lines that depend on
    // SWT events while the test waits.
    target.expect(line, this::pump);
  }

  /**
   * A fresh WindowState per window, kept in the field, lets the tests inspect what the window
   * wrote into it. The call waits for the autosense request and then pumps once more before the
   * window is used.
   */
  private SessionWindow open(boolean decorations) throws Exception {
    state = new WindowState();
    state.setWindowDecorations(decorations);
    SessionWindow window = new SessionWindow(display, target.address(), state);
    expect("video autosense");
    pump();
    return window;
  }

  private static ToolBar toolBar(SessionWindow window) {
    // The toolbar is taken as the shell's first child and the console as its second, and the tests
    // read the console as getChildren()[1].
    return (ToolBar) window.getShell().getChildren()[0];
  }

  private static List<String> texts(SessionWindow window) {
    List<String> texts = new ArrayList<String>();
    // Only the items currently on the bar are listed, so the narrowing test reads items dropped
    // from the bar as absent.
    for (ToolItem item : toolBar(window).getItems()) {
      texts.add(item.getText());
    }
    return texts;
  }

  private static void select(ToolItem item) {
    // notifyListeners calls the listeners directly with a blank event instead of a real click.
    item.notifyListeners(SWT.Selection, new Event());
  }

  /**
   * If no item has this text, the menu returned is whatever showed last, or null. Hiding it keeps
   * the popup from staying open while its items are still read.
   */
  private Menu openMenu(SessionWindow window, String text) {
    for (ToolItem item : toolBar(window).getItems()) {
      if (item.getText().equals(text)) {
        select(item);
      }
    }
    pump();
    shownMenu.setVisible(false);
    return shownMenu;
  }

  private static MenuItem choose(Menu menu, String text) {
    for (MenuItem item : menu.getItems()) {
      if (item.getText().equals(text)) {
        // notifyListeners does not change a check item's state as a real click would, so the
        // selection is flipped by hand before the listeners run.
        if ((item.getStyle() & SWT.CHECK) != 0) {
          item.setSelection(!item.getSelection());
        }
        item.notifyListeners(SWT.Selection, new Event());
        return item;
      }
    }
    // The test fails with the name of the item it could not find.
    throw new AssertionError("no menu item " + text);
  }

  @Test
  public void startOpensTitledWindowWithToolbarAboveConsole() throws Exception {
    SessionWindow window = open(true);
    expect("audio start " + target.address());
    assertEquals(target.address(), window.getShell().getText());
    // The empty string is an item without text, sitting between the menu buttons and the action
    // buttons. Indexes into this list are used below: 3 is Video, 10 is Auto-sense Video and 11 is
    // Ctrl+Alt+Del.
    assertEquals(List.of("Connection", "Keyboard", "Mouse", "Video", "USB", "Power", "External",
        "View", "", "Synchronize Mouse", "Auto-sense Video", "Ctrl+Alt+Del", "Full-Screen Mode",
        "Fit window to Target"), texts(window));
    Control console = window.getShell().getChildren()[1];
    // The console's top edge equals the toolbar's height, so it sits directly below the bar. Its
    // height matches the 768-pixel default target, and its width is at least 1024.
    assertEquals(toolBar(window).getSize().y, console.getLocation().y);
    assertEquals(768, console.getSize().y);
    assertTrue(console.getSize().x >= 1024);
  }

  @Test
  public void toolbarDropsSecondaryThenPrimaryItemsAsWindowNarrows() throws Exception {
    SessionWindow window = open(false);
    // Without decorations the toolbar must keep everything at 1700 pixels, drop the secondary
    // actions at 900, and keep only Connection and View among the listed items at 300.
    window.getShell().setSize(1700, 600);
    assertTrue(texts(window).containsAll(List.of("Keyboard", "Synchronize Mouse", "Fit window to Target")));
    window.getShell().setSize(900, 600);
    assertFalse(texts(window).contains("Synchronize Mouse"));
    assertTrue(texts(window).containsAll(List.of("Connection", "Keyboard", "External", "View")));
    window.getShell().setSize(300, 600);
    assertFalse(texts(window).contains("Keyboard"));
    assertTrue(texts(window).containsAll(List.of("Connection", "View")));
  }

  @Test
  public void titleBarShowsNameDragsWindowAndHasItsButtons() throws Exception {
    SessionWindow window = open(false);
    Shell shell = window.getShell();
    // Without decorations, the toolbar's first child is a composite whose first child is the title
    // label. Its second child, read below, is a toolbar of window buttons.
    Label title = (Label) ((Composite) toolBar(window).getChildren()[0]).getChildren()[0];
    assertEquals(target.address(), title.getText());

    // Worked drag: the press is at cursor (100,20) and the move to (130,45) is 30 right and 25
    // down, so the shell goes from (10,10) to (40,35). The move after the release must not shift
    // it again.
    shell.setLocation(10, 10);
    display.setCursorLocation(100, 20);
    title.notifyListeners(SWT.MouseDown, new Event());
    display.setCursorLocation(130, 45);
    title.notifyListeners(SWT.MouseMove, new Event());
    title.notifyListeners(SWT.MouseUp, new Event());
    display.setCursorLocation(150, 60);
    title.notifyListeners(SWT.MouseMove, new Event());
    assertEquals(new Point(40, 35), shell.getLocation());

    ToolItem[] buttons = ((ToolBar) toolBar(window).getChildren()[1]).getItems();
    // Window button 1 turns on full screen and button 2 closes the window. The target then logs
    // "closed" for the ended connection.
    select(buttons[1]);
    assertTrue(window.isFullScreen());
    select(buttons[2]);
    assertTrue(shell.isDisposed());
    expect("closed");
  }

  @Test
  public void keyboardMenuGroupsMacrosAndSendsThem() throws Exception {
    SessionWindow window = open(true);
    openMenu(window, "Keyboard");
    Menu menu = openMenu(window, "Keyboard");
    MenuItem[] items = menu.getItems();
    // The test expects five entries: macros at 0 to 2 with Alt+F4 at 2, a separator at 3 and
    // Ctrl+Esc at 4.
    assertEquals(5, items.length);
    assertEquals("Alt+F4", items[2].getText());
    assertEquals(SWT.SEPARATOR, items[3].getStyle() & SWT.SEPARATOR);
    assertEquals("Ctrl+Esc", items[4].getText());
    choose(menu, "Alt+Tab");
    expect("keys Alt+Tab");
    // Item 11 of the bar is Ctrl+Alt+Del.
    select(toolBar(window).getItem(11));
    expect("keys Ctrl+Alt+Del");
  }

  @Test
  public void powerMenuSendsPowerCommands() throws Exception {
    SessionWindow window = open(true);
    Menu menu = openMenu(window, "Power");
    choose(menu, "Power On");
    choose(menu, "Power Off");
    choose(menu, "Power Cycle");
    // expect discards lines until it finds a match, so these three lines must arrive in this order
    // or a later expect fails.
    expect("power on");
    expect("power off");
    expect("power cycle");
  }

  @Test
  public void viewMenuTogglesSettingsAndShowsTheirState() throws Exception {
    SessionWindow window = open(true);
    Menu menu = openMenu(window, "View");
    choose(menu, "Retain Window Size");
    choose(menu, "Scale Video");
    choose(menu, "Hide Mouse Cursor");
    choose(menu, "Full-Screen Mode");
    choose(menu, "Refresh Video");
    expect("video refresh");
    // Each of these check items started unchecked, so one toggle leaves each setting on.
    assertTrue(state.isRetainSize() && state.isScaleImage() && state.isHideCursor() && state.isFullScreen());
    // A preferred size of 0x0 shows that Scale Video reached the ScreenView.
    assertEquals(new Dimension(0, 0), window.getRemoteConsole().getView().getPreferredSize());
    menu = openMenu(window, "View");
    // The reopened menu reflects the state: the test expects items 1 and 5 to be checked.
    assertTrue(menu.getItem(1).getSelection() && menu.getItem(5).getSelection());
    choose(menu, "Full-Screen Mode");
    assertFalse(window.isFullScreen());

    // The shell is first shrunk, so Fit window to Target has to grow the console back to the
    // target's 768-pixel height.
    window.getShell().setSize(300, 300);
    choose(menu, "Fit window to Target");
    assertEquals(768, window.getShell().getChildren()[1].getSize().y);

    // Toggling decorations disposes the shell and opens a new one with NO_TRIM, and the old
    // connection to the target ends.
    choose(menu, "Show Window Decorations");
    pump();
    assertTrue(window.getShell().isDisposed());
    Shell reopened = display.getShells()[0];
    assertEquals(SWT.NO_TRIM, reopened.getStyle() & SWT.NO_TRIM);
    expect("closed");
  }

  @Test
  public void infoDialogsShowTheTargetsReply() throws Exception {
    SessionWindow window = open(true);
    // A message box is modal; its reply must have been asked for before it opens.
    display.timerExec(1500, () -> postKey(SWT.ESC));
    // Item 3 is Video. The 1500 ms timer runs inside the message box's own event loop, and
    // display.post injects a real Esc into the OS queue, which reaches the modal box.
    select(toolBar(window).getItem(3));
    expect("info video");
  }

  private static void postKey(int key) {
    // A press is sent as KeyDown followed by KeyUp.
    for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
      Event event = new Event();
      event.type = type;
      event.keyCode = key;
      display.post(event);
    }
  }

  @Test
  public void autoSenseTakesResolutionAndFitsUnlessRetained() throws Exception {
    SessionWindow window = open(true);
    // The field is volatile, so the server thread uses the new size for the next autosense reply.
    target.size = "800 600";
    select(toolBar(window).getItem(10));
    assertEquals(new Dimension(800, 600), window.getRemoteConsole().getView().getTargetSize());
    // The console's height follows the new target, 600, because retain size is off.
    assertEquals(600, window.getShell().getChildren()[1].getSize().y);

    state.setRetainSize(true);
    target.size = "640 480";
    select(toolBar(window).getItem(10));
    assertEquals(new Dimension(640, 480), window.getRemoteConsole().getView().getTargetSize());
    // With retain size on, the target size changes to 640x480 but the console keeps its 600-pixel
    // height.
    assertEquals(600, window.getShell().getChildren()[1].getSize().y);
  }

  @Test
  public void switchAsksNameSwitchesAndResumesAudioForIt() throws Exception {
    SessionWindow window = open(true);
    // The timer fires inside the dialog's event loop. It takes the active shell when that is not
    // the window, otherwise the window's first child shell. It then types into the dialog's first
    // child, a Text, and fires the default button.
    display.timerExec(300, () -> {
      Shell dialog = display.getActiveShell() != null && display.getActiveShell() != window.getShell()
          ? display.getActiveShell() : window.getShell().getShells()[0];
      ((Text) dialog.getChildren()[0]).setText("rack 2");
      dialog.getDefaultButton().notifyListeners(SWT.Selection, new Event());
    });
    window.getSwitchAction().run();
    expect("switch rack 2");
    assertEquals("rack 2", window.getShell().getText());
    // The test expects audio to stop and then start for the new name at least 900 ms later.
    expect("audio stop");
    long stopped = System.currentTimeMillis();
    expect("audio start rack 2");
    assertTrue(System.currentTimeMillis() - stopped >= 900);

    // next does not pump the display, so the listener must send this line without any further SWT
    // events being handled.
    new SessionWindow.AudioResumeListener(window, "rack 3").onError(new IOException("lost"));
    assertEquals("audio start rack 3", target.next(1000));
  }

  @Test
  public void hotkeysShowMenuToggleFullScreenAndLogUnknownIds() throws Exception {
    state = new WindowState();
    // HIDE starts the toolbar hidden. The window is built directly, without open, so there is no
    // wait for autosense.
    state.setToolbarBehavior(WindowState.ToolbarBehavior.HIDE);
    SessionWindow window = new SessionWindow(display, target.address(), state);
    assertFalse(toolBar(window).getVisible());
    ScreenView view = window.getRemoteConsole().getView();
    int ctrlAlt = InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK;
    // The ScreenView is a Swing component, so its key events are dispatched on the AWT event
    // thread. Ctrl+Alt+M shows the toolbar and Ctrl+Alt+F enters full screen. Ctrl+F without Alt
    // must not toggle full screen back.
    SwingUtilities.invokeAndWait(() -> {
      view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, ctrlAlt, KeyEvent.VK_M, 'm'));
      view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, ctrlAlt, KeyEvent.VK_F, 'f'));
      view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_F, 'f'));
    });
    pump();
    assertTrue(toolBar(window).getVisible());
    assertTrue(window.isFullScreen());

    List<LogRecord> records = new ArrayList<LogRecord>();
    // This handler only collects records so the test can read the logged message.
    window.getLogger().addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        records.add(record);
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });
    // Hotkey id 2 is not one the controller knows, and the test expects exactly this message as
    // the first record.
    new HotkeyController(window).handleHotkey(2);
    assertEquals("Unknown hotkey received: 2", records.get(0).getMessage());
  }

  @Test
  public void windowStateFollowsTheWindowAndCopiesIndependently() throws Exception {
    SessionWindow window = open(true);
    // Moving and sizing the shell must update the WindowState the window was given.
    window.getShell().setBounds(33, 44, 700, 500);
    assertEquals(new java.awt.Point(33, 44), state.getLocation());
    assertEquals(new Dimension(700, 500), state.getSize());

    // The test expects the copy to own its location and flags: moving it to 38:49, that is 33+5
    // and 44+5, leaves the original at 33:44.
    WindowState copy = new WindowState(state);
    copy.getLocation().translate(5, 5);
    copy.setScaleImage(true);
    assertEquals(new java.awt.Point(33, 44), state.getLocation());
    assertFalse(state.isScaleImage());
    assertTrue(copy.toString().startsWith("WindowState,\nscaleImage: true"));
    assertTrue(copy.toString().contains("location: 38:49, size: 700x500"));
    assertNotEquals(state.toString(), copy.toString());
  }
}
