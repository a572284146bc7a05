package train.model;

/**
 * A closed track, handed out one segment at a time.
 */
public interface Route {

	/**
	 * Returns the segment after the one returned by the previous call, wrapping around the loop.
	 * The calling thread becomes the route's owner, and only it may enter and exit the segments.
	 */
	Segment next();
}
