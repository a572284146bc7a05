package factory.control;

import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleFunction;
import java.util.function.Function;

import se.evsavia.cs.util.GraphicsSettings;
import se.evsavia.cs.util.Observable;
import se.evsavia.cs.util.RandomSet;

/**
 * The factory's physics: the conveyor belt with its widgets, the press, the paint gun and the
 * debris. One simulation thread moves everything in steps of simulated time; the lab code's
 * threads block in the conveyor's and tools' methods until the simulation has done what they
 * asked. Distances are canvas pixels (the canvas is 440 wide), times simulated seconds.
 */
public class Simulation<T extends ConveyorItem> {
    private static final double CANVAS_WIDTH = 440;
    private static final double CANVAS_HEIGHT = 164;
    private static final double ITEM_WIDTH = 30;
    /** Items enter just left of the canvas and complete once wholly right of it. */
    private static final double ENTRY_X = -ITEM_WIDTH / 2;
    /**
     * At 440 + 15 = 455, the item's left edge has passed the canvas's right edge.
     */
    private static final double EXIT_X = CANVAS_WIDTH + ITEM_WIDTH / 2;
    /** Range of the distance between the centres of neighbouring items. */
    private static final double MIN_SPACING = 40;
    /**
     * New gaps are drawn from [40, 90). Since REACH is 20, at most one item is ever beneath a
     * tool.
     */
    private static final double MAX_SPACING = 90;

    /**
     * In px per simulated second. At full speed, an item crosses from -15 to 455 in about 3.9 s.
     */
    private static final double BELT_SPEED = 120;
    /**
     * A full stop from 120 px/s over 0.12 s records an acceleration of -1000 px/s².
     */
    private static final double RAMP_TIME = 0.12;
    /**
     * The wheel angle in radians is the belt distance divided by 22.
     */
    private static final double WHEEL_RADIUS = 22;

    private static final double PRESS_X = 95;
    private static final double PAINTER_X = 345;
    /** An item is beneath a tool when its centre is closer to the tool than this. */
    private static final double REACH = 20;
    private static final double PRESS_GAP = 50;
    /**
     * At its lowest point the head is 0.7 * 50 = 35 px down.
     */
    private static final double PRESS_DEPTH = 0.7;
    private static final double PRESS_TIME = 0.7;
    private static final double PAINT_TIME = 0.7;
    private static final double PAINTER_STRENGTH = 0.5;
    private static final int DROPS_PER_STEP = 2;

    /** Real time between steps: shorter at higher rates, so that steps stay small. */
    private static final long STEP_MILLIS =
            Math.max(2, Math.round(10 / GraphicsSettings.SIMULATION_RATE));
    /** Longest real time one step covers, so that a stalled thread does not make things leap. */
    private static final long MAX_STEP_NANOS = 40_000_000;

    public final Belt conveyor = new Belt();
    public final Press press = new Press();
    public final Painter painter = new Painter();
    public final Debris debris = new Debris();

    private final Function<Widget, T> widgetFactory;
    private final DoubleFunction<Debris.Fragment> paintDrop;
    private final RandomSet<Widget> kinds = new RandomSet<>(Widget.values());

    /** Guards the simulation state below and in the inner classes; notified after every step. */
    private final Object lock = new Object();
    /**
     * Simulated seconds. Only run advances this, under lock.
     */
    private double time = 0;

    public Simulation(Function<Widget, T> widgetFactory,
                      DoubleFunction<Debris.Fragment> paintDrop) {
        this.widgetFactory = widgetFactory;
        this.paintDrop = paintDrop;
    }

    /** Starts the simulation thread. */
    public void start() {
        final Thread thread = new Thread(this::run, "factory simulation");
        // A daemon thread, so it does not keep the JVM alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        long last = System.nanoTime();
        try {
            while (true) {
                Thread.sleep(STEP_MILLIS);
                final long now = System.nanoTime();
                // Real elapsed time, capped at 40 ms, then scaled by the rate. At rate 2, a 100 ms
                // stall gives 0.04 * 2 = 0.08 simulated seconds.
                final double dt = Math.min(now - last, MAX_STEP_NANOS) * 1e-9
                                  * GraphicsSettings.SIMULATION_RATE;
                last = now;
                // The belt moves first and records arrivals, then the tools act on the new
                // positions. notifyAll comes last, so waiting threads see the whole step.
                synchronized (lock) {
                    time += dt;
                    conveyor.step(dt);
                    press.step();
                    painter.step();
                    lock.notifyAll();
                }
                // Debris needs no lock because its queue is concurrent.
                debris.move(dt, CANVAS_WIDTH, CANVAS_HEIGHT);
            }
        } catch (InterruptedException e) {
            // An interrupt ends the simulation thread with an Error.
            throw new Error(e);
        }
    }

