package factory.model;

/** The conveyor belt, as the lab code sees it. */
public interface Conveyor {
    /** Starts the belt; returns once it runs at full speed. */
    void on();

    /** Stops the belt; returns once it stands still. */
    void off();
}
