package train.view.autogen;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * The routes of the 2000x1500 world, built from waypoint loops. Each loop is a polygon with
 * rounded corners. Where two loops cross, both routes get a segment at exactly the crossing point;
 * the spaceship's docking points also become segments. The rest of each loop is divided evenly
 * into segments about SEGMENT_DISTANCE apart.
 */
public class RouteData {

	private static final double SEGMENT_DISTANCE = 25;
	private static final double CORNER_RADIUS = 40;
	/** Farthest a docking point may lie from its loop and still be placed on it. */
	private static final double DOCK_TOLERANCE = 3;

	/** Corners of each route's loop, as x,y pairs. */
	private static final int[][] WAYPOINTS = {
			{120, 350, 640, 350, 640, 640, 120, 640},
			{929, 347, 1200, 400, 1200, 850, 694, 850},
			{1470, 670, 1720, 420, 1950, 473, 1950, 900, 1470, 900},
			{100, 1251, 440, 1070, 720, 1440, 100, 1440},
			{506, 1380, 671, 1070, 950, 1070, 950, 1260, 1250, 1260, 1250, 1380},
			{1539, 760, 1688, 1200, 1280, 1200, 1280, 760},
			{350, 540, 1000, 540, 1000, 1000, 350, 1000},
			{1100, 560, 1360, 560, 1360, 1320, 1100, 1320}};

	/** The segments where a landed spaceship docks (as in TrainView's SPACESHIP_BASES). */
	private static final int[] DOCKS = {1950, 630, 650, 1110, 750, 730, 1150, 390, 410, 350, 290, 1150, 988, 358, 1650, 490,
			1670, 1148, 950, 1150, 1570, 852, 848, 1070, 1850, 450};

	/** Each route's segment centres, as x,y pairs of chars. */
	public static final String[] ROUTES = new String[WAYPOINTS.length];
	/** Each route's track outline. */
	public static final Shape[][] SHAPES = new Shape[WAYPOINTS.length][];
	/** Each route's color, as RGB. */
	public static final int[] COLORS = {0xE6194B, 0x4363D8, 0x3CB44B, 0xF58231, 0x911EB4, 0x17BECF, 0xBCBD22, 0xF032E6};

	static {
		final double[][] lines = new double[WAYPOINTS.length][];
		// Each anchor is {distance along the loop, x, y}. Anchors become segments at exactly those
		// coordinates.
		final List<List<double[]>> anchors = new ArrayList<>();
		for (int r = 0; r < WAYPOINTS.length; r++) {
			final Path2D path = roundedLoop(WAYPOINTS[r]);
			SHAPES[r] = new Shape[] {path};
			lines[r] = flatten(path);
			anchors.add(new ArrayList<>());
			for (int d = 0; d < DOCKS.length; d += 2) {
				final double[] p = nearest(lines[r], DOCKS[d], DOCKS[d + 1]);
				// p[1] is the dock's distance from the loop, so only docks within 3 pixels join
				// this route.
				if (p[1] <= DOCK_TOLERANCE) {
					// The dock's own coordinates are stored rather than the nearest loop point, so
					// the segment lands exactly on the dock.
					anchors.get(r).add(new double[] {p[0], DOCKS[d], DOCKS[d + 1]});
				}
			}
		}
		for (int a = 0; a < lines.length; a++) {
			// b starts after a, so each pair of loops is checked once and both get the crossing.
			for (int b = a + 1; b < lines.length; b++) {
				addCrossings(lines[a], lines[b], anchors.get(a), anchors.get(b));
			}
		}
		for (int r = 0; r < lines.length; r++) {
			ROUTES[r] = segments(lines[r], anchors.get(r));
		}
	}

	/**
	 * The loop through the corners, each corner replaced by a curve that starts and ends
	 * CORNER_RADIUS from it (or half the edge, if shorter).
	 */
	private static Path2D roundedLoop(int[] w) {
		final int n = w.length / 2;
		final Path2D path = new Path2D.Double();
		for (int i = 0; i < n; i++) {
			// p and q are the previous and next corners, wrapping around. Adding n before taking %
			// keeps the index non-negative.
			final int c = 2 * i, p = 2 * ((i + n - 1) % n), q = 2 * ((i + 1) % n);
			final double[] from = towards(w[c], w[c + 1], w[p], w[p + 1]);
			final double[] to = towards(w[c], w[c + 1], w[q], w[q + 1]);
			if (i == 0) {
				path.moveTo(from[0], from[1]);
			} else {
				path.lineTo(from[0], from[1]);
			}
			path.quadTo(w[c], w[c + 1], to[0], to[1]);
		}
		path.closePath();
		return path;
	}

	private static double[] towards(double x, double y, double tx, double ty) {
		final double d = Math.hypot(tx - x, ty - y);
		// For example, a neighbour 60 away gives a corner of radius 30, half the edge.
		final double r = Math.min(CORNER_RADIUS, d / 2) / d;
		return new double[] {x + (tx - x) * r, y + (ty - y) * r};
	}

