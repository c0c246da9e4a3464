/*
 * Three linear curves, each (base + slope * level) / 100 truncated; level 20 gives hpCurve 83.
 */
package app.game;

/**
 * Stat curve helpers by level.
 */
public final class LevelCurves {
    public static int hpCurve(int level)  { return (7772 + 28  * level) / 100; }
    public static int mpCurve(int level)  { return (1475 + 25  * level) / 100; }
    public static int expCurve(int level) { return (975  + 25  * level) / 100; }
}
