package engine.core.ui.state;

/**
 * The level and the coins held when the current level was entered; both are kept in a save slot.
 */
public final class Config {

	public static int stage;

	public static int coinsStored;
}
