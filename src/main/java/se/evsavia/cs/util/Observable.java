package se.evsavia.cs.util;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * State that notifies listeners when runStateChangeListeners() is called. Listeners may be added
 * while simulation threads run them; each one runs on the thread that calls
 * runStateChangeListeners(), except the consumers of Swing listeners, which run on the event
 * dispatch thread.
 */
public class Observable {
    /**
     * Iteration walks a snapshot, so listeners added during runStateChangeListeners() first run on
     * the next call.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * The consumer gets the supplied value on every runStateChangeListeners(), even when it is
     * unchanged.
     */
    public <T> void addOnStateChangeListener(Supplier<T> supplier, Consumer<T> consumer) {
        listeners.add(() -> consumer.accept(supplier.get()));
    }

    /**
     * The consumer gets the supplied value on the event dispatch thread once at registration, and
     * then each time it differs from the last value handed over.
     */
    public <T> void addSwingListener(Supplier<T> supplier, Consumer<T> consumer) {
        // The first value is read on the registering thread.
        final AtomicReference<T> last = new AtomicReference<>(supplier.get());
        final T first = last.get();
        SwingUtilities.invokeLater(() -> consumer.accept(first));
        // Reading, swapping and posting under one lock hands values over in the order they were read.
        listeners.add(() -> {
            synchronized (last) {
                final T value = supplier.get();
                // getAndSet returns the previous value, and Objects.equals also handles null
                // values.
                if (!Objects.equals(value, last.getAndSet(value))) {
                    SwingUtilities.invokeLater(() -> consumer.accept(value));
                }
            }
        });
    }

    /**
     * The action runs once, the first time the condition holds when listeners are run.
     */
    public void when(BooleanSupplier condition, Runnable action) {
        final AtomicBoolean done = new AtomicBoolean();
        listeners.add(() -> {
            // Checking done first skips the condition once the action has run. compareAndSet lets
            // only one of two threads that both see the condition run the action.
            if (!done.get() && condition.getAsBoolean() && done.compareAndSet(false, true)) {
                action.run();
            }
        });
    }

    public void runStateChangeListeners() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
