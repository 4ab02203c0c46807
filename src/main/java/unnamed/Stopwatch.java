package unnamed;

final class Stopwatch {
	private long offsetMillis;
	private long lastMillis;
	private StringBuffer buffer;
	public String text;

	/**
	 * Starts the stopwatch as if offsetMillis had already elapsed.
	 */
	final void start(int offsetMillis) {
		this.offsetMillis = (lastMillis = System.currentTimeMillis()) - offsetMillis;
		text = null;
	}

	/**
	 * Returns the elapsed time in milliseconds.
	 */
	final int getElapsedMillis() {
		return (int) (lastMillis - offsetMillis);
	}

	/**
	 * Advances the stopwatch. A gap of more than 500 ms since the last
	 * update is not counted as elapsed time.
	 * 
	 * @param ms The current time in milliseconds.
	 * @return True if the timer should be redrawn, false otherwise.
	 */
	final boolean update(long ms) {
		// A gap of more than 500 ms, such as a pause, shifts the offset so the elapsed time stays
		// frozen.
		if (ms - lastMillis > 500) {
			offsetMillis += ms - lastMillis;
			lastMillis = ms;
			return true;
		}
		long oldSeconds = (lastMillis - offsetMillis) / 1000;
		long newSeconds = (ms - offsetMillis) / 1000;
		lastMillis = ms;
		// A redraw is only needed when the whole-second count changes, or when no text has been
		// formatted yet.
		if (newSeconds == oldSeconds && text != null)
			return false;
		return true;
	}

	/**
	 * formats a timer as minutes:seconds.
	 */
	public final String toString() {
		long totalSeconds;
		// Negative elapsed time is shown as a positive value, for example -65000 ms is shown as
		// "1:05".
		if ((totalSeconds = (lastMillis - offsetMillis) / 1000) < 0)
			totalSeconds = -totalSeconds;
		int seconds = (int) (totalSeconds % 60);
		int minutes = (int) (totalSeconds / 60);
		buffer.setLength(0);
		buffer.append(minutes);
		buffer.append(':');
		if (seconds < 10)
			buffer.append('0');
		buffer.append(seconds);
		return text = buffer.toString();
	}

	/**
	 * Populates a Stopwatch object with a new StringBuffer.
	 */
	Stopwatch() {
		buffer = new StringBuffer();
	}
}
