/*
 * Maps GameConfig.currentStage to a tier from 1 to 22 through fixed stage ranges, and gives a
 * bonus pair for the stages that open multi-stage tiers. Both methods read the current stage on
 * each call and keep no state of their own.
 */
package app.game;

import game.engine.model.actor.ActorStats;

/**
 * Stage tier table and stage bonus lookup.
 */
public final class StageTable {

    public static boolean showHud      = true;
    public static boolean isTutorial   = false;
    public static boolean isFinalStage = false;

    public static final int[] bonusOffsets   = { 0, 2, 1, 0, -3, 2, 6, 0, -5, -8, -4 };

    /**
     * Twenty-one values that never increase, running from 0 down to -400, with the last two both
     * -400.
     */
    public static final int[] thresholdValues = {
        0, -3, -8, -0xb, -0xe, -0x14, -0x19, -0x24, -0x2b, -0x34,
        -0x46, -0x55, -0x6e, -0x82, -0x96, -0xdc, -0xf0, -0x122, -0x154,
        -400, -0x190
    };

    static {
        int[] stageSteps = { 0, 10, 20, 30, 40, 50, 60, 70, 80, 90, 100 };
        int[] penalties = { -1, -2, -3 };
    }

    // =========================================================================
    // Stage level query
    // =========================================================================

    /** Returns the tier of the current stage, or -1 if it is out of range. */
    public static int getStageLevel() {
        // Ranges are checked in order and do not overlap, so the first match is the tier. Stages 0
        // and 1 share tier 1, and stage 9 falls in 7..0xa and gives 5. Stage 0x53 (83) is the last
        // with a tier, and any stage below 0 or above 83 reaches the -1.
        if      (GameConfig.currentStage >= 0 && GameConfig.currentStage <= 1) return 1;
        else if (GameConfig.currentStage == 2)             return 2;
        else if (GameConfig.currentStage ==  3)            return 3;
        else if (GameConfig.currentStage >= 4 && GameConfig.currentStage < 7) return 4;
        else if (GameConfig.currentStage >= 7 && GameConfig.currentStage < 0xb) return 5;
        else if (GameConfig.currentStage == 0xb)           return 6;
        else if (GameConfig.currentStage >= 0xc && GameConfig.currentStage < 0xf) return 7;
        else if (GameConfig.currentStage >= 0xf && GameConfig.currentStage < 0x13) return 8;
        else if (GameConfig.currentStage >= 0x13 && GameConfig.currentStage < 0x18) return 9;
        else if (GameConfig.currentStage >= 0x18 && GameConfig.currentStage < 0x1d) return 10;
        else if (GameConfig.currentStage >= 0x1d && GameConfig.currentStage < 0x21) return 11;
        else if (GameConfig.currentStage >= 0x21 && GameConfig.currentStage < 0x26) return 12;
        else if (GameConfig.currentStage >= 0x26 && GameConfig.currentStage < 0x2a) return 13;
        else if (GameConfig.currentStage >= 0x2a && GameConfig.currentStage < 0x30) return 14;
        else if (GameConfig.currentStage >= 0x30 && GameConfig.currentStage < 0x34) return 15;
        else if (GameConfig.currentStage >= 0x34 && GameConfig.currentStage < 0x38) return 16;
        else if (GameConfig.currentStage >= 0x38 && GameConfig.currentStage < 0x3d) return 17;
        else if (GameConfig.currentStage >= 0x3d && GameConfig.currentStage < 0x42) return 18;
        else if (GameConfig.currentStage >= 0x42 && GameConfig.currentStage < 0x46) return 19;
        else if (GameConfig.currentStage >= 0x46 && GameConfig.currentStage < 0x4a) return 20;
        else if (GameConfig.currentStage >= 0x4a && GameConfig.currentStage < 0x4f) return 21;
        else if (GameConfig.currentStage >= 0x4f && GameConfig.currentStage <= 0x53) return 22;
        return -1;
    }

    /** Returns bonus stats array for the first stage of a tier, or null. */
    public static int[] getStageBonusStats() {
        // A fresh array is built on each call, so the caller may change it. Stages outside the
        // case list return null, which callers must check; these include 2, 3 and 0xb, each a
        // whole tier by itself.
        int[] stats = { 0, 200 };
        switch (GameConfig.currentStage) {
            case 0x00: case 0x04: case 0x07: case  0x0c: case 0x0f:
            case 0x13: case 0x18: case 0x1d: case  0x21: case 0x26:
            case 0x2a: case 0x30: case 0x34: case  0x38: case 0x3d:
            case 0x42: case 0x46: case 0x4a: case  0x4f:
                // A negative ActorStats.bonus counts as 0: with bonus 35 at stage 0x13 the result
                // is {0, 235}, and with bonus -10 it is {0, 200}.
                stats[1] = 200 + (ActorStats.bonus < 0 ? 0 : ActorStats.bonus);
                return stats;
            default:
                return null;
        }
    }
}
