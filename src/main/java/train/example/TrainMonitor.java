package train.example;

import java.util.HashSet;
import java.util.Set;

import train.model.Segment;

/**
 * Keeps track of the occupied segments, so that no train enters a busy one.
 */
public class TrainMonitor {

	private final Set<Segment> busy = new HashSet<>();

	/** Waits until the segment is free, then reserves it for the calling train. */
	public synchronized void occupy(Segment segment) throws InterruptedException {
		while (busy.contains(segment)) {
			// The check runs again after waking, because notifyAll wakes every waiting train and
			// the freed segment may not be theirs.
			wait();
		}
		busy.add(segment);
	}

	/** Frees a segment that the calling train has exited. */
	public synchronized void release(Segment segment) {
		busy.remove(segment);
		// notifyAll is used because waiting trains wait for different segments.
		notifyAll();
	}
}
