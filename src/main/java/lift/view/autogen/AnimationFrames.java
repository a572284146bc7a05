package lift.view.autogen;

import lift.AnimationFrame;

/**
 * The passengers' stick figures. Each frame fits a box about 32 px wide and 60 px high, faces
 * right (the walking direction) and has its feet at y = 60. The frames are computed once from a
 * few body measures.
 */
public final class AnimationFrames {
    private AnimationFrames() {
    }

    /** Pixels a walker advances per walking frame. */
    public static final int STEP_SIZE = 4;

    private static final int NBR_WALKING_FRAMES = 8;

    private static final float
        CENTER_X = 16,
        GROUND_Y = 60,
        HIP_Y = 34,
        NECK_Y = 13,
        HEAD_Y = 6,
        THIGH = 13.1f,  // hip to knee, and knee to foot
        FOOT = 4,       // foot to toe
        UPPER_ARM = 10,
        FOREARM = 9,
        FOOT_LIFT = 6;  // height of a swinging foot, mid-swing

    /** Standing still, facing right, arms hanging. */
    public static final AnimationFrame WAITING_FRAME = standing();

    /**
     * One walk cycle: two steps. Frame 0 is the start pose, with the legs passing each other
     * under the hip.
     */
    public static final AnimationFrame[] WALKING_FRAMES = new AnimationFrame[NBR_WALKING_FRAMES];

    /**
     * Facing the viewer with feet apart, indexed by arm height: 0b000 has the fists at the hips
     * and 0b100 has the arms raised above the head.
     */
    public static final AnimationFrame[] ANGRY_FRAMES = new AnimationFrame[5];

    static {
        for (int i = 0; i < NBR_WALKING_FRAMES; i++) {
            // Phases 0, 1/8, …, 7/8.
            WALKING_FRAMES[i] = walking(i / (float) NBR_WALKING_FRAMES);
        }
        for (int h = 0; h < ANGRY_FRAMES.length; h++) {
            ANGRY_FRAMES[h] = angry(h);
        }
    }

    private static AnimationFrame standing() {
        // The feet stand 2 px to each side of the hip.
        final float[] front = leg(CENTER_X, HIP_Y, CENTER_X + 2, GROUND_Y);
        final float[] back = leg(CENTER_X, HIP_Y, CENTER_X - 2, GROUND_Y);
        final float[] arm1 = arm(CENTER_X, NECK_Y, 1, 0.25f, 0.55f);
        final float[] arm2 = arm(CENTER_X, NECK_Y, 1, -0.2f, 0f);
        return frame(CENTER_X, 0, front, back, arm1, arm2);
    }

    /**
     * @param phase position in the walk cycle, 0 to 1
     */
    private static AnimationFrame walking(float phase) {
        // Over half a cycle, the 4 frames of one step, the stance foot moves 16 px back, which is
        // 4 px per frame, equal to STEP_SIZE. The foot therefore stays put on the ground while the
        // walker advances.
        final float stride = 4*STEP_SIZE;  // a stance foot moves this far back relative to the hip

        // foot offsets from the hip and foot lifts of the two legs, half a cycle apart
        final float[] a = foot(phase + 0.25f, stride), b = foot(phase + 0.75f, stride);

        // The hip drops a little when a foot on the ground is far from below it.
        final float stanceDx = Math.max(a[1] == 0 ? Math.abs(a[0]) : 0, b[1] == 0 ? Math.abs(b[0]) : 0);
        // Lowers the hip so that the two thighs, 26.2 px together, reach the foot. For stanceDx =
        // 8: 60 - sqrt(686.44 - 64) ≈ 35.05, which is below 34. For stanceDx = 0 the result is
        // 33.8, so HIP_Y is kept.
        final float hipY = (float) Math.max(HIP_Y, GROUND_Y - Math.sqrt(4*THIGH*THIGH - stanceDx*stanceDx));

        final float[] legA = leg(CENTER_X, hipY, CENTER_X + a[0], GROUND_Y - a[1]);
        final float[] legB = leg(CENTER_X, hipY, CENTER_X + b[0], GROUND_Y - b[1]);

        // Each arm swings with the other side's leg, its forearm bent a little forward.
        final float[] armA = arm(CENTER_X + 1, NECK_Y + hipY - HIP_Y, 1, 0.06f*b[0], 0.06f*b[0] + 0.4f);
        // The shoulder drops with the hip.
        final float[] armB = arm(CENTER_X + 1, NECK_Y + hipY - HIP_Y, 1, 0.06f*a[0], 0.06f*a[0] + 0.4f);

        // The neck sits 1 px ahead of the hip, so the head leans 2 px forward.
        return frame(CENTER_X + 1, hipY - HIP_Y, legA, legB, armA, armB);
    }

