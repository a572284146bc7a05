package wash.simulation;

import se.evsavia.cs.util.SwingAccess;

import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;
import wash.simulation.view.WashingView;

/**
 * Starts the washing machine: its state, supervisor and window, and a thread that updates the
 * state every few milliseconds. The state is handed to the lab code.
 */
public class WashingSimulator {
	private static final long UPDATE_MILLIS = 5;

	public static WashingState start(int speed) {
		final WashingState state = new WashingState(speed);
		final WashingSupervisor supervisor = new WashingSupervisor(state);
		SwingAccess.getConfined(() -> new WashingView(state, supervisor).startRefreshTimer());
		final Thread updater = new Thread(() -> {
			long last = System.nanoTime();
			while (true) {
				try {
					Thread.sleep(UPDATE_MILLIS);
				} catch (InterruptedException e) {
					return;
				}
				// The measured gap is passed on rather than the nominal 5 ms, since a sleep may
				// last longer.
				final long now = System.nanoTime();
				state.update(now - last);
				last = now;
			}
		}, "washing machine");
		// Daemon, so this thread never keeps the JVM running on its own.
		updater.setDaemon(true);
		updater.start();
		return state;
	}
}
