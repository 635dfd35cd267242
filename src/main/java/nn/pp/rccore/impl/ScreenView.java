/*
 * Holds the target's resolution and a scaled flag, and together these decide the preferred size,
 * the painted area and how toTarget maps view pixels to target pixels. Each setter revalidates as
 * well as repaints, so the enclosing layout picks up the new preferred size. The pointer moves to
 * absolute view coordinates through onMove or by clamped deltas through onDelta, and every paint
 * draws it as a white cross on the black area.
 */
package nn.pp.rccore.impl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JComponent;

import nn.pp.rccore.impl.mouse.PointerListener;

/**
 * The target's screen: black at the target's resolution, as no video is streamed, or scaled to
 * the view's size, with the target's pointer where the mouse handlers put it.
 */
public final class ScreenView extends JComponent implements PointerListener {

	/**
	 * Until setTargetSize is called the view assumes 1024x768. The session window tests expect a
	 * console 768 pixels high at first.
	 */
	private Dimension targetSize = new Dimension(1024, 768);
	private boolean scaled = false;
	private final Point pointer = new Point(0, 0);

	public ScreenView() {
		setFocusable(true);
	}

	public Dimension getTargetSize() {
		// The caller gets a copy, so changing it leaves the view's field as it is.
		return new Dimension(targetSize);
	}

	public void setTargetSize(Dimension size) {
		// The argument is copied. A null size throws NullPointerException here, before the layout
		// is touched.
		targetSize = new Dimension(size);
		revalidate();
		repaint();
	}

	public void setScaled(boolean scaled) {
		this.scaled = scaled;
		revalidate();
		repaint();
	}

	/**
	 * Scaled, the view asks for no size, so its scroll pane stretches it over the viewport.
	 */
	@Override
	public Dimension getPreferredSize() {
		return scaled ? new Dimension(0, 0) : getTargetSize();
	}

	/**
	 * Returns the target's pixel at the given point of the view.
	 */
	public Point toTarget(int x, int y) {
		// Before layout the width or height is 0, and this guard keeps the division below from
		// dividing by zero.
		if (!scaled || getWidth() == 0 || getHeight() == 0) {
			return new Point(x, y);
		}
		// Integer division truncates. With a 1024-pixel-wide target in a 400-pixel-wide view, x
		// 200 maps to 200*1024/400 = 512, and x 400 maps to 1024.
		return new Point(x * targetSize.width / getWidth(), y * targetSize.height / getHeight());
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(Color.DARK_GRAY);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(Color.BLACK);
		// Unscaled, only a target-sized area is black and any extra view space stays dark grey.
		// Scaled, the whole view is black.
		g.fillRect(0, 0, scaled ? getWidth() : targetSize.width, scaled ? getHeight() : targetSize.height);
		g.setColor(Color.WHITE);
		// The cross is 11 pixels in each direction, centred on the pointer, in view coordinates
		// and not target coordinates.
		g.drawLine(pointer.x - 5, pointer.y, pointer.x + 5, pointer.y);
		g.drawLine(pointer.x, pointer.y - 5, pointer.x, pointer.y + 5);
	}

	@Override
	public void onMove(int x, int y, int buttons) {
		pointer.setLocation(x, y);
		repaint();
	}

	@Override
	public void onDelta(int dx, int dy, int buttons) {
		// The pointer is clamped to 0..width-1. With width 400, a pointer at 395 and dx 10 it
		// stops at 399. A view of width 0 pins it at 0.
		pointer.setLocation(Math.max(0, Math.min(getWidth() - 1, pointer.x + dx)),
				Math.max(0, Math.min(getHeight() - 1, pointer.y + dy)));
		repaint();
	}

	@Override
	public void onWheel(int rotation, int buttons) {
	}

	@Override
	public void onButtons(int action) {
		repaint();
	}
}
