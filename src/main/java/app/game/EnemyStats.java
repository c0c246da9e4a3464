package app.game;

/**
 * Enemy stat data; loads the "enemydata" table.
 */
public final class EnemyStats {

    public int hpBonus = 10;

    // Enemy stat fields
    public static int  level        = 20;
    public static int  maxHealth    = 30;
    public static int  health       = 30;
    public static int  maxEnergy    = 20;
    public static int  energy       = 20;
    public static int  experience   = 0;
    private static int levelScale   = 20;
    public static int  power        = 0x19;
    public static int  guard        = 0xc;
    public static int  swim         = 0x4e;
    public static int  dive         = 0xf;
    public static int  luck         = 10;

    public static boolean isBossEnemy;

    static {
        int[][] skillRows = new int[1][];
        skillRows[0] = new int[]{10, 20, 10, 20, 15, 10, 15};
        isBossEnemy = false;
    }

    /**
     * All stat fields are static, so building any EnemyStats overwrites the stats every other
     * instance sees. Level 20 in mode 1 gives health 410, energy 305, maxHealth 410 and
     * maxEnergy 305.
     */
    public EnemyStats() {
        level = 20;
        applyLevelStats(20, 1);
    }

    /**
     * Applies stat growth for a given level.
     * @param level  target level
     * @param mode   1 = set maxHealth/maxEnergy to the new values, -1 = set them to half, other = leave them
     */
    public static void applyLevelStats(int level, int mode) {
        // Hp is computed before the cap at 99, so level 150 gives 3010 while the other stats use
        // 99.
        int newHp = 10 + level * 20;
        if (level > 99) level = 99;
        health      = newHp;
        energy      = 5  + level * 15;

        if      (mode ==  1) { maxHealth = health; maxEnergy = energy; }
        else if (mode == -1) { maxHealth = health >> 1; maxEnergy = energy >> 1; }

        experience  = 0;
        // Grows with the square of level minus one: level 1 gives 20, level 3 gives 100.
        levelScale  = 20 + (level - 1) * (level - 1) * 20;

        power       = 18 + level * 7;
        // Level 1 gives 168 / 10, truncated to 16.
        guard       = ((level * 5 + 7) * 14) / 10;
        swim        = LevelCurves.hpCurve(level);
        dive        = LevelCurves.mpCurve(level);
        luck        = LevelCurves.expCurve(level);
    }
}
