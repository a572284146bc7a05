/*
 * Starts one thread per route in RouteData, each moving a train around its route. The shared
 * TrainMonitor reserves a segment before entering and frees it after exiting, so trains on
 * crossing routes wait.
 */
package train.example;

import java.util.ArrayDeque;
import java.util.Deque;

import train.model.Route;
import train.model.Segment;
import train.view.TrainView;
import train.view.autogen.RouteData;

/**
 * Runs one train of TRAIN_LENGTH segments on every route.
 */
public class TrainExample {

	private static final int TRAIN_LENGTH = 3;

	public static void main(String[] args) {
		TrainView view = new TrainView();
		TrainMonitor monitor = new TrainMonitor();

		for (int i = 0; i < RouteData.ROUTES.length; i++) {
			new Thread(() -> {
				try {
					Route route = view.loadRoute();
					Deque<Segment> train = new ArrayDeque<>();
					for (int k = 0; k < TRAIN_LENGTH; k++) {
						Segment first = route.next();
						monitor.occupy(first);
						first.enter();
						train.addFirst(first);
					}
					// The head advances before the tail leaves, so a train briefly holds
					// TRAIN_LENGTH + 1 segments.
					while (true) {
						Segment head = route.next();
						monitor.occupy(head);
						head.enter();
						train.addFirst(head);

						// exit() includes the train's delay, so it is called outside the monitor
						Segment tail = train.removeLast();
						tail.exit();
						monitor.release(tail);
					}
				} catch (InterruptedException e) {
					throw new Error(e);
				}
			}).start();
		}
	}
}
