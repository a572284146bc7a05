package clock.view;

import java.awt.geom.Path2D;

/**
 * Body of the alarm bell in LedAlarmIndicator's 340x320 design space: a dome on a short knob,
 * flaring out to the rim, which ends on the middle line of LedAlarmIndicator.CUTOUT.
 */
class LedAlarmBell extends Path2D.Double {
    {
	// The outline is symmetric about x = 170. Each point at x has its mirror at 340 - x.
	moveTo(20, 250);
	curveTo(60, 235, 75, 205, 75, 140);
	curveTo(75, 75, 115, 40, 150, 35);
	lineTo(150, 20);
	lineTo(190, 20);
	lineTo(190, 35);
	curveTo(225, 40, 265, 75, 265, 140);
	curveTo(265, 205, 280, 235, 320, 250);
	closePath();
    }
}
