/*
 * Animates and checks one lift passenger going from floor from to floor to. A simulation thread
 * moves it through walkTo, changeStateTo and the error routines, pacing every step with
 * lift.clock.delay, while the Swing thread paints it with draw and drawGrawlix. Position and state
 * cross threads through volatile fields and an AtomicReference, and walkTo shares walkLock with
 * the thread that eases the figure into its standing pose. After each walking step, checkLiftLevel
 * tests the doors and the lift level; on a violation the passenger flashes, jumps back to its
 * entry corridor and shakes its fist, and an IllegalStateException is thrown.
 */
package lift;

import static lift.AnimationFrame.HEAD_RADIUS;
import static lift.view.autogen.AnimationFrames.ANGRY_FRAMES;
import static lift.view.autogen.AnimationFrames.STEP_SIZE;
import static lift.view.autogen.AnimationFrames.WAITING_FRAME;
import static lift.view.autogen.AnimationFrames.WALKING_FRAMES;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.util.Comparator;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import lift.model.LiftState;

import se.evsavia.cs.util.CachedScalableImage;
import se.evsavia.cs.util.GraphicsSettings;
import se.evsavia.cs.util.RandomSet;
import se.evsavia.cs.util.SwingAccess;

public class Walker {

    /**
     * Round caps and joins at the passenger line width; PassengerImage renders every cached body
     * and head with it.
     */
    public static final Stroke STROKE = new BasicStroke(LiftView.PASSENGER_LINE_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    /**
     * Length of one walk loop; walkTo tries to make step counts multiples of it so a walk ends at
     * the loop's start.
     */
    private static final int NBR_WALKING_FRAMES = WALKING_FRAMES.length;

    //Grawlix
    private static final String WTF = "#@$%?!";
    private static final Font WTF_FONT = SwingAccess.fontWithNameOrDefault("Comic Sans MS", Font.PLAIN, 15, Font.SANS_SERIF);

    /**
     * Delay for each half of a flash (hidden, then shown) in requestUserAttention; twice as long
     * with simplified graphics.
     */
    private static final long PASSENGER_ERROR_FLASH_TIME = GraphicsSettings.SIMPLIFIED_GRAPHICS ? 200 : 100;
    /**
     * Pose change per delay: 0.25 gives four steps between walking (0) and standing (1), both in
     * adjustToStandingPosition and when walkTo unwinds a standing pose.
     */
    private static final float STANDING_INTERPOLATION_DELTA = 0.25f;

    private final int from, to;
    /**
     * nextInt(10) yields 0 to 9, so each passenger steps with its own delay of 25 to 34.
     */
    private final int stepDelay = 25 + ThreadLocalRandom.current().nextInt(10);

    private final LiftState lift;

    private final String label;
    /**
     * Read by the Swing thread and changed by the simulation thread and by requestUserAttention's
     * Swing callbacks, hence atomic.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.NOT_STARTED);

    private final Object walkLock = new Object();
    private final AnimationState animationState = new AnimationState();

    /**
     * Starts at -32; 32 is the width the label and the grawlix bubble are centred in.
     */
    private volatile double x = -32;
    /**
     * The drawn y only while the state does not follow the lift; otherwise it can be stale until
     * setYToLiftY anchors it.
     */
    private volatile int y;

    /** should ALWAYS be initialized from the swing thread. ONLY READ/WRITE FROM THE SWING THREAD! */
    private boolean isVisible;

    /** should ONLY be written from the swing thread */
    private double labelX = -1.0;

    /** same as labelX */
    private static int labelY = -1;

    /**
     * The label is the destination floor number. Because isVisible is set on the Swing thread
     * later, draw skips this walker until that runnable has run.
     */
    public Walker(int from, int to, LiftState lift) {
        this.from = from;
        this.to = to;
        this.lift = lift;
        this.y = lift.floorY(from);
        this.label = Integer.toString(to);
        SwingUtilities.invokeLater(() -> isVisible = true);
    }

    // Invoked from Swing thread.
    void draw(Graphics2D d, int liftY, GraphicsConfiguration configuration, double scale) {
        // False before the constructor's invokeLater has run and during the hidden half of each
        // flash.
        if (!isVisible) return;

        final State state = this.state.get();
        // IN_LIFT and EXITING draw at the lift's y; every other state uses this walker's own y.
        final int drawingY = state.getDrawingY(this, liftY);

        final AffineTransform transform = d.getTransform();
        if (state.labelVisible) {
            d.setColor(Color.BLACK);
            // Computed once per walker from the first Graphics2D it is drawn on; labelY is static,
            // so it is computed once for all walkers. Example: a label 14 wide gives labelX =
            // 0.5*(32-14) = 9.
            if (labelX < 0) {
                final FontMetrics fontMetrics = d.getFontMetrics();
                labelX = 0.5*(32 - fontMetrics.stringWidth(label));
                if (labelY < 0) labelY = SwingAccess.verticallyAlignedStringY(20, fontMetrics);
            }
            d.translate(x + labelX, drawingY);
            d.drawString(label, 0, labelY);
            // Undoes the label offset and moves 30 down, so the figure is drawn under its label at
            // x.
            d.translate(-labelX, 30);
        } else {
            d.translate(x, drawingY + LiftState.FLOOR_HEIGHT - 60);
        }

        animationState.draw(d, configuration, scale);

        // Restores the caller's transform, which also drops any distortion applied by
        // animationState.draw.
        d.setTransform(transform);
    }

    // Invoked from Swing thread.
    void drawGrawlix(Graphics2D d, int liftY) {
        // Only in ERROR, which yell sets when the fist shaking starts.
        if (state.get() == State.ERROR) {
            d.setColor(Color.BLACK);
            d.setFont(WTF_FONT);
            final FontMetrics fontMetrics = d.getFontMetrics();
            final int wtfWidth = fontMetrics.stringWidth(WTF);

            final int drawingY = state.get().getDrawingY(this, liftY);

            // 10 pixels of padding on each side, centred on the 32-wide figure. Example: text 40
            // wide gives a 60-wide bubble at x - 14.
            final int bubbleWidth = wtfWidth + 20;
            final int bubbleX = (int) Math.round(x + (32 - bubbleWidth)/2.0);
            final int bubbleY = drawingY + 2;

            // Tail triangle under the 26-high bubble, spanning about x+4 to x+10, with its tip at
            // about x+10, 8 below the bubble.
            final int[] tailXs = {
                (int) Math.round(x + 16 - 6),
                (int) Math.round(x + 16) - 12,
                (int) Math.round(x + 16 - 8)
            };
            final int[] tailYs = {bubbleY + 26 + 8, bubbleY + 26, bubbleY + 26};

            d.fillRoundRect(bubbleX, bubbleY, bubbleWidth, 26, 20, 20);
            d.fillPolygon(tailXs, tailYs, tailXs.length);

            d.setColor(Color.WHITE);
            // drawingY + 15 is bubbleY + 13, the vertical middle of the bubble.
            final int wtfY = SwingAccess.verticallyAlignedStringY(drawingY + 15, fontMetrics);
            d.drawString(WTF, (float) (x + (32 - wtfWidth)/2), wtfY);
        }
    }

    /**
     * Blocks the caller for the whole walk, one clock delay per frame, and may throw from
     * checkLiftLevel part-way through, leaving x wherever the return jump put it.
     */
    void walkTo(double newX, boolean animate) {
        synchronized (walkLock) {
            // If we were standing, we first have to transition to walking positions before taking another step
            if (animationState.frameToInterpolateTo == WAITING_FRAME && animationState.interpolation > 0) {
                // Example: from interpolation 1 it passes 1, 0.75, 0.5, 0.25 and 0, one delay
                // each.
                for (float i = animationState.interpolation; i >= 0; i -= STANDING_INTERPOLATION_DELTA) {
                    animationState.standWaiting(Math.max(i, 0));
                    lift.clock.delay(stepDelay);
                }
                // Clearing both fields makes draw use the cached walking images again.
                animationState.interpolation = 0;
                animationState.frameToInterpolateTo = null;
            }

            final double dx = newX - x;
            // Steps of STEP_SIZE, rounded; negative for a leftward walk.
            final int steps = (int) Math.round(dx / STEP_SIZE);
            if (animate) {
                // The walk-loop frame we would finish on if we simply took every step, counted on
                // from the current frame. Example: 10 steps, 8 frames, frameIndex 3 gives
                // (10+8+3)%8 = 5.
                final int frameToFinishOn = (steps + NBR_WALKING_FRAMES + animationState.frameIndex) % NBR_WALKING_FRAMES;
                // Steps that bring frameIndex back to the loop's start: with 10 steps, 8 frames
                // and frameIndex 3, walking 5 steps reaches frame 0.
                final int preferredMultiple = steps - frameToFinishOn;

                // Short walks (under two loops) whose natural end frame lies in the first 80% of
                // the loop. Continuing the example: after 5 steps about 5 remain; 2 steps reach
                // frame 2, a jump of 8-5 = 3 frames reaches 5, and 3 more steps end on frame 0.
                if (steps < 2*NBR_WALKING_FRAMES && frameToFinishOn < 0.8*NBR_WALKING_FRAMES) {
                    // Walk to the preferred multiple, then split the remaining steps around a jump in the walk loop
                    advanceImage(preferredMultiple);
                    final int remainingSteps = (int) ((newX - x) / STEP_SIZE);
                    final int firstHalf = remainingSteps / 2;
                    final int secondHalf = remainingSteps - firstHalf;
                    advanceImage(firstHalf);
                    animationState.advance(NBR_WALKING_FRAMES - remainingSteps);
                    advanceImage(secondHalf);
                } else {
                    // Otherwise the frame count is rounded up to the next loop multiple and dx is
                    // spread over it: 20 steps with 8 frames give 24 shorter steps.
                    final int stepsToFullMultiple = frameToFinishOn == 0 ? steps : (steps / NBR_WALKING_FRAMES + 1)*NBR_WALKING_FRAMES; // finish at the end of a walk loop
                    advanceImage(stepsToFullMultiple, dx);
                }
                // Needed because the jump branch moves only whole truncated steps and can fall
                // short of newX.
                this.x = newX;
                adjustToStandingPosition();
            } else {
                // Not animated: takes one frame more than the rounded step count, spreading dx
                // over them so the walk ends on newX.
                advanceImage(steps + 1, dx);
            }
        }
    }

    // Gradually moves into the standing pose, unless we move again or are no longer waiting or in the lift.
    void adjustToStandingPosition() {
        // Captures x so the thread stops as soon as another walk moves the passenger.
        final double startX = x;
        new Thread(() -> {
            // Four rounds, 0.25 to 1.0; 0.25 is exact in float, so 1.0 is reached and included.
            for (float standingInterpolation = STANDING_INTERPOLATION_DELTA; standingInterpolation <= 1f; standingInterpolation += STANDING_INTERPOLATION_DELTA) {
                lift.clock.delay(stepDelay);
                if (x != startX) return;
                switch (this.state.get()) {
                    // Any other state, such as ENTERING or ERROR, stops the pose change.
                    default: return;
                    case WAITING_TO_ENTER: case IN_LIFT: case ERROR_FLASHING:
                        // Waits while walkTo holds the lock; the x check on the next round then
                        // ends the thread.
                        synchronized (this.walkLock) {
                            this.animationState.standWaiting(Math.min(standingInterpolation, 1));
                        }
                }
            }
        }).start();
    }

    /**
     * Whole steps of STEP_SIZE each; a negative count moves left.
     */
    private void advanceImage(final int animationAdvance) {
        this.advanceImage(animationAdvance, animationAdvance * STEP_SIZE);
    }

    /**
     * Each frame moves distance/animationAdvance and then checks the doors. With a count of 0 or
     * less the loop does nothing and x jumps straight to destX.
     */
    private void advanceImage(final int animationAdvance, double distance) {
        final double stepSize = distance / animationAdvance, destX = this.x + distance;

        for (int i = 0; i < animationAdvance; i++) {
            animationState.advance(1);
            this.x += stepSize;
            this.checkLiftLevel();

            this.lift.clock.delay(this.stepDelay);
        }
        this.x = destX; // correct for rounding
    }

    private void checkLiftLevel() {
        // A door is being crossed when the current frame reaches both sides of its line.
        final boolean atEntryDoor = this.anyPartLeftOf(338 - LiftState.PASSENGER_DISTANCE) && this.anyPartRightOf(338 - LiftState.PASSENGER_DISTANCE),
                atExitDoor = this.anyPartLeftOf(this.lift.exitX - LiftState.PASSENGER_DISTANCE) && this.anyPartRightOf(this.lift.exitX - LiftState.PASSENGER_DISTANCE);
        // Order matters: closed doors are reported before level problems, and the exit's
        // wrong-floor case comes before the generic unlevel one. Each branch takes the description
        // before the return jump, which changes state, x and y.
        if (atEntryDoor && !lift.doors.fullyOpenOnFloor(from)) {
            final String description = this.toString();
            this.returnToEntryCorridorAndYell();
            throw new IllegalStateException("Collided with entry door: " + description);
        } else if (atExitDoor && !lift.doorsFullyOpenOnCurrentFloor()) {
            // A passenger in the lift does not update y itself, so it is anchored to the lift
            // before toString and before the return jump starts there.
            this.setYToLiftY();
            final String description = this.toString();
            this.returnToEntryCorridorAndYell();
            throw new IllegalStateException("Collided with exit door: " + description);
        } else if (atExitDoor && this.lift.levelWithCurrentFloor() && !this.lift.levelWithFloor(this.to)) {
            this.setYToLiftY();
            final String description = this.toString();
            this.returnToEntryCorridorAndYell();
            throw new IllegalStateException("Exiting to wrong floor: " + description);
        } else if (atEntryDoor && !lift.levelWithFloor(from)) {
            final String description = this.toString();
            this.returnToEntryCorridorAndYell();
            throw new IllegalStateException("Entering lift not level with floor: " + description);
        } else if (atExitDoor && !this.lift.levelWithCurrentFloor()) {
            this.setYToLiftY();
            final String description = this.toString();
            this.returnToEntryCorridorAndYell();
            throw new IllegalStateException("Exiting lift not level with floor: " + description);
        }
    }

    /**
     * Blocks the caller for 29 flash delays: one in the first round and two in each of the other
     * 14. ERROR_FLASHING keeps the label but no longer follows the lift, so a passenger that was
     * in the lift is anchored to the lift's y first.
     */
    static void requestUserAttention(LiftState lift, Walker... walkers) {
        SwingUtilities.invokeLater(() -> {
            for (final Walker w : walkers) {
                if (w.state.getAndSet(State.ERROR_FLASHING).yFollowsLift) w.setYToLiftY();
            }
        });
        for (int i = 0; i < 15; i++) {
            if (i > 0) lift.clock.delay(PASSENGER_ERROR_FLASH_TIME);
            SwingUtilities.invokeLater(() -> {
                for (final Walker w : walkers) w.isVisible = false;
            });
            lift.clock.delay(PASSENGER_ERROR_FLASH_TIME);
            SwingUtilities.invokeLater(() -> {
                for (final Walker w : walkers) w.isVisible = true;
            });
        }
        // Set from the calling thread once the flashing is over.
        for (final Walker w : walkers) w.state.set(State.ERROR_ANIMATING);
    }

    /**
     * A convenience method for setting the passenger's Y value to the current lift position.
     * If the lift moves later, the passenger has to be anchored again using {@link #setYToLiftY()}
     */
    private void setYToLiftY() {
        this.y = lift.getY();
    }

    /**
     * Frees the passenger's spot in the cage and in its entry corridor, since it may hold either,
     * then takes a fresh corridor spot and flashes before jumping there.
     */
    void returnToEntryCorridorAndYell() {
        lift.cageParking.release(this);
        lift.entryParking[from].release(this);

        final int destX = lift.entryParking[from].allocate(this);
        requestUserAttention(lift, this);

        final int y0 = this.y, y1 = lift.floorY(this.from);
        final double dx = destX - x;
        final int dir = dx >= 0 ? 1 : -1;
        // Vertical change per pixel, so y moves linearly from the current y toward the floor's y
        // during the jump.
        final double hDy = (y0 - y1) / dx;
        // Arc height is 15.
        final int height = Math.max(15, dir);

        // About 1000 clock units for the whole jump, but never slower per pixel than a normal
        // step: dx of 200 gives 5 per pixel. With dx 0 the loop is skipped and x and y are set
        // directly.
        final int stepDelay = Math.min((int) Math.round(1000/Math.abs(dx)), this.stepDelay);
        // Jump along a sine arc back to the entry corridor
        for (int i = 0; i < Math.abs(dx); i++) {
            final double  xRelativeToStart = i+1,
                    lx = xRelativeToStart*Math.PI/Math.abs(dx),
                    dy = -height*Math.sin(lx);
            x += dir;
            this.y = (int) Math.round(y0 + (i*hDy) + dy);
            // Arms rise in step with progress (lx/π goes toward 1), and the distortion peaks
            // mid-jump. At the last pixel sin(π) is below 0.001, so it is removed.
            this.animationState.interpolateToRaisedArms((float) (lx / Math.PI));
            this.animationState.setDistortion(Math.sin(lx));
            this.lift.clock.delay(stepDelay);

        }
        // The loop stops one hDy short of y1, so both coordinates are set exactly.
        x = destX; //correct for rounding
        this.y = y1;

        // The arms were already raised during the jump.
        this.yell(/* Already raising arms */ false);
    }

    /**
     * Blocks the caller. With raiseArms a passenger in the lift first takes a half-standing pose
     * and is anchored, and the arms rise over 8 delays (i/7 from 0 to 1). Then come three fist
     * shakes of 5 frames at double delay and one lowering of 5 frames at triple delay, 45 step
     * delays in all.
     */
    void yell(final boolean raiseArms) {
        if (raiseArms) {
            final State previousState = this.state.get();
            if (previousState == State.IN_LIFT) {
                this.animationState.standWaiting(0.5f);
            }
            if (previousState.yFollowsLift) this.setYToLiftY();

            this.state.set(State.ERROR_ANIMATING);


            for (int i = 0; i < 8; i++) {
                this.lift.clock.delay(this.stepDelay);
                this.animationState.interpolateToRaisedArms(i/7f);
            }

        }
        this.state.set(State.ERROR);
        this.animationState.setDistortion(0);
        for (int i = 0; i < 3; i++) this.animationState.anger(SHAKE_FIST_SEQUENCE, this.stepDelay*2);
        this.animationState.anger(LOWER_HAND_SEQUENCE, this.stepDelay*3);
    }

    /**
     * Indices into ANGRY_FRAMES, walked in order by anger: the shake goes 4, 3, 2, 3, 4 and the
     * lowering goes from 4 down to 0.
     */
    private static final int[]
            SHAKE_FIST_SEQUENCE = {0b100, 0b011, 0b010, 0b011, 0b100},
            LOWER_HAND_SEQUENCE = {0b100, 0b011, 0b010, 0b001, 0b000};

    void changeStateTo(final State state) {
        // States with no prev (NOT_STARTED and the three error states) are set from any state.
        if (state.prev == null) {
            this.state.set(state);
        } else {
            // Anchors y when leaving the lift (EXITING to EXITED), before the check, so this
            // happens even if the transition then fails.
            if (state.prev.yFollowsLift && !state.yFollowsLift) setYToLiftY();
            // checkTransitionTo leaves a disallowed state unchanged, so the returned old state
            // tells whether the move came from prev. Example: ENTERING while still WALKING_IN
            // returns WALKING_IN and throws.
            final State actual = this.state.getAndUpdate(s -> s.checkTransitionTo(state));
            if (actual != state.prev) throw new IllegalStateException("passenger " + state + ", expected to be " + state.prev + ", but was instead " + actual +":\n  "+ this);
        }
    }

    /**
     * Reselect the position we are standing in, if any part of us is left of the leftmost lift position
     */
    void tryFindBetterPlaceToStand() {
        if (this.anyPartLeftOf(LiftState.LEFTMOST_LIFT_POSITION)) {
            // If the allocated spot differs from where we stand, walkTo blocks for the walk and
            // runs its door checks.
            final int newX = this.lift.cageParking.reallocate(this, LiftState.LEFTMOST_LIFT_POSITION, Comparator.reverseOrder());
            // If we are not standing at the allocated position, walk there
            if (!this.lift.cageParking.currentlyParkedAt(this, this.x)) {
                this.walkTo(newX, true);
            }
        }
    }

    double getX() {
        return x;
    }

    boolean isInLift() {
        // True only for IN_LIFT and EXITING.
        return this.state.get().yFollowsLift;
    }

    boolean anyPartLeftOf(int targetX) {
        // Uses the current frame's extents, so the same x can count or not depending on the pose.
        if (this.x + this.animationState.currentFrame.leftMostPoint() < targetX) return true;
        else return false;
    }

    boolean anyPartRightOf(int targetX) {
        if (this.x + this.animationState.currentFrame.rightMostPoint() > targetX) return true;
        else return false;
    }

    public String toString() {
        final State state = this.state.get();
        final StringBuilder sb = new StringBuilder("[passenger ("+this.from+"->"+this.to+"), "+state.toString());
        // Only EXITING reports floor detail; checkLiftLevel anchors y to the lift before calling
        // this, so y is current.
        if (state == State.EXITING) {
            final int floorAt = lift.floorAt(this.y);
            if (lift.floorY(floorAt) != this.y) sb.append(" mid-air");
            sb.append(" on floor ").append(lift.floorAt(this.y));
        }
        sb.append(']');
        return sb.toString();
    }

    // The frame currently shown for this passenger, and how it is drawn
    private class AnimationState {
        /**
         * frameIndex marker for angry frames; draw then never indexes walkingImages with it.
         */
        private static final int YELLING = -1;

        private volatile int frameIndex = 0;
        private volatile AnimationFrame currentFrame = WALKING_FRAMES[0];
        private volatile AnimationFrame frameToInterpolateTo = null;
        private volatile float interpolation = 0;
        private volatile AffineTransform distortion = null;
        /**
         * A random colour from CONFIGS, fixed for this passenger's life.
         */
        private final PassengerConfig config = CONFIGS.pick();

        private void standWaiting(float interpolation) {
            this.frameToInterpolateTo = WAITING_FRAME;
            this.interpolation = interpolation;
        }

        private void advance(int animationAdvance) {
            // Wraps around the loop, and clears any interpolation so draw uses the cached walking
            // image.
            this.frameIndex = (this.frameIndex + animationAdvance)%WALKING_FRAMES.length;
            this.currentFrame = WALKING_FRAMES[this.frameIndex];
            this.interpolation = 0;
            this.frameToInterpolateTo = null;
        }

        private void interpolateToRaisedArms(float interpolation) {
            // Target is the last angry frame, the raised-arms pose.
            this.frameToInterpolateTo = ANGRY_FRAMES[ANGRY_FRAMES.length - 1];
            this.interpolation = interpolation;
        }

        /**
         * @param angle The strength of the distortion (lift, stretch and tilt); below 0.001 the distortion is removed.
         */
        private void setDistortion(double angle) {
            // Example with angle 1: the figure is rotated by -0.15 around (0,60), stretched
            // vertically by 1.25, then lifted by 15.
            if (angle < 0.001) this.distortion = null;
            else {
                final double scale = 0.25;
                this.distortion = AffineTransform.getTranslateInstance(0, -60*angle*scale);
                this.distortion.scale(1, 1 + angle*scale);
                this.distortion.rotate(-0.15*angle, 0, 60);
            }
        }

        /**
         * Draw the passenger's current frame
         */
        private final void draw(final Graphics2D d, final GraphicsConfiguration configuration, final double scale) {
            // Changes d's transform; Walker.draw restores it afterwards.
            if (this.distortion != null) d.transform(this.distortion);

            // Local copies keep the case test and the drawing on the same values while another
            // thread updates them.
            final AnimationFrame frameToInterpolateTo = this.frameToInterpolateTo;
            final int frameIndex = this.frameIndex;

            // Fully standing uses the cached waiting image, and a plain walking frame uses its
            // cached image. Anything else (part-way poses, angry frames) is built from shapes on
            // every call.
            if (frameToInterpolateTo == WAITING_FRAME && this.interpolation > 0.99f)
                this.config.waitingImage.draw(configuration, d, scale);
            else if (frameToInterpolateTo == null && frameIndex != YELLING)
                this.config.walkingImages[frameIndex].draw(configuration, d, scale);
            else {
                // Interpolated or angry frame: draw the body as a shape and the head from its cached image
                final AnimationFrame frame = frameToInterpolateTo == null ?
                        this.currentFrame : AnimationFrame.between(this.currentFrame, frameToInterpolateTo, this.interpolation);

                final double headX = frame.headCenter.getX(), headY = frame.headCenter.getY();

                d.setColor(this.config.color);

                d.draw(frame.body);
                // The head image draws its circle inset by the margin, so this offset puts its
                // centre on headCenter.
                this.config.headImage.draw(configuration, d, headX - RENDERING_MARGIN - HEAD_RADIUS, headY - RENDERING_MARGIN - HEAD_RADIUS, scale);
            }
        }

        /**
         * Make the passenger shake its arms through the given sequence of angry frames
         */
        private void anger(int[] armHeights, long stepDelay) {
            // YELLING sends draw to the shape branch, which draws currentFrame as is. The call
            // blocks for one delay per entry in armHeights.
            this.interpolation = 0;
            this.frameToInterpolateTo = null;
            this.frameIndex = YELLING;

            for (final int h : armHeights) {
                this.currentFrame = ANGRY_FRAMES[h];
                Walker.this.lift.clock.delay(stepDelay);
            }
        }
    }

    /**
     * One colour with cached images for the waiting pose, each walking frame and the head, built
     * once for each entry in CONFIGS and shared by every passenger that picks it.
     */
    static class PassengerConfig {
        private class PassengerImage extends CachedScalableImage {
            private final AnimationFrame frame;
            private final int dx, dy;

            public PassengerImage(final AnimationFrame frame) {
                // The image holds the frame's bounds plus the margin on each side, so the stroke
                // is not clipped.
                super(frame.getBounds().width + 2*RENDERING_MARGIN, frame.getBounds().height + 2*RENDERING_MARGIN, Transparency.TRANSLUCENT);
                this.frame = frame;

                final Rectangle bounds = frame.getBounds();
                // Top-left corner of the image in frame coordinates: bounds x -10 with margin 2
                // gives dx -12. render shifts by -dx and -dy so the frame falls inside the image,
                // and draw places the image back at dx, dy.
                this.dx = bounds.x - RENDERING_MARGIN;
                this.dy = bounds.y - RENDERING_MARGIN;
            }

            @Override
            protected void render(Graphics2D d) {
                d.setStroke(STROKE);
                d.setColor(PassengerConfig.this.color);
                d.translate(-this.dx, -this.dy);

                d.draw(this.frame.body);
                // Moves to the head's bounding-box corner so the filled disc is centred on
                // headCenter.
                d.translate(this.frame.headCenter.getX() - HEAD_RADIUS,
                            this.frame.headCenter.getY() - HEAD_RADIUS);
                d.fillOval(0, 0, 2*HEAD_RADIUS, 2*HEAD_RADIUS);
            }

            public void draw(GraphicsConfiguration configuration, Graphics2D d, double scale) {
                draw(configuration, d, this.dx, this.dy, scale);
            }
        }

        private final Color color;
        private final PassengerImage waitingImage;
        private final PassengerImage[] walkingImages = new PassengerImage[WALKING_FRAMES.length];
        private final CachedScalableImage headImage;

        PassengerConfig(final Color color) {
            this.color = color;
            this.waitingImage = new PassengerImage(WAITING_FRAME);
            // Head diameter plus the margin on each side, with the circle inset by the margin.
            this.headImage = new CachedScalableImage(2*(HEAD_RADIUS + RENDERING_MARGIN), 2*(HEAD_RADIUS + RENDERING_MARGIN), Transparency.TRANSLUCENT) {
                @Override
                protected void render(Graphics2D d) {
                    d.setColor(color);
                    d.fillOval(RENDERING_MARGIN, RENDERING_MARGIN, 2*HEAD_RADIUS, 2*HEAD_RADIUS);
                }
            };
            for (int i = 0; i < WALKING_FRAMES.length; i++) {
                this.walkingImages[i] = new PassengerImage(WALKING_FRAMES[i]);
            }
        }
    }

    /**
     * Half the line width rounded up: a width of 3 gives 2. It must stay above CONFIGS, because
     * static fields are initialized in order and the PassengerConfig constructors read it.
     */
    static final int RENDERING_MARGIN = (int) Math.ceil(0.5*LiftView.PASSENGER_LINE_WIDTH);

    /**
     * Each AnimationState picks one of these four colours at random.
     */
    static final RandomSet<PassengerConfig> CONFIGS = new RandomSet<>(
        new PassengerConfig(new Color(0x000000)),
        new PassengerConfig(new Color(0x0000e0)),
        new PassengerConfig(new Color(0x007000)),
        new PassengerConfig(new Color(0xd00000))
    );

    /**
     * prev links NOT_STARTED through DONE into the only accepted order. The error states have
     * none, so changeStateTo accepts them from anywhere.
     */
    enum State {
        NOT_STARTED("(not started)", null, false, false),
            WALKING_IN("entering corridor", NOT_STARTED, false, false),
            WAITING_TO_ENTER("waiting for lift", WALKING_IN, true, false),
            ENTERING("entering lift", WAITING_TO_ENTER, true, false),
            IN_LIFT("in lift", ENTERING, true, true),
            EXITING("exiting lift", IN_LIFT, true, true),
            EXITED("exited lift", EXITING, false, false),
            WALKING_OUT("leaving corridor", EXITED, false, false),
            DONE("completed", WALKING_OUT, false, false),
        ERROR_FLASHING("in ERROR state", null, true, false), // in ERROR state, flashing
        ERROR_ANIMATING("in ERROR state", null, false, false), // in ERROR state, animating
        ERROR("in ERROR state", null, false, false); // in ERROR state, yelling

        private final String description;
        private final State prev;
        private final boolean labelVisible, yFollowsLift;


        State(String description, State prev, boolean labelVisible, boolean yFollowsLift) {
            this.description = description;
            this.prev = prev;
            this.labelVisible = labelVisible;
            this.yFollowsLift = yFollowsLift;
        }

        private int getDrawingY(final Walker walker, final int liftY) {
            // Used by both draw and drawGrawlix to choose the lift's y or the walker's own y.
            return this.yFollowsLift ? liftY : walker.y;
        }

        private State checkTransitionTo(final State nextState) {
            // Returns the current state when the move is not allowed, which changeStateTo detects.
            if (nextState.prev == null || nextState.prev == this) return nextState;
            else return this;
        }

        @Override
        public String toString() {
            // The three error states share one description, so toString does not tell them apart.
            return this.description;
        }
    }
}