    private void await() {
        try {
            // The caller must hold lock. Waiters wake after every step and must recheck their
            // condition in a loop.
            lock.wait();
        } catch (InterruptedException e) {
            throw new Error(e);
        }
    }

    /** The conveyor belt and the items riding it; it runs from the start until off() is called. */
    public class Belt implements Conveyor {
        public final DynamicState dynamics = new DynamicState();

        /**
         * Station.step and the drawing thread iterate snapshots while step adds and removes items.
         * Items are appended at the entry, so index 0 is the rightmost.
         */
        private final List<T> items = new CopyOnWriteArrayList<>();
        private final BlockingQueue<T> completed = new LinkedBlockingQueue<>();
        /**
         * Volatile, so getPosition needs no lock.
         */
        private volatile double position = 0;
        /**
         * The belt starts at full speed, because speed already equals target.
         */
        private double speed = BELT_SPEED, rampFrom = 0, target = BELT_SPEED, rampStart = 0;
        /** How far the newest item must be from the entry before the next one enters. */
        private double spacing = 0;

        @Override
        public void on() {
            ramp(BELT_SPEED);
        }

        @Override
        public void off() {
            ramp(0);
        }

        /** Changes the speed towards the target over RAMP_TIME; returns when the ramp is done. */
        private void ramp(double to) {
            synchronized (lock) {
                // Only a change of target starts a ramp, from the current speed, so a ramp
                // reversed halfway starts from where it is. Calling on() while already on only
                // waits.
                if (target != to) {
                    rampFrom = speed;
                    target = to;
                    rampStart = time;
                    dynamics.record((to - rampFrom) / RAMP_TIME);
                }
                // step sets speed exactly to target at the ramp's end, so this equality ends the
                // loop. This must not be called on the simulation thread, since that thread is
                // what changes speed.
                while (speed != target) {
                    await();
                }
            }
        }

        /** How far (px) the belt has travelled. */
        public double getPosition() {
            return position;
        }

        public double getWheelAngle() {
            return position / WHEEL_RADIUS;
        }

        /** The items on the belt, from the rightmost; safe to iterate while the belt moves. */
        public List<T> currentItems() {
            return items;
        }

        /** Blocks until an item leaves the belt's right end, and returns it. */
        public T awaitNextCompletedItem() throws InterruptedException {
            // Items arrive in the order they leave.
            return completed.take();
        }

        double speed() {
            return speed;
        }

        private void step(double dt) {
            final double oldSpeed = speed;
            if (speed != target) {
                // f is the fraction of the ramp done. From 120 towards 0, 0.06 s in, f = 0.5 and
                // speed = 60.
                final double f = (time - rampStart) / RAMP_TIME;
                if (f >= 1) {
                    speed = target;
                    dynamics.record(0);
                } else {
                    speed = rampFrom + (target - rampFrom) * f;
                }
            }
            // Uses the mean of the speeds at the start and end of the step. For 120 and 60 over
            // 0.01 s, the belt moves 0.9 px.
            final double distance = (oldSpeed + speed) / 2 * dt;
            // A standing belt moves nothing, releases nothing and takes in nothing.
            if (distance == 0) {
                return;
            }
            position += distance;

            for (T item : items) {
                final double from = item.position;
                item.position = from + distance;
                // The stations get the old position, so they can tell that the item crossed their
                // x during this step.
                press.passed(item, from);
                painter.passed(item, from);
            }
            // At most one item leaves and at most one enters per step.
            final T first = items.isEmpty() ? null : items.get(0);
            if (first != null && first.position >= EXIT_X) {
                items.remove(0);
                completed.add(first);
            }
            final T newest = items.isEmpty() ? null : items.get(items.size() - 1);
            // The new item goes exactly spacing behind the newest one, not at ENTRY_X, so
            // overshoot within a step does not shrink the gap. With spacing 60 and the newest at
            // 46, it enters at -14.
            if (newest == null || newest.position - ENTRY_X >= spacing) {
                final T item = widgetFactory.apply(kinds.pick());
                item.position = newest == null ? ENTRY_X : newest.position - spacing;
                items.add(item);
                spacing = ThreadLocalRandom.current().nextDouble(MIN_SPACING, MAX_SPACING);
            }
        }
    }

