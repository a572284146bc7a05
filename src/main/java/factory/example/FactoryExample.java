package factory.example;

import factory.model.Conveyor;
import factory.model.Tool;
import factory.model.Widget;
import factory.test.FactoryTest;
import factory.view.FactoryView;

/**
 * Example controller: one thread presses green blobs and another paints orange marbles, sharing
 * the conveyor through a monitor. It runs the factory, or FactoryTest when given an argument.
 */
public class FactoryExample {
    public static void main(String[] args) {
        final Conveyor conveyor;
        final Tool press, paint;
        // Any argument at all selects the test.
        if (args.length > 0) {
            FactoryTest test = new FactoryTest();
            conveyor = test.getConveyor();
            press = test.getPressTool();
            paint = test.getPaintTool();
        } else {
            FactoryView view = new FactoryView();
            conveyor = view.getConveyor();
            press = view.getPressTool();
            paint = view.getPaintTool();
            // The handles are taken before the simulation starts.
            view.startSimulation();
        }

        Belt belt = new Belt(conveyor);
        new Thread(() -> work(press, Widget.GREEN_BLOB, belt)).start();
        new Thread(() -> work(paint, Widget.ORANGE_MARBLE, belt)).start();
    }

    private static void work(Tool tool, Widget kind, Belt belt) {
        while (true) {
            tool.waitFor(kind);
            // waitFor returns as the item crosses the tool. Stopping from full speed then lets it
            // move about 60 * 0.12 = 7.2 px more, which stays within REACH.
            belt.toolStarts();
            tool.performAction();
            belt.toolDone();
        }
    }

    /** The conveyor, stopped while any tool works and running while none does. */
    private static class Belt {
        private final Conveyor conveyor;
        /**
         * The number of tools between toolStarts and toolDone.
         */
        private int working = 0;

        Belt(Conveyor conveyor) {
            this.conveyor = conveyor;
        }

        synchronized void toolStarts() {
            // Only the first tool stops the belt. off() runs while this monitor is held, so the
            // other tool waits here until the belt stands still.
            if (working++ == 0) {
                conveyor.off();
            }
        }

        synchronized void toolDone() {
            // Only the last tool to finish restarts the belt.
            if (--working == 0) {
                conveyor.on();
            }
        }
    }
}
