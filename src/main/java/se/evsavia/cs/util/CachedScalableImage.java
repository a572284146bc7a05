package se.evsavia.cs.util;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.VolatileImage;

/**
 * Provides caching code for images that are independent of
 * screen resolution but drawn at various scale factors. This
 * effectively accelerates drawing by drawing from cached
 * bitmaps, although the quality is preserved. Therefore,
 * it's especially suitable for animations, as rasterization,
 * which can take very long to compute compared to drawing
 * a bitmap, often doesn't need to be re-done.
 */
public abstract class CachedScalableImage {
    private final int unscaledWidth;
    private final int unscaledHeight;
    private final int transparency;
    private VolatileImage image;
    /**
     * -1 matches no real scale, forcing the first render.
     */
    private double renderedScale = -1;

    protected CachedScalableImage(int unscaledWidth, int unscaledHeight, int transparency) {
        this.unscaledWidth = unscaledWidth;
        this.unscaledHeight = unscaledHeight;
        this.transparency = transparency;
    }

    /**
     * Draws the pre-rendered bitmap from cache, adding a transformation
     * to translate and scale the bitmap.
     */
    public void draw(
        GraphicsConfiguration gfx,
        Graphics2D g,
        double x,
        double y,
        double scale) {
        // Redraws when the volatile image lost its contents during drawing.
        do {
            ensureRenderedBitmapAvailable(gfx, scale);

            final var transform = AffineTransform.getTranslateInstance(x, y);
            // The bitmap is already scale times larger, so it is shrunk back; the caller's
            // graphics are expected to apply the scale.
            transform.scale(1 / scale, 1 / scale);

            g.drawImage(image, transform, null);
        } while (image.contentsLost());
    }

    public void ensureRenderedBitmapAvailable(GraphicsConfiguration gfx, double scale) {
        final var status = image == null ? VolatileImage.IMAGE_INCOMPATIBLE : image.validate(gfx);

        // A new scale needs a new size; an incompatible or missing image must be recreated. A
        // restored image keeps its size but needs its contents redrawn.
        if (scale != renderedScale || status == VolatileImage.IMAGE_INCOMPATIBLE) {
            recreateImage(gfx, scale);
        } else if (status == VolatileImage.IMAGE_RESTORED) {
            renderImage(gfx, scale);
        }
    }

    protected abstract void render(Graphics2D g);

    private void recreateImage(GraphicsConfiguration gfx, double scale) {
        if (image != null) image.flush();

        // Size is rounded up so that for example width 10 at scale 1.25 gives 13 pixels, never
        // cutting off content.
        image = gfx.createCompatibleVolatileImage(
            (int) Math.ceil(unscaledWidth * scale),
            (int) Math.ceil(unscaledHeight * scale),
            transparency);

        renderImage(gfx, scale);
    }


    private void renderImage(GraphicsConfiguration gfx, double scale) {
        final int width = (int) Math.ceil(unscaledWidth * scale);
        final int height = (int) Math.ceil(unscaledHeight * scale);

        do {
            // The image can become incompatible between creation and drawing, for example after a
            // display change.
            if (image.validate(gfx) == VolatileImage.IMAGE_INCOMPATIBLE) {
                image = gfx.createCompatibleVolatileImage(width, height, transparency);
            }

            final var g = image.createGraphics();

            g.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

            g.setRenderingHint(
                RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON);

            g.setRenderingHint(
                RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);

            g.setRenderingHint(
                RenderingHints.KEY_STROKE_CONTROL,
                RenderingHints.VALUE_STROKE_PURE);

            g.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            // Clear the whole image to fully transparent.
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC));
            g.setColor(new Color(0, 0, 0, 0));
            g.fillRect(0, 0, width, height);

            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));

            g.scale(scale, scale);

            render(g);

            g.dispose();
        } while (image.contentsLost());

        // Recorded only after a render that kept its contents.
        renderedScale = scale;
    }
}
