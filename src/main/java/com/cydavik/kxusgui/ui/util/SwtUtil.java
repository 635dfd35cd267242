/*
 * Adapts one Consumer to SWT listener interfaces that have several methods, so a single lambda
 * receives every event kind. It also builds preset grid layouts and grid data for dialogs. A
 * handler that cares which kind of event occurred must tell them apart itself.
 */
package com.cydavik.kxusgui.ui.util;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;

/**
 * Listener and layout shorthands for SWT.
 */
public final class SwtUtil {

  private SwtUtil() {
  }

  public static MouseMoveListener mouseMoveListener(Consumer<MouseEvent> handler) {
    // MouseMoveListener has a single method, so a method reference is enough.
    return handler::accept;
  }

  /**
   * Returns a listener that passes every mouse-track event to the handler.
   */
  public static MouseTrackListener mouseTrackListener(Consumer<MouseEvent> handler) {
    // Enter, exit and hover all reach the same handler.
    return new MouseTrackListener() {

      @Override
      public void mouseEnter(MouseEvent e) {
        handler.accept(e);
      }

      @Override
      public void mouseExit(MouseEvent e) {
        handler.accept(e);
      }

      @Override
      public void mouseHover(MouseEvent e) {
        handler.accept(e);
      }
    };
  }

  /**
   * Returns a listener that passes every shell event to the handler.
   */
  public static ShellListener shellListener(Consumer<ShellEvent> handler) {
    // All five shell callbacks reach the same handler. For shellClosed, the handler may clear the
    // event's doit flag to keep the shell open.
    return new ShellListener() {

      @Override
      public void shellActivated(ShellEvent e) {
        handler.accept(e);
      }

      @Override
      public void shellClosed(ShellEvent e) {
        handler.accept(e);
      }

      @Override
      public void shellDeactivated(ShellEvent e) {
        handler.accept(e);
      }

      @Override
      public void shellDeiconified(ShellEvent e) {
        handler.accept(e);
      }

      @Override
      public void shellIconified(ShellEvent e) {
        handler.accept(e);
      }
    };
  }

  /**
   * Returns a grid layout with the given columns, margins and spacing between cells.
   */
  public static GridLayout gridLayout(int columns, int marginWidth, int marginHeight, int spacing) {
    // Columns take unequal widths, and one spacing value sets both gaps. askName's gridLayout(2,
    // 10, 10, 8) gives two columns, margins of 10 and gaps of 8.
    GridLayout layout = new GridLayout(columns, false);
    layout.marginWidth = marginWidth;
    layout.marginHeight = marginHeight;
    layout.horizontalSpacing = spacing;
    layout.verticalSpacing = spacing;
    return layout;
  }

  /**
   * Returns grid data that fills the cell's width and spans the given columns.
   */
  public static GridData gridData(int columns) {
    // The control fills and takes extra width but stays vertically centred at its own height;
    // askName uses a span of 1, so its text field widens beside the OK button.
    GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
    data.horizontalSpan = columns;
    return data;
  }
}
