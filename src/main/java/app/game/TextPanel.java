/*
 * Holds text as an array of lines and draws it in three ways that share scrollTop. drawTextPanel
 * shows a scrolling panel with a scroll bar moved by up and down keys. reset followed by
 * drawScrolling each frame makes centred lines rise inside a fixed window. drawLinesAt shows a
 * paged box whose rows are revealed over frames and advanced by handleKey. Text comes from setText
 * or load, and wrapLines breaks it by pixel width through splitWrap and sets panelHeight, which
 * the drawing code divides by 14 to get the number of visible rows. Every draw uses
 * GameCanvas.graphics, so it must run inside GameCanvas.paint.
 */
package app.game;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import game.MainScreen;

public final class TextPanel {

  public int lineCount;
  private String[] lines;
  private int lineHeight;
  private int panelWidth;
  private int panelHeight;
  /**
   * Index of the first line shown; every mode draws rows starting here.
   */
  private int scrollTop;
  private int colorA;
  private int colorB;
  /**
   * Rows per page in drawLinesAt, which is also how far handleKey advances scrollTop.
   */
  private int scrollStep;
  /**
   * Index of the first line not yet fully revealed in the paged box; handleKey compares it with
   * the page end.
   */
  private int scrollMark;
  private int charIndex;
  private int scrollDelay;
  private int tickCounter;
  private int clipX;
  private int clipY;
  private int clipW;
  private int clipH;
  /**
   * Pixels the text in drawScrolling has risen since reset.
   */
  private int scrollOffset = 0;
  private int colorToggle = 0;
  /**
   * Scratch list shared by calls to splitWrap and set back to null after each use.
   */
  private static Vector wordBuffer = null;
  
	public final void setText(String text) {
		lineCount = 1;
		lines = new String[lineCount];
		lines[0] = text;
		scrollTop = 0;
		scrollMark = 0;
		charIndex = 0;
		tickCounter = 0;
	}

