/*
 * Checks that ClockView shows the time and alarm indicator it is given. It collects every LedDigit
 * and LedAlarmIndicator from the open frames, then reads each digit back by painting reference
 * digits 0 to 9 at the same size and picking the one whose red channel differs least. The
 * indicator is checked through its enabled flag after setAlarmIndicator turns it on and then off.
 */
package clock.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ClockViewTest {

    @Test
    void showsTheDigitsAndIndicatorItIsGiven() throws Exception {
	ClockView view = new ClockView();
	view.displayTime(23, 58, 17);
	view.setAlarmIndicator(true);
	// Waiting for an empty task lets everything queued on the event dispatch thread before it run
	// first, so the view can settle before it is inspected.
	SwingUtilities.invokeAndWait(() -> {});

	List<LedDigit> digits = new ArrayList<>();
	List<LedAlarmIndicator> indicators = new ArrayList<>();
	for (Frame frame : Frame.getFrames()) {
	    collect(frame, digits, indicators);
	}
	// Six digits are expected, two each for hours, minutes and seconds, and the open frames are
	// expected to hold only this view's digits.
	assertEquals(6, digits.size());
	// Each part fills the row's height, 100 px.
	assertEquals(100, digits.get(0).getHeight());
	assertEquals(100, indicators.get(0).getHeight());
	// 23:58:17 read digit by digit, in the order collect finds the components.
	int[] expected = {2, 3, 5, 8, 1, 7};
	int[] closest = new int[6];
	// Painted on the event dispatch thread, which Swing's shared paint buffer is confined to.
	SwingUtilities.invokeAndWait(() -> {
	    for (int i = 0; i < 6; i++) {
		closest[i] = closestDigit(digits.get(i));
	    }
	});
	for (int i = 0; i < 6; i++) {
	    assertEquals(expected[i], closest[i], "digit " + i);
	}
	assertTrue(indicators.get(0).isEnabled());

	view.setAlarmIndicator(false);
	SwingUtilities.invokeAndWait(() -> {});
	assertFalse(indicators.get(0).isEnabled());
    }

    private static void collect(Container container, List<LedDigit> digits, List<LedAlarmIndicator> indicators) {
	for (Component c : container.getComponents()) {
	    if (c instanceof LedDigit digit) digits.add(digit);
	    if (c instanceof LedAlarmIndicator indicator) indicators.add(indicator);
	    // Depth first in each container's child order, which fixes the order the expected digits
	    // are compared in.
	    if (c instanceof Container child) collect(child, digits, indicators);
	}
    }

    /** The digit whose rendering differs least, in red, from what the shown panel paints. */
    private static int closestDigit(LedDigit shown) {
	int[] pixels = pixels(shown, shown);
	int closest = -1;
	long least = Long.MAX_VALUE;
	for (int d = 0; d < 10; d++) {
	    LedDigit reference = new LedDigit();
	    reference.setDigit(d);
	    int[] referencePixels = pixels(reference, shown);
	    long difference = 0;
	    for (int p = 0; p < pixels.length; p++) {
		// Bits 16 to 23 of a TYPE_INT_RGB pixel hold red; 0xFF2010 gives 0xFF, that is 255.
		difference += Math.abs((pixels[p] >> 16 & 0xFF) - (referencePixels[p] >> 16 & 0xFF));
	    }
	    // Strict less-than, so on a tie the lower digit is kept.
	    if (difference < least) {
		least = difference;
		closest = d;
	    }
	}
	return closest;
    }

    /** Paints the panel at the size of the shown one. */
    private static int[] pixels(JPanel panel, JPanel shown) {
	// The reference is sized like the shown panel, so both images have the same pixel count and
	// the arrays line up index by index.
	panel.setSize(shown.getSize());
	BufferedImage image = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
	panel.paint(image.getGraphics());
	// Row-major with a scansize equal to the width, so pixel (x, y) sits at index y * width + x.
	return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }
}