    /**
     * A tool above the belt. Its listeners run when it turns active and when it turns idle.
     */
    public abstract class Station extends Observable implements Tool {
        private final double x;
        private final double strokeTime;
        /**
         * Volatile, so isActive needs no lock.
         */
        private volatile boolean active = false;
        private double strokeStart;
        /**
         * The kind that one waitFor call is waiting for. A second caller would replace it.
         */
        private Widget awaited = null;
        private boolean arrived;

        private Station(double x, double strokeTime) {
            this.x = x;
            this.strokeTime = strokeTime;
        }

        public boolean isActive() {
            return active;
        }

        @Override
        public void waitFor(Widget w) {
            synchronized (lock) {
                // Only an item that crosses x after this call counts. An item already beneath the
                // tool does not.
                awaited = w;
                arrived = false;
                while (!arrived) {
                    await();
                }
                awaited = null;
            }
        }

        @Override
        public void performAction() {
            synchronized (lock) {
                // The stroke is timed in simulated time from now.
                strokeStart = time;
                active = true;
            }
            // Listeners run outside the lock: once on turning active, and once after turning idle.
            runStateChangeListeners();
            synchronized (lock) {
                while (active) {
                    await();
                }
            }
            runStateChangeListeners();
        }

        /** Called as an item moves on from position from. */
        void passed(T item, double from) {
            // Counts only a crossing within one step: from < x <= position.
            if (item.kind == awaited && from < x && item.position >= x) {
                arrived = true;
            }
        }

        void step() {
            if (!active) {
                return;
            }
            // f is capped at 1, so the stroke's final step acts at exactly 1, and the check for f
            // == 1 below holds.
            final double f = Math.min((time - strokeStart) / strokeTime, 1);
            T beneath = null;
            // Keeps the last match. With gaps of at least 40 and a strict REACH of 20, there is at
            // most one.
            for (T item : conveyor.items) {
                if (Math.abs(item.position - x) < REACH) {
                    beneath = item;
                }
            }
            act(beneath, f);
            // A tool that touches an item while the belt still moves breaks it. The painter always
            // touches, so painting on a moving belt smashes the item beneath it.
            if (beneath != null && conveyor.speed() > 0 && touches(beneath)
                    && !beneath.isSmashed()) {
                beneath.smash(strength(), conveyor.speed(), debris);
            }
            if (f == 1) {
                active = false;
            }
        }

        /** Moves the tool to the point f (0 to 1) of its stroke, working on item (if not null). */
        abstract void act(T item, double f);

        abstract boolean touches(T item);

        abstract double strength();
    }

    /** The press, at x = 95: it goes down to 0.7 of the 50-px gap above the belt and back up. */
    public class Press extends Station {
        private volatile double travel = 0;

        private Press() {
            super(PRESS_X, PRESS_TIME);
        }

        /** The head's travel (px) from its rest position. */
        public double position() {
            return travel;
        }

        @Override
        void act(T item, double f) {
            // depth is 0 at f = 0 and f = 1 and peaks at 0.7 at f = 0.5, which is 35 px.
            travel = PRESS_GAP * depth(f);
            if (item != null) {
                // The deepest point reached so far, even if no step fell on the bottom.
                item.squash(depth(Math.min(f, 0.5)), debris);
            }
        }

        private double depth(double f) {
            // At f = 0.25: 0.7 * (1 - 0) / 2 = 0.35, which is 17.5 px.
            return PRESS_DEPTH * (1 - Math.cos(2 * Math.PI * f)) / 2;
        }

        @Override
        boolean touches(T item) {
            // travel > 0 keeps a head at rest from touching. An untouched item, with clearance 0,
            // is touched by any travel.
            return travel > 0 && travel / PRESS_GAP >= item.normalizedClearance();
        }

        @Override
        double strength() {
            // A fraction of the gap, from 0 to 0.7.
            return travel / PRESS_GAP;
        }
    }

    /** The paint gun, at x = 345: it sprays the item beneath it for one stroke. */
    public class Painter extends Station {
        private Painter() {
            super(PAINTER_X, PAINT_TIME);
        }

        @Override
        void act(T item, double f) {
            if (item != null) {
                // Paint only grows. At f = 0.5 the item is at least half painted.
                item.paintRatio = Math.max(item.paintRatio, f);
            }
            // Drops fly during the stroke but not on its final step. Each drop gets the belt
            // speed.
            if (f < 1) {
                for (int i = 0; i < DROPS_PER_STEP; ++i) {
                    debris.add(paintDrop.apply(conveyor.speed()));
                }
            }
        }

        @Override
        boolean touches(T item) {
            return true;
        }

        @Override
        double strength() {
            return PAINTER_STRENGTH;
        }
    }
}