	public final void load(DataInputStream in) {
		scrollTop = 0;
		scrollMark = 0;
		charIndex = 0;
		tickCounter = 0;
		try {
			// The stream holds the line count as an unsigned short, one unsigned byte length per
			// line, then the byte length and UTF-8 bytes of all lines together. The lengths become
			// running character offsets, so lengths 3 and 5 give offsets 0, 3 and 8, and lines
			// [0,3) and [3,8).
			lineCount = in.readUnsignedShort();
			short[] offsets = new short[lineCount + 1];
			for (int i = 1; i <= lineCount; i++) {
				int delta = in.readUnsignedByte();
				offsets[i] = (short) (delta + offsets[i - 1]);
			}
			int len = in.readInt();
			byte[] buf = new byte[len];
			in.readFully(buf, 0, len);
			String allText = new String(buf, 0, len, "UTF-8");
			lines = new String[lineCount];
			for (int j = 0; j < lineCount; j++) {
				lines[j] = allText.substring(offsets[j], offsets[j + 1]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void setColorA(int c) {
		colorA = c;
	}

	public final void setColors(int a, int b) {
		colorA = a;
		colorB = b;
	}

	public final void setLineHeight(int h) {
		// lineHeight sets the scroll bar's width and the size of its arrow heads in drawTextPanel.
		lineHeight = 10;
		if (lineHeight < 5) {
			lineHeight = 5;
		}
	}

	public final void wrapText(int width, int height) {
		// Wraps at a fixed 160 pixels and uses newline as the separator.
		wrapLines(160, height, '\n');
	}

	/**
	 * The first argument is the wrap limit in pixels and is also stored as panelWidth; the second
	 * becomes panelHeight. Lines are joined with no separator, so old breaks survive only where
	 * lines end in sep or a newline.
	 */
	public final void wrapLines(int width, int height, char sep) {
		String joined = "";
		for (int i = 0; i < lineCount; i++) {
			joined = new StringBuffer().append(joined).append(this.lines[i]).toString();
		}
		for (int j = 0; j < lines.length; j++) {
			lines[j] = null;
		}
		lines = null;
		lines = splitWrap(joined, sep, width);
		lineCount = lines.length;
		panelWidth = width;
		panelHeight = height;
	}

	public final void setScrollStep(int step) {
		// The page size is capped at panelHeight / 14 rows, so wrapLines must set panelHeight
		// first; with panelHeight 20 the cap is 1.
		scrollStep = 2;
		if (scrollStep < 0) {
			scrollStep = 0;
		}
		if (scrollStep > panelHeight / 14) {
			scrollStep = panelHeight / 14;
		}
	}

	public final void drawPanel(int x, int y, MainScreen screen, int color) {
		// Draws at (8, 50) in colorA with anchor 20, which is top-left.
		drawTextPanel(8, 50, screen, colorA, 20);
	}

	public final void drawTextPanel(int x, int y, MainScreen ctx, int color, int anchor) {
		// The spare pixels are split between top and bottom: panelHeight 100 gives 7 rows and a
		// topOffset of 1.
		int maxLines = panelHeight / 14;
		int topOffset = (panelHeight - maxLines * 14) >> 1;
		GameCanvas.graphics.setFont(GameCanvas.font);
		drawLines(lines, null, x, y + topOffset, 14, false, anchor);
		if (lineCount <= maxLines) {
			return;
		}
		// Without a MainScreen the bar is drawn here. With panelHeight 100, lineHeight 10 and 20
		// lines, the track is 98 pixels, the arrows 5, the range 86, and the thumb 7*82/20 = 28
		// pixels. At the last scrollTop, 13, the thumb sits 13*54/13 = 54 pixels down.
		if (ctx == null) {
			GameCanvas.graphics.setColor(color);
			int sx = x + panelWidth + 8;
			int sy = y + topOffset;
			int trackLength = panelHeight - (topOffset << 1);
			int halfHeight = lineHeight / 2 + lineHeight % 2;
			int remainingRange = trackLength - (halfHeight << 1) - 2;
			int thumbSize = (maxLines * (remainingRange - 4)) / lineCount;
			int thumbPos = (scrollTop * (remainingRange - 4 - thumbSize)) / (lineCount - maxLines);
			// arrow heads at both ends of the scroll bar
			for (int j = 0; j < halfHeight; j++) {
				GameCanvas.graphics.drawLine(sx + j, sy + (halfHeight - 1) - j, sx + lineHeight - 1 - j, sy + (halfHeight - 1) - j);
				GameCanvas.graphics.drawLine(sx + j, sy + trackLength - halfHeight + j, sx + lineHeight - 1 - j, sy + trackLength - halfHeight + j);
			}
			GameCanvas.graphics.drawRect(sx, sy + halfHeight + 1, lineHeight - 1, remainingRange - 1);
			GameCanvas.graphics.fillRect(sx + 2, sy + halfHeight + 1 + 2 + thumbPos, lineHeight - 4, thumbSize);
		} else {
			ctx.drawScrollBar(x + panelWidth + 8, y, scrollTop, maxLines, lineCount, panelHeight);
		}
		// pressedKey stays set while a key is held, so the panel scrolls one line per frame;
		// downward scrolling is clamped so the last page stays full.
		switch (GameCanvas.pressedKey) {
		case -1:
		case Canvas.KEY_NUM2:
			scrollTop--;
			if (scrollTop < 0) {
				scrollTop = 0;
			}
			break;
		case -2:
		case Canvas.KEY_NUM8:
			scrollTop++;
			if (scrollTop + maxLines >= lineCount) {
				scrollTop = lineCount - maxLines;
			}
			break;
		default:
			break;
		}
	}

	public final void reset(int x, int y, int w, int h) {
		// panelHeight becomes the text height at 16 pixels a row, so panelHeight / 14 in drawLines
		// is at least lineCount and every line passes its row filter: 5 lines give 80, and 80 / 14
		// = 5.
		clipX = 10;
		clipY = 104;
		clipW = 156;
		clipH = 64;
		scrollOffset = 0;
		panelHeight = lineCount << 4;
		scrollTop = 0;
	}

	public final boolean drawScrolling(int offset, int dy, int speed) {
		GameCanvas.graphics.setClip(clipX, clipY, clipW, clipH);
		int centerX = clipX + clipW / 2;
		// Anchor 17 is TOP|HCENTER. Lines start at the window's bottom edge minus scrollOffset, so
		// each call that raises scrollOffset by dy moves the text up.
		drawLines(lines, null, centerX, clipY + clipH - scrollOffset, 16, false, 17);
		GameCanvas.graphics.setClip(0, 0, 176, 208);
		// Returns true once scrollOffset reaches the total text height, lineCount * 16.
		if (lineCount << 4 > scrollOffset) {
			scrollOffset += dy;
			return false;
		}
		return true;
	}

	public final void drawLinesAt(int x, int y, int w, int h) {
		int topOffset = (panelHeight - 14 * scrollStep) >> 1;
		GameCanvas.graphics.setFont(GameCanvas.font);
		// In paged mode rows are 19 pixels apart from x 20, only scrollStep rows from scrollTop
		// are drawn, and the reveal step runs.
		drawLines(lines, null, 20, topOffset + 164, 19, true, 20);
	}

	public final boolean handleKey(int key) {
		switch (key) {
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			// A press first jumps the reveal to the page end. With 5 lines, step 2 and scrollTop
			// 4, scrollMark becomes 6, the last page is reached, and true ends the text. At
			// scrollTop 2 the mark becomes 4 and the end is not reached. A -5 or 5 then moves to
			// scrollTop 4, while -6 only completes the page.
			if (scrollMark < scrollStep + scrollTop && key != 268435455) {
				scrollMark = scrollStep + scrollTop;
			}
			if (scrollTop < lineCount && scrollTop + scrollStep >= lineCount && key != 268435455 && scrollMark >= lineCount) {
				return true;
			}
			if (key == -5 || key == Canvas.KEY_NUM5) {
				scrollTop += scrollStep;
				scrollMark = scrollTop;
				charIndex = 0;
				tickCounter = 0;
			}
		// Every case falls through to here, so only the end-of-text test above returns true.
		default:
			return false;
		}
	}

	/**
	 * markers holds offsets into all lines joined together at which the colour switches.
	 * globalOffset counts the characters of earlier lines so that each marker maps into the
	 * current line. Anchor 17 is handled by moving x left by half the line width and then drawing
	 * top-left. isBottom selects paged rows (scrollStep) instead of panel rows (panelHeight / 14).
	 */
	private void drawLines(String[] items, int[] markers, int x, int y, int rowHeight, boolean isBottom, int anchor) {
		colorToggle = 0;
		toggleColor();
		int globalOffset = 0;
		int nextMarkerIdx = 0;
		int curY = y;
		tickCounter++;
		for (int i = 0; i < items.length; i++) {
			int subStart = 0;
			int curX = x;
			if (anchor == 17) {
				curX -= GameCanvas.font.stringWidth(items[i]) / 2;
			}
			if (markers != null && markers.length > 1) {
				int k = nextMarkerIdx;
				while (k < markers.length && markers[markers.length - 1] >= globalOffset) {
					if (markers[k] > items[i].length() + globalOffset) {
						nextMarkerIdx = k;
						if (isBottom) {
							if (i >= scrollTop && i < scrollTop + scrollStep) {
								GameCanvas.graphics.drawString(items[i].substring(subStart, items[i].length()), curX, curY + (i - scrollTop) * rowHeight, 20);
							}
						} else if (i >= scrollTop && i < scrollTop + panelHeight / 14) {
							GameCanvas.graphics.drawString(items[i].substring(subStart, items[i].length()), curX, curY + (i - scrollTop) * rowHeight, 20);
						}
						break;
					}
					if (isBottom) {
						if (i >= scrollTop && i < scrollTop + scrollStep) {
							GameCanvas.graphics.drawString(items[i].substring(subStart, markers[k] - globalOffset), curX, curY + (i - scrollTop) * rowHeight, 20);
						}
					} else if (i >= scrollTop && i < scrollTop + panelHeight / 14) {
						GameCanvas.graphics.drawString(items[i].substring(subStart, markers[k] - globalOffset), curX, curY + (i - scrollTop) * rowHeight, 20);
					}
					curX += GameCanvas.font.stringWidth(items[i].substring(subStart, markers[k] - globalOffset));
					subStart = markers[k] - globalOffset;
					toggleColor();
					k++;
				}
			}
			if (isBottom) {
				if (i >= scrollTop && i < scrollTop + scrollStep) {
					GameCanvas.graphics.drawString(items[i].substring(subStart), curX, curY + (i - scrollTop) * rowHeight, 20);
				}
			} else if (i >= scrollTop && i < scrollTop + panelHeight / 14) {
				GameCanvas.graphics.drawString(items[i].substring(subStart), curX, curY + (i - scrollTop) * rowHeight, 20);
			}
			globalOffset += items[i].length();
		}
		// typewriter effect: advance one character every scrollDelay frames
		try {
			if (!isBottom || tickCounter < scrollDelay) {
				return;
			}
			// scrollMark moves to the next line when charIndex passes the current line's length,
			// and it stops at the page end or at lineCount.
			if (scrollMark < scrollTop + scrollStep && scrollMark < lineCount) {
				tickCounter = 0;
				charIndex++;
				if (charIndex >= items[scrollMark].length()) {
					charIndex = 0;
					scrollMark++;
				}
			}
		} catch (Exception e) {
		}
	}

	private void toggleColor() {
		// drawLines resets the toggle and then calls this once, so each draw starts in colorA and
		// switches colour at every marker.
		GameCanvas.graphics.setColor(colorToggle == 0 ? colorA : colorB);
		colorToggle = (colorToggle == 0) ? 1 : 0;
	}

	public final void clearLines() {
		for (int i = 0; i < lineCount; i++) {
			lines[i] = null;
		}
		lines = null;
	}

	public final String getLine(int i) {
		if (i < 0 || i >= lineCount) {
			return "";
		}
		return lines[i];
	}

	private static String[] splitWrap(String text, char sep, int limit) {
		// Wraps greedily by summing character widths. A sep or newline ends a line and is dropped,
		// and a character that pushes the width past limit starts the next line. With limit 10 and
		// 4-pixel characters, "abcd" gives "ab" and "cd". The last piece is always added, so empty
		// text gives one empty line.
		int lineStart = 0;
		int accum = 0;
		int len = text.length();
		if (wordBuffer == null) {
			wordBuffer = new Vector();
		}
		wordBuffer.removeAllElements();
		for (int i = 0; i < len; i++) {
			char ch = text.charAt(i);
			accum += GameCanvas.font.charWidth(ch);
			if (ch == sep || ch == '\n') {
				wordBuffer.addElement(text.substring(lineStart, i));
				lineStart = i + 1;
				accum = 0;
			} else if (accum > limit) {
				wordBuffer.addElement(text.substring(lineStart, i));
				lineStart = i;
				accum = GameCanvas.font.charWidth(ch);
			}
		}
		wordBuffer.addElement(text.substring(lineStart, len));
		int n = wordBuffer.size();
		String[] result = new String[n];
		for (int i = 0; i < n; i++) {
			result[i] = (String) wordBuffer.elementAt(i);
		}
		wordBuffer.removeAllElements();
		wordBuffer = null;
		return result;
	}

	public static String[] split(String str, String delim) {
		// Splits on every occurrence of delim and drops empty pieces: "a,,b," with "," gives "a"
		// and "b".
		Vector parts = new Vector();
		parts.removeAllElements();
		int start = 0;
		int delimLen = delim.length();
		int idx = str.indexOf(delim);
		while (idx >= 0) {
			parts.addElement(str.substring(start, idx));
			start = idx + delimLen;
			idx = str.indexOf(delim, start);
		}
		if (start < str.length()) {
			parts.addElement(str.substring(start, str.length()));
		}
		for (int i = parts.size() - 1; i >= 0; i--) {
			if (parts.elementAt(i).equals("")) {
				parts.removeElementAt(i);
			}
		}
		String[] result = new String[parts.size()];
		for (int j = 0; j < result.length; j++) {
			result[j] = (String) parts.elementAt(j);
		}
		return result;
	}

	public final void setScrollDelay(int d) {
		// With scrollDelay at 1, the check in drawLines passes on every draw, because tickCounter
		// is incremented before the check.
		scrollDelay = 1;
	}
}
