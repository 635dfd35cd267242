/*
 * Connects to one target and builds its SWT window, a toolbar over an embedded AWT frame that
 * holds the remote console's view. The constructor works in a fixed order: connection and audio
 * first, then shell, toolbar and console area, then listeners that write size, location and
 * minimized state back into the WindowState, then hotkeys and the saved view settings, and last it
 * opens the shell and starts audio. The get…Action methods give the toolbar Action objects whose
 * runnables send text commands over the session, call the mode controller on the Swing thread or
 * flip WindowState flags. Target switches and reopening with other trim work through the same
 * state.
 */
package com.cydavik.kxusgui.ui;

import com.cydavik.kxusgui.ui.action.Action;
import com.cydavik.kxusgui.ui.action.MacroAction;
import com.cydavik.kxusgui.ui.util.SwtUtil;
import com.cydavik.kxusgui.window.WindowState;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import nn.pp.audiocore.AudioAdapter;
import nn.pp.audiocore.AudioClient;
import nn.pp.i18n.Translator;
import nn.pp.rccore.RemoteConsole;
import nn.pp.rccore.Session;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;

/**
 * Window of one console session: the title-bar toolbar above the target's console. The window
 * keeps its {@link WindowState} current.
 */
public final class SessionWindow {

  /**
   * Read by AudioResumeListener to schedule the delayed audio resume.
   */
  final Display display;

  /**
   * Reports outcomes through display::asyncExec, so its listeners run on the SWT thread.
   */
  final AudioClient audio;

  private final Logger logger = Logger.getLogger(SessionWindow.class.getName());

  /**
   * The host:port given at construction; reopen connects to it again even after a target switch
   * has changed name.
   */
  private final String address;

  private final WindowState state;

  private final RemoteConsole console;

  private final Shell shell;

  private final ToolTip notice;

  private final WindowToolbar toolbar;

  /**
   * Embedded composite that holds the AWT frame; layout keeps it below the toolbar.
   */
  private final Composite consoleArea;

  /**
   * Built during field initialisation, before the constructor body runs; the lambdas only use
   * console when they run later. getCtrlAltDelMacro relies on Ctrl+Alt+Del being first, and only
   * Ctrl+Esc has the group flag set.
   */
  private final List<MacroAction> macros = List.of(macro("Ctrl+Alt+Del", false),
      macro("Alt+Tab", false), macro("Alt+F4", false), macro("Ctrl+Esc", true));

  /**
   * Shown name of the target; it starts as the address and is replaced by switchTarget.
   */
  private String name;

  /**
   * Set to absolute, automatic or standard by mouseModeAction. The initial value is applied
   * locally by applyMouseMode but is never sent as a mouse command.
   */
  private String mouseMode = "automatic";

