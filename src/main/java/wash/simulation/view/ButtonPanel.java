/*
 * Builds the row of four program buttons; each click hands that button's number, 0 to 3, to the
 * washing state, and the panel and each button's font are rescaled through the scale state.
 */
package wash.simulation.view;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

import se.evsavia.cs.concurrency_course.ScaleState;

import wash.simulation.model.WashingState;

/**
 * The program buttons 0 to 3, in {@link MachineCover#BUTTONS_RECT}.
 */
public class ButtonPanel extends JPanel {
	private static final int BUTTON_COUNT = 4;
	private static final Font FONT = new Font(Font.SANS_SERIF, Font.BOLD, 14);

	public ButtonPanel(WashingState state, ScaleState scaleState) {
		super(new GridLayout(1, BUTTON_COUNT, 8, 0));
		setOpaque(false);
		scaleState.scaleAutomatically(this, MachineCover.BUTTONS_RECT);
		for (int i = 0; i < BUTTON_COUNT; i++) {
			// A fresh final local per pass, so each listener captures its own number rather than
			// the loop counter.
			final int button = i;
			final JButton b = new JButton(Integer.toString(button));
			b.setFont(FONT);
			b.setFocusable(false);
			scaleState.scaleFontAutomatically(b);
			b.addActionListener(e -> state.submitButtonPress(button));
			add(b);
		}
	}
}