    /**
     * Returns the foot's x offset from the hip and its lift from the ground. In the first half of
     * the cycle the foot swings forward through the air, in the second it stands on the ground
     * and moves back at walking speed.
     */
    private static float[] foot(float phase, float stride) {
        // phase may exceed 1 (phase + 0.75), so % 1 wraps it back.
        final float p = phase % 1;
        if (p < 0.5f) {
            // The foot swings from -8 to +8 px, and its lift peaks at 6 px at p = 0.25.
            final double t = Math.PI*2*p;
            return new float[] {(float) (-0.5*stride*Math.cos(t)), (float) (FOOT_LIFT*Math.sin(t))};
        } else {
            // The foot moves linearly from +8 at p = 0.5 back to -8 at p = 1.
            return new float[] {0.5f*stride - stride*2*(p - 0.5f), 0};
        }
    }

    private static AnimationFrame angry(int armHeight) {
        // The feet stand 6 px out, toes and knees pointing outwards.
        final float[] left = leg(CENTER_X, HIP_Y, CENTER_X - 6, GROUND_Y, -1);
        final float[] right = leg(CENTER_X, HIP_Y, CENTER_X + 6, GROUND_Y, 1);
        // From fists on the hips (0b000) to fists above the head (0b100)
        final float shoulder = 0.55f + armHeight*0.42f, forearm = -0.36f + armHeight*0.875f;
        final float[] leftArm = arm(CENTER_X, NECK_Y, -1, shoulder, forearm);
        final float[] rightArm = arm(CENTER_X, NECK_Y, 1, shoulder, forearm);
        return frame(CENTER_X, 0, left, right, leftArm, rightArm);
    }

    /**
     * Returns knee, foot and toe of a leg from hip to foot, its knee bent forward (+x).
     */
    private static float[] leg(float hipX, float hipY, float footX, float footY) {
        return leg(hipX, hipY, footX, footY, 1);
    }

    /**
     * @param toeDirection 1 if the toe points right, -1 if left; the knee bends the same way
     */
    private static float[] leg(float hipX, float hipY, float footX, float footY, int toeDirection) {
        final float dx = footX - hipX, dy = footY - hipY;
        // d is capped just below 2 * THIGH so that the square root below stays real. A farther
        // foot gets a nearly straight leg.
        final float d = (float) Math.min(Math.hypot(dx, dy), 2*THIGH - 0.01f);
        // h is the knee's distance from the midpoint of hip and foot, with the thigh as the
        // hypotenuse.
        final float h = (float) Math.sqrt(THIGH*THIGH - d*d/4);
        // The knee is offset along (dy, -dx) / d. For a foot straight below the hip, it goes to +x
        // when toeDirection is 1.
        final float kneeX = hipX + dx/2 + toeDirection*h*dy/d, kneeY = hipY + dy/2 - toeDirection*h*dx/d;
        // A lifted foot points its toe a little down.
        final float toeY = footY + (footY < GROUND_Y ? 1.5f : 0);
        return new float[] {kneeX, kneeY, footX, footY, footX + toeDirection*FOOT, toeY};
    }

    /**
     * Returns elbow and hand of an arm from the shoulder. Angles are in radians from straight down,
     * towards the side given by direction (1 is right).
     */
    private static float[] arm(float neckX, float neckY, int direction, float upperArmAngle, float forearmAngle) {
        // Angle 0 hangs straight down, and π/2 points sideways towards direction.
        final float elbowX = neckX + direction*UPPER_ARM*(float) Math.sin(upperArmAngle),
            elbowY = neckY + UPPER_ARM*(float) Math.cos(upperArmAngle);
        return new float[] {elbowX, elbowY,
            elbowX + direction*FOREARM*(float) Math.sin(forearmAngle), elbowY + FOREARM*(float) Math.cos(forearmAngle)};
    }

    /**
     * dy lowers the head, neck and hip together. Leg and arm points are already absolute.
     */
    private static AnimationFrame frame(float neckX, float dy, float[] leg1, float[] leg2, float[] arm1, float[] arm2) {
        // The head leans as far beyond the neck as the neck beyond the hip.
        return new AnimationFrame(
            2*neckX - CENTER_X, HEAD_Y + dy, neckX, NECK_Y + dy, CENTER_X, HIP_Y + dy,
            leg1[0], leg1[1], leg1[2], leg1[3], leg1[4], leg1[5],
            leg2[0], leg2[1], leg2[2], leg2[3], leg2[4], leg2[5],
            arm1[0], arm1[1], arm1[2], arm1[3],
            arm2[0], arm2[1], arm2[2], arm2[3]);
    }
}
