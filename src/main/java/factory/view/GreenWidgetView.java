/*
 * Draws a green blob widget whose outline, wobble and bubbles are randomized for each instance,
 * and reports whether pressing and painting left it within limits. The constructor fixes the
 * random outline parameters and the bubble animators. draw squashes and darkens the outline
 * according to compression minus cut ratio, shears it with acceleration, and overlays fading
 * bubbles. smash records a jagged crack that afterwards clips draw to the lower part and, outside
 * simplified graphics, launches the upper part as a spinning Debris fragment drawn with the same
 * outline and bubble routines. Bubble positions, sizes and glow follow sine waves of the wall
 * clock.
 */
package factory.view;

import factory.control.Debris;
import factory.control.DynamicState;
import factory.model.Widget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;

import se.evsavia.cs.util.GraphicsSettings;

/** GUI representation for a {@link Widget#GREEN_BLOB}. */
public class GreenWidgetView extends WidgetView {
    /**
     * Base color of an unpressed blob; draw darkens it by squash, while the debris fragment uses
     * it unchanged.
     */
    private static final Color UNCOMPRESSED_WIDGET_COLOR = new Color(0.75f, 0.9f, 0.8f);

    /**
     * Outline parameters, fixed at construction and shrunk by squash in createWidgetOutline: the
     * two top corner radii, their inset dx1, and how far the side curves are pulled inward.
     */
    private final float leftRadius, rightRadius, dx1, rx1, rx2;
    /**
     * Scales how far acceleration shears the blob in draw.
     */
    private final double wobbliness;

    /**
     * Entries below NBR_LARGE_BUBBLES are large glowing bubbles, and the remaining entries are
     * small white ones.
     */
    private static int NBR_BUBBLES = 8, NBR_LARGE_BUBBLES = 3;

    /**
     * Parallel arrays indexed by bubble; the position suppliers give offsets that drawBubbles
     * shifts by 5.
     */
    private final double[] bubbleR = new double[NBR_BUBBLES];
    private final DoubleSupplier[] bubbleX = new DoubleSupplier[NBR_BUBBLES], bubbleY = new DoubleSupplier[NBR_BUBBLES];
    private final DoubleSupplier[] glow = new DoubleSupplier[NBR_BUBBLES];
    private final Color[] bubbleColors = new Color[NBR_BUBBLES];

    GreenWidgetView() {
        super(Widget.GREEN_BLOB);

        float raw1 = 3 + ThreadLocalRandom.current().nextFloat() * 8;
        dx1 = 3 + ThreadLocalRandom.current().nextFloat() * 5;
        // Bounds raw2 so that raw1 + raw2 + dx1 stays below the 30-unit width, leaving a top edge
        // between the corner arcs; for example, raw1 5 and dx1 4 give raw2 in [3, 21).
        float raw2 = 3 + ThreadLocalRandom.current().nextFloat() * (30 - dx1 - raw1 - 3);

        rx1 = ThreadLocalRandom.current().nextFloat() * 8;
        rx2 = ThreadLocalRandom.current().nextFloat() * 8;

        // A coin flip decides which side gets the bounded radius, so either corner can be the
        // larger one.
        if (ThreadLocalRandom.current().nextBoolean()) {
            leftRadius = raw1;
            rightRadius = raw2;
        } else {
            leftRadius = raw2;
            rightRadius = raw1;
        }

        wobbliness = 1.0e-5 * (5 + ThreadLocalRandom.current().nextDouble() * 6); // randomization of wobbliness

        for (int i = 0; i < NBR_LARGE_BUBBLES; ++i) {
            // Large bubbles have a radius of 5 to 7 and a glow that cycles every 4 to 7 s, and
            // they drift over 20 by 40 units with 20 to 30 s periods before rate scaling.
            bubbleR[i] = 5 + ThreadLocalRandom.current().nextInt(3);
            glow[i] = new PeriodicValue(1, ThreadLocalRandom.current().nextInt(3000) + 4000);
            bubbleX[i] = new PeriodicValue(20, ThreadLocalRandom.current().nextInt(10000) + 20000);
            bubbleY[i] = new PeriodicValue(40, ThreadLocalRandom.current().nextInt(10000) + 20000);
            bubbleColors[i] = new Color(0.8f + 0.2f * ThreadLocalRandom.current().nextFloat(), 1.0f, 0.8f + 0.2f * ThreadLocalRandom.current().nextFloat());
        }

        for (int i = NBR_LARGE_BUBBLES; i < NBR_BUBBLES; ++i) {
            // Small bubbles have a fixed radius, a constant full glow and a slower drift of 50 to
            // 60 s.
            bubbleR[i] = 1.5;
            glow[i] = () -> 1;
            bubbleX[i] = new PeriodicValue(20, ThreadLocalRandom.current().nextInt(10000) + 50000);
            bubbleY[i] = new PeriodicValue(40, ThreadLocalRandom.current().nextInt(10000) + 50000);
            bubbleColors[i] = Color.WHITE;
        }
    }

