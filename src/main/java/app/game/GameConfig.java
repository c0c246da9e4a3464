/*
 * Holds the game's shared mutable settings and tables as public static fields that any class reads
 * and writes directly, with no locking. It also has two helpers: getTileCategory, which turns a
 * tile index into a small category number using only its argument, and clearStageFlags, which
 * resets the stage-cleared array. Every value below is in place as soon as the class loads, and
 * writes made anywhere persist for the life of the process.
 */
package app.game;

/**
 * Global game state and configuration.
 */
public final class GameConfig {

    public static boolean cheatEnabled     = false;
    public static boolean soundOn          = false;
    public static boolean paused           = false;
    public static boolean showFps          = false;
    public static boolean godMode          = false;
    public static boolean skipIntro        = false;
    public static boolean noEncounters     = false;

    public static int     maxPartySize     = 20;
    public static int     saveSlot         = 7;
    /**
     * Seven names; mapDifficulty and mapLevelCaps below also hold seven entries each, so an index
     * valid for one of these three arrays is valid for the others.
     */
    public static String[] mapNames        = {
        "map00dt", "map01cs", "map02p", "map03qt", "map04x", "map05lyd", "map06ry"
    };
    public static int[]   mapDifficulty    = { 9, 10, 49, 10, 13, 21, 12 };
    public static int[]   mapLevelCaps     = { 9, 10, 49, 10, 13, 21, 12 };
    public static int     cameraX          = 0;
    public static int     maxGold          = 5000;
    public static int     turnCounter      = 0;

    /**
     * Red, green and blue components of one colour, each within 0 to 255.
     */
    public static int     highlightR       = 168;
    public static int     highlightG       = 252;
    public static int     highlightB       = 84;

    // =========================================================================
    // Stage / progression
    // =========================================================================
    public static int     currentStage     = 0;
    public static int     lives            = 3;
    /**
     * Tile size in pixels: 0x18 is 24 wide and 24 tall.
     */
    public static int     tileWidth        = 0x18;
    public static int     tileHeight       = 0x18;
    public static int     playerCount      = 3;
    public static int     difficultyLevel  = 2;
    public static int     menuItemCount    = 0xa;

    public static boolean battleMode      = false;
    public static boolean musicEnabled    = true;
    public static boolean isPaused        = false;
    public static boolean isDead          = false;
    public static boolean hasSave         = false;
    public static boolean isBoss          = false;
    public static boolean isShopOpen      = false;

    /**
     * spellCostTable and spellPowerTable each hold nine entries, so the same index range, 0 to 8,
     * reads both.
     */
    public static final int[] spellCostTable  = { 20, 30, 40, 70, 70, 50, 120, 50, 200 };
    public static final int[] spellPowerTable = { 6, 10, 12, 10, 16, 14, 20, 13, 20 };

    // =========================================================================
    // Sprite data
    // =========================================================================
    public static final String[] spriteNames   = { "sp00", "sp01dx", "sp02cat",
                                                    "sp03dr", "sp04sh", "sp05npc", "sp06boss" };
    /**
     * spriteIds and spriteFrameIds hold seven entries each, one per name in spriteNames; the
     * references are final but their elements can still be changed.
     */
    public static final int[]    spriteIds     = { 0x23, 0x77, 0x5f, 0x4e, 0x1c, 0x32, 0x7b };
    public static final int[]    spriteFrameIds= { 0x23, 0x77, 0x5f, 0x4e, 0x1c, 0x32, 0x7b };

    /**
     * Nine flags, all false on load; clearStageFlags loops over the array's own length, so
     * resizing here needs no change there.
     */
    public static boolean[] stageCleared    = new boolean[9];
    public static int       maxExp          = 10000;
    public static int       expGained       = 0;
    public static int       totalKills      = 0;

