package st.data;

/**
 * Quest progress and the state of the active skill, kept in the save slots.
 */
public final class Progress {

	public static int[] questState = {0, 0, 0, 0};

	public static int[] questCount = {0, 0, 0, 0};

	/** The skill in use: -1 none, 0 a quick-slot skill. */
	public static int activeItem = -1;

	/** Signal bars shown on the slot card, 0 to 3. */
	public static int signal = 3;

	/** The level view's mode; in mode 2 a skill triggers the level's event. */
	public static int mode;

	public static boolean triggered;
}
