package game;

/**
 * A position in a list of count entries.
 */
public final class Cursor {

	int index;

	int count;

	Cursor(int index, int count) {
		this.index = index;
		this.count = count;
	}

	public int getIndex() {
		return index;
	}

	public int getCount() {
		return count;
	}
}
