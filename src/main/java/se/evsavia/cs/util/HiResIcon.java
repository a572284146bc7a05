/*
 * Loads a PNG from the classpath root once and reports its size divided by a divisor, 2 for
 * high-resolution files and 1 otherwise. Painting builds a single affine transform that puts the
 * image's own centre on the icon's logical centre, then rotates and zooms about it; paintIcon is
 * the same path with no rotation and unit zoom.
 */
package se.evsavia.cs.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;
import javax.swing.Icon;

/**
 * Icon read from the classpath resource /name.png. A high-resolution file holds twice the
 * logical size and is painted at half, so it stays sharp on pixel-doubling displays.
 */
public class HiResIcon implements Icon {
    private final BufferedImage image;
    private final int divisor;

    public HiResIcon(String name) {
        this(name, true);
    }

    public HiResIcon(String name, boolean hiRes) {
        try (InputStream in = HiResIcon.class.getResourceAsStream("/" + name + ".png")) {
            // getResourceAsStream gives null for a missing resource, so that case is raised here
            // and fails the same unchecked way as a read error.
            if (in == null) throw new IOException("missing resource /" + name + ".png");
            image = ImageIO.read(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        divisor = hiRes ? 2 : 1;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        paintTransformed((Graphics2D) g, x, y, 0, 1, 1);
    }

    /**
     * Paints the icon at x, y, rotated by angle (radians) and zoomed about the icon's centre.
     */
    public void paintTransformed(Graphics2D g, int x, int y, double angle, double xZoom, double yZoom) {
        final double cx = getIconWidth() / 2.0;
        final double cy = getIconHeight() / 2.0;
        final AffineTransform transform = AffineTransform.getTranslateInstance(x + cx, y + cy);
        transform.rotate(angle);
        transform.scale(xZoom / divisor, yZoom / divisor);
        // Concatenated steps apply to points last-first: centre the image on the origin, scale,
        // rotate, then move. Example: a 64x64 high-resolution image drawn at 10,10 is a 32x32
        // icon, and pixel 32,32 lands on 26,26.
        transform.translate(-image.getWidth() / 2.0, -image.getHeight() / 2.0);
        final Object interpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, transform, null);
        // The caller's interpolation hint is put back; when it had none, bilinear stays set.
        if (interpolation != null) g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
    }

    @Override
    public int getIconWidth() {
        // Integer division: a 65-pixel-wide high-resolution image reports 32.
        return image.getWidth() / divisor;
    }

    @Override
    public int getIconHeight() {
        return image.getHeight() / divisor;
    }
}
