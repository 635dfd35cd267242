/*
 * Opens one session window per target given on the command line, or for localhost:5900 when none
 * is given. It then runs the SWT event loop until no shell is left and exits the process.
 */
package com.cydavik.kxusgui;

import com.cydavik.kxusgui.ui.SessionWindow;
import com.cydavik.kxusgui.window.WindowState;

import java.io.IOException;

import org.eclipse.swt.widgets.Display;

/**
 * Starts the viewer: one session window per target, until every window is closed.
 */
public final class Main {

  private Main() {
  }

  /**
   * @param args
   *          the targets, each host:port; none means localhost:5900
   */
  public static void main(String[] args) {
    Display display = new Display();
    for (String target : args.length > 0 ? args : new String[] { "localhost:5900" }) {
      try {
        new SessionWindow(display, target, new WindowState());
      } catch (IOException e) {
        // A target that fails to connect is reported and skipped, and the other targets still
        // open.
        System.err.println("Cannot connect to " + target + ": " + e.getMessage());
      }
    }
    // Counts every open shell, dialogs included, so the loop ends at once when no window could be
    // opened.
    while (display.getShells().length > 0) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    display.dispose();
    // The console's AWT threads would keep the program running.
    System.exit(0);
  }
}