  /**
   * Connects to the target and opens its window.
   * 
   * @param address
   *          the target's host:port, which is also its first name
   * @param state
   *          the window's settings, kept current by the window
   */
  public SessionWindow(Display display, String address, WindowState state) throws IOException {
    this.display = display;
    this.address = address;
    this.state = state;
    this.name = address;
    // Precondition: the address has a colon followed by a number. Example: "host:5900" gives host
    // "host" and port 5900. Without a colon, substring(0, -1) throws, and a non-numeric port
    // throws NumberFormatException.
    int colon = address.lastIndexOf(':');
    // Connecting or auto-sensing can throw IOException, which leaves the constructor before any
    // shell exists. The console's notices reach showNotice, which moves them to the SWT thread.
    console = new RemoteConsole(address.substring(0, colon),
        Integer.parseInt(address.substring(colon + 1)), logger, this::showNotice);
    audio = new AudioClient(console.getSession(), display::asyncExec);

    // The trim is fixed when the shell is created, which is why changing decorations goes through
    // reopen and builds a new window.
    shell = new Shell(display, state.isWindowDecorations() ? SWT.SHELL_TRIM : SWT.NO_TRIM);
    notice = new ToolTip(shell, SWT.BALLOON | SWT.ICON_INFORMATION);
    // The second argument is false only for TITLEONLY; the third passes the trim choice.
    toolbar = new WindowToolbar(this,
        state.getToolbarBehavior() != WindowState.ToolbarBehavior.TITLEONLY,
        state.isWindowDecorations());
    // The AWT frame created on this composite paints the console's scroll pane into it.
    consoleArea = new Composite(shell, SWT.EMBEDDED | SWT.NO_BACKGROUND);
    Frame frame = SWT_AWT.new_Frame(consoleArea);
    frame.add(console.getComponent());
    // With HIDE the window starts without a toolbar; showMenu makes it visible again.
    if (state.getToolbarBehavior() == WindowState.ToolbarBehavior.HIDE) {
      toolbar.setVisible(false);
    }

    // Every resize re-lays out the window and stores the outer size, so the state always holds the
    // last size, location and minimized flag.
    shell.addListener(SWT.Resize, (e) -> {
      layout();
      state.setSize(new Dimension(shell.getSize().x, shell.getSize().y));
    });
    shell.addListener(SWT.Move, (e) -> state.setLocation(
        new java.awt.Point(shell.getLocation().x, shell.getLocation().y)));
    shell.addListener(SWT.Iconify, (e) -> state.setMinimized(true));
    shell.addListener(SWT.Deiconify, (e) -> state.setMinimized(false));
    // Closing the window closes the console, which stops its mode timers and then the socket.
    shell.addListener(SWT.Dispose, (e) -> console.close());

    HotkeyController hotkeys = new HotkeyController(this);
    hotkeys.registerHotkeys();
    // Hotkeys are matched on the AWT thread by the console's key listener, so the id is handed to
    // the SWT thread before the controller sees it.
    console.setHotkeyCallback((id) -> display.asyncExec(() -> hotkeys.handleHotkey(id)));

    // The saved view and cursor settings are applied before the window is sized and opened.
    console.getView().setScaled(state.isScaleImage());
    console.getModeController().setCursorHidden(state.isHideCursor());
    applyMouseMode();
    setTitle(name);
    // A saved location or size wins. Without a saved size, the window is fitted to the target
    // screen, which needs the toolbar built above.
    if (state.getLocation() != null) {
      shell.setLocation(state.getLocation().x, state.getLocation().y);
    }
    if (state.getSize() != null) {
      shell.setSize(state.getSize().width, state.getSize().height);
    } else {
      fitWindow();
    }
    // Full screen is applied only after the shell is open, and audio starts last for the current
    // name.
    shell.open();
    setFullScreen(state.isFullScreen());
    resumeAudio(name);
  }

  public Shell getShell() {
    return shell;
  }

  public Logger getLogger() {
    return logger;
  }

  public RemoteConsole getRemoteConsole() {
    return console;
  }

  public boolean isFullScreen() {
    return state.isFullScreen();
  }

  /**
   * Records the flag in the state as well, so a reopened window keeps it.
   */
  public void setFullScreen(boolean fullScreen) {
    shell.setFullScreen(fullScreen);
    state.setFullScreen(fullScreen);
  }

  /**
   * Releases the mouse and shows the toolbar.
   */
  public void showMenu() {
    // releaseMouse runs on the AWT thread, where the console's view lives, while the toolbar is
    // shown on the SWT thread.
    SwingUtilities.invokeLater(() -> console.getModeController().releaseMouse());
    toolbar.setVisible(true);
    layout();
  }

  /**
   * Package-private so AudioResumeListener can restart audio for a target name.
   */
  void resumeAudio(String target) {
    audio.start(target);
  }

  /**
   * Keeps the shell text and the toolbar title the same.
   */
  private void setTitle(String title) {
    shell.setText(title);
    toolbar.setTitle(title);
  }

  /**
   * Puts the toolbar, while visible, above the console.
   */
  private void layout() {
    // Example: an 800×600 client area with a visible toolbar 30 high gives the console the bounds
    // 0,30,800,570. A toolbar taller than the area gives a height clamped to 0.
    Rectangle area = shell.getClientArea();
    int top = 0;
    if (toolbar.toolBar.getVisible()) {
      toolbar.adjustToWidth(area.width);
      top = toolbar.toolBar.getSize().y;
    }
    consoleArea.setBounds(0, top, area.width, Math.max(0, area.height - top));
  }

  /**
   * Sizes the window so that the console shows the whole target screen. With native trim the
   * toolbar keeps all its items, so the window is at least as wide as they are.
   */
  private void fitWindow() {
    // Example: a target of 1024×768 and a visible toolbar 28 high and 900 wide. With decorations
    // the width is max(1024, 900) = 1024, and computeTrim grows the client size 1024×796 to the
    // outer size.
    Dimension target = console.getView().getTargetSize();
    int top = toolbar.toolBar.getVisible() ? toolbar.toolBar.getSize().y : 0;
    int width = state.isWindowDecorations()
        ? Math.max(target.width, toolbar.toolBar.computeSize(SWT.DEFAULT, SWT.DEFAULT).x)
        : target.width;
    Rectangle trim = shell.computeTrim(0, 0, width, target.height + top);
    shell.setSize(trim.width, trim.height);
  }

