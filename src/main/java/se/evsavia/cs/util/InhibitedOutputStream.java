package se.evsavia.cs.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Stream that drops what is written to it; the first write prints one notice on the wrapped
 * stream instead.
 */
public class InhibitedOutputStream extends OutputStream {
    private final PrintStream out;
    private boolean noticed = false;

    public InhibitedOutputStream(OutputStream out) {
        // Autoflush makes the notice appear at once.
        this.out = new PrintStream(out, true);
    }

    @Override
    public synchronized void write(int b) throws IOException {
        // Only the first byte prints the notice. Every byte, that one included, is dropped.
        if (!noticed) {
            noticed = true;
            out.println("NOTE: output to System.out is inhibited during this test");
        }
    }
}
