/*
 * Registers a label's base bounds and font with ScaleState, then checks that setScale multiplies
 * both. At scale 1.5, bounds of 10, 20, 30, 40 become 15, 30, 45, 60, and a 10 point font becomes
 * 15.
 */
package se.evsavia.cs.concurrency_course;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class ScaleStateTest {

    @Test
    void rescalesRegisteredComponentAndFont() {
        ScaleState scaleState = new ScaleState();
        JLabel label = new JLabel("x");
        label.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        scaleState.scaleAutomatically(label, 10, 20, 30, 40);
        scaleState.scaleFontAutomatically(label);
        // Registering applies the base bounds at once, at the starting scale.
        assertEquals(new Rectangle(10, 20, 30, 40), label.getBounds());

        scaleState.setScale(1.5);
        assertEquals(new Rectangle(15, 30, 45, 60), label.getBounds());
        assertEquals(15f, label.getFont().getSize2D());
    }
}
