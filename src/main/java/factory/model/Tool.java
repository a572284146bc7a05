package factory.model;

/** A tool above the conveyor (the press or the paint gun), as the lab code sees it. */
public interface Tool {
    /** Performs one stroke on the widget beneath the tool; returns when the stroke is done. */
    void performAction();

    /** Blocks until a widget of the given kind is centred under the tool. */
    void waitFor(Widget w);
}
