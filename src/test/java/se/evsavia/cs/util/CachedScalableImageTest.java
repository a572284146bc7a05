/*
 * Builds a 20 by 20 translucent CachedScalableImage whose render fills only its left half blue. It
 * is drawn at scale 2 onto a red 40 by 40 image whose graphics are already scaled by 2. The test
 * checks the pixels: the blue half covers the left 20 device pixels, and the red shows through on
 * the right, so pixels the image never drew stay transparent.
 */
package se.evsavia.cs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class CachedScalableImageTest {

    @Test
    void leavesTransparentWhatItDoesNotDraw() {
        CachedScalableImage cached = new CachedScalableImage(20, 20, Transparency.TRANSLUCENT) {
            @Override
            protected void render(Graphics2D g) {
                g.setColor(Color.BLUE);
                g.fillRect(0, 0, 10, 20);
            }
        };
        BufferedImage target = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = target.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 40, 40);
        g.scale(2, 2);
        // The final 2 matches the g.scale(2, 2) above; the configuration is the local default
        // screen's.
        cached.draw(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
            .getDefaultConfiguration(), g, 0, 0, 2);
        g.dispose();

        // (10, 20) lies in the left 20 device pixels (10 image units times 2) and must be blue;
        // (30, 20) lies in the right half and must stay red.
        assertEquals(Color.BLUE.getRGB(), target.getRGB(10, 20));
        assertEquals(Color.RED.getRGB(), target.getRGB(30, 20));
    }
}
