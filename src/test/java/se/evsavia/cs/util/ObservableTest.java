/*
 * Checks three kinds of Observable listener, with an AtomicInteger as the observed state. A
 * state-change listener gets the supplier's value on every runStateChangeListeners call. A Swing
 * listener gets the first value and then only changed values, on the event dispatch thread. when
 * runs its action once, the first time its condition holds.
 */
package se.evsavia.cs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ObservableTest {
    private final Observable observable = new Observable();
    private final AtomicInteger value = new AtomicInteger();

    @Test
    void stateChangeListenerRunsEveryTime() {
        List<Integer> seen = new ArrayList<>();
        observable.addOnStateChangeListener(value::get, seen::add);
        observable.runStateChangeListeners();
        observable.runStateChangeListeners();
        value.set(3);
        observable.runStateChangeListeners();
        // The unchanged 0 is delivered twice, so this listener does not skip repeats.
        assertEquals(List.of(0, 0, 3), seen);
    }

    @Test
    void swingListenerGetsFirstValueThenChangesOnEventThread() throws Exception {
        List<Integer> seen = new ArrayList<>();
        List<Boolean> onEdt = new ArrayList<>();
        observable.addSwingListener(value::get, v -> {
            seen.add(v);
            onEdt.add(SwingUtilities.isEventDispatchThread());
        });
        observable.runStateChangeListeners();
        value.set(1);
        observable.runStateChangeListeners();
        // A second run with the value still 1 is expected to deliver nothing.
        observable.runStateChangeListeners();
        value.set(2);
        observable.runStateChangeListeners();
        // Queues an empty task and waits for it, so event-thread work queued earlier has run, and
        // seen and onEdt are complete and visible to this thread.
        SwingUtilities.invokeAndWait(() -> {});
        assertEquals(List.of(0, 1, 2), seen);
        assertTrue(onEdt.stream().allMatch(b -> b));
    }

    @Test
    void whenRunsOnceTheFirstTimeTheConditionHolds() {
        AtomicInteger runs = new AtomicInteger();
        observable.when(() -> value.get() > 0, runs::incrementAndGet);
        observable.runStateChangeListeners();
        assertEquals(0, runs.get());
        value.set(1);
        observable.runStateChangeListeners();
        // The condition still holds, but the action does not run a second time.
        observable.runStateChangeListeners();
        assertEquals(1, runs.get());
    }
}
