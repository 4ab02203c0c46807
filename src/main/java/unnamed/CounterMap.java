package unnamed;

final class CounterMap {

	private byte[][] values;
	private int mask;

	/** Строк всегда 6, аргумент rows не используется; длина строки — степень двойки не меньше minLength. */
	CounterMap(int rows, int minLength) {
		int shift;
		// The smallest power of two that is at least minLength; for example, 100 gives 128 and a
		// mask of 127.
		for (shift = 0; (1 << shift) < minLength; shift++) {}
                final int bits = shift;
		final int capacity = 1 << shift;
		System.out.println("RMap length " + capacity);
		this.values = new byte[6][capacity];
		this.mask = (1 << bits) - 1;
	}

	/** Заполнение строки значением -1 (аргумент val не используется). */
	final void fillRow(int row, byte val) {

		final byte[] rowArr = values[row];
		for (int i = 0; i < rowArr.length; i++) {
			rowArr[i] = (byte) 0xFF;
		}
	}

	/** Запись значения по двухмерным координатам. */
	final void setValue(int x, int y, byte value) {
		// The column index wraps through the mask, so y = 130 with 128 columns writes to column 2.
		values[x][y & mask] = value;
	}

	/** Инкремент значения по двухмерным координатам. */
	final void increment(int x, int y) {
		// Byte counters wrap from 127 to -128.
		values[x][y & mask]++;
	}

	/** Получить значение по координатам. */
	final byte getValue(int x, int y) {
		return values[x][y & mask];
	}

}