  private void showNotice(String message) {
    // May be called from any thread; asyncExec moves it to the SWT thread. The disposed check
    // drops notices that arrive after the window has closed.
    display.asyncExec(() -> {
      if (!notice.isDisposed()) {
        notice.setMessage(message);
        notice.setVisible(true);
      }
    });
  }

  private void send(String message) {
    console.getSession().send(message);
  }

  /**
   * Returns the target's reply, or a notice that it gave none.
   */
  private String request(String message) {
    try {
      // Blocks the calling thread, here the SWT thread, until the reply line arrives.
      return console.getSession().request(message);
    } catch (IOException e) {
      logger.log(Level.WARNING, "No reply from the target to " + message, e);
      // The notice text stands in for the reply, so infoAction still has something to show.
      return Translator.translate("The target did not reply.");
    }
  }

  private void showMessage(String title, String text) {
    MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_INFORMATION);
    box.setText(Translator.translate(title));
    box.setMessage(text);
    box.open();
  }

  /**
   * Asks for a target name; null when cancelled.
   */
  private String askName() {
    // A modal dialog run by its own nested event loop, which returns once the dialog is disposed.
    // Closing it without pressing OK leaves result[0] null.
    Shell dialog = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
    dialog.setText(Translator.translate("Switch to target ..."));
    dialog.setLayout(SwtUtil.gridLayout(2, 10, 10, 8));
    Text text = new Text(dialog, SWT.BORDER);
    text.setLayoutData(SwtUtil.gridData(1));
    Button ok = new Button(dialog, SWT.PUSH);
    ok.setText(Translator.translate("OK"));
    // A one-element array, so the listener lambda can write the result.
    String[] result = new String[1];
    ok.addListener(SWT.Selection, (e) -> {
      result[0] = text.getText().trim();
      dialog.close();
    });
    dialog.setDefaultButton(ok);
    // A fixed width of 360 with the dialog's preferred height.
    dialog.setSize(360, dialog.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
    dialog.open();
    while (!dialog.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    return result[0];
  }

  private void switchTarget() {
    String target = askName();
    // A cancelled dialog or blank input changes nothing.
    if (target == null || target.isEmpty()) {
      return;
    }
    // The reply is ignored, so the name and title change whatever the target answered.
    request("switch " + target);
    name = target;
    setTitle(target);
    // The listener is added before stop, so the stop's outcome reaches it and restarts audio under
    // the new name.
    audio.addListener(new AudioResumeListener(this, target));
    audio.stop();
  }

  private void autoSense() {
    // On failure the window keeps its size. Otherwise it is refitted to the newly sensed
    // resolution unless retain-size is on.
    try {
      console.autoSense();
    } catch (IOException e) {
      logger.log(Level.WARNING, "Auto-sense failed", e);
      return;
    }
    if (!state.isRetainSize()) {
      fitWindow();
    }
  }

  /**
   * Opens the window again with the other trim on a copy of its state, then closes this one.
   */
  private void reopen(boolean decorations) {
    // The new window gets a WindowState built from this one, with only the decoration flag
    // changed. This shell closes only after the new window has connected, so on IOException the
    // current window stays open.
    WindowState copy = new WindowState(state);
    copy.setWindowDecorations(decorations);
    try {
      new SessionWindow(display, address, copy);
      shell.close();
    } catch (IOException e) {
      logger.log(Level.WARNING, "Cannot reopen the window", e);
    }
  }

  private void applyMouseMode() {
    // Only "standard" selects relative mode; absolute and automatic both pass false. The mode
    // controller is called on the AWT thread.
    boolean relative = "standard".equals(mouseMode);
    boolean single = state.isSingleCursorMode();
    SwingUtilities.invokeLater(() -> console.getModeController().setMode(relative, single));
  }

  private MacroAction macro(String keys, boolean group) {
    // Sends one line such as "keys Alt+Tab", which expects no reply.
    return new MacroAction(keys, group, () -> send("keys " + keys));
  }

  private Action toggle(BooleanSupplier checked, Consumer<Boolean> apply) {
    // Running applies the negation of the current value, and the same supplier gives the check
    // state, so each run flips the flag.
    return new Action(() -> apply.accept(!checked.getAsBoolean()), checked);
  }

  private Action mouseModeAction(String mode) {
    // Stores the mode, tells the target, then applies it locally. The action is checked when its
    // mode is the current one, which suits radio items.
    return new Action(() -> {
      mouseMode = mode;
      send("mouse " + mode);
      applyMouseMode();
    }, () -> mode.equals(mouseMode));
  }

  private Action infoAction(String title, String topic) {
    // Requests "info " plus the topic, for example "info usb", and shows the reply line under the
    // translated title.
    return new Action(() -> showMessage(title, request("info " + topic)));
  }

  /**
   * The action of the items that only open their menu.
   */
  private Action menuAction() {
    return new Action(() -> { });
  }

  public Action getConnectionAction() {
    // The text is built when the action runs, so it shows the current name and mouse mode.
    return new Action(() -> showMessage("Connection Properties",
        Translator.translate("Address: ") + address + "\n" + Translator.translate("Name: ") + name
            + "\n" + Translator.translate("Mouse mode: ") + mouseMode));
  }

  public Action getKeyboardAction() {
    return menuAction();
  }

  public List<MacroAction> getKeyboardMacros() {
    return macros;
  }

  public MacroAction getCtrlAltDelMacro() {
    return macros.get(0);
  }

  public Action getMouseAction() {
    return menuAction();
  }

  public Action getSyncMouseAction() {
    // Dispatches SYNC to the active mouse handler on the AWT thread.
    return new Action(() -> SwingUtilities.invokeLater(
        () -> console.getModeController().getMouseHandler().dispatchAction(Session.Actions.SYNC)));
  }

  public Action getSingleCursorAction() {
    // Stores the flag first, because applyMouseMode reads it from the state.
    return toggle(state::isSingleCursorMode, (on) -> {
      state.setSingleCursorMode(on);
      applyMouseMode();
    });
  }

  public Action getAbsoluteMouseAction() {
    return mouseModeAction("absolute");
  }

  public Action getAutomaticMouseAction() {
    return mouseModeAction("automatic");
  }

  public Action getStandardMouseAction() {
    return mouseModeAction("standard");
  }

  public Action getVideoSettingsAction() {
    return infoAction("Video Settings", "video");
  }

  public Action getUsbAction() {
    return infoAction("USB Devices", "usb");
  }

  public Action getExternalDeviceAction() {
    return infoAction("External Device Settings", "external");
  }

  public Action getPowerAction() {
    return menuAction();
  }

  public Action getPowerOnAction() {
    return new Action(() -> send("power on"));
  }

  public Action getPowerOffAction() {
    return new Action(() -> send("power off"));
  }

  public Action getPowerCycleAction() {
    return new Action(() -> send("power cycle"));
  }

  public Action getViewAction() {
    return menuAction();
  }

  public Action getFitWindowAction() {
    return new Action(this::fitWindow);
  }

  public Action getRetainSizeAction() {
    // Only the flag changes here; autoSense reads it to decide whether to refit.
    return toggle(state::isRetainSize, state::setRetainSize);
  }

  public Action getScaleVideoAction() {
    return toggle(state::isScaleImage, (on) -> {
      state.setScaleImage(on);
      console.getView().setScaled(on);
    });
  }

  public Action getWindowDecorationsAction() {
    // Flipping decorations opens a replacement window rather than restyling this shell.
    return toggle(state::isWindowDecorations, this::reopen);
  }

  public Action getFullScreenAction() {
    return toggle(this::isFullScreen, this::setFullScreen);
  }

  public Action getHideCursorAction() {
    return toggle(state::isHideCursor, (on) -> {
      state.setHideCursor(on);
      console.getModeController().setCursorHidden(on);
    });
  }

  public Action getRefreshVideoAction() {
    return new Action(() -> {
      // Asks the target to resend the screen and repaints the local view at once.
      send("video refresh");
      console.getView().repaint();
    });
  }

  public Action getSwitchAction() {
    return new Action(this::switchTarget);
  }

  public Action getAutoSenseAction() {
    return new Action(this::autoSense);
  }

  public Action getMinimizeAction() {
    return new Action(() -> shell.setMinimized(true));
  }

  public Action getCloseAction() {
    return new Action(shell::close);
  }

  /**
   * Resumes the audio of a switched target once the stop of the old one reports.
   */
  static final class AudioResumeListener extends AudioAdapter {

    /**
     * The window whose audio client and display the listener uses.
     */
    private SessionWindow owner;

    private String name;

    AudioResumeListener(SessionWindow owner, String name) {

      this.owner = owner;
      this.name = name;
    }

    /**
     * Runs on the SWT thread through the audio client's executor. The result value is not
     * examined, so a false result also resumes.
     */
    @Override
    public final void onResult(boolean result) {

      // The listener removes itself, so it handles one result. Audio for name resumes after
      // 1000 ms.
      owner.audio.removeListener(this);

      owner.display.timerExec(1000, () -> owner.resumeAudio(name));
    }

    @Override
    public final void onError(Exception error) {

      // Removing itself first keeps the outcomes of later audio requests away from this listener.
      owner.audio.removeListener(this);
      // On error, audio resumes at once.
      owner.resumeAudio(name);
    }
  }
}
