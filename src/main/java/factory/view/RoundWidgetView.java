/*
 * Draws a round widget as two stacked half-ellipses and models how it is squashed, cracked and
 * burst on the conveyor. draw rebuilds the shape every frame from the inherited compression, with
 * a tilt taken from the acceleration history in DynamicState. squash passes only the depth beyond
 * the free clearance to the superclass and calls smash once compression passes BURST_LIMIT. smash
 * stores a jagged clip mask and the time of the hit, which draw reads later, and adds fragments to
 * Debris.
 */
package factory.view;

import factory.control.Debris;
import factory.control.DynamicState;
import factory.model.Widget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;

import se.evsavia.cs.util.GraphicsSettings;

abstract class RoundWidgetView extends WidgetView {
    private static final int RADIUS = WIDTH/2;
    private static final double BURST_LIMIT = 0.30;
    /**
     * Both arcs lie in the box from y -30 to 0 around centre (0,-15): LOWER_HALF spans y -15..0
     * and UPPER_HALF spans y -30..-15. draw rescales each so they meet at the seam.
     */
    private static final Shape LOWER_HALF = new Arc2D.Double(-RADIUS, -2*RADIUS, 2*RADIUS, 2*RADIUS, 180, 180, Arc2D.OPEN);
    private static final Shape UPPER_HALF = new Arc2D.Double(-RADIUS, -2*RADIUS, 2*RADIUS, 2*RADIUS,   0, 180, Arc2D.OPEN);
    private final double height, gravityY;
    private final Color fill;
    private final double wobbliness;
    private final double glossiness;
    /**
     * With height 40 and gravityY 0.5, the lower half is 15 tall and the factor is (40-15)/15 =
     * 5/3, so the 15-unit upper arc grows to 25 and the total is 40.
     */
    private final double upperHalfScaleFactor;
    /**
     * Stays -1 until smash runs with positive speed; draw adds the decaying wobble only while it
     * is positive.
     */
    private long smashTime = -1;
    private static final double DEBRIS_SIZE_BASE = 1.0;
    private static final double DEBRIS_SIZE_VARIANCE = 3.0;

    protected RoundWidgetView(Widget w, double height, double gravityY,  Color fill, double wobbliness, double glossiness) {
        super(w);
        this.height = height;
        this.gravityY = gravityY;
        this.fill = fill;
        this.wobbliness = wobbliness;
        this.glossiness = glossiness;
        upperHalfScaleFactor = (height - 2*RADIUS*gravityY)/(2*RADIUS*gravityY);
    }

    @Override
    public boolean compressionOk() {
        if (compression > 0) {
            System.err.printf(Locale.US, "warning: deformed widget (%.2f%%)\n", 100*compression);
            return false;
        }
        return true;
    }

    @Override
    public synchronized double normalizedClearance() {
        // Free space above the widget as a fraction of 50, enlarged by the compressed part: height
        // 40 and compression 0 give 0.2.
        return (50.0 - height + compression*height)/50.0;
    }


    private static DoubleSupplier xdev = () -> ThreadLocalRandom.current().nextDouble()*4 - 2;
    private static DoubleSupplier ydev = () -> ThreadLocalRandom.current().nextDouble()*8 - 3;
    private Path2D crackedMask = null;

    @Override
    public synchronized void squash(double amount, Debris debris) {
        // Turns the fraction into a depth against the 30-unit diameter and compares it with the
        // gap up to 50: height 40 and amount 0.5 give 15 > 10, so super.squash gets 0.5 - 10/30 ≈
        // 0.167. Nothing happens at or below the gap.
        double newCompression = amount*2*RADIUS;
        double squashLimit = 50.0 - height;
        if (newCompression > squashLimit && !GraphicsSettings.SIMPLIFIED_GRAPHICS) {
            super.squash(amount - squashLimit/(2*RADIUS), debris);
            // The burst uses speed 0, so no wobble time is recorded and fragments get no upward
            // speed.
            if (compression > BURST_LIMIT && !isSmashed())
                smash(1, 0, debris);
        }
    }

