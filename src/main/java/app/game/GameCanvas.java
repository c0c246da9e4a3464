/*
 * Runs the game's frame loop on a full-screen canvas and gives the rest of the game static helpers
 * for drawing, sound, random numbers, key state and saving. A thread in run asks for a repaint
 * about every 90 ms. Each paint then shows the pause screen, runs one Engine loading step, or runs
 * a Game update followed by a render. The key callbacks record key codes and bit masks, which
 * paint consumes and clears once per frame. The drawing helpers use graphics, which is set only
 * while paint runs, and the save helpers need loadRecords to have filled saveData first.
 */
package app.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import game.Engine;
import game.Game;
import game.MainScreen;
import game.STA;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int fontHeight = font.getHeight();
	public static int lastKeyFrame;
	/**
	 * pressedKey stays set from a key press until the frame after that key's release, so readers
	 * see it on every frame while the key is held.
	 */
	public static int pressedKey;
	public static int releasedKey;
	/**
	 * Counts frames drawn since the last key press: keyPressed zeroes it and each game-update
	 * frame adds one.
	 */
	public static int idleFrames;
	private static int currentKey;
	private static Game scene;
	/**
	 * Each key has one bit from Game.keyIndex: heldKeys is set on press and cleared in the frame
	 * after release, pressedMask lasts for one update only, and releasedMask holds releases until
	 * the end of the frame.
	 */
	private static int heldKeys;
	private static int pressedMask;
	private static int releasedMask;
	private static boolean stopped;
	private static boolean paused;
	private static boolean focused;
	public static Graphics graphics;
	/**
	 * Built from the first paint's Graphics and kept until showNotify clears it; drawImageRotated
	 * and both flip helpers draw through it.
	 */
	private static DirectGraphics directGraphics;
	private static SoundClip currentSound;
	public static int volume = 130;
	private static Random random;
	/**
	 * The whole 1085-byte save image, filled by loadRecords and addressed by the spec values of
	 * readBits and writeBits.
	 */
	private static byte[] saveData;

	public GameCanvas() {
		scene = new Game(this);
		// 268435455 marks "no key"
		lastKeyFrame = releasedKey = pressedKey = currentKey = 268435455;
		heldKeys = pressedMask = releasedMask = 0;
		idleFrames = 0;
		stopped = false;
		random = new Random(System.currentTimeMillis());
		GameCanvas.setFocused(true);
	}

	/**
	 * Setting stopped to true ends the loop in run, which then destroys the app.
	 */
	public static void halt() {
		stopped = true;
	}

	public final synchronized void run() {
		try {
			while (!stopped) {
				// Each frame asks for a repaint, then yields until 90 ms have passed since the
				// frame began. Any exception ends the loop, and the app is still destroyed.
				long deadline = System.currentTimeMillis() + 0x5aL;
				repaint();
				while (deadline > System.currentTimeMillis()) {
					Thread.yield();
				}
			}
		} catch (Exception e) {
		}
		STA.app.notifyDestroyed();
	}

	public final void showNotify() {
		// With both handles dropped, the next paint rebuilds them from its own Graphics.
		graphics = null;
		directGraphics = null;
	}

	private static void resume() {
		paused = false;
		if (scene != null) {
			scene.onResume();
		}
	}

	public static void setFocused(boolean v) {
		focused = v;
		if (paused) {
			resume();
		}
	}

	public final void hideNotify() {
		paused = true;
		GameCanvas.stopSound();
		MainScreen.soundClips = null;
		if (scene != null) {
			Game.pauseAll();
		}
	}

	protected final void keyPressed(int keyCode) {
		currentKey = keyCode;
		pressedKey = keyCode;
		idleFrames = 0;
		// Codes for which Game.keyIndex returns -1 only update the plain key fields.
		int bit = Game.keyIndex(keyCode);
		if (bit > -1) {
			pressedMask |= (1 << bit);
			heldKeys |= (1 << bit);
		}
	}

	protected final void keyReleased(int keyCode) {
		releasedKey = keyCode;
		Game.releaseKey(keyCode);
		int bit = Game.keyIndex(keyCode);
		if (bit > -1) {
			releasedMask |= (1 << bit);
		}
	}

	public final void paint(Graphics g) {
		if (graphics == null) {
			graphics = g;
		}
		if (directGraphics == null) {
			directGraphics = DirectUtils.getDirectGraphics(graphics);
		}
		// Each frame restarts with the full 176 by 208 clip, because helpers such as
		// drawImageClipped change the clip.
		graphics.setClip(0, 0, 176, 208);
		graphics.setFont(font);
		// On the pause screen only key code -6 resumes, and every key field is cleared so that no
		// press made while paused reaches the game.
		if (paused && focused) {
			Engine.pause();
			if (currentKey == -6) {
				resume();
			}
			currentKey = 268435455;
			releasedKey = 268435455;
			pressedKey = 268435455;
			return;
		} else if (Engine.loadStep < 0) {
			scene.update();
			lastKeyFrame = currentKey;
			currentKey = 268435455;
			// Press bits are cleared right after update, so each update sees a given press exactly
			// once.
			for (int i = 0; i < 20; i++) {
				pressedMask &= ~(1 << i);
			}
			scene.render(graphics);
			idleFrames++;
			if (releasedKey != 268435455) {
				releasedKey = 268435455;
				pressedKey = 268435455;
			}
			// Released keys leave heldKeys only after render, so a tap that starts and ends
			// between frames still counts as held for one update.
			for (int i = 0; i < 20; i++) {
				if (((releasedMask >> i) & 1) > 0) {
					releasedMask &= ~(1 << i);
					heldKeys &= ~(1 << i);
				}
			}
		} else {
			// While Engine.loadStep is not negative, each frame runs one loading step instead of
			// the game, and exceptions from that step are dropped.
			lastKeyFrame = currentKey;
			currentKey = 268435455;
			try {
				Engine.load();
			} catch (Exception e) {
			}
			if (releasedKey != 268435455) {
				releasedKey = 268435455;
				pressedKey = 268435455;
			}
		}
		// Clearing graphics makes the static helpers usable only inside paint.
		graphics = null;
	}

	/**
	 * One step of the loading bar, run on the loader thread: steps 4 to 44 read the five tables
	 * and step 54 opens the story pack with the opening picture.
	 */
	public final void load(int step) {
		// Steps 50 to 59 load the story images, and steps from 60 up do nothing here.
		if (step < 50) {
			scene.screen.loadTable(step / 10);
		} else if (step < 60) {
			scene.screen.ensureStoryImages();
			scene.screen.storyImages.frame(0);
		}
	}

	/** A line of text centred at the foot of the screen. */
	public static void drawMessage(String text, int color) {
		graphics.setColor(color);
		// 88 is half of the 176-pixel width, and 206 is two pixels above the bottom edge.
		graphics.drawString(text, 88, 206, Graphics.BOTTOM | Graphics.HCENTER);
	}

	public static void fillScreen(int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 176, 208);
	}

	/**
	 * Copies the w by h region at (sx, sy) of img to (x, y): it clips to the target rectangle and
	 * shifts the image back by the source offset. Anchor 20 is TOP|LEFT.
	 */
	public static void drawImageClipped(Image img, int x, int y, int sx, int sy, int w, int h) {
		graphics.setClip(x, y, w, h);
		graphics.drawImage(img, x - sx, y - sy, 20);
		graphics.setClip(0, 0, 176, 208);
	}

	public static void drawImageRotated(Image img, int x, int y, int anchor, int rot) {
		if (rot == 0) {
			graphics.drawImage(img, x, y, anchor);
			return;
		}
		// packed 4-bit table: low two bits are quarter turns, bit 2 is a horizontal flip
		int code = (1362568288 >> (rot << 2)) & 0xf;
		// Quarter turns times 90 give degrees, and bit 2 shifted left 11 gives 8192, the
		// DirectGraphics FLIP_HORIZONTAL value that drawImageFlipX also uses.
		int transform = (code & 0x3) * 0x5a + ((code & 0x4) << 0xb);
		directGraphics.drawImage(img, x, y, anchor, transform);
	}

	public static void drawImage(Image img, int x, int y, int rot) {
		GameCanvas.drawImageRotated(img, x, y, 20, rot);
	}

	public static void drawImageFlipX(Image img, int x, int y, int anchor) {
		directGraphics.drawImage(img, x, y, anchor, 8192);
	}

	public static void drawImageFlipY(Image img, int x, int y, int anchor) {
		directGraphics.drawImage(img, x, y, anchor, 16384);
	}

	/**
	 * Replaces any playing clip and loops the new one 10000 times. With volume 0 it returns before
	 * touching the current clip, and media errors are dropped.
	 */
	public static void playSound(SoundClip s) {
		if (volume == 0) {
			return;
		}
		GameCanvas.stopSound();
		if (s == null) {
			return;
		}
		try {
			if (s.start()) {
				VolumeControl vc = (VolumeControl) s.player.getControl("VolumeControl");
				if (vc != null) {
					vc.setLevel(volume);
				}
				s.player.setLoopCount(10000);
				s.player.start();
				GameCanvas.currentSound = s;
			}
		} catch (Exception e) {
		}
	}

	public static void playSoundOnce(SoundClip s, boolean loop) {
		if (volume == 0) {
			return;
		}
		GameCanvas.stopSound();
		if (s == null) {
			return;
		}
		try {
			if (s.start()) {
				VolumeControl vc = (VolumeControl) s.player.getControl("VolumeControl");
				if (vc != null) {
					vc.setLevel(volume);
				}
				s.player.setLoopCount(1);
				s.player.start();
				GameCanvas.currentSound = s;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The clip is forgotten even when stop throws.
	 */
	public static void stopSound() {
		if (GameCanvas.currentSound != null) {
			try {
				SoundClip clip = GameCanvas.currentSound;
				if (clip.player != null) {
					clip.player.stop();
				}
			} catch (Exception e) {
			}
			GameCanvas.currentSound = null;
		}
	}

	/**
	 * Both ends are inclusive: for min 3 and max 5 the range size is 3, abs % 3 gives 0 to 2, and
	 * adding 3 gives 3 to 5.
	 */
	public static int randomInRange(int min, int max) {
		int abs = Math.abs(random.nextInt());
		return (abs % (max - min + 1)) + min;
	}

	public static int nextRandom() {
		return Math.abs(random.nextInt());
	}

	/**
	 * Wraps from size - 1 to 0, while prevIndex wraps from 0 to size - 1.
	 */
	public static int nextIndex(int index, int size, boolean wrap) {
		index++;
		if (index >= size) {
			index = 0;
		}
		return index;
	}

	public static int prevIndex(int index, int size, boolean wrap) {
		index--;
		if (index < 0) {
			index = size - 1;
		}
		return index;
	}

	/**
	 * Rectangles whose edges only touch count as overlapping: a at x 0 with width 10 and b at x 10
	 * pass every test, since 10 < 10 is false.
	 */
	public static boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		if (ax + aw < bx) {
			return false;
		}
		if (ay + ah < by) {
			return false;
		}
		if (bx + bw < ax) {
			return false;
		}
		if (by + bh < ay) {
			return false;
		}
		return true;
	}

	/**
	 * Overwrites record 1 with saveData. If loadRecords has not run, the resulting exception is
	 * dropped and nothing is written.
	 */
	public static void saveRecords() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Renyu-Normal", true);
			if (store == null) {
				return;
			}
			store.setRecord(1, saveData, 0, saveData.length);
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static void loadRecords() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("Renyu-Normal", true);
			if (store == null) {
				return;
			}
			// A new store gets a zeroed 1085-byte image as its first record, which RMS numbers 1,
			// so later runs read record 1.
			if (store.getNumRecords() == 0) {
				saveData = new byte[1085];
				store.addRecord(saveData, 0, saveData.length);
			} else {
				saveData = store.getRecord(1);
			}
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	// spec: high bits are the base offset, low nibble the byte count per entry
	public static int readBits(int spec, int index) {
		// For example, spec 0x123 gives 3 bytes per entry at base 18. Index 2 reads bytes 24 to
		// 26 little-endian, and bytes past 1085 are skipped.
		int bytes = spec & 0xf;
		int offset = spec >> 4;
		int pos = offset + index * bytes;
		if (pos >= 1085) {
			return 0;
		}
		int result = 0;
		int shift = 0;
		int p = pos;
		while (p < 1085 && shift < bytes) {
			int b = saveData[p++];
			result |= (b & 0xff) << (shift << 3);
			shift++;
		}
		return result;
	}

	/**
	 * Uses only the offset part of spec and ignores its low nibble.
	 */
	public static void writeByte(byte value, int spec) {
		int pos = spec >> 4;
		if (pos < 1085) {
			saveData[pos] = value;
		}
	}

	/**
	 * Writes value low byte first: value 0x0201 with spec 0x122 and index 0 puts 0x01 at byte 18
	 * and 0x02 at byte 19.
	 */
	public static void writeBits(int value, int spec, int index) {
		int bytes = spec & 0xf;
		int offset = spec >> 4;
		int pos = offset + index * bytes;
		if (pos >= 1085) {
			return;
		}
		int shift = 0;
		int p = pos;
		while (p < 1085 && shift < bytes) {
			saveData[p++] = (byte) (value & 0xff);
			value >>= 8;
			shift++;
		}
	}
}
