/*
 * Shows a lift simulation in a Swing window and gives lift and passenger threads the calls that
 * drive it. The constructor creates the shared LiftState at once, then builds the frame, the
 * scaled LiftPanel, the rate slider and a repaint timer on the event dispatch thread. Each tick,
 * LiftPanel paints from liftState, the two debug arrays and the walkers set. moveLift and
 * closeDoors first run ensureAllAboard to settle or eject riders, then act on liftState. Each
 * Passenger moves its Walker through begin, enterLift, exitLift and end, each step releasing the
 * parking spot the previous step allocated. The walkers set is shared across threads and guarded
 * by the LiftView monitor.
 */
package lift;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import lift.model.LiftState;
import lift.view.backdrops.Backdrop;
import lift.view.backdrops.EntryFloorsBackdrop;
import lift.view.backdrops.ExitFloorsBackdrop;
import lift.view.backdrops.LiftCageBackdrop;

import se.evsavia.cs.concurrency_course.RateSlider;
import se.evsavia.cs.util.GraphicsAcceleration;
import se.evsavia.cs.util.GraphicsInstrumentation;
import se.evsavia.cs.util.GraphicsSettings;
import se.evsavia.cs.util.SwingAccess;

public class LiftView {
    // Runs before the fonts and colors below are created.
    static {
        // Acceleration is switched on before the look and feel is chosen and before any Swing
        // component exists.
        GraphicsAcceleration.enable();

        try {
            // If Nimbus is not installed the loop ends without change and the default look and
            // feel stays; the exceptions setLookAndFeel can throw are swallowed, so the view still
            // opens.
            for(UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    // The palette keys are put after Nimbus is installed; the later
                    // updateComponentTreeUI call in the constructor reapplies UI delegates to the
                    // frame's components.
                    UIManager.put("control", Color.WHITE);
                    UIManager.put("nimbusBase", new Color(0.4f, 0.4f, 0.6f));
                    UIManager.put("nimbusBlueGrey", new Color(0.85f, 0.85f, 0.85f));
                    break;
                }
            }
        } catch(ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ignored) {
        }
    }

    /**
     * A delayed passenger waits a random 0 to 44,999 ms of simulation clock time before it
     * appears.
     */
    private static final int PASSENGER_INITIAL_DELAY_RANGE = 45_000;  // ms
    public static final int PASSENGER_LINE_WIDTH = GraphicsSettings.SIMPLIFIED_GRAPHICS ? 1 : 3;

    private static final int FRAME_MILLIS = GraphicsSettings.SIMPLIFIED_GRAPHICS ? 66  /*15hz*/ : 16 /*60hz*/;

    private static final Font WAIT_INFO_FONT = SwingAccess.fontWithTracking(new Font(Font.SANS_SERIF, Font.BOLD, 12), 0.04);
    private static final Font ERROR_FONT     = SwingAccess.fontWithTracking(new Font(Font.SANS_SERIF, Font.BOLD, 14), 0.05);
    /**
     * Digits in this font are stretched 3.5 times vertically; drawDoors also shears them to fit
     * the slanted door strips.
     */
    private static final Font DOOR_FONT = (new Font(Font.SANS_SERIF, Font.BOLD, 12)).deriveFont(AffineTransform.getScaleInstance(1d, 3.5));
    private static final Font PASSENGER_FONT = SwingAccess.fontWithTracking(new Font(Font.SANS_SERIF, Font.BOLD, 12), -0.05);

    private static final Stroke ACCENT_LINE_STROKE = new BasicStroke(0.5f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);

    private static final Color SHAFT_COLOR = new Color(0.65f, 0.65f, 0.70f);
    private static final Color DOOR_COLOR = new Color(0.7f, 0.85f, 0.95f, 0.5f);
    /**
     * Alpha 0xa0 is 160 of 255, so the error banner lets the drawing show through.
     */
    private static final Color TRANSPARENT_RED = new Color(0xff, 0x00, 0x00, 0xa0);

    /**
     * Holds every walker between begin and end. Each read and write, including the paint loops,
     * runs inside synchronized(LiftView.this).
     */
    private final Set<Walker> walkers = new HashSet<>();
    /**
     * Per-floor counts shown as "N TO ENTER" and "N TO EXIT". Only the EDT writes them (via
     * showDebugInfo) and reads them (in paintComponent); zero entries draw nothing.
     */
    private final int[] entryDebugInfo, exitDebugInfo;
    private final LiftState liftState;

    private static final int RATE_SELECTOR_WIDTH = 50, RATE_SELECTOR_MARGIN = 6;

    /**
     * Returns before the window exists because the UI is built by invokeLater, but liftState is
     * created synchronously, so moveLift and createPassenger work at once.
     */
    public LiftView(int nbrFloors, int maxPassengers) {
        if(nbrFloors < 2) {
            throw new IllegalArgumentException("unsupported number of floors: " + nbrFloors);
        } else if(maxPassengers < 1) {
            throw new IllegalArgumentException("unsupported lift capacity: " + maxPassengers);
        }

        // Both arrays start all zero, so no debug labels appear until showDebugInfo is called.
        entryDebugInfo = new int[nbrFloors];
        exitDebugInfo = new int[nbrFloors];

        liftState = new LiftState(nbrFloors, maxPassengers);

        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Lift");

            // Closing the window ends the JVM, including any lift and passenger threads still
            // running.
            frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);

            // Components are positioned manually in the layered pane.
            frame.setLayout(null);

            final LiftPanel panel = new LiftPanel(nbrFloors, maxPassengers, liftState.shaftWidth);
            panel.setBounds(0, 0, liftState.width, liftState.height);
            // The Integer constraint selects a layer of the layered pane; a plain int would be
            // taken as a child index instead. Layer 2 puts the slider above the panel.
            frame.getLayeredPane().add(panel, Integer.valueOf(1));

            // Add rate slider
            {
                final JPanel padding = new JPanel(new BorderLayout());
                // The slider is given the simulation clock that passenger delays also use.
                final RateSlider slider = new RateSlider(liftState.clock);
                padding.setBorder(BorderFactory.createEmptyBorder(RATE_SELECTOR_MARGIN, 0, RATE_SELECTOR_MARGIN, RATE_SELECTOR_MARGIN));
                padding.add(slider, BorderLayout.CENTER);
                // These are starting bounds only; the resize listener below moves the slider next
                // to the centered drawing.
                padding.setBounds(liftState.width, 0, RATE_SELECTOR_WIDTH, 180);
                frame.getLayeredPane().add(padding, Integer.valueOf(2));

                // Keep focus on the frame so the slider receives key events
                frame.addWindowFocusListener(new WindowAdapter() {
                    @Override
                    public void windowGainedFocus(WindowEvent e) {
                        frame.requestFocusInWindow();
                    }
                });
                // Registering the slider as the frame's KeyListener, with focus kept on the frame,
                // lets keys typed anywhere in the window reach it.
                frame.addKeyListener(slider);

                frame.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent e) {
                        final Component contents = frame.getContentPane();

                        // The scale is the smaller of the two fits, so the whole drawing stays
                        // visible. With a 400×300 drawing and 850×450 content: scaleWidth =
                        // (850−50)/400 = 2.0, scaleHeight = 450/300 = 1.5, so scale = 1.5 and the
                        // drawing is letterboxed horizontally.
                        final double scaleWidth = (contents.getWidth() - RATE_SELECTOR_WIDTH) / (double) liftState.width;
                        final double scaleHeight = contents.getHeight() / (double) liftState.height;
                        // The slider's x, (W + s·w − 50)/2, is the right edge of the drawing
                        // centered in the panel of width W − 50. With W = 850, s = 1.5 and w =
                        // 400: the panel is 800 wide, the drawing spans 100..700, and the slider x
                        // is (850 + 600 − 50)/2 = 700.
                        panel.scale = Math.min(scaleWidth, scaleHeight);

                        // The panel size should track the frame size
                        panel.setSize(contents.getWidth() - RATE_SELECTOR_WIDTH, contents.getHeight());

                        // Keep the rate slider next to the centered lift drawing

                        padding.setLocation(
                                (contents.getWidth() + (int) Math.ceil(panel.scale * liftState.width) - RATE_SELECTOR_WIDTH) / 2,
                                (int) Math.ceil(contents.getHeight() - panel.scale * liftState.height) / 2);

                        // Repainting at once shows the new scale without waiting for the next
                        // timer tick.
                        panel.repaint();
                    }
                });
            }

            // The preferred content size is the unscaled drawing plus the slider column, so the
            // scale computed for the packed size is 1.
            frame.getContentPane().setPreferredSize(new Dimension(liftState.width + RATE_SELECTOR_WIDTH, liftState.height));
            frame.pack();
            frame.setLocationRelativeTo(null);

            // Reapplies look-and-feel delegates, including the Nimbus palette set in the static
            // block, to the components created above.
            javax.swing.SwingUtilities.updateComponentTreeUI(frame);
            frame.setVisible(true);

            // The repaint timer acts as our game loop.
            new Timer(FRAME_MILLIS, (e) -> {
                // This call requests an "asynchronous repaint", which is
                // automatically delayed until Swing decides that it isn't
                // too busy handling user input. (If it *is* busy, a few
                // repaints are simply dropped.)
                panel.repaint();
            }).start();
        });

        SwingAccess.setEdtPriorityToMax();
    }

    /**
     * Settles riders, moves the cage, then checks whether the new position is valid. On an invalid
     * move, riders yell and IllegalArgumentException is thrown after liftState.move has already
     * run. InterruptedException is rethrown as an Error, so callers handle no checked exception.
     */
    public void moveLift(int fromFloor, int desiredFloor) {
        try {
            ensureAllAboard();

            liftState.move(fromFloor, desiredFloor);

            if(liftState.isStuckInFloorOrCeiling()) {
                // Riders are copied out under the lock so that requestUserAttention and the
                // yelling threads run without holding the monitor that painting and passenger
                // threads also need.
                final List<Walker> passengers = new ArrayList<>(liftState.maxPassengers);
                synchronized(LiftView.this) {
                    walkers.stream().filter(Walker::isInLift).forEach(passengers::add);
                }

                if(!passengers.isEmpty()) {
                    Walker.requestUserAttention(liftState, passengers.toArray(new Walker[0]));
                    // Each yell runs on its own thread and none is joined, so the exception below
                    // is thrown without waiting for them.
                    passengers.stream()
                            .map(p -> new Thread(() -> p.yell(true)))
                            .forEach(Thread::start);
                }

                // With 5 floors the message reads "must be in range 0..4".
                throw new IllegalArgumentException("invalid lift move: attempted to move to floor " + desiredFloor + " (must be in range 0.." + (liftState.nbrFloors - 1) + ")");
            }
        } catch (InterruptedException e) {
            throw new Error(e);
        }
    }

    /**
     * The floor is checked before the doors change, so an invalid index throws with the doors
     * untouched. Unlike closeDoors and moveLift, opening does not run ensureAllAboard first.
     */
    public void openDoors(int currentFloor) {
        try {
            liftState.requireValidFloor(currentFloor);

            liftState.doors.openOnFloor(currentFloor);
        } catch (InterruptedException e) {
            throw new Error(e);
        }
    }

    /**
     * Before the doors close, riders in the cage are settled and any beyond capacity are sent back
     * to the entry corridor.
     */
    public void closeDoors() {
        try {
            ensureAllAboard();

            liftState.doors.close();
        } catch (InterruptedException e) {
            throw new Error(e);
        }
    }

    public Passenger createPassenger() {
        // dst is drawn from nbrFloors − 1 values and shifted up by one when it is at or above src,
        // so it covers every floor except src with equal chance. With 4 floors and src = 2: 0→0,
        // 1→1, 2→3.
        final int src = ThreadLocalRandom.current().nextInt(liftState.nbrFloors),
                dst = ThreadLocalRandom.current().nextInt(liftState.nbrFloors - 1);

        // getAndSet returns false only on the first call, so the first random passenger starts at
        // once and every later one is delayed. This holds under concurrent calls because the
        // update is atomic.
        return createPassenger(src, src <= dst ? dst + 1 : dst, delayPassenger.getAndSet(true));
    }

    /**
     * Passengers with explicit floors are never delayed. Only the range of each floor is checked,
     * so from == to is accepted.
     */
    public Passenger createPassenger(int from, int to) {
        return createPassenger(from, to, false);
    }

    /**
     * Only the first nbrFloors elements are used, and longer arrays are accepted. The length check
     * runs on the caller's thread; the copy runs later on the EDT, so painting never sees a
     * half-copied array. Changes the caller makes before that task runs are what gets shown.
     */
    public void showDebugInfo(int[] enterInfo, int[] exitInfo) {
        if(enterInfo.length < liftState.nbrFloors || exitInfo.length < liftState.nbrFloors) {
            throw new IllegalArgumentException("arrays must be of length >= " + liftState.nbrFloors);
        }

        SwingUtilities.invokeLater(() -> {
            System.arraycopy(enterInfo, 0, entryDebugInfo, 0, liftState.nbrFloors);
            System.arraycopy(exitInfo, 0, exitDebugInfo, 0, liftState.nbrFloors);
        });
    }

    /**
     * Paints in a fixed logical space of liftState.width × liftState.height, scaled by scale and
     * centered in whatever size the panel has.
     */
    private class LiftPanel extends JPanel {
        private final Backdrop cageBackdrop, entryBackdrop, exitBackdrop;
        /**
         * A light strip 8 units high along the bottom of the shaft, from height − 8 to height,
         * widened by half a unit past the shaft's right edge.
         */
        private final Path2D shaftFloor;

        private final GraphicsInstrumentation instrumentation = new GraphicsInstrumentation("LiftPanel");

        /**
         * Written by the resize listener and read in paintComponent, both on the EDT. It stays 1
         * until the first resize.
         */
        private double scale = 1;

        LiftPanel(int nbrFloors, int capacity, int shaftWidth) {
            cageBackdrop = new LiftCageBackdrop(shaftWidth);
            entryBackdrop = new EntryFloorsBackdrop(nbrFloors);
            // The exit backdrop starts one door width (18 units) left of exitX, where the exit
            // doors are drawn.
            exitBackdrop = new ExitFloorsBackdrop(liftState.exitX - 18, nbrFloors);

            shaftFloor = new Path2D.Double();
            shaftFloor.moveTo(LiftState.SHAFT_X, liftState.height - 9 + 1);
            shaftFloor.lineTo(LiftState.SHAFT_X + shaftWidth + 0.5, liftState.height - 9 + 1);
            shaftFloor.lineTo(LiftState.SHAFT_X + shaftWidth + 0.5, liftState.height);
            shaftFloor.lineTo(LiftState.SHAFT_X, liftState.height);
            shaftFloor.closePath();

            this.setPreferredSize(new Dimension(liftState.width, liftState.height));
        }

        /**
         * Draws one column of floor doors at x. shear(0, 18/38) moves y down by 18/38 per unit of
         * x, so the far edge of the 18-wide strip sits about 8.5 units lower. Floor i's band
         * starts at (nbrFloors − i − 1)·FLOOR_HEIGHT − 9, with floor 0 at the bottom.
         */
        private void drawDoors(Graphics2D g, double x) {
            final int doorExtent = liftState.doors.getExtent();

            final AffineTransform transform = g.getTransform();

            g.translate(x, 0);
            g.shear(0d, 18 / 38d);

            g.setColor(DOOR_COLOR);
            final int currentlyOpenDoor = liftState.doors.getCurrentlyOpenDoor();
            // A negative value means no door is open, and one rectangle covers every floor.
            if(currentlyOpenDoor < 0) {
                // No door is open: the doors on all floors are drawn closed.

                g.fillRect(0, -9, 18, liftState.height + 1);
            } else {
                // Normal case: *one* lift door is open, and needs to be drawn.

                if(currentlyOpenDoor < liftState.nbrFloors - 1) {
                    // Example with 5 floors and door 2 open: this rectangle covers floors 4 and 3
                    // (height 2·FLOOR_HEIGHT from −9). The open floor's band starts at
                    // 2·FLOOR_HEIGHT − 9, and the one below starts at 3·FLOOR_HEIGHT − 9 and
                    // covers floors 1 and 0.
                    g.fillRect(0, -9, 18, (liftState.nbrFloors - currentlyOpenDoor - 1) * LiftState.FLOOR_HEIGHT);
                }

                // doorExtent is the width of the door panel still drawn on the open floor; at 0
                // nothing is drawn there.
                if(doorExtent > 0) {
                    g.fillRect(0, (liftState.nbrFloors - currentlyOpenDoor - 1) * LiftState.FLOOR_HEIGHT - 9, doorExtent, LiftState.FLOOR_HEIGHT);
                }

                if(currentlyOpenDoor > 0) {
                    g.fillRect(0, (liftState.nbrFloors - currentlyOpenDoor) * LiftState.FLOOR_HEIGHT - 9, 18, currentlyOpenDoor * LiftState.FLOOR_HEIGHT);
                }
            }

            if(!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
                g.setFont(DOOR_FONT);
                g.setColor(Color.GRAY);

                final FontMetrics fm = g.getFontMetrics();
                for(int i = 0; i < liftState.nbrFloors; ++i) {
                    final String str = Integer.toString(i);
                    final int strX = (18 - fm.stringWidth(str)) / 2;
                    final int strY = SwingAccess.verticallyAlignedStringY(liftState.floorY(i) + 40, fm);

                    // On the open floor the number is clipped to the remaining panel and shifted
                    // left by 18 − doorExtent, so it slides away with the door.
                    if(currentlyOpenDoor == i) {
                        final Shape clip = g.getClip();
                        g.clipRect(0, 0, doorExtent, liftState.height);

                        final AffineTransform transform1 = g.getTransform();
                        g.translate(doorExtent - 18, 0);

                        g.drawString(str, strX, strY);

                        g.setTransform(transform1);
                        g.setClip(clip);
                    } else {
                        g.drawString(str, strX, strY);
                    }
                }
            }

            // Restoring the saved transform undoes the translate and shear, so the next drawDoors
            // call and the cage are not affected.
            g.setTransform(transform);
        }

        /**
         * Centers a rounded red banner on the drawing. It is 20 units wider than the text (PADDING
         * << 1) and spans from height/2 − textHeight − 10 to height/2 + textHeight + 10. For text
         * 300 units wide, the banner is 320 wide at x = (width − 320)/2.
         */
        private void displayBlockingErrorMessage(Graphics2D g, String msg) {
            msg = String.format("  %s  \u2014  SEE CONSOLE MESSAGE  ", msg);

            final int PADDING = 10;

            g.setFont(ERROR_FONT);
            final FontMetrics fm = g.getFontMetrics();
            final int strWidth = (fm.stringWidth(msg)) + (PADDING << 1), textHeight = fm.getHeight();
            final int xStr = (liftState.width - strWidth) / 2;
            final float yStr = SwingAccess.verticallyAlignedStringY(liftState.height / 2, fm);

            g.setColor(TRANSPARENT_RED);
            g.fillRoundRect(xStr, liftState.height / 2 - textHeight - PADDING, strWidth, (textHeight + PADDING) << 1, PADDING, PADDING);

            g.setColor(Color.WHITE);
            g.drawString(msg, xStr + PADDING, yStr);
        }

        private boolean passengerFontLoaded;

        {
            passengerFontLoaded = false;
        }

        /**
         * On the first paint only, draws one white glyph with PASSENGER_FONT, so that font is
         * already in use before any passenger is drawn. The flag is touched only on the EDT.
         */
        private final void forcePreLoadingPassengerFont(Graphics g) {
            if(!passengerFontLoaded) {
                g.setColor(Color.WHITE);
                g.setFont(PASSENGER_FONT);
                g.drawString("X", 0, liftState.height / 2);
                passengerFontLoaded = true;
            }
        }

        /**
         * Layers are painted back to front, so each covers the earlier ones: margins, shaft, exit
         * backdrop and doors, cage, entry doors, entry backdrop, debug text, walkers, accent
         * lines, grawlix, then the error banner on top.
         */
        @Override
        public void paintComponent(Graphics g0) {
            instrumentation.beginFrame();

            final Graphics2D g = (Graphics2D) g0;
            final Shape clip = g.getClip();
            final AffineTransform transform = g.getTransform();

            // super.paintComponent is not called, so the margins around the scaled drawing are
            // painted white here. With a panel 800 wide, width 400 and scale 1.5: extraWidth =
            // 200, which gives 100 px bars on each side.
            final int extraWidth = (int) Math.ceil(getWidth() - liftState.width * scale);
            final int extraHeight = (int) Math.ceil(getHeight() - liftState.height * scale);

            g.setColor(Color.WHITE);
            g.fillRect(0, 0, extraWidth / 2 + 1, getHeight());
            g.fillRect(getWidth() - extraWidth / 2 - 1, 0, extraWidth / 2 + 1, getHeight());

            g.fillRect(extraWidth / 2, 0, getWidth() - extraWidth / 2, extraHeight / 2);
            g.fillRect(extraWidth / 2, getHeight() - extraHeight / 2 - 1, getWidth() - extraWidth / 2, extraHeight / 2 + 1);

            g.scale(scale, scale);
            // The translation is in logical units after scaling. Continuing the example, (800/1.5
            // − 400)/2 ≈ 66.7 logical units, which is 100 px and matches the left margin.
            g.translate((getWidth() / scale - liftState.width) / 2d, (getHeight() / scale - liftState.height) / 2d);

            // The clip keeps walkers that walk out toward liftState.width from drawing into the
            // margins.
            g.clipRect(0, 0, liftState.width, liftState.height);

            forcePreLoadingPassengerFont(g0);

            g.setColor(SHAFT_COLOR);
            g.fillRect(319, 0, liftState.exitX - LiftState.SHAFT_X + 2, liftState.height - 9 + 2);

            g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
            g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            final GraphicsConfiguration gfxCfg = getGraphicsConfiguration();

            exitBackdrop.draw(gfxCfg, g, scale, 0);

            g.setColor(Color.LIGHT_GRAY);
            g.fill(shaftFloor);

            drawDoors(g, liftState.exitX - 18 - 0.5d);

            // The cage position is read once and used for the cage and every walker, so riders and
            // cage line up even if the lift moves during this paint.
            final int liftY = liftState.getY();

            // The −9 offset matches the −9 used for the door bands in drawDoors.
            cageBackdrop.draw(gfxCfg, g, scale, liftY - 9);

            // The entry doors are drawn after the cage so that they cover it.
            drawDoors(g, LiftState.SHAFT_X);

            entryBackdrop.draw(gfxCfg, g, scale, 0);

            g.setColor(Color.BLACK);
            g.setFont(WAIT_INFO_FONT);

            final FontMetrics fm = g.getFontMetrics();
            for(int i = 0; i < liftState.nbrFloors; ++i) {
                if(entryDebugInfo[i] != 0) {
                    final String info = entryDebugInfo[i] + " TO ENTER";
                    final Rectangle2D bounds = fm.getStringBounds(info, g0);
                    // The baseline is floorY + (FLOOR_HEIGHT − h)/2 − boundsY, which centers the
                    // text box in the floor band. For example, with FLOOR_HEIGHT 60, h 15 and
                    // boundsY −12, the baseline is at floorY + 34.5 and the box spans 22.5..37.5.
                    g.drawString(info, 18.0f,
                            liftState.floorY(i) + (float) ((LiftState.FLOOR_HEIGHT - bounds.getHeight()) / 2d - bounds.getY())
                    );
                }

                if(exitDebugInfo[i] != 0) {
                    final String info = exitDebugInfo[i] + " TO EXIT";
                    final Rectangle2D bounds = fm.getStringBounds(info, g0);

                    final float yStr = liftState.floorY(i) + (float) ((LiftState.FLOOR_HEIGHT - bounds.getHeight()) / 2d - bounds.getY());

                    g.drawString(info, liftState.exitX + 36, yStr);
                }
            }

            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setStroke(Walker.STROKE);
            g.setFont(PASSENGER_FONT);

            // The walkers are drawn under the monitor, so begin and end cannot add or remove
            // walkers mid-iteration. HashSet gives no defined drawing order.
            synchronized(LiftView.this) {
                walkers.forEach(w -> w.draw(g, liftY, gfxCfg, scale));
            }

            g.setColor(Color.GRAY);
            g.setStroke(ACCENT_LINE_STROKE);
            g.drawLine(338, 0, 338, liftState.height);
            g.drawLine(liftState.exitX - 1, 0, liftState.exitX - 1, liftState.height);

            if(!GraphicsSettings.SIMPLIFIED_GRAPHICS) {
                g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            }

            // The grawlix are drawn in a second pass so they appear above every walker and the
            // accent lines. Text antialiasing is on for them only when graphics are not
            // simplified.
            synchronized(LiftView.this) {
                walkers.forEach(w -> w.drawGrawlix(g, liftY));
            }

            // At most one banner is shown. Excessive blocking takes priority, then a sleeping
            // passenger, then a sleeping lift.
            if(liftState.excessiveBlockingDetected()) {
                displayBlockingErrorMessage(g, "EXCESSIVE BLOCKING DETECTED");
            } else if(liftState.sleepingPassengerDetected()) {
                displayBlockingErrorMessage(g, "SLEEPING PASSENGER DETECTED");
            } else if(liftState.sleepingLiftDetected()) {
                displayBlockingErrorMessage(g, "SLEEPING LIFT DETECTED");
            }

            // Restoring the transform and clip matters because Swing paints the border and
            // children with this same Graphics.
            g.setTransform(transform);
            g.setClip(clip);

            instrumentation.endFrame();
        }
    }

    private final AtomicBoolean delayPassenger = new AtomicBoolean(false);

    /**
     * Both floors are checked before any Walker exists, so a bad floor throws without leaving
     * anything on screen.
     */
    private Passenger createPassenger(int from, int to, boolean delay) {
        liftState.requireValidFloor(from);
        liftState.requireValidFloor(to);

        return new Passenger() {
            private final Walker walker;

            {
                // The walker is created with the passenger, before begin, so toString works from
                // the start.
                walker = new Walker(from, to, liftState);
            }

            @Override
            public int getStartFloor() {
                return from;
            }

            @Override
            public int getDestinationFloor() {
                return to;
            }

            @Override
            public void begin() {
                // The walker joins walkers only after the delay, so a delayed passenger stays
                // invisible while it waits.
                if (delay) {
                    liftState.clock.delay(ThreadLocalRandom.current().nextInt(PASSENGER_INITIAL_DELAY_RANGE));
                }

                walker.changeStateTo(Walker.State.WALKING_IN);

                synchronized(LiftView.this) {
                    walkers.add(walker);
                }

                int dest = liftState.entryParking[from].allocate(walker);
                // If the allocated spot is beyond 64, the walker first walks to 32 short of it and
                // then asks again, possibly taking a spot freed in the meantime. For example, dest
                // 200 means it walks to 168 and then reallocates.
                if(dest > 64) {
                    // Walk part of the way first, then look for a spot again

                    dest -= 32;
                    walker.walkTo(dest, true);
                    dest = liftState.entryParking[from].reallocate(walker, dest, Comparator.naturalOrder());
                }

                walker.walkTo(dest, true);
                walker.changeStateTo(Walker.State.WAITING_TO_ENTER);

                // The thread counts as registered from here until the first step of exitLift.
                liftState.registerPassengerThread();
            }

            @Override
            public void enterLift() {
                // The entry spot is released before the walk into the cage. The state becomes
                // IN_LIFT only after the walk ends, and moveLift uses that state to pick who
                // yells.
                walker.changeStateTo(Walker.State.ENTERING);

                liftState.entryParking[from].release(walker);

                walker.walkTo(liftState.cageParking.allocate(walker), true);

                walker.changeStateTo(Walker.State.IN_LIFT);
            }

            @Override
            public void exitLift() {
                // The cage spot is released before the walk to exitX, so a new rider can take it
                // at once.
                liftState.unregisterPassengerThread();

                walker.changeStateTo(Walker.State.EXITING);

                liftState.cageParking.release(walker);

                walker.walkTo(liftState.exitX, false);
                walker.changeStateTo(Walker.State.EXITED);
            }

            @Override
            public void end() {
                walker.changeStateTo(Walker.State.WALKING_OUT);

                // The walker walks to the right edge of the drawing before it is removed; DONE is
                // set only after removal.
                walker.walkTo(liftState.width, false);

                synchronized(LiftView.this) {
                    walkers.remove(walker);
                }

                walker.changeStateTo(Walker.State.DONE);
            }

            @Override
            public String toString() {
                return walker.toString();
            }
        };
    }

    /**
     * Collects every walker parked in the cage and orders them by x, largest first. The first
     * maxPassengers stay; the rest are sent back to the entry corridor. With capacity 4 and 6
     * parked, the 2 with the smallest x are ejected. Iterating the queue does not follow priority
     * order, so the ejected names print in no set order.
     */
    private void ensureAllAboard() throws InterruptedException {
        final PriorityQueue<Walker> overflow = new PriorityQueue<>(Comparator.comparingDouble(Walker::getX).reversed());

        synchronized(LiftView.this) {
            for(Walker walker : walkers) {
                if(liftState.cageParking.currentlyParkedAt(walker, walker.getX())) {
                    overflow.offer(walker);
                }
            }
        }

        final int m = Math.min(overflow.size(), liftState.maxPassengers);
        final List<Walker> passengers = new ArrayList<>(m);
        for(int i = 0; i < m; ++i) {
            passengers.add(overflow.poll());
        }

        if(!overflow.isEmpty()) {
            System.err.println("** Warning: lift overloaded (too many passengers). Ejecting excess passengers:");
            for(Walker w : overflow) {
                System.err.println("   - " + w);
                w.returnToEntryCorridorAndYell();
            }
        }

        // Each kept rider with any part left of LEFTMOST_LIFT_POSITION gets a thread that tries to
        // find a better place to stand. All threads start before any is joined, so they run
        // concurrently. The caller resumes only after every one has finished, and an interrupted
        // join reaches the caller as InterruptedException.
        final List<Thread> threads = passengers.stream().filter(w -> w.anyPartLeftOf(LiftState.LEFTMOST_LIFT_POSITION)).map(w -> new Thread(w::tryFindBetterPlaceToStand)).collect(Collectors.toList());

        for (Thread t : threads) {
            t.start();
        }

        for (Thread t : threads) {
            t.join();
        }
    }
}