    // Pairs of {start, count}
    public static int[][] itemTable = {
        {0xac,5}, {0x289,1}, {0xb1,5}, {0x110,8}, {0xb6,8}, {0xbe,9},
        {0xcb,7}, {0x28f,1}, {0xd6,4}, {0x290,1}, {0xda,6}, {0xe1,5},
        {0xe7,4}, {0xeb,15}, {0xfa,4}, {0xfe,4}, {0x102,6}, {0x118,2},
        {0x11a,4}, {0x1ee,2}, {0x200,13}, {0x21a,6}, {0x270,8}, {0x1f0,2},
        {0x20d,13}, {0x220,6}, {0x280,8}, {0x269,4}, {0x26d,3}, {0x1f2,14},
        {0x226,17}, {0x237,10}, {0x246,8}, {0x24e,4}, {0x25b,14}, {0x241,5},
        {0x255,1}, {0x256,1}, {0x145,2}, {0x147,2}, {0x149,2}, {0x14b,2},
        {0x151,3}, {0x14d,4}, {0x127,5}, {0x12c,6}, {0x132,4}, {0x154,4},
        {0x158,13}, {0x179,5}, {0x165,20}, {0x189,7}, {0x17e,11}, {0x190,6},
        {0x199,3}, {0x19c,3}, {0x19f,4}, {0x1a6,6}, {0x1ac,6}, {0x1b2,6},
        {0x1c4,2}, {0x1cb,5}, {0x1d0,12}, {0x1c6,5}, {0x1dc,9}, {0x1e5,7},
        {0x1ec,2}, {0x136,7}, {0x13d,4}, {0x141,4}, {0x89,4}, {0,5},
        {5,3}, {8,8}, {0x23,4}, {0x10,6}, {0x16,0xb}, {0x21,2},
        {0x27,7}, {0x32,3}, {0x2e,4}, {0x35,4}, {0x3d,3}, {0x47,4},
        {0x4d,4}, {0x40,7}, {0x4b,2}, {0x51,3}, {0x5b,5}, {0x62,4},
        {0x54,7}, {0x60,2}, {0x66,3}, {0x70,6}, {0x85,4}, {0x69,5},
        {0x83,2}, {0x6e,2}, {0x78,0xb}, {0x291,7}, {0x298,2}, {0x29a,5},
        {0x29f,1}, {0x2a5,9}, {0x2ae,2}, {0x2b0,2}, {0x2c2,9}, {0x2cb,2},
        {0x2cd,2}, {0x2b6,6}, {0x2bc,2}, {0x2b2,2}, {0x2b4,2}, {0x2be,4},
        {0x2cf,6}, {0x2a1,4}, {0x92,4}, {0x96,6}, {0x8d,4}, {0x9c,7},
        {0xa3,4}, {0xab,1}, {0x2a0,1}, {0x278,8}, {0x252,1}, {0x253,1},
        {0x254,1}, {0x10a,6}, {0x8d,1}, {0x288,1}, {0x28c,1}, {0x28d,1},
        {0x28e,1}, {0x11e,9}, {0x1b8,0xb}, {0x28b,1}, {0x39,4}, {0x108,1},
        {0x109,1}, {0x10a,6}, {0xa7,4}, {0x257,4}, {0x28a,1}, {0x196,3},
        {0x1a3,3}, {0x76,2}, {0xd2,4}, {199,4}, {0xe0,1}
    };

    /**
     * Starts at 1 for any tile up to 67, negatives included, and 0 above, then lets the switch
     * override particular tiles. Tiles 11 and 62 drop to 0 and 0x36 to 0x38 become 4 even though
     * they are under 67, while tiles above 67 that no case names stay 0. For example tile 20 gives
     * 1, tile 0x65 (101) gives 2, tile 0x6e gives 8 and tile 200 gives 0.
     */
    public static int getTileCategory(int tile) {
        int cat = 0;
        if (tile <= 67)     cat = 1;
        switch (tile) {
            case 11: case 62:               cat = 0; break;
            case 12: case 0x64: case 0x6c:
            case 0x6d: case 0x71:           cat = 1; break;
            case 0x65:                      cat = 2; break;
            case 0x66: case 0x67: case 0x72: cat = 7; break;
            case 0x68: case 0x6a: case 0x6b: cat = 5; break;
            case 0x69:                      cat = 3; break;
            case 0x6e:                      cat = 8; break;
            case 0x6f: case 0x70:           cat = 6; break;
            case 0x36: case 0x37: case 0x38: cat = 4; break;
            default: break;
        }
        return cat;
    }

    /** Clears all stage-cleared flags. */
    public static void clearStageFlags() {
        // Resets values in place and keeps the array itself, so any reference held elsewhere sees
        // the cleared flags.
        for (int i = 0; i < stageCleared.length; i++) stageCleared[i] = false;
    }
}
