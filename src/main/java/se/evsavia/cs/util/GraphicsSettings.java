package se.evsavia.cs.util;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Locale;

/** Settings for the graphics. */
public class GraphicsSettings {

	/** Key for the property used to select simplified graphics. */
	private static final String SIMPLIFIED_GRAPHICS_KEY = "se.evsavia.cs.simplified_graphics";
	
	/** Key for the property used to select the simulation rate. */
	private static final String SIMULATION_RATE_KEY = "se.evsavia.cs.simulation_rate";
	
	/** Key for the property used to select instrumentation. */
	private static final String GRAPHICS_INSTRUMENTATION_KEY = "se.evsavia.cs.instrument_graphics";
	
	/** Are simplified graphics enabled? */
	public static final boolean SIMPLIFIED_GRAPHICS = simplifiedGraphicsRequested();
	
	/** The list of instrumentation periods, if instrumentation is enabled. */
	public static final int[] GRAPHICS_INSTRUMENTATION_PERIODS = getInstrumentationPeriods();
	
	/** The selected simulation rate. */
	public static final double SIMULATION_RATE = getSimulationRate();
	
	/** Has a pixel-doubling display been detected? */
	public static final boolean PIXEL_DOUBLE_DISPLAY_DETECTED;
	
	static {
		// Depends on SIMPLIFIED_GRAPHICS, so it must stay after that field's initializer; static
		// fields initialize in textual order. A non-identity default transform means the screen
		// scales user space, as on high-density displays.
		PIXEL_DOUBLE_DISPLAY_DETECTED =
				!GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getDefaultTransform().isIdentity()
				&& !SIMPLIFIED_GRAPHICS;
	}
	
/**
 * Accepts "true", "on" or "yes" in any case; an unset property or any other value leaves
 * simplified graphics off.
 */
private static boolean simplifiedGraphicsRequested() {
	String value = System.getProperty(SIMPLIFIED_GRAPHICS_KEY);
	boolean simplifiedGraphicsEnabled = value != null
			&& (value.equalsIgnoreCase("true") 
				|| value.equalsIgnoreCase("on")
				|| value.equalsIgnoreCase("yes"));
	if (simplifiedGraphicsEnabled) {
		System.err.print("NOTE: this program is running with simplified graphics ");
		System.err.println("(property \"" + SIMPLIFIED_GRAPHICS_KEY + "\" was set to \"" + value + "\").");
		System.err.println("Some visual effects may be missing, but you can still complete your assignment.");
	}
	return simplifiedGraphicsEnabled;
}

	
	/**
	 * Parses a comma-separated list such as "10,100" into {10, 100}. Returns null when the
	 * property is unset or any element is not an integer; spaces around commas also fail to parse.
	 */
	private static int[] getInstrumentationPeriods() {
		String value = System.getProperty(GRAPHICS_INSTRUMENTATION_KEY);
		try {
			return value == null
					? null
					: Arrays.stream(value.split(",")).mapToInt(Integer::parseInt).toArray();
		} catch (NumberFormatException e) {
			System.err.println("invalid value for " + GRAPHICS_INSTRUMENTATION_KEY + " property: " + value);
			return null;
		}
	}
	
	/**
	 * Defaults to 1 when the property is unset or unparsable. The note is printed only when the
	 * rate differs from 1 by more than 1e-6.
	 */
	private static double getSimulationRate() {
		try {
			String s = System.getProperty(SIMULATION_RATE_KEY, "1");
			double rate = Double.parseDouble(s);
			if (Math.abs(rate - 1) > 1e-6) {
				System.err.printf(Locale.US, "NOTE: selected simulation rate x%.2f\n", rate);
			}
			return rate;
		} catch (Throwable e) {
			e.printStackTrace(System.err);
			return 1;
		}
	}
}
