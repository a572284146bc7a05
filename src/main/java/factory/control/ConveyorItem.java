package factory.control;

import factory.model.Widget;

/**
 * A widget on the conveyor, as the simulation handles it. The simulation thread moves, presses,
 * paints and smashes it while the event dispatch thread draws it.
 */
public abstract class ConveyorItem {
    /**
     * Final, so any thread can read it without a lock.
     */
    public final Widget kind;

    /** x of the item's centre on the 440-wide canvas. */
    protected volatile double position;
    /** How far the item has been pressed (0 when untouched). */
    protected volatile double compression;
    /** How much of the item is painted, from 0 to 1. */
    protected volatile double paintRatio;
    /** The compression the item had when it was smashed. */
    protected volatile double cutRatio;

    /**
     * Volatile, so isSmashed needs no lock.
     */
    private volatile boolean smashed = false;

    protected ConveyorItem(Widget kind) {
        this.kind = kind;
    }

    /**
     * Sets both fields under the item's lock, the same lock that squash, smash and
     * normalizedClearance take.
     */
    public synchronized void setState(double compression, double paintRatio) {
        this.compression = compression;
        this.paintRatio = paintRatio;
    }

    public boolean isSmashed() {
        return smashed;
    }

    /** Presses the item: its compression grows to amount. */
    public synchronized void squash(double amount, Debris debris) {
        // Compression only grows. A shallower press later never undoes a deeper one.
        compression = Math.max(compression, amount);
    }

    /** Breaks the item, which keeps the compression it had as its cut ratio. */
    public synchronized void smash(double strength, double speed, Debris debris) {
        smashed = true;
        // Later squashes may still raise compression, but cutRatio keeps its value from this
        // moment.
        cutRatio = compression;
    }

    /**
     * How far (as a fraction of the 50-px gap under the press) the press head travels before it
     * touches the item.
     */
    public synchronized double normalizedClearance() {
        // The head must reach as deep as the item is already pressed. At compression 0.3 it
        // touches once its travel reaches 0.3 * 50 = 15 px.
        return compression;
    }

    /** Whether the item left the factory as it should. */
    public abstract boolean isOk();
}
