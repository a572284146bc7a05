/*
 * Shows ten raw readings in a strip: temperature, water level, spin mode, the heat, fill, drain
 * and lock switches, the relay interval, washing progress and damage. The text method joins them
 * with newlines into one string per refresh. The Swing listener splits that string back into cells
 * and repaints, and paintComponent lays the cells out row by row in five equal columns.
 */
package wash.simulation.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Locale;

import javax.swing.JPanel;

import wash.simulation.model.WashingState;
import wash.simulation.model.WashingSupervisor;

/**
 * The strip under the machine that shows its raw state, in two rows of five columns.
 */
public class HackerPanel extends JPanel {
	public static final Dimension SIZE = new Dimension(500, 36);

	private static final int COLUMNS = 5;
	private static final int ROW_HEIGHT = 16;

	private String[] cells = new String[0];

	public HackerPanel(WashingState state, WashingSupervisor supervisor) {
		// No layout manager, since the panel has no children and draws its own text.
		super(null);
		setOpaque(true);
		setBackground(Color.BLACK);
		// One string, so that the listener sees equal values and only hands over changes.
		state.addSwingListener(() -> text(state, supervisor), (String t) -> {
			cells = t.split("\n");
			repaint();
		});
	}

	private static String text(WashingState state, WashingSupervisor supervisor) {
		// A negative interval is shown as a dash; read once, so the test and the number shown come
		// from the same reading.
		final int interval = state.getRelayInterval();
		return String.join("\n",
				String.format(Locale.US, "TEMP %5.1f C", state.getTemperature()),
				String.format(Locale.US, "WATER %4.1f L", state.getWaterLevel()),
				"SPIN " + state.getSpinMode(),
				"HEAT " + onOff(state.isHeating()),
				"FILL " + onOff(state.isFilling()),
				"DRAIN " + onOff(state.isDraining()),
				"LOCK " + onOff(state.isLocked()),
				"RELAY " + (interval < 0 ? "-" : interval + " s"),
				"PROGRESS " + supervisor.getWashingProgress() + "%",
				String.format(Locale.US, "DAMAGE %.2f", supervisor.clothesDamage()));
	}

	private static String onOff(boolean on) {
		return on ? "ON" : "OFF";
	}

	@Override
	protected void paintComponent(Graphics g1) {
		super.paintComponent(g1);
		final Graphics2D g = (Graphics2D) g1;
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setFont(WashingView.INDICATOR_FONT);
		g.setColor(WashingView.INDICATOR_COLOR);
		// Integer division; at the 500-wide SIZE each column is 100 pixels.
		final int columnWidth = getWidth() / COLUMNS;
		for (int i = 0; i < cells.length; i++) {
			// Cell i goes to column i % 5 and row i / 5; cell 7, RELAY, lands at x = 6 + 2 * 100 =
			// 206 and baseline y = 2 + 16 * 2 = 34.
			g.drawString(cells[i], 6 + (i % COLUMNS) * columnWidth, 2 + ROW_HEIGHT * (1 + i / COLUMNS));
		}
	}
}
