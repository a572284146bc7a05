package se.evsavia.cs.util;

/**
 * Turns on the platform's accelerated Java2D pipeline, unless the user has chosen one.
 * Must be called before any window is created.
 */
public class GraphicsAcceleration {
    public static void enable() {
        // The empty default makes an unknown platform set nothing.
        final String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("mac")) {
            setUnlessSet("sun.java2d.metal", "true");
        } else if (os.contains("win")) {
            setUnlessSet("sun.java2d.d3d", "true");
        }
        // X11 picks its own pipeline: forcing OpenGL there breaks under Xvfb.
    }

    private static void setUnlessSet(String key, String value) {
        // Setting only an absent property lets a -D option on the command line win.
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }
}
