package unnamed;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class AppTHQswcw extends MIDlet implements Runnable, PlayerListener {

    private static GameScreen gameScreen;

	private static Object lock = new Object();

	private static byte[] dataBlock;

	private static int startTime;

	private static Graphics screenGraphics;

    private static int phase;

	private static int drawStackTop;

	private static int lastKey = -1;

	private static boolean musicOn = true;

	private static int currentLevel = -1;

	private static Object activePlayer;

	private static int nextId = 1;

	private static int effectLevel = 1;

	private static String[] stringTable = new String[146];

	private static String currentString;

	private static int[] chainFlags;

	private static byte[] levelData2;

	private static DataInputStream audioStream;

	private static int cursor2;

	private static boolean paused;

	private static boolean finished;

	private static long lastFrameTime;

	private static boolean dirty4;

	private static byte[][] imageData;

	private static int cameraY2;

	private static byte[][] glyphBitmaps;

    private static short[][] glyphRanges;

	private static byte[][] fontData;

	private static boolean fontLoaded;

	private static String languageCode;

	private static int overlayWidth;

	private static int hoveredMenuItem;

	private static long frameStartTime;

	private static long clearedFlagsA;

	private static long lastTime;

	private static long seed;

	private static long clearedFlagsB;

	private static long clearedFlagsC;

	private static int baseTime;

	private static int counter;

	private static int lastPressedCount;

	private static int[][] layoutCache;

	private static int[] enemyStates;

	private static int languageCount;

	private static String appCode;

	private static int languageIndex;

	private static final ScrollText[] animations;

	private static short[] keyCodes;

	private static int[] crcTable;

	private static int menuIndex2;

	private static int adlerLow;

	private static int adlerHigh;

	private static int currentSlot;

	private static int cursorSlot;

	private static Thread[] threads;

	private static boolean activeSlot2Flag;

	private static boolean secondaryFlag;

	private static int colorPhase;

	private static byte[][] tileData2;

	private static void rebuildName() {

		// Steps to the next of the three entries. Past the last it resets to -1 and clears the
		// name.
		if (++overlayWidth >= 3) {
			overlayWidth = -1;
			languageCode = null;
			requestRepaint(true);
			return;
		}
		// An entry is usable only if its first byte is 1 and both images load.
		if (fontData[overlayWidth][0] == 1
				&& getOutfitImage(readFontBase(fontData[overlayWidth]), 0) != null
				&& getOutfitImage(readFontTop(fontData[overlayWidth]), 0) != null) {
			short[] ranges = glyphRanges[fontData[overlayWidth][13]];
			StringBuffer buffer = new StringBuffer();
			// ranges[24] holds the range count; each range is a start and an inclusive end among
			// triples, so at most 8 fit before index 24.
			for (int index = 0; index < ranges[24]; index++) {
				for (int code = ranges[index * 3]; code <= ranges[(index * 3) + 1]; code++) {
					int glyph;
					// -1 and -2 both mean the character has no glyph and is left out.
					if ((glyph = getGlyphData(overlayWidth, (char) code)) != -1 && glyph != -2)
						buffer.append((char) code);
				}
			}
			languageCode = buffer.toString();
			return;
		}
		// Tries the next entry. Depth is bounded because the index reaches 3 within three calls.
		rebuildName();
	}

    private static final Stopwatch timer;

	private static int screenId;

	private static int cursorY;

	private static boolean demoMode;

	private static byte lastCode;

	private static byte gridWidth;

	private static byte entryCount;

	private static byte[] itemOrder;

	private static int activeSlot2;

	private static int activeAttackers;

	private static byte[] channelMask;

	private static byte[] channelVolume;

	private static byte[] chainLength;

	private static int[] channelTimer;

	static boolean cheatsEnabled;

	private static boolean dirty3;

	private static boolean flagB;

	private static boolean cheatOne;

	private static boolean cheatTwo;

	private static boolean flagE;

	private static boolean flagF;

	private static boolean autoPlay;

	private static boolean flagH;

	private static boolean flagI;

	static byte keyState;

	private static boolean flagJ;

	private static boolean active;

	private static byte difficulty;

	private static int boardMask;

	private static int[] bestScores;

	private static int bufferSize;

	private static int bestScore3;

	private static boolean buttonEnabled;

	private static int buttonState;

	private static int unlockMask;

	private static int menuIndex;

	private static int attempts;

	static final int readInputState() {
		return getDirection(false);
	}

	private static boolean isHeld(int key) {
		if (key >= 0) {
			if ((lastTime & (1L << key)) > 0L)
				return true;
		} else if ((seed & 1L << -key) > 0L)
			return true;
		return false;
	}

	private static boolean isKeyDown(int key) {

		if ((frameStartTime & (1L << key)) > 0L) {
			return true;
		}
		return false;
	}

	private static void clearHeld() {

		lastTime = 0L;
		seed = 0L;

	}

	static final int keyStamp(int key, int extra) {
		int now = timer.getElapsed();
		int base = baseTime;
		int count = counter;
		if (key == base)
			if (base < count || (now - base) < 800)
				return -base;
		return base;
	}

	static final void onKeyPressed(int key){

			// On these screens keys are dropped before any held-key state changes.
			if (screenId == 50 || screenId == 63 || screenId == 66
					|| screenId == 67 || screenId == 34 || screenId == 45
					|| screenId == 46
					|| (screenId == 40 && attempts < 100)) {
				return;
			}

		synchronized (lock) {

			// Records the tick of the press, so a release in the same tick can be told apart.
			lastPressedCount = colorPhase;

			if (key == 0)
                return;

			baseTime = timer.getElapsed();

			// Only codes from -63 to 63 fit the 64-bit masks. Negative codes use the negated bit
			// in the second mask.
			if (key >= 0 && key <= 63) {
				lastTime |= (1L << key);
				clearedFlagsB &= ~(1L << key);
			} else if (key < 0 && key >= -63) {
				seed |= 1L << -key;
				clearedFlagsC &= ~(1L << -key);
			}
			int code = key;
			boolean handled;
			// While loading, every key is consumed; only -6 resumes.
			if (isLoading()) {
				if (code == -6)
					resumeFromPause(false);
				handled = true;
			} else {
				handled = code == -6 ? dispatchQueuedKey(0) || dispatchQueuedKey(5)
						: code == -7 ? dispatchQueuedKey(1) || dispatchQueuedKey(3)
								: code == 0 ? dispatchQueuedKey(3)
										: false;
			}
			if (handled)
                return;

			int action;
			// toGameAction gives 8 only for code 0. Folding it to 0 leaves action 8 for keys that
			// isCompleteCode accepts.
			if ((action = toGameAction(key)) == 8)
                action = 0;
			if (isCompleteCode(key))
                action = 8;

			if (action != 0) {
				frameStartTime |= 1L << action;
				clearedFlagsA &= ~(1L << action);
			}
			int keyCopy = key;

			// KEY_STAR clears the typed code, and each digit key shifts in one 4-bit nibble, so
			// typing 878 gives 0x878 = 2168. KEY_POUND submits the code. After a submit the value
			// is -1, so digits typed without a leading star keep it negative and match no code.
			if (key == 42) {
				hoveredMenuItem = 0;
			} else if (keyCopy == 35) {
				int menuCode = hoveredMenuItem;
                if(cheatsEnabled) {
                    menuCode = 9831;
                }
				if (cheatsEnabled) {
					boolean handledMenu = true;

					int screen = screenId;
					switch (menuCode) {
					case 16998:
					case 8802:
					case 30761:
						break;
					case 9830:
						keyState = 4;
						break;
					case 9831:
						if (screen == 40)
							triggerCheat();
						break;
					case 26166:
						autoPlay = false;
						break;
					case 14118:
						flagJ = !flagJ;
						break;
					case 13155:
						flagH = false;
						flagI = false;
						break;
					case 18022:
						flagH = true;
						break;
					case 13158:
						flagH = true;
						flagI = true;
						break;
					case 29219:
						if (screen == 40) {
                            while (!flagH && chainLength[activeSlot2] > 1)
                                removeNode(channelTimer[activeSlot2]);
						}
						break;
					case 13410:
						if (!demoMode && screen == 40) {
							unlockMask = -268435457;
							menuIndex = (buttonState = 14 == entryCount - 1 ? gridWidth - 1
									: itemOrder[15] - 1) - 1;
							cursorY = 70;
						}
						break;
					case 29300:
						keyState = -1;
						break;
					case 29494:
						autoPlay = true;
						break;
					case 34662:
						keyState = 0;
						break;
					case 26232:
						flagH = false;
						break;
					case 29538:
						if (screen == 40) {
                            releaseChain(activeSlot2);
						}
						break;
					case 29539:
						if (screen == 40) {
                            for (int i = 16; --i >= 0;)
                                if (channelMask[i] == 2) {
                                    releaseChain(i);
                                    break;
                                }
						}
						break;
					case 29542:
						for (int i = 15; i >= 0; i--)
                            if (channelMask[i] != -128
                                    && channelVolume[i] != 0) {
                                if (channelMask[i] == 1)
                                    clearNode(i);
                                else
                                    while (chainLength[i] > 0)
                                        removeNode(channelTimer[i]);
                            }
						activeAttackers = 0;
						break;
					case 29495:
						if (screen == 40) {
                            loadLevel(buttonState);
							markDirty(true);
						}
						break;
					case 26679:
						if (screen == 40)
                            resetRound(1);
						break;
					case 25463:
						if (screen == 40) {
							active = false;
							cursorY = 74;
						}
						break;
					case 29560:
						if (screen == 40)
							cursorY = 70;
						break;
					case 30342:
						flagE = !flagE;
						break;
					case 34404:
						if (!demoMode)
							unlockMask = -268435457;
						break;
					case 30502:
						flagF = !flagF;
						break;
					case 18230:
						if (screen == 40) {
                            setLevelIndex(3);
                            setLevelIndex(1);
						}
						break;
					default:
						boolean handledSub;
						switch (menuCode) {
						case 4369:
							flagB = !flagB;
							loadLevel(buttonState);
							markDirty(true);
							handledSub = true;
							break;
						case 8738:
							cheatOne = !cheatOne;
							handledSub = true;
							break;
						case 13107:
							loadLevel(buttonState);
							markDirty(true);
							handledSub = true;
							break;
						case 17476:
							cheatTwo = !cheatTwo;
							handledSub = true;
							break;
						default:
							handledSub = false;
							break;
						}
						handledMenu = handledSub;
						break;

					}
					// Codes of the form 0x77Dxx pick a level by its two decimal digits
					if (!demoMode && menuCode >= 489217 && menuCode <= 489237
							&& screen == 40) {
						int digit;
						byte index = (byte) ((((digit = menuCode & 0xff) / 16) * 10)
								+ (digit % 16) - 1);
						buttonState = itemOrder[index];
						cursorY = 70;
						handledMenu = true;
					}

					dirty3 |= handledMenu;
				}
				// These codes are checked whether or not cheats are enabled.
				if (hoveredMenuItem == 2168) {
					if (dataBlock == null)
						dataBlock = new byte[2048];
					else
						dataBlock = null;
					startTime = timer.getElapsed();
                    requestRepaint(true);
                } else if (hoveredMenuItem == 1927 && appCode != null) {
					checkStrings();
				} else if (hoveredMenuItem == 872) {
					rebuildName();
				} else if (hoveredMenuItem == 25448) {
					fontLoaded = !fontLoaded;
				}
				hoveredMenuItem = -1;
			} else if (keyCopy >= Canvas.KEY_NUM0
					&& keyCopy <= Canvas.KEY_NUM9)
                hoveredMenuItem = (hoveredMenuItem <<= 4)
                        | (keyCopy - Canvas.KEY_NUM0);

			if (fireNextAction())
                return;
			if (action != 0) {
				if ((action == 8 && tryDispatchKey(5)) || (action == 0 && tryDispatchKey(4)) || performAction(-action)) {
					return;
                }
			}
		}

	}

	static final void onKeyReleased(int key) {

		synchronized (lock) {
			if (key == 0)
                return;
			counter = timer.getElapsed();
			// If the release comes in the same tick as the press, the held bit stays set and the
			// release is only noted in the cleared masks, so the press is still seen.
			if (colorPhase > lastPressedCount) {
				if (key >= 0 && key <= 63)
                    lastTime &= ~(1L << key);
				else if (key < 0 && key >= -63)
                    seed &= ~(1L << -key);
			} else {
				if (key >= 0 && key <= 63)
					clearedFlagsB |= 1L << key;
				else if (key < 0 && key >= -63)
                    clearedFlagsC |= 1L << -key;
			}
			int action;
			if ((action = toGameAction(key)) == 8)
                action = 0;
			if (isCompleteCode(key))
                action = 8;
			if (action != 0)
                if (colorPhase > lastPressedCount)
                    frameStartTime &= ~(1L << action);
                else
                    clearedFlagsA |= 1L << action;
		}
	}

	private static int toGameAction(int code) {
		if (code == 0) return 8;
		if (code == -7 || code == -11) return 0;

        if (code == -6) return 0;

        return ((Canvas) gameScreen).getGameAction(code);

	}

	/**
	 * Every store name gets the "swcw" prefix, so "gd" opens "swcwgd".
	 */
	private static void loadGameData(String name) {
		String fullName = new StringBuffer().append("swcw").append(name)
				.toString();
		try {
			RecordStore store;
			// With createIfNecessary false, a missing store throws, and the catch below loads the
			// defaults.
			if ((store = RecordStore.openRecordStore(fullName, false)) == null)
				dispatchCode(name);
			else {
				if (store.getNumRecords() == 0)
					dispatchCode(name);
				else {
					RecordEnumeration enumeration;
					if ((enumeration = store
							.enumerateRecords(null, null, false))
							.hasNextElement()) {
						byte[] record;
						// Only the first record is read. levelData2 must be at least as long as
						// the record, or the copy throws and the defaults are used.
						System.arraycopy(record = enumeration.nextRecord(), 0,
								levelData2, 0, record.length);
					}
					byte[] buf = levelData2;
					String key = name;
					if (key.equals("la")) {
						int p = 0;
						languageIndex = buf[p++];
					} else if (key.equals("gd")) {
						int p = 0;
						byte flag = buf[p++];
						boolean musicFlag;
						if ((musicFlag = flag != 0) != musicOn) {
							if (musicFlag && currentVolume() == 0)
								nextId = 1;
							musicOn = musicFlag;
							updateSoundPlayback();
						}
						byte volume = flag;
						if (nextId != volume)
							nextId = volume;
						lastCode = (byte) currentVolume();
						// The "gd" record holds the volume byte, then the slot byte, the same
						// order saveGameData writes.
						difficulty = (byte) (currentSlot = buf[p++]);
					} else if (key.equals("swcwgf")) {
						int p = 0;
						dirty3 = buf[p++] == 1;
						buttonEnabled = buf[p++] == 1;
						buttonState = buf[p++];
						unlockMask = readInt(buf, p);
						p += 4;
						int entries = entryCount;
						// Scores are read from the highest index down, matching the order they are
						// saved.
						while (--entries >= 0) {
							bestScores[entries] = readInt(buf, p);
							p += 4;
						}
						int score3 = readInt(buf, p);
						p += 4;
						formatScore(score3);
						bestScore3 = score3;
					}
					store.closeRecordStore();
				}
			}
		} catch (Exception e) {

			dispatchCode(name);
		}
	}

	private static void saveGameData(String name) {
		String fullName = new StringBuffer().append("swcw").append(name)
				.toString();
		try {
			int p = 0;
			int length = 0;
			byte[] buf = levelData2;
			String key = name;
			if (key.equals("la")) {
				length = p + 1;
				buf[p] = (byte) languageIndex;
			} else if (key.equals("gd")) {
				int a1 = writeByte(buf, p, (byte) currentVolume());
				lastCode = (byte) currentVolume();
				int a2 = writeByte(buf, a1, (byte) currentSlot);
				length = a2;
				difficulty = (byte) currentSlot;
			} else if (key.equals("swcwgf")) {
				int b1 = writeByte(buf, p, (byte) (dirty3 ? 1 : 0));
				b1 = writeByte(buf, b1, (byte) (buttonEnabled ? 1 : 0));
				b1 = writeByte(buf, b1, buttonState);
				b1 = writeInt(buf, b1, unlockMask);
				// The "swcwgf" record is 3 bytes, 4 for the mask, 4 per entry and a final 4; 16
				// entries make 75 bytes.
				int entries = entryCount;
				while (--entries >= 0)
                    b1 = writeInt(buf, b1, bestScores[entries]);

                length = writeInt(buf, b1, boardMask);
			}
			RecordStore store;
			// A single record is kept: the first existing one is overwritten, otherwise one is
			// added.
			if ((store = RecordStore.openRecordStore(fullName, true))
					.getNumRecords() == 0) {
				store.addRecord(levelData2, 0, length);
			} else {
				RecordEnumeration enumeration;
				if ((enumeration = store.enumerateRecords(null, null, false))
						.hasNextElement())
					store.setRecord(enumeration.nextRecordId(), levelData2, 0,
							length);
				else
					store.addRecord(levelData2, 0, length);
			}
			store.closeRecordStore();
		} catch (Exception e) {

			reportException("storeGameData", e);
		}
	}

	private static int readInt(byte[] bs, int offset) {
		// Big-endian, the reverse of writeInt. The sign extension of the first byte is shifted
		// out, so only the masking of the other three matters.
		return bs[offset] << 24 | (bs[offset + 1] & 0xff) << 16
				| (bs[offset + 2] & 0xff) << 8 | bs[offset + 3] & 0xff;
	}

	private static short readShort2(byte[] bs, int offset) {
		return (short) (bs[offset] << 8 | bs[offset + 1] & 0xff);
	}

	private static int writeByte(byte[] bs, int offset, int value) {
		bs[offset++] = (byte) value;
		return offset;
	}

	/**
	 * Big-endian; returns the offset just past the written bytes so calls can be chained.
	 */
	private static int writeInt(byte[] bs, int offset, int value) {
		bs[offset++] = (byte) (value >> 24);
		bs[offset++] = (byte) (value >> 16);
		bs[offset++] = (byte) (value >> 8);
		bs[offset++] = (byte) value;
		return offset;
	}

	/**
	 * Returns the value in a previously loaded table.
	 *
	 * @param table
	 *            loaded table index
	 * @param row
	 *            record index inside the loaded table
	 * @param col
	 *            field index inside the record
	 */
	private static int lookupTable(int table, int row, int col) {
		assertTrueWithMessage(
				layoutCache[table] != null,
				"Referenced database table was not loaded in the memory. Check resource group definitions.");
		// Records are stored flat, with enemyStates[table] fields each; with 5 fields, row 2 and
		// col 3 read element 13.
		return layoutCache[table][enemyStates[table] * row + col];
	}

	/**
	 * Transforms its arguments into fixed point mathematics and divides
	 * them.
	 *
	 * @param a
	 *            dividend
	 * @param b
	 *            divisor
	 * @return quotient in fixed point format
	 */
	private static int fixedDivide(int a, int b) {
		// The shift is done in long so a keeps its high bits; fixedDivide(3, 2) gives 6144. A zero
		// divisor throws ArithmeticException.
		return (int) (((long) a << 12) / b);
	}

	/**
	 * Evaluates a cubic polynomial of a fixed point argument with 12
	 * fractional bits.
	 */
	private static int fixedSin(int a) {
		// a * 327664 overflows an int once |a| exceeds 6553, so inputs must stay within that
		// range.
		return -((65519 * (a * (a * a >> 12) >> 12) >> 12) - (a * 327664 >> 12)) >> 12;
	}

	/**
	 * Checks whether point (x, y) lies inside or on the circle centered at
	 * (cx, cy) with radius r.
	 *
	 * @param x
	 *            x coordinate of the point that will be checked
	 * @param y
	 *            y coordinate of the point that will be checked
	 * @param cx
	 *            x coordinate of the center of the circle
	 * @param cy
	 *            y coordinate of the center of the circle
	 * @param r
	 *            the radius of the circle
	 * @return <i>true</i> if point (x, y) is inside the circle, <i>false</i>
	 *         otherwise.
	 */
	private static boolean withinRadius(int x, int y, int cx, int cy, int r) {
		// The squares are computed in long so large offsets or radii do not overflow.
		long dx = (x - cx);
		long dy = (y - cy);
		long radius = r;
		if (dx * dx + dy * dy <= radius * radius)
			return true;
		return false;
	}

	/**
	 * Returns null after reporting any failure, so callers must check for it.
	 */
	private static Image loadImage(String path) {
		try {
			Image image = Image.createImage(path);

            System.gc();

			return image;
		} catch (Exception e) {
			reportException("loadImage", e);
		}
		return null;
	}

	/**
	 * Encodes palette-indexed pixels as an uncompressed PNG image.
	 *
	 * @param out
	 *            buffer receiving the PNG data
	 * @param raw
	 *            one palette index per pixel
	 * @param width
	 *            image width
	 * @param height
	 *            image height
	 * @param extra
	 *            palette data for the PLTE chunk
	 * @param mode
	 *            transform; modes 1 and 3 swap width and height
	 * @return number of bytes written
	 */
	private static final int encodePng(byte[] out, byte[] raw, int width, int height, byte[] extra, int mode) {
		// out must hold 93 + extra.length + cdatSize bytes; a 16x16 image with a 48-byte palette
		// needs 93 + 48 + 272 = 413.
		int p = 0;
		boolean swapped = (mode & 3) == 1 || (mode & 3) == 3;
		int stride = swapped ? height : width;
		int rows = swapped ? width : height;
		int chunkStart = 0;
		// Writes the fixed PNG signature. Each chunk after it is length, type, data, then a CRC
		// over type and data only, which is why chunkStart is taken after the length.
		p = writeInt(out, p, -1991225785);
		p = writeInt(out, p, 218765834);
		p = writeInt(out, p, 13);
		chunkStart = p;
		p = writeInt(out, p, 1229472850);
		p = writeInt(out, p, stride);
		p = writeInt(out, p, rows);
		// Bit depth 8, colour type 3 (palette), standard compression and filter; the byte after it
		// selects no interlace.
		p = writeInt(out, p, 134414336);
		out[p++] = 0;
		p = writeInt(out, p, (int) crc32(out, chunkStart, p - chunkStart));
		p = writeInt(out, p, extra.length);
		chunkStart = p;
		p = writeInt(out, p, 1347179589);
		for (int k1 = 0; k1 < extra.length; k1++)
			out[p++] = extra[k1];
		p = writeInt(out, p, (int) crc32(out, chunkStart, p - chunkStart));
		// A one-byte tRNS chunk holding 0 makes palette entry 0 fully transparent; the other
		// entries stay opaque.
		p = writeInt(out, p, 1);
		chunkStart = p;
		p = writeInt(out, p, 1951551059);
		out[p++] = 0;
		p = writeInt(out, p, (int) crc32(out, chunkStart, p - chunkStart));
		// Each row is prefixed with a filter byte and stored in a single uncompressed zlib block
		int cdatSize = (rows * stride) + rows;
		// The extra 11 bytes are 2 for the zlib header, 5 for the stored-block header and 4 for
		// the Adler-32 trailer. A 16x16 image gives cdatSize 272 and a chunk length of 283.
		p = writeInt(out, p, cdatSize + 11);
		chunkStart = p;
		p = writeInt(out, p, 1229209940);
		out[p++] = 120;
		out[p++] = -38;
		// A single final stored block. Its 16-bit length and that length's complement follow
		// little-endian, so cdatSize must stay at or below 65535.
		out[p++] = (byte) 1;
		out[p++] = (byte) cdatSize;
		out[p++] = (byte) (cdatSize >>> 8);
		out[p++] = (byte) (~cdatSize);
		out[p++] = (byte) ((cdatSize >>> 8) ^ 255);
		int dataStart = p;
		for (int y = 0; y < rows; y++) {
			out[p++] = (byte) 0;
			// Rows are copied unchanged, so when mode is 1 or 3, raw must already hold stride
			// bytes per row in the swapped layout. The 0 written before each row means no
			// filtering.
			System.arraycopy(raw, y * stride, out, p, stride);
			p += stride;
		}
		int dataLength = p - dataStart;
		int whereStartToAdler32 = dataStart;
		byte[] ref = out;
		// Adler-32 checksum of the stored data
		menuIndex2 = 1;
		adlerLow = 1 & 0xffff;
		// Adler-32 starts from 1, so the low sum starts at 1 and the high sum at 0.
		adlerHigh = menuIndex2 >>> 16;
		while (dataLength > 0) {
			// 5552 is the longest run whose sums cannot overflow an int before the modulo, so the
			// remainder is taken once per run rather than per byte.
			int temp = (dataLength < 5552) ? dataLength : 5552;
			dataLength -= temp;
			while (--temp >= 0) {
				adlerLow += ref[whereStartToAdler32++] & 0xff;
				adlerHigh += adlerLow;
			}
			adlerLow %= 65521;
			adlerHigh %= 65521;
		}
		p = writeInt(out, p, adlerHigh << 16 | adlerLow);
		p = writeInt(out, p, (int) crc32(out, chunkStart, p - chunkStart));
		p = writeInt(out, p, 0);
		chunkStart = p;
		p = writeInt(out, p, 1229278788);
		p = writeInt(out, p, (int) crc32(out, chunkStart, p - chunkStart));
		return p;
	}

	private static void drawMenu() {
		Graphics g = screenGraphics;
		setClip(g, 0, 0, 208, 208);
		g.setColor(16777215);
		fillRect(g, 0, 0, 208, 208);
		Font f = Font.getFont((0), (0), (0));
		int h = f.getHeight() + 2;
		int a = 208 - h;
		// Shrinks rows so all labels fit above the bottom bar. A 14-pixel font gives h 16 and a of
		// 192; with 20 languages h becomes 9. The zero check avoids dividing by zero.
		h = min(h, a / (languageCount == 0 ? 1 : languageCount));
		g.setFont(f);
		// Centres the list in the space above the bar; with 20 rows of 9 it starts at y 6.
		int y = (a >> 1) - ((languageCount * h) >> 1);
		for (int i = 0; i < languageCount; i++) {
			String label = getLanguageLabel(i);
			// The selected row is drawn inverted: white text on a filled bar.
			if (languageIndex == i) {
				g.setColor(4473924);
				fillRect(g, 0, y, 208, h);
				g.setColor(16777215);
			} else {
				g.setColor(4473924);
			}
			// Anchor TOP | HCENTER.
			g.drawString(label, 104, y + 1, 17);
			y += h;
		}

		if (!isLoading()) {
			g.setColor(4473924);
			String text = getText(1);
			// Anchors BOTTOM | LEFT and BOTTOM | RIGHT place the two labels in the lower corners.
			g.drawString(getText(2), 2, 206, 36);
			g.drawString(text, 206, 206, 40);
		}
	}

}
