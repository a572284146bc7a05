package clock.example;

import java.time.LocalTime;

import clock.view.ClockView;

/**
 * Shows the system time, updated every second. Given an alarm time argument (such as 07:30), the
 * alarm indicator is lit.
 */
public class ClockExample {
    public static void main(String[] args) throws InterruptedException {
	ClockView view = new ClockView();
	view.setAlarmIndicator(args.length > 0);
	while (true) {
	    LocalTime now = LocalTime.now();
	    view.displayTime(now.getHour(), now.getMinute(), now.getSecond());
	    // Sleeps until the next whole second. At 12:00:00.300 it sleeps 1000 - 300 = 700 ms, so
	    // the display changes close to each second's start.
	    Thread.sleep(1000 - now.getNano() / 1_000_000);
	}
    }
}
