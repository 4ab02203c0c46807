/*
 * Holds the wall-clock milliseconds sampled by updateTime and reports them truncated to int and
 * made non-negative.
 */
package unnamed;

import java.util.Calendar;

public final class Clock {
	private static long currentTime;

	public static int getMillis() {
		return Math.abs((int)currentTime);
	}

	public static int elapsedSince(int since) {
		return Math.abs(Math.abs((int)currentTime) - since);
	}

	public static void updateTime() {
		Clock.currentTime = Calendar.getInstance().getTime().getTime();
	}
}
