package lift.model;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import lift.Walker;

/**
 * The standing places of one queue: an entry corridor or the lift cage. Place i is at
 * firstX - i*spacing, so place 0 is nearest the lift. There is no last place; a place is taken
 * by at most one walker. Passenger threads and the lift thread share this object.
 */
public class WalkerParking {
    private final int firstX, spacing;
    /**
     * Maps each walker to its place index. allocate and reallocate take only free indices, so no
     * index is shared.
     */
    private final Map<Walker, Integer> places = new HashMap<>();

    public WalkerParking(int firstX, int spacing) {
        this.firstX = firstX;
        this.spacing = spacing;
    }

    /**
     * Takes the free place nearest the lift and returns its x.
     */
    public synchronized int allocate(Walker walker) {
        int i = 0;
        // Finds the lowest free index. With places 0, 1 and 3 taken, it returns 2.
        while (places.containsValue(i)) {
            i++;
        }
        return take(walker, i);
    }

    /**
     * Frees the walker's place, if it has one.
     */
    public synchronized void release(Walker walker) {
        places.remove(walker);
    }

    /**
     * Frees the walker's place and takes, among the free places at or right of x, the first in
     * the given order of their x; with no such place, the walker gets allocate's place.
     */
    public synchronized int reallocate(Walker walker, int x, Comparator<Integer> order) {
        // The walker's own place is released first, so it can be chosen again.
        release(walker);
        Integer best = null;
        // Visits places from the lift outwards while their x is at least x. With firstX 100,
        // spacing 10 and x = 75, that is places 0, 1 and 2.
        for (int i = 0; xOf(i) >= x; i++) {
            if (!places.containsValue(i) && (best == null || order.compare(xOf(i), xOf(best)) < 0)) {
                best = i;
            }
        }
        return best == null ? allocate(walker) : take(walker, best);
    }

    /**
     * True when the walker holds a place here and stands at that place's x.
     */
    public synchronized boolean currentlyParkedAt(Walker walker, double x) {
        final Integer i = places.get(walker);
        // Requires an exact match with the place's x.
        return i != null && xOf(i) == x;
    }

    private int take(Walker walker, int i) {
        places.put(walker, i);
        return xOf(i);
    }

    private int xOf(int i) {
        return firstX - i*spacing;
    }
}
