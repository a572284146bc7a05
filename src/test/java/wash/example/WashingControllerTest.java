/*
 * Runs a washing end to end. It starts the simulator at 300, runs a WashingController on a daemon
 * thread, and clicks button "1" in the WashingView on the event thread. It then polls every 50 ms
 * until a failure appears, 120 s pass, or the WashingSupervisor reports 100 % progress with the
 * machine unlocked. Afterwards it checks that there was no failure, that program 1 ran, that
 * progress is full, the door unlocked, the actuators idle and the machine practically empty, and
 * then it closes the view.
 */
package wash.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import wash.simulation.WashingSimulator;
import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;
import wash.simulation.view.WashingView;

class WashingControllerTest {
	/**
	 * Depth-first search for a button whose text equals the given text exactly; gives null if
	 * there is none.
	 */
	private static AbstractButton button(Container c, String text) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton b && text.equals(b.getText())) {
				return b;
			}
			if (child instanceof Container inner) {
				final AbstractButton b = button(inner, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	private static Frame washingView() {
		// The first WashingView among all frames; orElseThrow fails the test if none is open.
		return Arrays.stream(Frame.getFrames()).filter(f -> f instanceof WashingView).findFirst().orElseThrow();
	}

	@Test
	void buttonOneWashesTheShirtAndEndsUnlocked() throws Exception {
		final WashingState state = WashingSimulator.start(300);
		final WashingSupervisor supervisor = new WashingSupervisor(state);
		final Thread controller = new Thread(() -> {
			try {
				// Exceptions end the thread quietly; the assertions on failure mode and state
				// report what went wrong.
				new WashingController(state).run();
			} catch (InterruptedException | IllegalStateException e) {
				// ends on a failure, which the assertions below report
			}
		});
		// As a daemon, a controller still waiting after the test does not keep the JVM alive.
		controller.setDaemon(true);
		controller.start();

		SwingUtilities.invokeAndWait(() -> button(washingView(), "1").doClick());
		// 120 s of real time, counted with nanoTime.
		final long deadline = System.nanoTime() + 120_000_000_000L;
		while (state.getFailureMode() == null && System.nanoTime() < deadline
				&& !(supervisor.getWashingProgress() == 100 && state.isUnlocked())) {
			Thread.sleep(50);
		}
		assertNull(state.getFailureMode());
		assertEquals(1, state.getCurrentProgram());
		assertEquals(100, supervisor.getWashingProgress());
		assertTrue(state.isUnlocked());
		assertTrue(state.allActuatorsIdle());
		assertTrue(state.isPracticallyEmpty());
		// Disposing the view keeps washingView from finding a stale frame later.
		SwingUtilities.invokeAndWait(() -> washingView().dispose());
	}
}
