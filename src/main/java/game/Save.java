package game;

/**
 * Game texts, tutorial progress and the trial lock.
 */
public final class Save {

	/** Texts of raw entry 0, read by Setup.init. */
	public static String[] texts;

	/** Tutorial hints of raw entry 3, one per tutorial step. */
	public static String[] hints;

	public static int step;

	public static int stepState;

	public static int stepExtra;

	/** Frames after a toast closes in which the level ignores keys. */
	public static int toastDelay;

	/** Type of the open choice: 0 to 3 buy and upgrade lists, 4 key shop, 5 rest and save. */
	public static int choiceType;

	/** Set only when the billing service accepts a purchase. */
	static boolean paid;

	/** The trial lock: true until a purchase succeeds. */
	public static boolean isLocked() {
		return !paid;
	}
}
