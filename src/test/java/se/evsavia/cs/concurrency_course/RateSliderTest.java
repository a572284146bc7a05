/*
 * Sends synthetic key events straight to RateSlider's listener methods and reads back the rate of
 * the SimulationClock it controls. Digit key presses choose fixed rates. Typed '+' and '-' and the
 * up and down arrows step through a ladder of rates that ends at 0 below and UNLIMITED_RATE above.
 */
package se.evsavia.cs.concurrency_course;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

class RateSliderTest {
    private final SimulationClock clock = new SimulationClock();
    private final RateSlider slider = new RateSlider(clock);

    private void press(int keyCode) {
        // Key presses carry a key code and no character, and typed keys carry a character and no
        // key code, matching what the two listener methods read.
        slider.keyPressed(new KeyEvent(slider, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    private void type(char c) {
        slider.keyTyped(new KeyEvent(slider, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
    }

    @Test
    void digitKeysPickFixedRates() {
        press(KeyEvent.VK_0);
        assertEquals(0, clock.getRate());
        press(KeyEvent.VK_1);
        assertEquals(1, clock.getRate());
        press(KeyEvent.VK_5);
        // Per these checks, digit 5 gives rate 4 and digit 9 gives rate 8.
        assertEquals(4, clock.getRate());
        press(KeyEvent.VK_9);
        assertEquals(8, clock.getRate());
    }

    @Test
    void stepsReachTheEndsAndStopThere() {
        // Twelve steps are enough to reach the top, and extra steps leave the rate at that end.
        for (int i = 0; i < 12; i++) type('+');
        assertEquals(SimulationClock.UNLIMITED_RATE, clock.getRate());
        press(KeyEvent.VK_DOWN);
        // One step down from unlimited gives 32, and one step up from 0 gives 0.125.
        assertEquals(32, clock.getRate());
        for (int i = 0; i < 12; i++) type('-');
        assertEquals(0, clock.getRate());
        press(KeyEvent.VK_UP);
        assertEquals(0.125, clock.getRate());
    }
}
