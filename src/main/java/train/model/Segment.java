package train.model;

/**
 * A piece of track that holds at most one train at a time.
 */
public interface Segment {

	/**
	 * Moves the calling thread's train onto this segment. Entering a segment that another train
	 * occupies is an error.
	 */
	void enter();

	/**
	 * Moves the calling thread's train off this segment, then waits for the train's delay.
	 */
	void exit();
}
