/*
 * Opens real RemoteConsoles in Swing frames against TestTargets and drives their views with
 * synthetic AWT mouse events. It then checks the lines the targets receive, cursor changes,
 * notices and handler state. Each post dispatches its events directly on the event thread, in
 * order, and a Robot first parks the real pointer. Notices from every console go into one list.
 * Teardown disposes the frames on the event thread, then closes the consoles, then the targets.
 */
package nn.pp.rccore.impl.mouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import nn.pp.rccore.RemoteConsole;
import nn.pp.rccore.Session;
import nn.pp.rccore.TestTarget;
import nn.pp.rccore.impl.ModeController;
import nn.pp.rccore.impl.ScreenView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The mouse jobs, through consoles on targets the test serves, each in a frame of its own.
 */
public class MouseJobsTest {

	/**
	 * Notices may be added on any thread while the test thread reads them.
	 */
	private final List<String> notices = new CopyOnWriteArrayList<String>();
	private final List<RemoteConsole> consoles = new ArrayList<RemoteConsole>();
	private final List<JFrame> frames = new ArrayList<JFrame>();
	private final List<TestTarget> targets = new ArrayList<TestTarget>();

	/**
	 * Parks the pointer away from the frames, so only the test's own events reach the views.
	 */
	@Before
	public void parkPointer() throws Exception {
		// Frames sit at the top left, at x 0 and 450 and 400x300 in size, so this screen point
		// lies outside them.
		new Robot().mouseMove(1270, 1010);
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> frames.forEach(JFrame::dispose));
		consoles.forEach(RemoteConsole::close);
		for (TestTarget target : targets) {
			target.close();
		}
	}

	private RemoteConsole open(int x) throws Exception {
		TestTarget target = new TestTarget();
		targets.add(target);
		// The address has the form "localhost:port".
		String[] address = target.address().split(":");
		RemoteConsole console = new RemoteConsole(address[0], Integer.parseInt(address[1]),
				Logger.getLogger("test"), notices::add);
		consoles.add(console);
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			frame.add(console.getComponent());
			frame.setBounds(x, 0, 400, 300);
			frame.setVisible(true);
			frames.add(frame);
		});
		// Seeing autosense confirms the console has connected. No pump is needed because nothing
		// here runs on SWT.
		target.expect("video autosense", () -> { });
		return console;
	}

	private void expect(int target, String line) throws InterruptedException {
		targets.get(target).expect(line, () -> { });
	}

	private static MouseEvent event(ScreenView view, int id, int x, int y, int modifiers, int button) {
		// Each event is a single click with no popup trigger and time 0.
		return new MouseEvent(view, id, 0, modifiers, x, y, 1, false, button);
	}

	private static void post(MouseEvent... events) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (MouseEvent e : events) {
				// dispatchEvent delivers straight to the component, bypassing the system queue, so
				// listeners have run by the time invokeAndWait returns.
				e.getComponent().dispatchEvent(e);
			}
		});
	}

	private static void focus(ScreenView view) throws Exception {
		// The loop tries up to 100 times, 50 ms apart, so about five seconds in all.
		for (int i = 0; i < 100 && !view.isFocusOwner(); i++) {
			SwingUtilities.invokeAndWait(view::requestFocusInWindow);
			Thread.sleep(50);
		}
		assertTrue(view.isFocusOwner());
		// Lets the frame's own focus events settle.
		Thread.sleep(200);
		// An empty task queued after the sleep returns only once the events queued before it have
		// been handled.
		SwingUtilities.invokeAndWait(() -> { });
	}

	private static void setMode(ModeController modes, boolean relative, boolean single) throws Exception {
		SwingUtilities.invokeAndWait(() -> modes.setMode(relative, single));
	}

	@Test
	public void absoluteMouseSendsPositionsButtonsWheelAndSync() throws Exception {
		ScreenView view = open(0).getView();
		int b1 = MouseEvent.BUTTON1, b3 = MouseEvent.BUTTON3;
		// The third field of a position line follows the buttons held. Pressing b1 gives 1, then
		// b3 gives 5, then releasing b1 leaves 4. The wheel line carries rotation 2 with buttons
		// 4.
		post(event(view, MouseEvent.MOUSE_ENTERED, 10, 20, 0, 0),
				event(view, MouseEvent.MOUSE_MOVED, 10, 20, 0, 0),
				event(view, MouseEvent.MOUSE_PRESSED, 10, 20, 0, b1),
				event(view, MouseEvent.MOUSE_PRESSED, 10, 20, 0, b3),
				event(view, MouseEvent.MOUSE_RELEASED, 10, 20, 0, b1),
				new MouseWheelEvent(view, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 20, 0, false,
						MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 2));
		expect(0, "position 10 20 0");
		expect(0, "position 10 20 1");
		expect(0, "position 10 20 5");
		expect(0, "position 10 20 4");
		expect(0, "wheel 2 4");
		SwingUtilities.invokeAndWait(() -> consoles.get(0).getModeController().getMouseHandler()
				.dispatchAction(Session.Actions.SYNC));
		// The test expects sync to resend the last position with the buttons still held.
		expect(0, "position 10 20 4");
	}

	@Test
	public void absoluteMouseScalesPositionsToTheTarget() throws Exception {
		ScreenView view = open(0).getView();
		SwingUtilities.invokeAndWait(() -> {
			// validate lays the view out over the frame's content, so getWidth is real. Moving to
			// x equal to that width then maps to 1024, as ScreenView.toTarget computes.
			view.setScaled(true);
			consoles.get(0).getComponent().validate();
		});
		post(event(view, MouseEvent.MOUSE_ENTERED, 0, 0, 0, 0),
				event(view, MouseEvent.MOUSE_MOVED, view.getWidth(), 0, 0, 0));
		expect(0, "position 1024 0 0");
	}

	@Test
	public void relativeMouseCapturesOnClickSendsSummedDeltasAndLeavesWithNotice() throws Exception {
		RemoteConsole console = open(0);
		ScreenView view = console.getView();
		ModeController modes = console.getModeController();
		setMode(modes, true, false);
		focus(view);
		int b1 = MouseEvent.BUTTON1;
		post(event(view, MouseEvent.MOUSE_ENTERED, 5, 5, 0, 0),
				event(view, MouseEvent.MOUSE_PRESSED, 5, 5, 0, b1),
				event(view, MouseEvent.MOUSE_RELEASED, 5, 5, 0, b1));
		assertEquals(Cursor.CUSTOM_CURSOR, view.getCursor().getType());
		Thread.sleep(300);
		// The moves from the centre step by (10,5) and then (5,3). Lines may split or merge these
		// steps, so deltas are summed until they reach (15,8). The press that follows is sent as
		// "delta 0 0 1".
		int cx = view.getVisibleRect().width / 2, cy = view.getVisibleRect().height / 2;
		post(event(view, MouseEvent.MOUSE_MOVED, cx, cy, 0, 0),
				event(view, MouseEvent.MOUSE_MOVED, cx + 10, cy + 5, 0, 0),
				event(view, MouseEvent.MOUSE_MOVED, cx + 15, cy + 8, 0, 0),
				event(view, MouseEvent.MOUSE_PRESSED, cx + 15, cy + 8, 0, b1));
		int dx = 0, dy = 0;
		while (dx != 15 || dy != 8) {
			String[] delta = targets.get(0).next(2000).split(" ");
			dx += Integer.parseInt(delta[1]);
			dy += Integer.parseInt(delta[2]);
		}
		expect(0, "delta 0 0 1");

		// Releasing leaves relative capture with one notice and the normal cursor. A later move
		// must then send nothing within 100 ms.
		SwingUtilities.invokeAndWait(modes::releaseMouse);
		assertEquals(List.of("Single mouse mode left, click to control mouse again"), notices);
		assertNotEquals(Cursor.CUSTOM_CURSOR, view.getCursor().getType());
		post(event(view, MouseEvent.MOUSE_MOVED, cx + 30, cy, 0, 0));
		Thread.sleep(100);
		assertNull(targets.get(0).next(0));
	}

	@Test
	public void singleCursorCapturesOnEntryWithoutNoticeAndUncheckingRestoresMode() throws Exception {
		RemoteConsole console = open(0);
		ScreenView view = console.getView();
		ModeController modes = console.getModeController();
		// With single cursor on, entering alone captures the mouse, gives no notice and leaves the
		// handler unavailable.
		setMode(modes, false, true);
		focus(view);
		post(event(view, MouseEvent.MOUSE_ENTERED, 5, 5, 0, 0));
		assertEquals(Cursor.CUSTOM_CURSOR, view.getCursor().getType());
		assertFalse(modes.getMouseHandler().isAvailable());
		// The robot puts the pointer into the view, which captures again on that entry.
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(modes::releaseMouse);
		assertNotEquals(Cursor.CUSTOM_CURSOR, view.getCursor().getType());
		assertTrue(notices.isEmpty());
		// With single cursor off and relative false, the absolute handler comes back.
		setMode(modes, false, false);
		assertTrue(modes.getMouseHandler() instanceof AbsoluteMouseHandler);
	}

	@Test
	public void dragIntoAnotherViewIsHandedOverOrReleased() throws Exception {
		ScreenView a = open(0).getView();
		ScreenView b = open(450).getView();
		int down = InputEvent.BUTTON1_DOWN_MASK, b1 = MouseEvent.BUTTON1;
		// b is entered first. The drag leaves a at x 399 and goes on to x 500 in a's coordinates.
		// With the frames 450 pixels apart, the offset is -450 and b's target gets "position 50 50
		// 1".
		post(event(b, MouseEvent.MOUSE_ENTERED, 0, 50, 0, 0),
				event(a, MouseEvent.MOUSE_ENTERED, 100, 50, 0, 0),
				event(a, MouseEvent.MOUSE_PRESSED, 100, 50, 0, b1),
				event(a, MouseEvent.MOUSE_EXITED, 399, 50, down, 0),
				event(a, MouseEvent.MOUSE_DRAGGED, 500, 50, down, 0));
		expect(0, "position 100 50 1");
		int offset = a.getLocationOnScreen().x - b.getLocationOnScreen().x;
		expect(1, "position " + (500 + offset) + " 50 1");

		Thread.sleep(150);
		// This time nothing is dragged into b. Exiting a with the button held must then send a's
		// target a position at x 399 with no buttons.
		post(event(a, MouseEvent.MOUSE_ENTERED, 100, 50, 0, 0),
				event(a, MouseEvent.MOUSE_PRESSED, 100, 50, 0, b1),
				event(a, MouseEvent.MOUSE_EXITED, 399, 50, down, 0));
		expect(0, "position 100 50 1");
		expect(0, "position 399 50 0");
	}

	@Test
	public void switchingModesReleasesOldHandlerAndClosingLeavesSessionList() throws Exception {
		RemoteConsole first = open(0);
		RemoteConsole second = open(450);
		ModeController modes = first.getModeController();
		setMode(modes, true, false);
		MouseHandler relative = modes.getMouseHandler();
		// While active, the relative handler is on the view's focus listeners. After the switch it
		// must be off both focus and mouse listeners, and exactly one notice must have been
		// posted.
		assertTrue(List.of(first.getView().getFocusListeners()).contains(relative));
		setMode(modes, false, false);
		assertEquals(1, notices.size());
		assertFalse(List.of(first.getView().getFocusListeners()).contains(relative));
		assertFalse(List.of(first.getView().getMouseListeners()).contains(relative));

		// getSessions excludes the caller's own session. Once the first console closes, the second
		// sees none, and target 0 logs "closed".
		assertEquals(1, second.getModeController().getSessions().size());
		first.close();
		assertTrue(second.getModeController().getSessions().isEmpty());
		expect(0, "closed");
	}
}
