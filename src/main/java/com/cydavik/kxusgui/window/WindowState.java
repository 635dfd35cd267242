/*
 * Holds the window and display settings of a viewer session as plain mutable fields on top of the
 * BaseProperties data. The copy constructor and copyFrom give a new Point or Dimension for each
 * location and size, so a copy does not share them with its source. The getters and setters,
 * however, hand out and keep the caller's own objects. toString lists every field over several
 * lines for logging.
 */
package com.cydavik.kxusgui.window;

import com.cydavik.kxusgui.common.BaseProperties;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Window and display settings of a viewer session.
 */
public final class WindowState extends BaseProperties {

  /**
   * Toolbar behavior setting.
   */
  public enum ToolbarBehavior {
    SHOW, TITLEONLY, HIDE
  }

  private boolean scaleImage = false;
  private boolean windowDecorations = true;
  private boolean fullScreen = false;
  private boolean minimized = false;
  private boolean maximized = false;
  /**
   * A null location, size or relative location means the value is not set, and toString prints it
   * as "(none)".
   */
  private Point location = null;
  private Dimension size = null;
  private Point relativeLocation = null;
  private boolean singleCursorMode = false;
  private boolean hideCursor = false;
  private boolean retainSize = false;
  private ToolbarBehavior toolbarBehavior = ToolbarBehavior.SHOW;

  /**
   * Constructs a window state with default values.
   */
  public WindowState() {
  }

  /**
   * Constructs a copy of the given window state.
   * 
   * @param source
   *          window state to copy from
   */
  public WindowState(WindowState source) {

    // Delegates to copyFrom, so the copy constructor and copyFrom cannot drift apart.
    this.copyFrom(source);
  }

  /**
   * Copies all properties from an object supplied. <br>
   * Doesn't perform any kind of synchronization.
   * 
   * @param source
   *          object with properties values to copy from
   */
  public final void copyFrom(WindowState source) {

    // Base properties are copied before the fields declared here.
    super.copyPropertiesFrom(source);

    this.scaleImage = source.scaleImage;
    this.windowDecorations = source.windowDecorations;
    this.fullScreen = source.fullScreen;
    this.minimized = source.minimized;
    this.maximized = source.maximized;
    // Each Point and Dimension is copied into a new object, so moving or resizing the copy later
    // leaves the source unchanged. A null source value stays null.
    this.location =
        source.location != null
            ? new Point(source.location)
            : null;
    this.size =
        source.size != null
            ? new Dimension(source.size)
            : null;
    this.relativeLocation =
        source.relativeLocation != null
            ? new Point(source.relativeLocation)
            : null;
    this.singleCursorMode = source.singleCursorMode;
    this.hideCursor = source.hideCursor;
    this.retainSize = source.retainSize;
    // The enum value is shared directly, since enum constants are single instances.
    this.toolbarBehavior = source.toolbarBehavior;
  }

  @Override
  public final String toString() {
    // For example, a location of 10:20 and a size of 800x600 appear as "location: 10:20, size:
    // 800x600".
    return super.toString() + ",\n" //
        + "scaleImage: " + this.scaleImage //
        + ", windowDecorations: " + this.windowDecorations //
        + ", fullScreen: " + this.fullScreen //
        + "\n" + "maximized: " + this.maximized //
        + ", minimized: " + this.minimized //
        + "\n" + "location: "
        + (this.location != null ? this.location.x + ":" + this.location.y
            : "(none)") //
        + ", size: "
        + (this.size != null ? this.size.width + "x" + this.size.height
            : "(none)") //
        + ",\n" + "relativeLocation: "
        + (this.relativeLocation != null
            ? this.relativeLocation.x + ":" + this.relativeLocation.y
            : "(none)") //
        + ", singleCursorMode: " + this.singleCursorMode //
        + ", hideCursor: " + this.hideCursor //
        + ",\n" + "retainSize: " + this.retainSize //
        + ", toolbarBehavior: " + this.toolbarBehavior;
  }

  // define all getters/setters

  public final boolean isScaleImage() {
    return scaleImage;
  }

  public final void setScaleImage(boolean scaleImage) {
    this.scaleImage = scaleImage;
  }

  public final boolean isWindowDecorations() {
    return windowDecorations;
  }

  public final void setWindowDecorations(boolean windowDecorations) {
    this.windowDecorations = windowDecorations;
  }

  public final boolean isFullScreen() {
    return fullScreen;
  }

  public final void setFullScreen(boolean fullScreen) {
    this.fullScreen = fullScreen;
  }

  public final boolean isMinimized() {
    return minimized;
  }

  public final void setMinimized(boolean minimized) {
    this.minimized = minimized;
  }

  public final boolean isMaximized() {
    return maximized;
  }

  public final void setMaximized(boolean maximized) {
    this.maximized = maximized;
  }

  public final Point getLocation() {
    // Returns the stored Point itself, so changes the caller makes to it alter this state.
    return location;
  }

  public final void setLocation(Point location) {
    // Stores the given reference without copying it. Null clears the location.
    this.location = location;
  }

  public final Dimension getSize() {
    return size;
  }

  public final void setSize(Dimension size) {
    // Stores the caller's Dimension as is. A later copyFrom from this object still copies it.
    this.size = size;
  }

  public final Point getRelativeLocation() {
    return relativeLocation;
  }

  public final void setRelativeLocation(Point relativeLocation) {
    this.relativeLocation = relativeLocation;
  }

  public final boolean isSingleCursorMode() {
    return singleCursorMode;
  }

  public final void setSingleCursorMode(boolean singleCursorMode) {
    this.singleCursorMode = singleCursorMode;
  }

  public final boolean isHideCursor() {
    return hideCursor;
  }

  public final void setHideCursor(boolean hideCursor) {
    this.hideCursor = hideCursor;
  }

  public final boolean isRetainSize() {
    return retainSize;
  }

  public final void setRetainSize(boolean retainSize) {
    this.retainSize = retainSize;
  }

  public final ToolbarBehavior getToolbarBehavior() {
    return toolbarBehavior;
  }

  public final void setToolbarBehavior(ToolbarBehavior toolbarBehavior) {
    // Accepts null, which copyFrom would carry over as it stands.
    this.toolbarBehavior = toolbarBehavior;
  }
}
