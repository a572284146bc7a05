package factory.control;

import java.awt.Graphics2D;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Fragments flying about: pieces of smashed widgets and drops of paint. The simulation thread
 * adds and moves them while the event dispatch thread iterates over them to draw them.
 */
public class Debris implements Iterable<Debris.Fragment> {
    /** Gravity, in px/s². */
    private static final double GRAVITY = 400;
    /** How far (px) a fragment may go beyond the canvas before it is dropped. */
    private static final double MARGIN = 20;

    /**
     * The queue's iterators are weakly consistent. Drawing while move adds and removes fragments
     * therefore never throws ConcurrentModificationException.
     */
    private final Queue<Fragment> fragments = new ConcurrentLinkedQueue<>();

    public void add(Fragment f) {
        fragments.add(f);
    }

    @Override
    public Iterator<Fragment> iterator() {
        return fragments.iterator();
    }

    /**
     * Moves every fragment dt seconds on, and drops those that have left the canvas (width by
     * height).
     */
    void move(double dt, double width, double height) {
        for (Iterator<Fragment> i = fragments.iterator(); i.hasNext(); ) {
            final Fragment f = i.next();
            // Position advances with the old velocity before gravity changes vy. With vy = 0 and
            // dt = 0.01, y stays put and vy becomes 4 px/s.
            f.x += f.vx * dt;
            f.y += f.vy * dt;
            f.vy += GRAVITY * dt;
            f.angle += f.spin * dt;
            // There is no upper bound. A fragment thrown upwards is kept and falls back under
            // gravity.
            if (f.x < -MARGIN || f.x > width + MARGIN || f.y > height + MARGIN) {
                i.remove();
            }
        }
    }

    /** A fragment at (x, y) with velocity (vx, vy) in px/s; angle turns by spin per second. */
    public abstract static class Fragment {
        /**
         * Volatile, so the drawing thread sees each value the simulation thread writes. Each field
         * is read on its own.
         */
        protected volatile double x, y, vx, vy, angle, spin;

        protected Fragment(double x, double y, double vx, double vy, double angle, double spin) {
            this.x = x;
            this.y = y;
            this.vx = vx;
            this.vy = vy;
            this.angle = angle;
            this.spin = spin;
        }

        /** Draws the fragment; may change g's transform and clip. */
        public abstract void draw(Graphics2D g);
    }
}