	/** The loop as a polyline x0,y0,x1,y1,... that ends where it starts. */
	private static double[] flatten(Path2D path) {
		final List<Double> points = new ArrayList<>();
		final double[] c = new double[6];
		// A flatness of 0.1 turns the curves into straight steps within a tenth of a pixel.
		for (PathIterator i = path.getPathIterator(null, 0.1); !i.isDone(); i.next()) {
			// SEG_CLOSE carries no point. The loop is closed by repeating the first point below.
			if (i.currentSegment(c) != PathIterator.SEG_CLOSE) {
				points.add(c[0]);
				points.add(c[1]);
			}
		}
		points.add(points.get(0));
		points.add(points.get(1));
		return points.stream().mapToDouble(Double::doubleValue).toArray();
	}

	/** The distance along the line of the point nearest x,y, and how far that point is from x,y. */
	private static double[] nearest(double[] line, double x, double y) {
		double best = Double.MAX_VALUE, bestS = 0, s = 0;
		for (int i = 0; i + 3 < line.length; i += 2) {
			final double dx = line[i + 2] - line[i], dy = line[i + 3] - line[i + 1], len = Math.hypot(dx, dy);
			// t is clamped to 0..1, so the projection stays on the step. A zero-length step uses
			// its start.
			final double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - line[i]) * dx + (y - line[i + 1]) * dy) / (len * len)));
			final double d = Math.hypot(line[i] + t * dx - x, line[i + 1] + t * dy - y);
			if (d < best) {
				best = d;
				bestS = s + t * len;
			}
			s += len;
		}
		return new double[] {bestS, best};
	}

	/** Adds each point where the two lines cross, rounded to whole pixels, to both lines' anchors. */
	private static void addCrossings(double[] a, double[] b, List<double[]> anchorsA, List<double[]> anchorsB) {
		double sa = 0;
		for (int i = 0; i + 3 < a.length; i += 2) {
			final double adx = a[i + 2] - a[i], ady = a[i + 3] - a[i + 1], alen = Math.hypot(adx, ady);
			double sb = 0;
			for (int j = 0; j + 3 < b.length; j += 2) {
				final double bdx = b[j + 2] - b[j], bdy = b[j + 3] - b[j + 1], blen = Math.hypot(bdx, bdy);
				final double det = adx * bdy - ady * bdx;
				// A zero determinant means parallel steps, which have no single crossing.
				if (det != 0) {
					final double ex = b[j] - a[i], ey = b[j + 1] - a[i + 1];
					final double t = (ex * bdy - ey * bdx) / det, u = (ex * ady - ey * adx) / det;
					// The half-open range counts a crossing at a shared vertex once, not for both
					// adjoining steps.
					if (t >= 0 && t < 1 && u >= 0 && u < 1) {
						// Rounding gives both routes the same whole-pixel point.
						final long x = Math.round(a[i] + t * adx), y = Math.round(a[i + 1] + t * ady);
						anchorsA.add(new double[] {sa + t * alen, x, y});
						anchorsB.add(new double[] {sb + u * blen, x, y});
					}
				}
				sb += blen;
			}
			sa += alen;
		}
	}

	/**
	 * Segment centres along the line: the anchors themselves, and between each pair of anchors
	 * (in order around the loop) points spread evenly about SEGMENT_DISTANCE apart.
	 */
	private static String segments(double[] line, List<double[]> anchors) {
		// A loop with no docks or crossings gets one anchor at its start.
		if (anchors.isEmpty()) {
			anchors.add(new double[] {0, Math.round(line[0]), Math.round(line[1])});
		}
		// Sorting by distance puts the anchors in order around the loop.
		anchors.sort((p, q) -> Double.compare(p[0], q[0]));
		final double total = lineLength(line);
		final StringBuilder route = new StringBuilder();
		for (int k = 0; k < anchors.size(); k++) {
			final double[] from = anchors.get(k);
			// The last anchor runs on around the loop to the first.
			final double to = k + 1 < anchors.size() ? anchors.get(k + 1)[0] : anchors.get(0)[0] + total;
			// For example, anchors 100 apart give n = 4, so segments are 25 apart. n is at least
			// 1, so every anchor is kept.
			final int n = (int) Math.max(1, Math.round((to - from[0]) / SEGMENT_DISTANCE));
			// Each coordinate is stored as one char. The world's coordinates, up to 2000, fit.
			route.append((char) from[1]).append((char) from[2]);
			for (int i = 1; i < n; i++) {
				// % total wraps points that pass the end of the loop.
				final double[] p = pointAt(line, (from[0] + (to - from[0]) * i / n) % total);
				route.append((char) Math.round(p[0])).append((char) Math.round(p[1]));
			}
		}
		return route.toString();
	}

	private static double lineLength(double[] line) {
		double s = 0;
		for (int i = 0; i + 3 < line.length; i += 2) {
			s += Math.hypot(line[i + 2] - line[i], line[i + 3] - line[i + 1]);
		}
		return s;
	}

	private static double[] pointAt(double[] line, double s) {
		for (int i = 0; i + 3 < line.length; i += 2) {
			final double len = Math.hypot(line[i + 2] - line[i], line[i + 3] - line[i + 1]);
			// Zero-length steps are skipped.
			if (s <= len && len > 0) {
				return new double[] {line[i] + (line[i + 2] - line[i]) * s / len, line[i + 1] + (line[i + 3] - line[i + 1]) * s / len};
			}
			s -= len;
		}
		// A distance beyond the line's length falls back to the start point.
		return new double[] {line[0], line[1]};
	}
}
