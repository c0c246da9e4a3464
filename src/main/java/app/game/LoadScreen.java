/*
 * Draws the loading sequence chosen by Game.state and drives background loading through static
 * state. For state 5, resetLoadState primes the counters, and each drawLoading call then paints a
 * short blank lead-in, a flash, or a progress bar. The bar's update spawns a LoaderTask thread for
 * each even progress value, waits on odd values until stopLoad marks the load finished, and past
 * 120 switches to state 4. State 1 draws a shrinking-block wipe that ends in state 0.
 */
package app.game;

import game.Game;
import game.Save;
import game.engine.system.LoaderTask;

/**
 * Loading screen and background loading sequence.
 */
public final class LoadScreen {

    /**
     * Static, so the canvas given to the most recent constructor call is the one loadInBackground
     * uses.
     */
    private static GameCanvas display;

    private int barFrame  = 0;
    private int stepCounter = 0;

    public static int loadState = 0;

    private int[] colorsA = { 0x5a0031, 0x230065, 0x1c0020, 0x410050 };
    private int[] colorsB = { 0x520034, 0x25005f, 0x230024, 0x410049 };
    private int[] colorsC = { 0x58001, 0x58003, 0x5b013, 0x53033,
                              0x53037, 0x5303f, 0x930ff, 0xfffff };

    private static int  loadTarget = 0;
    private static boolean loadDone  = true;

    private static LoaderTask loaderTask;
    private static int progress = 0;

    public LoadScreen(GameCanvas disp) {
        int[] words = { 0x3a0039, 0x3c003c, 0x4e003d, 0x2a0049, 0x260048 };
        display = disp;
    }

    public final void resetLoadState() {
        switch (Game.state) {
            case 5:
                barFrame   = 0;
                stepCounter= 1;
                // barFrame -2 gives two blank frames before the bar, and progress -1 makes the
                // first updateProgress call take the odd branch, since -1 % 2 is -1 in Java.
                barFrame   = -2;
                progress   = -1;
                break;
            default: break;
        }
    }

    public final void drawLoading() {
        switch (Game.state) {
            case 5:
                if (barFrame < 0) {
                    GameCanvas.fillScreen(0);
                    barFrame++;
                } else if (stepCounter == 0) {
                    int color;
                    GameCanvas.fillScreen(0);
                    // Black frames until barFrame reaches 0x16, one white frame at exactly 0x16,
                    // then black again; once barFrame passes 0x24 the bar takes over.
                    if (barFrame < 0x16)      { color = 0; }
                    else if (barFrame <= 0x16){ GameCanvas.fillScreen(0xffffff); }
                    barFrame++;
                    if (barFrame <= 0x24) return;
                    barFrame   = 0;
                    stepCounter= 1;
                } else {
                    GameCanvas.graphics.setColor(0x92329);
                    GameCanvas.graphics.fillRect(0x46, 0x8c, 100, 4);
                    GameCanvas.graphics.setColor(0x44b74);
                    GameCanvas.graphics.drawRect(0x45, 0x8b, 0x66, 6);
                    GameCanvas.graphics.setColor(0x2ec9c2);
                    int w = progress;
                    // Clamps the width to 1..100 pixels, so the starting progress of -1 still
                    // shows a one-pixel bar.
                    if (w <= 0) w = 1;
                    if (w > 100) w = 100;
                    GameCanvas.graphics.fillRect(0x46, 0x8c, w * 100 / 100, 5);
                    GameCanvas.graphics.setColor(0x13808d);
                    GameCanvas.graphics.fillRect(0x46, 0x8f, w * 100 / 100, 2);
                    updateProgress();
                }
                break;
            case 1:
                // Shrinking-block wipe; moves on to state 0 once every block is gone
                GameCanvas.fillScreen(0xffffff);
                GameCanvas.graphics.setColor(0);
                boolean allDone = true;
                for (int col = 0; col < 9; col++) {
                    for (int row = 0; row < 0xb; row++) {
                        // Each block shrinks by one pixel per step, and blocks further right and
                        // down start shrinking later. The block at col 8, row 10 has the largest
                        // width, w = 51 - stepCounter, so the wipe ends once stepCounter exceeds
                        // 51.
                        int w = col + row + 0x1e - stepCounter + 3;
                        int h = col + row + 32 - stepCounter + 3;
                        if (w < 0 || h < 0) continue;
                        if (w > 0x1e) w = 0x1e;
                        if (h > 0x20) h = 0x20;
                        GameCanvas.graphics.fillRect(col * 30 + ((0x1e - w) >> 1),
                                             (row << 5) + ((32 - h) >> 1), w, h);
                        allDone = false;
                    }
                }
                stepCounter++;
                if (allDone) { System.out.println("to start"); Game.setState(0); }
                break;
            default: break;
        }
    }

    public static void collectGarbage() {
        switch (Game.subState) {
            case 5:
                System.gc(); break;
            default: break;
        }
    }

    public static void drawLoadText() {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 0xf0, 0x140);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.drawString(Save.texts[0x36], 0x78, 0x97, 0x11);
        GameCanvas.drawMessage(Save.texts[0x35], 0xfffff);
    }

    private static synchronized void startLoad(int target) {
        loadTarget = target;
        loadDone   = false;
        loaderTask = new LoaderTask();
        new Thread(loaderTask).start();
    }

    public static synchronized void stopLoad() {
        loadDone   = true;
        loadTarget = -1;
        loaderTask = null;
    }

    public static synchronized final void loadInBackground() {
        // loadState drops to -100 once progress passes 120, so later calls do nothing.
        if (loadState < -1) return;
        try { display.load(loadTarget); }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void updateProgress() {
        try {
            // progress advances by 5 from -1, so it alternates odd and even. At 4 a load starts,
            // and at 9 the method returns without advancing each frame until loadDone is set, so
            // 14 starts the next load. At 124 a final load starts and the >= 120 check then
            // switches to state 4. The catch swallows any failure to start the thread.
            if ((progress % 2) == 0) { startLoad(progress); }
            else if (!loadDone)       { return; }
        } catch (Exception e) { }
        if (progress >= 120) { Game.setState(4); loadState = -100; }
        progress += 5;
    }

    public static void beginLoad() {
        try { Game.setState(5); loadState = -1; }
        catch (Exception e) {
        }
    }
}
