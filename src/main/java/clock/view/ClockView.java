/*
 * Drives a Swing window with six LED digits, two colons and an alarm indicator. The constructor
 * builds the window through SwingAccess.getConfined, and the public setters only queue their
 * changes with SwingUtilities.invokeLater. That way the caller's thread never touches the panels
 * itself.
 */
package clock.view;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import se.evsavia.cs.util.SwingAccess;

/**
 * LED alarm clock showing hh:mm:ss and an alarm indicator. The methods may be called from any
 * thread; the panels are updated on the event dispatch thread.
 */
public class ClockView {
    private static final int HEIGHT = 100;

    /**
     * Digits left to right: hour tens, hour units, minute tens, minute units, second tens, second
     * units.
     */
    private final LedDigit[] digits = new LedDigit[6];
    private LedAlarmIndicator alarmIndicator;

    public ClockView() {
	SwingAccess.getConfined(this::createFrame);
    }

    private JFrame createFrame() {
	final JPanel panel = new JPanel();
	panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
	panel.setBackground(Color.BLACK);
	panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
	for (int i = 0; i < digits.length; i++) {
	    digits[i] = new LedDigit();
	    // Scales the digit's design width to the 100-px height; multiplying before dividing keeps
	    // integer precision.
	    add(panel, digits[i], LedDigit.UNSCALED_WIDTH * HEIGHT / LedDigit.UNSCALED_HEIGHT);
	    // Colons follow digits 1 and 3, giving hh:mm:ss.
	    if (i == 1 || i == 3) {
		add(panel, new LedColon(), HEIGHT / 3);
	    }
	}
	panel.add(Box.createHorizontalStrut(HEIGHT / 3));
	alarmIndicator = new LedAlarmIndicator();
	add(panel, alarmIndicator, LedAlarmIndicator.UNSCALED_WIDTH * HEIGHT / LedAlarmIndicator.UNSCALED_HEIGHT);
	// The indicator starts dimmed until setAlarmIndicator lights it.
	alarmIndicator.setEnabled(false);

	final JFrame frame = new JFrame("LED Alarm Clock");
	frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	frame.add(panel);
	frame.pack();
	frame.setLocationRelativeTo(null);
	frame.setVisible(true);
	return frame;
    }

    /**
     * Sets preferred, minimum and maximum size alike so BoxLayout neither stretches nor shrinks
     * the part.
     */
    private static void add(JPanel panel, JPanel part, int width) {
	final Dimension size = new Dimension(width, HEIGHT);
	part.setPreferredSize(size);
	part.setMinimumSize(size);
	part.setMaximumSize(size);
	panel.add(part);
    }

    /** Shows the time as hh:mm:ss. */
    public void displayTime(int hours, int minutes, int seconds) {
	// The digits are split on the caller's thread; for 7:05:42 this gives {0, 7, 0, 5, 4, 2}.
	final int[] values = {hours / 10, hours % 10, minutes / 10, minutes % 10, seconds / 10, seconds % 10};
	SwingUtilities.invokeLater(() -> {
	    for (int i = 0; i < digits.length; i++) {
		digits[i].setDigit(values[i]);
	    }
	});
    }

    /** Lights the alarm indicator when on, dims it otherwise. */
    public void setAlarmIndicator(boolean on) {
	SwingUtilities.invokeLater(() -> alarmIndicator.setEnabled(on));
    }
}
