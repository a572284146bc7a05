package se.evsavia.cs.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Fixed set of items, one of which is picked at random on each call.
 */
public class RandomSet<T> {
    private final T[] items;

    @SafeVarargs
    public RandomSet(T... items) {
        this.items = items;
    }

    public T pick() {
        // An empty set fails here, because nextInt(0) throws IllegalArgumentException.
        return items[ThreadLocalRandom.current().nextInt(items.length)];
    }
}
