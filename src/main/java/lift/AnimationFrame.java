/*
 * Stores one pose of a stick figure as line subpaths plus a circular head, and blends two poses
 * into an in-between frame. The public constructor builds the subpaths from joint coordinates.
 * between walks two bodies segment by segment and interpolates each point by t, so both frames
 * must share the same sequence of segments. Bounds cover body and head; they are computed once and
 * serve the leftmost and rightmost queries.
 */
package lift;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

import se.evsavia.cs.util.GraphicsSettings;

/**
 * A class capturing a coarse representation of an animation frame.
 */
public class AnimationFrame {
    /**
     * The head radius shrinks from 5 to 4 under simplified graphics.
     */
    public final static int HEAD_RADIUS = GraphicsSettings.SIMPLIFIED_GRAPHICS ? 4 : 5;

    /**
     * The body's shape, excluding the head.
     */
    public final Path2D.Float body = new Path2D.Float();
    /**
     * The ellipse modelling the head.
     */
    public final Shape head;
    public final Point2D.Float headCenter;

    /**
     * Integer box enclosing body and head. It is set at the end of each building path, not by the
     * private constructor.
     */
    private Rectangle bounds;

    /**
     * Starts a new subpath at the first point, so callers must pass at least one point.
     */
    private void addPath(Point2D.Float... path) {
        body.moveTo(path[0].x, path[0].y);
        for (int i = 1; i < path.length; ++i)
            body.lineTo(path[i].x, path[i].y);
    }

    private static Point2D.Float interpolate(float x0, float y0, float x1, float y1, float t) {
        // Linear blend: t 0 gives the first point and t 1 the second, while t 0.5 between (0,0)
        // and (10,4) gives (5,2).
        return new Point2D.Float(x0*(1 - t) + x1*t, y0*(1 - t) + y1*t);
    }

    public static AnimationFrame between(AnimationFrame f1, AnimationFrame f2, float t) {
        PathIterator pi1 = f1.body.getPathIterator(null), pi2 = f2.body.getPathIterator(null);
        float[] c1 = new float[6], c2 = new float[6];
        AnimationFrame result = new AnimationFrame(
                interpolate(f1.headCenter.x, f1.headCenter.y, f2.headCenter.x, f2.headCenter.y, t));
        // The loop stops when either path ends. Differing segment types raise an Error, and only
        // move and line segments are accepted, which are all the public constructor creates.
        while (!pi1.isDone() && !pi2.isDone()) {
            int type = pi1.currentSegment(c1);
            if (type != pi2.currentSegment(c2))
                throw new Error("inconsistent frames");
            // Only the first coordinate pair is read, which holds all the data a move or line
            // segment carries.
            Point2D.Float p = interpolate(c1[0], c1[1], c2[0], c2[1], t);
            switch (type) {
                case PathIterator.SEG_MOVETO:
                    result.body.moveTo(p.x, p.y);
                    break;
                case PathIterator.SEG_LINETO:
                    result.body.lineTo(p.x, p.y);
                    break;
                default:
                    throw new Error("unexpected path type");
            }
            pi1.next();
            pi2.next();
        }
        result.bounds = result.body.getBounds().union(result.head.getBounds());
        return result;
    }

    /**
     * Sets only the head; the caller fills body, then sets bounds.
     */
    private AnimationFrame(Point2D.Float headCenter) {
        this.headCenter = headCenter;
        this.head = new Ellipse2D.Float(
                headCenter.x  - HEAD_RADIUS, headCenter.y - HEAD_RADIUS, 2*HEAD_RADIUS, 2*HEAD_RADIUS);

    }

    public AnimationFrame(float headX, float headY, float neckX, float neckY, float hipX, float hipY,
                          float kneeX, float kneeY, float footX, float footY, float toeX, float toeY,
                          float knee2X, float knee2Y, float foot2X, float foot2Y, float toe2X, float toe2Y,
                          float leftElbowX, float leftElbowY, float leftHandX, float leftHandY,
                          float rightElbowX, float rightElbowY, float rightHandX, float rightHandY)
    {
        // t scales the head-to-neck vector so the body starts on the head's rim: head (0,0), neck
        // (0,10) and radius 5 give t 0.5 and a start at (0,5).
        this(new Point2D.Float(headX, headY));
        // connect head and neck
        float t = (float)(HEAD_RADIUS/Math.hypot(neckX - headX, neckY - headY));
        // Four subpaths: head to toe, hip to the other toe, and each arm from the neck, for 16
        // segments in all.
        addPath(new Point2D.Float(headX + t*(neckX - headX), headY + t*(neckY - headY)),
                new Point2D.Float(neckX, neckY),
                new Point2D.Float(hipX, hipY),
                new Point2D.Float(kneeX, kneeY),
                new Point2D.Float(footX, footY),
                new Point2D.Float(toeX, toeY));
        addPath(new Point2D.Float(hipX, hipY),
                new Point2D.Float(knee2X, knee2Y),
                new Point2D.Float(foot2X, foot2Y),
                new Point2D.Float(toe2X, toe2Y));
        addPath(new Point2D.Float(neckX, neckY),
                new Point2D.Float(leftElbowX, leftElbowY),
                new Point2D.Float(leftHandX, leftHandY));
        addPath(new Point2D.Float(neckX, neckY),
                new Point2D.Float(rightElbowX, rightElbowY),
                new Point2D.Float(rightHandX, rightHandY));
        bounds = body.getBounds().union(head.getBounds());
    }

    /**
     * Includes the head, and is a whole number because Rectangle bounds are rounded outward.
     */
    public double leftMostPoint() {
        return bounds.getMinX();
    }

    public double rightMostPoint() {
        return bounds.getMaxX();
    }

    public Rectangle getBounds() {
        return bounds;
    }
}
