package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable, PlayerListener {

	private static AppTHQswcw midlet;
	private static Object lock = new Object();
	private static int tickCount;
	private static Graphics screenGraphics;
	private static int screenWidth2;
	private static int clipHeight;
	private static int phase;
	private static int flashTimer;
	private static int drawStackTop;
	private static Object[] cachedObjects = new Object[20];
	private static int currentLevel = -1;
	private static byte[][] tileData;
	private static short[][] collisionIndices;

	private static long clearedFlagsA;
	private static String appCode;
	private static int menuIndex2;
	private static Thread[] threads;
	private static int activeSlot;
	private static String[] labels;
	public static boolean soundEnabled;
	private static final Stopwatch timer;
	private static int screenId;
	private static int bestScore;

	private static int spanX;
	private static int spanY;
	private static int drawFrame;
	private static int drawStep;
	private static int drawSpan;
	private static int drawScale;
	private static int mapWidth;
	private static int mapHeight2;
	private static Image bufferImage;
	private static Graphics backBuffer;
	private static int offsetX;
	private static int offsetY;
	private static boolean dirty;
	private static boolean dirtyAll;
	private static boolean clearRequested;
	private static int clipLeft;
	private static int clipTop;
	private static int clipRight;
	private static int clipBottom;
	private static byte[] bitmapData;
	private static StringBuffer logBuffer;
	private static StringBuffer debugBuffer;
	private static boolean dirty2;
	private static boolean demoMode;
	private static byte lastCode;
	private static byte[] gridFlags;
	private static byte[] itemOrder;
	private static int[] cellIndex;
	private static int activeSlot2;

	private static int activeSprite;
	private static byte[] channelVolume;
	private static byte[] channelFlags;
	private static int[] cellSpan;
	private static int[] channelPosition;
	private static int[] channelRate;

	private static int[] cellStates;
	private static byte[] cellOwners;
	private static int[] cellOrders;
	private static int[] angle;
	private static int[] animFrameX;
	private static int[] animFrameY;
	private static int[] cellFlagStamps;
	private static int[] cellLevels;
	private static byte[] noteBytes;
	private static int[] noteIndices;
	private static int[] drawOrder;
	private static int[] posX;
	private static int[] posY;
	private static int mapWidth2;
	private static int mapHeight;
	private static String errorText;
	private static boolean flagB;
	private static boolean cheatOne;
	private static boolean cheatTwo;

	private static boolean flagE;
	static byte keyState;
	private static int markerIndex;
	private static boolean flagM;
	private static int cursorX;
	private static int cursorY2;
	private static int jumpCounter;
	private static int fallCounter;

	private static char[] commandChars;
	private static int focusX;
	private static int focusY;
	private static int focusSince;

	private static String buttonText;
	private static int animTick;
	private static int buttonState;
	private static int cameraOffset;
	private static int gridOffsetX;
	private static int columnCount;
	private static int cellWidth;
	private static int cellHeight;
	private static int hudTarget;
	private static int dragY;
	private static int hudDelta;
	private static int hudDefault;

	private static int hudLimit;
	private static int animOffset;
	private static boolean saveValid;
	private static boolean nameDirty;
	private static boolean levelLoaded;
	private static boolean helpVisible;
	private static String menuItemLabel;

	private static String demoUrl;

	/**
	 * A title passes clear = true, so the body text box is only 46 pixels high.
	 */
	private static void showDialog(String dialogBody, String dialogTitle) {
		showScreen(dialogBody, dialogTitle != null);
		if (dialogTitle != null) {
			drawCaption(dialogTitle);
		}
		drawMenuButtons();
	}

	private static void drawCaption(String text) {
		drawPacked(7037093471453303L, 0, 0);
		drawWrappedText(screenGraphics, 0, 0, screenWidth2, clipHeight, text, 1, 1, 20);
		flushDrawStack();
	}

	private static void showScreen(String content, boolean clear) {
		drawHeader(true, true, false);
		if (content != null) {
			drawTextAt(content, clear);
		}
		drawMenuButtons();
	}

	private static void drawPanel(String text, boolean clear, boolean drawHeader) {
		if (isReady() && drawHeader) {
			drawHeader(true, true, true);
		} else if (isReady()) {
			drawHeader(true, true, true);
		}

		if (demoMode) {
			getFontHeight(1);
		}
		if (isReady() && text != null) {
			drawTextAt(text, clear);
		}
		if (isReady()) {
			drawMenuButtons();
		}
	}

	private static void drawTextPanel(String text, boolean clear) {
		if (isReady()) {
			drawHeader(true, true, true);
		}
		drawTextAt(text, clear);
		if (isReady()) {
			drawMenuButtons();
		}
	}

	private static void drawTextAt(String text, boolean clear) {
		if (text != null) {
			// clear shrinks the body box to 46 pixels high. Otherwise it spans 187.
			int bodyHeight = clear ? 46 : 187;
			drawWrappedText(screenGraphics, 13, 0, 182, bodyHeight, text, 1, 1, 3);
		}
	}

	private static void drawWorld() {
		Graphics screen = screenGraphics;
		if (isReady()) {
			markAllDirty();
			setDrawColor(0);
		}

		int viewX = fromFixed(cursorX) - cellWidth / 2;
		int viewY = fromFixed(cursorY2) - cellHeight / 2;
		drawRect(gridOffsetX, columnCount, cellWidth, cellHeight);

		int viewWidth = cellWidth;
		int viewHeight = cellHeight;
		Graphics view = screenGraphics;

		// Repaint the cached tile image where the view has moved or was invalidated
		if (dirty) {
			if (bufferImage == null) {
				// The cache holds exactly 13 by 11 tiles of 18 pixels: 13 * 18 = 234 and 11 * 18 =
				// 198. Tile coordinates wrap into it modulo its size, so column 15 lands at 15 *
				// 18 % 234 = 36, the slot column 2 used.
				bufferImage = Image.createImage(234, 198);
				backBuffer = bufferImage.getGraphics();
				backBuffer.setColor(0);
				fillRect(backBuffer, 0, 0, 234, 198);
			}
			dirty = false;
			int startCol = viewX / 18;
			int startRow = viewY / 18;
			int endCol = startCol + 13 - 1;
			int endRow = startRow + 11 - 1;
			int tilesW = mapWidth - 1;
			// The window is clamped to the map's last column and row, so it never asks for tiles
			// past the map edge.
			if (tilesW < endCol) {
				endCol = tilesW;
			}
			tilesW = mapHeight2 - 1;
			if (tilesW < endRow) {
				endRow = tilesW;
			}
			int col;
			int row;
			int yPos;
			// A clear request repaints only the cells inside the clip rectangle and leaves the
			// rest of the cache as it was.
			if (clearRequested) {
				clearRequested = false;
				for (row = startRow; row <= endRow; row++) {
					yPos = row * 18 % 198;
					for (col = endCol; col >= startCol; col--) {
						int xPos = col * 18 % 234;
						if (col >= clipLeft && col <= clipRight && row >= clipTop && row <= clipBottom) {
							paintCell(backBuffer, col, row, xPos, yPos);
						}
					}
				}
			}

			if (dirtyAll) {
				dirtyAll = false;
				for (row = startRow; row <= endRow; row++) {
					yPos = row * 18 % 198;
					for (col = endCol; col >= startCol; col--) {
						int xPos = col * 18 % 234;
						paintCell(backBuffer, col, row, xPos, yPos);
					}
				}
			} else {
				// Only rows and columns outside the window painted last frame are redrawn. With
				// offsetY 5 and a new startRow of 7, the second loop paints rows 16 and 17, and
				// this loop paints none.
				for (row = startRow; row < offsetY; row++) {
					yPos = row * 18 % 198;
					paintRowRange(startCol, endCol, row, yPos);
				}

				for (row = offsetY + 11; row <= endRow; row++) {
					yPos = row * 18 % 198;
					paintRowRange(startCol, endCol, row, yPos);
				}

				for (col = offsetX - 1; col >= startCol; col--) {
					int xPos = col * 18 % 234;
					paintColumnRange(startRow, endRow, col, xPos);
				}

				for (col = endCol; col >= offsetX + 13; col--) {
					int xPos = col * 18 % 234;
					paintColumnRange(startRow, endRow, col, xPos);
				}
			}

			// The window is stored only after painting, because the next frame's incremental pass
			// compares against it.
			offsetX = startCol;
			offsetY = startRow;
		}

		// The tile cache wraps around, so it is drawn in up to four pieces
		int offsetX_ = viewX % 234;
		int offsetY_ = viewY % 198;
		int x = 234 - offsetX_;
		int y = 198 - offsetY_;
		view.drawImage(bufferImage, -offsetX_, -offsetY_, Graphics.TOP | Graphics.LEFT);
		if (y < viewHeight) {
			view.drawImage(bufferImage, -offsetX_, y, Graphics.TOP | Graphics.LEFT);
		}

		if (x < viewWidth) {
			view.drawImage(bufferImage, x, -offsetY_, Graphics.TOP | Graphics.LEFT);
			if (y < viewHeight) {
				view.drawImage(bufferImage, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}

		Graphics g = screenGraphics;

		// Sort the draw order by Y position
		boolean ordered;
		// Swaps move larger posY toward index 0. The draw loop walks from index 23 down, so units
		// further down the screen are drawn last and overlap those above. drawOrder must hold 24
		// indexes below 24.
		do {
			ordered = true;
			int i = 24;
			while (--i > 0) {
				int aux = drawOrder[i];
				int t = drawOrder[i - 1];
				if (posY[aux] > posY[t]) {
					drawOrder[i] = t;
					drawOrder[i - 1] = aux;
					ordered = false;
				}
			}
		} while (!ordered);

		int slot;
		int i = 24;
		while (--i >= 0) {
			// Indexes 0 to 15 are cells and 16 to 23 are notes. A value of -128 in cellStates or
			// noteBytes marks an empty entry that is skipped.
			if ((slot = drawOrder[i]) < 16) {
				if (cellStates[slot] == -128) {
					continue;
				}
				byte owner = cellOwners[slot];
				byte type = channelVolume[owner];
				boolean selectorA = hasStateBit(owner, 2);
				boolean selectorB = hasStateBit(owner, 1);
				int posXv = posX[slot];
				int posYv = posY[slot];
				int tileX = toTileCoord(posXv);
				int tileY = toTileCoord(posYv);
				int sx = fromFixed(posXv) - viewX;
				int sy = fromFixed(posYv) - viewY;
				boolean markA = hasMarkBit(slot, 2);
				boolean markB = hasMarkBit(slot, 8);
				int phaseOff = animTick - cellFlagStamps[slot];
				boolean moving;

				drawHighlight(g, 9, sx, sy);

				moving = hasMarkBit(slot, 1) && !hasStateBit(owner, 32);
				boolean noMove = markB;
				boolean isBusy__ = markA;
				int age2 = phaseOff;
				int slot2 = slot;
				int spriteId = -1;
				int frames2 = -1;
				int step = -1;

				// Only owner types 0 and 1 pick a sprite. Any other type keeps kind -1, and no
				// body is drawn.
				switch (channelVolume[owner]) {
					case 0:
						boolean hasFour = hasMarkBit(slot2, 4);
						if (!noMove) {
							if (hasMarkBit(slot2, 32)) {
								spriteId = 14;
								frames2 = 56;
							} else if (slot2 == activeSprite && hasFour && !isBusy__ && moving && getDirection(false) == 0 && screenId == 40) {
								if (age2 >= 2) {
									spriteId = 13;
									frames2 = 8;
								} else {
									spriteId = 10;
									frames2 = 8;
								}
							} else if (isBusy__ && moving) {
								spriteId = 12;
								frames2 = 48;
							} else if (hasFour && !moving) {
								spriteId = 13;
								frames2 = 8;
							} else if (moving || (slot2 == activeSprite && flagM)) {
								spriteId = 11;
								frames2 = 32;
							} else {
								spriteId = 10;
								frames2 = 8;
							}
						} else {
							spriteId = 10;
							frames2 = 8;
						}

						step = 8;
						break;
					case 1:
						if (noMove || !moving) {
							spriteId = 15;
							frames2 = 4;
						} else {
							spriteId = 16;
							frames2 = 16;
						}

						step = 4;
						break;
				}

				drawFrame = spriteId;
				drawStep = frames2;
				drawSpan = step;
				drawScale = 2;
				int kind = drawFrame;
				int var = drawStep;
				int step_ = drawSpan;
				int scale = drawScale;

				if (kind != -1) {
					// Even-numbered slots showing sprite 11 run one tick ahead of odd ones.
					if (kind == 11 && (slot & 1) == 0) {
						phaseOff++;
					}
					int outfit = 0;
					if (hasStateBit(owner, 1) && type == 1) {
						outfit = channelRate[owner];
					} else {
						outfit = angle[slot];
					}

					// For example, with kind 11, 32 / 8 gives 4 frames per direction. outfit 100
					// gives (132 * 8) / 512 = 2, so the frame is 8 plus the animation step.
					int frames = var / step_;
					int frame;
					frame = (phaseOff / scale % frames) + frames * (((outfit + 32) * step_ / 512));
					int yPos = sy - fromFixed(cellLevels[slot]);
					drawOutfit(g, kind, sx, yPos, frame);

					// Crackling lines around the sprite
					if (hasStateBit(owner, 32)) {
						int xr;
						int yr;
						markerIndex = posXv * posYv + animTick;
						xr = 7 - (nextRandom() % 7 >> 4);
						yr = 22 - (nextRandom() % 22 >> 2);

						int aux = 8;
						int angA = 0xa0;
						int lx = sx + nextRandom() % 3;
						int ly = yPos + (yr >> 2) + nextRandom() % 3 - (yr >> 2);
						while (--aux >= 0) {
							int x_ = sx + scaleByCosine(angA, scaleByCosine(scaleBySine((animTick << 5) + (slot << 6), 512), xr >> 1));
							int y_ = yPos + scaleBySine(angA, yr >> 1) - (yr >> 1);
							int qx = x_ + nextRandom() % 3;
							int qy = y_ + nextRandom() % 3;
							g.setColor(0x00fbff);
							drawLine(g, lx, ly, qx, qy);
							g.setColor(0x00ffffff);
							drawLine(g, lx - 1, ly, qx - 1, qy);
							lx = qx;
							ly = qy;
							angA += 32;
						}

						aux = 4;
						int rndNum = blendColor(0x00ffffff, 0x00fbff, nextRandom() & 255);
						g.setColor(rndNum);
						while (--aux >= 0) {
							int rndVal = nextRandom();
							int rndNum0 = scaleByCosine(rndVal, xr >> 1);
							int rndNum1 = scaleBySine(rndVal, yr >> 1);
							drawLine(g, sx + rndNum0, yPos - 7 + rndNum1, sx + (rndNum0 - 1 + nextRandom() % 3), yPos - 7 + (rndNum1 - 1 + nextRandom() % 3));
						}
					}
				}

				if (!markB && !isRunning()) {
					Stopwatch.random.setSeed(animTick);
					if (selectorA) {
						drawSelector(g, viewX, viewY, sx, sy, slot, true, false);
					}
					if (selectorB) {
						drawSelector(g, viewX, viewY, sx, sy, slot, false, true);
					}
				}

				// Debug overlay showing each cell's order value above its slot number.
				if (cheatOne) {
					drawString(1, cellOrders[slot] + "", sx, sy - 30, 3);
					drawString(1, slot + "", sx, sy - 30 - getFontHeight(1), 3);
				}

				if (cheatTwo) {
					if (slot == channelFlags[cellOwners[slot]]) {
						int hx;
						int hy;
						hx = sx - 1;
						hy = sy - 24;
						g.setColor(0x00000000);
						fillRect(g, hx - 1, hy - 1, 5, 5);
						g.setColor(0x00ff0000);
						fillRect(g, hx, hy, 3, 3);
					}
				}

				// Debug overlay showing the unit's tile outline, a cross at its position, and its
				// tile coordinates.
				if (flagB) {
					int gpx = fromFixed(tileX * 49152) - viewX;
					int gpy = fromFixed(tileY * 49152) - viewY;
					g.setColor(0x0000ff00);
					g.drawRect(gpx, gpy, 18, 18);
					g.setColor(0x0000ffff);
					drawHorizontalLine(g, sx - 4, sy, sx + 4);
					drawVerticalLine(g, sx, sy - 4, sy + 4);
					drawString(1, tileX + "," + tileY, sx, sy - 36, 3);
				}

				continue;
			}

			int noteSlot = slot - 16;
			byte note;
			if ((note = noteBytes[noteSlot]) == -128) {
				continue;
			}
			int px = posX[slot];
			int py = posY[slot];
			int sx = fromFixed(px) - viewX;
			int sy = fromFixed(py) - viewY;

			int noteId;
			if ((noteId = noteIndices[noteSlot]) != -1) {
				if (noteId == -1) {
					drawHighlight(g, noteId, sx, sy);

					if (noteBytes[noteSlot] == 4) {
						if ((animTick % 8) < 4) {
							drawOutfit(g, -1, sx, sy, 0);
						}
					}

					continue;
				}
				drawOutfit(g, noteId, sx, sy, animTick / 2);
				continue;
			} else if (note < 1 || note > 3) {
				continue;
			}

			// Pulsing ring
			int phaseA = (animTick) % 12;
			g.setColor(0xffff);
			int span = note == 2 ? 36 : 18;
			int arcW = scaleBySine((phaseA << 7) / 12, span);
			int arcH = arcW * 7 / 8;
			int arcY = sy - (arcH >> 1);
			int arcX = sx - (arcW >> 1);
			g.drawArc(arcX, arcY, arcW, arcH, 0, 360);
		}

		// Marker in flight towards the focus point; once it lands, nearby units react
		int spriteSlot;
		// A focusSince of -1 means no marker is in flight.
		if (focusSince != -1 && (spriteSlot = activeSprite) != -128) {
			int tx = posX[spriteSlot] + (animFrameX[spriteSlot] << 2);
			int ty = posY[spriteSlot] + (animFrameY[spriteSlot] << 2) + cameraOffset;
			int elapsed;
			// The flight lasts 8 ticks. The height offset peaks at 3 << 14 = 49152, the same step
			// used per tile at the grid overlay.
			if ((elapsed = animTick - focusSince) < 8) {
				int magicZ = -scaleBySine(elapsed * 256 / 8, 3 << 14);
				int x_ = interpolateLinear(tx, focusX, elapsed, 8);
				int y_ = magicZ + interpolateLinear(ty, focusY, elapsed, 8);
				int sx_ = fromFixed(x_) - viewX;
				int sy_ = fromFixed(y_) - viewY - 9;
				screen.setColor(0x000000);
				fillRect(screen, sx_ - 1, sy_ - 1, 3, 3);
			} else {
				int fx, fy;
				fx = focusX;
				fy = focusY;
				jumpCounter = mapWidth2 / 4;
				fallCounter = mapHeight / 4;
				addEffect((byte) 0, fx, fy, 0, timer.getElapsed());

				dirty2 = false;
				int sx, sy;
				sx = focusX;
				sy = focusY;
				int mode = 0;
				// mode is always 0 here, so the reaction radius is 3 * 49152.
				int distance = mode == 0 ? (3 * 49152) : (7 * 49152);
				byte owner_;

				int aux = 16;
				while (--aux >= 0) {
					owner_ = cellOwners[aux];
					// A cell reacts only when its state is -1, its owner is not activeSlot2, and
					// it lacks mark bit 8.
					if (cellStates[aux] == -1 && owner_ != activeSlot2 && !hasMarkBit(aux, 8)) {

						if (withinRadius(sx, sy, posX[aux], posY[aux], distance)) {
							if (channelVolume[owner_] == 3) {
								// For a type-3 owner, the first landing only sets state bit 16384.
								// A later landing moves the unit.
								if (!hasStateBit(owner_, 16384) && mode != 2) {
									setStateBit(owner_, 16384, true, false);
								} else {
									moveUnit(aux, sx, sy, true);
								}
							} else {
								moveUnit(aux, sx, sy, true);
							}
						}
					}
				}
				clearSelection();
			}
		}

		drawHud(viewX, viewY);

		drawEffects(screen, viewX, viewY, 0);
		flushDrawStack();

		// Each HUD part is repainted only while its flag is set, and the flag is cleared
		// afterward. markAllDirty raises all three at once.
		if (nameDirty) {
			screen.setColor(0x00000000);
			int fontWidth = max(11, 0);
			int fontHeight = max(13, 0);
			fillRect(screen, 10 - fontWidth / 2, 8 - fontHeight / 2, fontWidth, fontHeight);
			drawPacked(5348024558026766L, 0, 0);
			setDrawColor(0);
			flushDrawStack();
			drawHighlight(screenGraphics, 7, 10, 8);
			drawString(1, buttonText, 19, 7, 6);
			nameDirty = false;
		}

		if (levelLoaded) {
			drawPacked(13792286749032460L, 0, 0);
			setDrawColor(0);
			flushDrawStack();
			Graphics g_ = screenGraphics;
			screenGraphics.setColor(0x00000000);
			fillRect(screenGraphics, 51, 0, 40, 16);
			drawHighlight(g_, 53, 56, 8);
			drawString(1, errorText, 65, 7, 6);
			levelLoaded = false;
		}

		if (saveValid) {
			drawPacked(36873226246815758L, 0, 0);
			setDrawColor(0);
			flushDrawStack();
			drawChars(1, screenGraphics, commandChars, 0, 6, 173, 7, 10);
			saveValid = false;
		}

		if (flagE) {
			drawPacked(281548004655277L, 0, 0);
			int actionsPerformed = decodeIndex(buttonState);
			byte idx_ = itemOrder[actionsPerformed];
			drawText(1, "Mission: " + actionsPerformed + "(" + (buttonState - idx_) + ")  Level: " + buttonState, 33);
			flushDrawStack();
		}
	}

	/**
	 * flagE is not touched here, so the mission line follows its own flag.
	 */
	private static void markAllDirty() {
		saveValid = true;
		nameDirty = true;
		levelLoaded = true;
	}

	/**
	 * The extra sprite is drawn only when heightInTiles exceeds offsetY, and the repaint is
	 * requested either way.
	 */
	private static void startLevel(int widthInTiles, int heightInTiles, int offsetY) {
		renderFrame(heightInTiles, offsetY);

		if (heightInTiles > offsetY) {
			drawSprite(2252345287114806L, 23644675433299972L, 23644426325196804L, 0, 0, true, true, 1);
		}
		requestRepaint(true);
	}

	private static void renderFrame(int w, int h) {
		drawWorld();
		drawBarShort(w, h, true);
		drawMenuButtons();
	}

	private static void drawStatusBar(boolean onScreen, boolean allowInterpolation) {
		if (isReady()) {
			int panelY = drawHeader(true, onScreen, true);
			screenGraphics.setColor(0x242341);
			screenGraphics.fillRect(0, 204, 208, 16);

			int hudWidth = panelY;

			boolean battleScreen = screenId == 16;
			int hudValue = battleScreen ? getVariable() : hudDefault;
			int scale = battleScreen ? hudTarget : hudDefault;

			int maxHealth = 0 * scale;

			if (battleScreen && hudTarget != hudValue) {
				maxHealth = interpolateCurve(maxHealth, hudValue * 0, timer.getElapsed() - dragY, hudDelta);
				requestRepaint(true);
			}

			int healthBarHeight = clipHeight / 2 + 49;
			drawHighlight(screenGraphics, 3, hudWidth + maxHealth, healthBarHeight);
			requestRepaint(true);

			if (animOffset >= 32) {
				drawHighlight(screenGraphics, 2, screenWidth2 - 41 - 10, 37);

				if (demoMode) {
					drawPacked(2252070407176208L, 0, 0);
					drawText(1, getString(123), 3);
					flushDrawStack();
				}
			}

		}

		if (demoMode) {
			getFontHeight(1);
		}

		if (isReady()) {
			drawMenuButtons();
		}
	}

	/**
	 * These are application descriptor attributes. The feature is enabled only by the exact,
	 * case-sensitive value "TRUE". getAppProperty returns null for absent keys, so menuItemLabel
	 * and demoUrl may be null.
	 */
	private static void loadLinkProperties() {
		if ("TRUE".equals(midlet.getAppProperty("FreeContentLink-Enabled"))) {
			helpVisible = true;
		}
		// logBuffer is reused, so it must be emptied before the key is built.
		logBuffer.setLength(0);
		logBuffer.append("FreeContentLink-MenuItem-");
		logBuffer.append(appCode);
		menuItemLabel = midlet.getAppProperty(logBuffer.toString());
		// The URL is read only when the link is enabled. Otherwise demoUrl keeps its previous
		// value.
		if (helpVisible) {
			demoUrl = midlet.getAppProperty("FreeContentLink-Url-" + appCode);
		}
	}

}