    @Override
    public synchronized void smash(double strength, double speed, Debris debris) {
        // Crack depth grows with strength but is capped at the lower half's depth: strength 1 and
        // gravityY 0.5 give min(35, 25) = 25 and a crack line at y -25.
        final double squashDepth = Math.min(50.0*strength*0.7, 50.0*gravityY);
        final double crackedGlazingY = squashDepth - 50.0;
        super.smash(strength, speed, debris);
        // A non-positive strength still reaches super.smash but leaves no mask and no debris.
        if (squashDepth <= 0)
            return;
        if (speed > 0)
            smashTime = System.currentTimeMillis();
        // The mask covers the full width from the jagged crack line down to the base at y 0, so
        // clipping to it hides everything above the crack.
        crackedMask = new Path2D.Double();
        crackedMask.moveTo(-RADIUS, crackedGlazingY);
        crackedMask.lineTo(-RADIUS/2.0 + xdev.getAsDouble(), crackedGlazingY + ydev.getAsDouble());
        crackedMask.lineTo(0 + xdev.getAsDouble(), crackedGlazingY + ydev.getAsDouble());
        crackedMask.lineTo(RADIUS/2.0 + xdev.getAsDouble(), crackedGlazingY + ydev.getAsDouble());
        crackedMask.lineTo(RADIUS, crackedGlazingY);
        crackedMask.lineTo(RADIUS, 0);
        crackedMask.lineTo(-RADIUS, 0);
        crackedMask.closePath();
        if (GraphicsSettings.SIMPLIFIED_GRAPHICS)
            return;
        // Fragments sit on half-rings around the pivot that draw tilts about: six rings (rr 0 to
        // 0.995) with 3, 5, … 13 points each. Points at or below the crack line are skipped, so
        // only the broken top scatters.
        final double yOrigin = -(1 - gravityY)*height;
        int r = 1;
        for (double rr = 0; rr < 1; rr += 0.199) {
            r += 2;
            for (int i = 0; i < r; ++i) {
                double a = i*Math.PI/(r - 1);
                double y = yOrigin - gravityY*height*rr*Math.sin(a);
                if (y >= crackedGlazingY)
                    continue;
                double x = RADIUS*rr*Math.cos(a);
                Path2D fragment = new Path2D.Double();
                // In 80% of cases each corner coordinate is drawn separately, which gives
                // irregular pieces; otherwise the piece is a 2-by-2 square. A coin flip drops the
                // fourth corner to make a triangle.
                DoubleSupplier size =
                        Math.random() >= 0.2
                            ? () -> DEBRIS_SIZE_BASE + Math.random()*DEBRIS_SIZE_VARIANCE
                            : () -> DEBRIS_SIZE_BASE;

                fragment.moveTo(-size.getAsDouble(), -size.getAsDouble());
                fragment.lineTo(-size.getAsDouble(), size.getAsDouble());
                fragment.lineTo(size.getAsDouble(), size.getAsDouble());
                if (ThreadLocalRandom.current().nextBoolean())
                    fragment.lineTo(size.getAsDouble(), -size.getAsDouble());
                fragment.closePath();
                // darken piece color; to enforce some uniformity, we dampen the randomness with a factor
                Color color = FactoryView.interpolateColor(0.7 + 0.3*ThreadLocalRandom.current().nextDouble(), Color.BLACK, fill);
                // Without speed, the sideways push is cos(a) times a value between -70 and 30.
                // With speed, it is within ±speed/2, and vy points upward in proportion to speed.
                double vx = speed <= 0
                            ? -100*Math.cos(a)*(Math.random() - 0.3)
                            : speed*(Math.random() - 0.5);
                double vy = -1.1*speed*Math.pow(Math.random(), 2);
                double angle = 10*Math.random();
                double spin = 20*Math.random();
                debris.add(new Debris.Fragment(x + position, y + 108.0, vx, vy, angle, spin) {
                    @Override
                    public void draw(Graphics2D g) {
                        g.translate(x, y);
                        g.rotate(angle);
                        g.scale(1, Math.cos(spin));
                        g.setColor(color);
                        g.fill(fragment);
                    }
                });
            }
        }
    }

    @Override
    public void draw(Graphics2D g, DynamicState s) {
        // Only compression beyond cutRatio shrinks the drawing: compression 0.5 and cutRatio 0.2
        // give an excess of 0.3 and a scale of 0.82. The local height shadows the field.
        final double excessSquash = Math.max(compression - cutRatio, 0);
        final double scale = 1 - excessSquash*0.6;
        final double height = this.height*scale;
        g.translate(position, 108.0);        // move to position of object's center on the conveyor
        if (!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
            // smoother, a bit bouncy motion, both frame-to-frame and when animation stops
            final double currentAcceleration = s.getCurrentAcceleration();
            final double delayedAcceleration = s.getAcceleration(inertiaDelay);
            double tilt = wobbliness*(8e-7*delayedAcceleration*delayedAcceleration*delayedAcceleration - currentAcceleration);
            if (smashTime > 0) {
                final long now = System.currentTimeMillis();
                final long dt = now - smashTime;
                // After a thrown smash, this adds a damped sine with a period of about 0.8 s that
                // decays over roughly 700 ms.
                tilt += (-0.5*cutRatio)*Math.sin(dt/130d + 0.1)*Math.exp(-dt/700d);
            }
            // rotate about a point between the bottom edge and the middle
            final double fromBottom = height*(1 - gravityY);
            // The small sideways and downward shift keeps the base near its spot while the widget
            // rotates about the pivot fromBottom above it.
            final double x = fromBottom*Math.sin(tilt);
            g.translate(x, Math.abs(x)/8);
            g.rotate(tilt, 0, -fromBottom);
        }
        g.scale(1, scale);
        Color tint = interpolateFillColor(fill);
        if (GraphicsSettings.SIMPLIFIED_GRAPHICS)
            g.setColor(tint);
        else {
            // fill with gradient; the larger the contrast, the shinier
            Color highlight = FactoryView.interpolateColor(glossiness, tint, Color.WHITE);
            FactoryView.GradientParams gradient =
                    FactoryView.createRoundedGradient(highlight, tint, 4);
            g.setPaint(new RadialGradientPaint(0, -RADIUS, 2*RADIUS - 13, gradient.fractions, gradient.colors));
        }
        if (crackedMask != null)
            g.clip(crackedMask.createTransformedShape(AffineTransform.getScaleInstance(1, 1 - excessSquash)));
        g.scale(1, 2*gravityY);
        g.fill(LOWER_HALF);
        g.translate(0, (upperHalfScaleFactor - 1)*RADIUS + 0.1);       // + 0.1 to prevent tiny red gaps at the seam
        g.scale(1, upperHalfScaleFactor);
        g.fill(UPPER_HALF);
    }
}
