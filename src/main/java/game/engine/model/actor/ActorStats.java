package game.engine.model.actor;

/**
 * Stat bonus shared by the actors; StageTable adds it to a tier's bonus stats.
 */
public final class ActorStats {

	public static int bonus;
}
