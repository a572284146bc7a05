/*
 * Vertical slider that sets a SimulationClock's rate on a base-2 scale. Every change to the value
 * reaches the clock through one change listener, whether it comes from a drag, a click or a key.
 * The lowest setting stops the clock with rate 0 and the highest makes it unlimited. Each setting
 * in between gives 2 to the power of the setting, so setting 0 is normal speed. Under a
 * BasicSliderUI a mouse press jumps straight to the clicked position. The key handlers step the
 * value or pick preset speeds.
 */
package se.evsavia.cs.concurrency_course;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.UIDefaults;
import javax.swing.plaf.basic.BasicSliderUI;

public class RateSlider extends JSlider implements KeyListener {
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.BOLD, 10);
    private static final Color TEXT_COLOR = Color.GRAY;
    private static final int HALT_SETTING = -4;
    private static final int MAX_SETTING = 6;
    private static final double BASE = 2;

    public RateSlider(SimulationClock clock) {
        // The range is -4..6 and the slider starts at 0, which the listener maps to rate 1.
        super(SwingConstants.VERTICAL, HALT_SETTING, MAX_SETTING, 0);
        setSnapToTicks(true);

        setPaintTicks(true);

        setPaintLabels(true);
        // Without focus the slider's built-in key bindings never fire, so keys act only through
        // the KeyListener methods below, wherever those are registered.
        setFocusable(false);
        setMinorTickSpacing(1);
        setMajorTickSpacing(2);

        // The iterator hands out these three labels in order: "0" at -4, "1x" at 0 and "+" at 6.
        // Both streams must keep the same length and order.
        final var labels = Stream.of("0", "1x", "+")
                .map(JLabel::new)
                .peek(l -> l.setFont(FONT))
                .peek(l -> l.setForeground(TEXT_COLOR))
                .collect(Collectors.toList()).iterator();

        final var labelTable = new Hashtable<Integer, Component>();
        Stream.of(HALT_SETTING, 0, MAX_SETTING)
                .forEach(i -> labelTable.put(i, labels.next()));

        setLabelTable(labelTable);

        final var defaults = new UIDefaults();
        defaults.put("Slider.tickColor", Color.LIGHT_GRAY);
        // These overrides apply to Nimbus, and the "mini" size variant asks look and feels that
        // support it for a smaller slider.
        putClientProperty("Nimbus.Overrides", defaults);
        putClientProperty("JComponent.sizeVariant", "mini");


        addChangeListener(event -> {
            final var setting = getValue();
            if (setting == HALT_SETTING) {
                clock.setRate(0);
            } else if (setting == MAX_SETTING) {
                clock.setRate(SimulationClock.UNLIMITED_RATE);
            } else {
                // Settings -3..5 give rates from 0.125 to 32; for example, setting 3 gives rate 8.
                clock.setRate(Math.pow(BASE, setting));
            }
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Only BasicSliderUI can turn a y coordinate into a value, so under other UIs a
                // press leaves the slider's own handling alone.
                if (getUI() instanceof BasicSliderUI ui) {
                    setValue(ui.valueForYPosition(e.getY()));
                }
            }
        });
    }

    @Override
    public void keyTyped(KeyEvent e) {
        // '+' and '-' step by one setting but never past the range ends.
        switch (e.getKeyChar()) {
            case '+': {
                int val = getValue();
                if (val < getMaximum()) setValue(val + 1);
                break;
            }
            case '-': {
                int val = getValue();
                if (val > getMinimum()) setValue(val - 1);
                break;
            }
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_UP:
            case KeyEvent.VK_KP_UP: {
                final int val = getValue();
                if (val < getMaximum()) setValue(val + 1);
                break;
            }
            case KeyEvent.VK_DOWN:
            case KeyEvent.VK_KP_DOWN: {
                final int val = getValue();
                if (val > getMinimum()) setValue(val - 1);
                break;
            }
            // The top-row digits pick preset speeds, each rounded down to a power of two: 0 halts,
            // 1 is 1x, 2-3 give 2x, 4-7 give 4x and 8-9 give 8x.
            case KeyEvent.VK_0:
                setValue(HALT_SETTING);
                break;
            case KeyEvent.VK_1:
                setValue(0);
                break;
            case KeyEvent.VK_2:
            case KeyEvent.VK_3:
                setValue(1);
                break;
            case KeyEvent.VK_4:
            case KeyEvent.VK_5:
            case KeyEvent.VK_6:
            case KeyEvent.VK_7:
                setValue(2);
                break;
            case KeyEvent.VK_8:
            case KeyEvent.VK_9:
                setValue(3);
                break;
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }
}
