/*
 * Shows one status line on the machine's display: the current program, the elapsed time to whole
 * seconds, and either the washing percentage or the failure text. The text method builds the line
 * from the state and supervisor, and the state's Swing listener hands it to the second lambda,
 * which stores it with a failure flag and asks for a repaint. paintComponent then draws the stored
 * line scaled to the component, in the failure colour once a failure mode is set.
 */
package wash.simulation.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

import se.evsavia.cs.concurrency_course.ScaleState;
import se.evsavia.cs.util.SwingAccess;

import wash.simulation.model.FailureMode;
import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;

/**
 * The machine's display, in {@link MachineCover#DISPLAY_RECT}: the program, its elapsed time and
 * the washing progress, or after a failure the failure's text.
 */
public class Display extends JComponent {
	private static final Color BACKGROUND = new Color(30, 40, 35);
	private static final Color TEXT_COLOR = new Color(120, 240, 160);
	private static final Color FAILURE_COLOR = new Color(255, 90, 60);
	private static final Font FONT = new Font(Font.MONOSPACED, Font.BOLD, 14);

	private final ScaleState scaleState;
	private String text = "";
	private boolean failed = false;

	public Display(WashingState state, WashingSupervisor supervisor, ScaleState scaleState) {
		this.scaleState = scaleState;
		scaleState.scaleAutomatically(this, MachineCover.DISPLAY_RECT);
		state.addSwingListener(() -> text(state, supervisor), (String t) -> {
			text = t;
			// The flag is read from the state when the text arrives rather than parsed out of the
			// text, so the colour follows the failure mode.
			failed = state.getFailureMode() != null;
			repaint();
		});
	}

	private static String text(WashingState state, WashingSupervisor supervisor) {
		final String time = state.getElapsedTime();
		// Hundredths of seconds are left out; they would change on every update.
		final String shown = "P" + state.getCurrentProgram() + " " + time.substring(0, time.length() - 3);
		final FailureMode failure = state.getFailureMode();
		if (failure != null) {
			return shown + " " + failure.text;
		}
		// The %3d pads the progress to three columns, so 7 shows as "  7%" and 100 as "100%",
		// keeping the line's width steady.
		return String.format("%s %3d%%", shown, supervisor.getWashingProgress());
	}

	@Override
	protected void paintComponent(Graphics g1) {
		// Works on a copy of the graphics, disposed at the end, so the scale, font and hint
		// changes stay off the caller's Graphics.
		final Graphics2D g = (Graphics2D) g1.create();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		final double scale = scaleState.getScale();
		// The drawing below is in the unscaled units of DISPLAY_RECT; multiplying by getScale
		// gives its size on screen.
		g.scale(scale, scale);
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, MachineCover.DISPLAY_RECT.width, MachineCover.DISPLAY_RECT.height);
		g.setFont(FONT);
		g.setColor(failed ? FAILURE_COLOR : TEXT_COLOR);
		// The y passed in is half the display's height, which verticallyAlignedStringY turns into
		// a baseline using the font metrics; the text starts 6 units from the left.
		g.drawString(text, 6, SwingAccess.verticallyAlignedStringY(MachineCover.DISPLAY_RECT.height / 2, g.getFontMetrics()));
		g.dispose();
	}
}