    @Override
    public boolean compressionOk() {
        // Verify that the compression is correct for this particular kind of widget.
        if (compression < 0.6) {
            System.err.printf(Locale.US, "warning: insufficiently pressed green blob (%.2f%%)\n", 100 * compression);
            return false;
        } else if (compression > 0.8) {
            System.err.printf(Locale.US, "warning: excessively pressed green blob (%.2f%%)\n", 100 * compression);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean paintOk() {
        // Verify that the blob is unpainted (for the test framework).
        if (paintRatio > 0.0) {
            System.err.printf(Locale.US, "warning: painted green blob (%.2f%% red)\n", 100 * paintRatio);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Stays null until smash runs; after that it covers the region below the crack, and draw clips
     * to it so only the lower part remains.
     */
    private Path2D crackedMask = null;

    @Override
    public synchronized void smash(double strength, double speed, Debris debris) {
        super.smash(strength, speed, debris);

        // Crack height in unpressed coordinates, given by 0.6 times the cut ratio times the height
        // of 50; a cut ratio of 0.5 puts it at y 15.
        double crackY = 0.6 * this.cutRatio * 50;
        // A four-point line across the 30-unit width whose two middle points are jittered by up to
        // 3 either way.
        Path2D crackLine = new Path2D.Double(); {
            crackLine.moveTo(0, crackY);
            crackLine.lineTo(10, crackY + ThreadLocalRandom.current().nextDouble() * 6 - 3);
            crackLine.lineTo(20, crackY + ThreadLocalRandom.current().nextDouble() * 6 - 3);
            crackLine.lineTo(30, crackY);
        }

        // Closing the crack line down to y 100, below the blob, gives the lower region.
        crackedMask = new Path2D.Double();
        crackedMask.append(crackLine, false);
        crackedMask.lineTo(30, 100);
        crackedMask.lineTo(0, 100);
        crackedMask.closePath();

        if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
            // The fragment uses the unpressed outline, with height 50 and no squash.
            Shape outline = createWidgetOutline(50, 0);
            // The region above the crack, up to y 0, is the piece that flies off.
            Path2D debrisMask = new Path2D.Double();
            debrisMask.append(crackLine, false);
            debrisMask.lineTo(30, 0);
            debrisMask.lineTo(0, 0);
            debrisMask.closePath();

            // Speed scales all three values, while strength lowers the upward speed slightly and
            // the spin more; strength 1 and speed 2 give vx 1, vy -1 (upward, since y grows
            // downward) and vr 0.03.
            double vx = 0.5 * speed;
            double vy = -0.5 * speed / Math.pow(strength, 0.1);
            double vr = 0.015 * speed / Math.pow(strength, 0.65);

            // Starts at draw's left x, and at y 58, which is 108 minus 50 and so the top of an
            // unpressed blob.
            debris.add(new Debris.Fragment(this.position - 15, 58, vx, vy, vr, 0) {
                @Override
                public void draw(Graphics2D g) {
                    g.setColor(UNCOMPRESSED_WIDGET_COLOR);
                    g.translate(x, y);
                    // Spins about the horizontal center, halfway down to the crack.
                    g.rotate(angle, 15, crackY / 2);
                    g.clip(debrisMask);
                    g.fill(outline);
                    // The second clip keeps the bubbles inside the fragment's outline.
                    g.clip(outline);
                    drawBubbles(g, UNCOMPRESSED_WIDGET_COLOR, 1.0);
                }
            });
        }
    }

    private Shape createWidgetOutline(double h, double squash) {
        // The factor 1 - 1.5 * squash, floored at 0, shrinks the corners and side pulls. Squash
        // 0.4 leaves 40%, and from squash 2/3 on every parameter is 0, so the outline is a plain
        // 30 by h rectangle.
        double rl = Math.max(0, this.leftRadius * (1 - 1.5 * squash));
        double rr = Math.max(0, this.rightRadius * (1 - 1.5 * squash));
        double dx = this.dx1 * Math.max(0, 1 - 1.5 * squash);
        double rx1 = this.rx1 * Math.max(0, 1 - 1.5 * squash);
        double rx2 = this.rx2 * Math.max(0, 1 - 1.5 * squash);

        Path2D outline = new Path2D.Double();

        // Left halo.
        outline.append(new Arc2D.Double(dx / 2, 0, rl * 2, rl * 2, 180, -90, Arc2D.OPEN), true);

        // Right halo.
        outline.append(new Arc2D.Double(30 - rr * 2 - dx / 2, 0, rr * 2, rr * 2, 90, -90, Arc2D.OPEN), true);

        // Right side.
        outline.append(new QuadCurve2D.Double(30 - dx / 2, rr, 30 - rx2, h / 2, 30, h), true);

        // Left side.
        outline.append(new QuadCurve2D.Double(0, h, rx1, h / 2, dx / 2, rl), true);

        // Every segment is appended with connect set, so they form one contour, and the left side
        // ends where the left arc began.
        outline.closePath();
        return outline;
    }

    private void drawBubbles(Graphics2D g, Color background, double visibility) {
        for (int i = 0; i < NBR_BUBBLES; ++i) {
            // Keeps the bubble's red and blue with full green, and sets alpha to (0.6 + 0.4 *
            // glow) * visibility^4, so visibility 0.5 already cuts alpha to a sixteenth; the
            // result is blended with the background by visibility and then passed through the
            // inherited fill interpolation.
            g.setPaint(interpolateFillColor(FactoryView.interpolateColor(visibility, background, new Color(
                    bubbleColors[i].getRed() / 255f,
                    0xff / 255f,
                    bubbleColors[i].getBlue() / 255f,
                    (float) ((0.6 + 0.4 * glow[i].getAsDouble()) * Math.pow(visibility, 4))))));

            // The radius runs from 75% to 100% of the base as glow goes from 0 to 1, so base 6
            // with glow 0.5 gives 5.25, and the offset of 5 keeps centers within x 5 to 25 and y 5
            // to 45.
            double r = bubbleR[i] * (0.75 + 0.25 * glow[i].getAsDouble());
            g.fill(new Ellipse2D.Double(bubbleX[i].getAsDouble() + 5 - r,
                    bubbleY[i].getAsDouble() + 5 - r,
                    2 * r,
                    2 * r));
        }
    }

    @Override
    public void draw(Graphics2D g, DynamicState ds) {
        // Only compression beyond the cut ratio squashes the blob.
        double squash = Math.max(this.compression - this.cutRatio, 0);

        // Height is 50 unpressed and 21.8 at full squash; compression 0.7 with cut ratio 0 gives
        // about 30.3.
        double h = 20 + (1 - 0.94 * squash) * 30;

        double a = ds.getCurrentAcceleration();
        double aDelayed = ds.getAcceleration(this.inertiaDelay);

        // Centers the 30-wide blob on position and keeps its bottom at y 108 whatever the height.
        final double x = this.position - 15;
        final double y = 108 - h;

        // Full squash darkens the blob by 40%.
        float brightness = (float) (1 - 0.4 * squash);
        Color widgetFillColor = new Color(UNCOMPRESSED_WIDGET_COLOR.getRed() / 255f * brightness,
                UNCOMPRESSED_WIDGET_COLOR.getGreen() / 255f * brightness,
                UNCOMPRESSED_WIDGET_COLOR.getBlue() / 255f * brightness);

        g.setPaint(interpolateFillColor(widgetFillColor));

        if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
            // The shear follows the gap between current and delayed acceleration and weakens with
            // squash, and the translate cancels the shear's offset at y + h = 108, so the bottom
            // stays put while the top leans.
            double shear = this.wobbliness * (1 - squash / 2) * (a - 0.75 * aDelayed);
            g.shear(shear, 0d);
            g.translate(-shear * (y + h), 0d);
        }

        g.translate(x, y);

        if (this.crackedMask != null) {
            // The crack mask is scaled by 1 - squash to follow the squashed shape.
            g.clip(this.crackedMask.createTransformedShape(AffineTransform.getScaleInstance(1, 1 - squash)));
        }

        Shape outline = createWidgetOutline(h, squash);
        g.fill(outline);

        // Bubbles.
        float someValue = (float) Math.max(0, 0.8 - 1.2 * squash);

        // Bubble visibility falls from 0.8 unpressed to 0 at squash 2/3, and bubbles are skipped
        // once it drops below 0.01 or when graphics are simplified.
        if (someValue > 0.01 && !GraphicsSettings.SIMPLIFIED_GRAPHICS) {
            g.clip(outline);
            // Compresses the bubble field vertically, by up to 60% at full squash.
            g.scale(1, 1 - squash * 0.6);

            RenderingHints oldHints = g.getRenderingHints();
            // Antialiasing is off for the bubbles only, and the saved hints are restored
            // afterwards.
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

            this.drawBubbles(g, widgetFillColor, someValue);

            g.setRenderingHints(oldHints);
        }
    }

    /**
     * Reads the wall clock on each call, so bubbles animate in real time however often frames are
     * drawn.
     */
    private static class PeriodicValue implements DoubleSupplier {
        private final double periodMillis;
        private final double range;

        /** Creates a periodic (sinusoidal) value with values in {@code [0, range]}. */
        public PeriodicValue(double range, int period) {
            this.range = range;
            // The period is divided by the simulation rate, so 20000 at rate 2 becomes 10000 ms.
            this.periodMillis = period / GraphicsSettings.SIMULATION_RATE;
        }

        @Override
        public double getAsDouble() {
            long time = System.currentTimeMillis();
            // (1 + sin) / 2 spans 0 to 1, and scaling by range gives values in [0, range].
            return (1 + Math.sin(2 * Math.PI * time / periodMillis)) * range / 2;
        }
    }
}
