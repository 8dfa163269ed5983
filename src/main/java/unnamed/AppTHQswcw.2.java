package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet keeps all of its state in static fields and also receives player events for the
 * sounds it creates.
 */
public class AppTHQswcw extends MIDlet implements Runnable, PlayerListener {

	private static Display display;
	private static AppTHQswcw midlet;

	private static Object lock = new Object();
	private static byte[] dataBlock;
	private static int tickCount;
	private static int phase;
	private static int flashTimer;

	private static int[] soundOffsets = new int[20];
	private static Object[] cachedObjects = new Object[20];
	private static int[] scratchInts = new int[20];
	private static int lastKey = -1;
	private static final byte[] soundFlags = new byte[20];
	private static int currentLevel = -1;
	private static boolean loadDone;

	private static int nextId = 1;
	private static int effectLevel = 1;

	private static String[] stringTable = new String[145+1];
	private static final int[] keyTable = new int[145+1];
	private static String currentString;
	private static int[] keyHistory = new int[256*2+1];
	private static int[] chainFlags;
	private static byte[] levelData2;

	private static DataInputStream audioStream;
	private static int cursor2;
	private static int imageIndex;
	private static int hintCount;
	private static byte[][] imageData;
	private static byte[] auxBuffer;
	private static byte[][] fontData;
	private static int hoveredMenuItem;
	private static String appCode;
	private static int menuIndex2;
	private static int bufferSize;
	
	private static void buildSoundOffsets() {
		for (int i = 0; i < scratchInts.length; ++i) {
			// -2 marks an entry with no sound; present entries get their condition byte, where -1
			// means the entry has its own data.
			scratchInts[i] = -2;
		}
        Object new_lastKey = null;
		try {
			final Class<?> clazz = midlet.getClass();
			InputStream idxIs;
			if ((idxIs = clazz.getResourceAsStream("/audio")) == null) {
				return;
			}
			final DataInputStream idx;
			idx = new DataInputStream(idxIs);
			idx.skipBytes(3);
			final int count = idx.readUnsignedByte();
			int pos = 3+1;
			for (int i = 0; i < count; ++i) {
				++pos;
				if (idx.readBoolean()) {
					final boolean hasCondition = idx.readBoolean();
					final int loop = idx.readUnsignedByte();
					soundFlags[i] = (byte) (loop | (hasCondition ? 0x02 : 0x00));
					final byte condition = idx.readByte();
					pos += 3;
					// The offset points at the length field. Entries whose condition is not -1
					// have no data of their own and share cachedObjects of the earlier entry named
					// by condition, as it stands at this point.
					soundOffsets[i] = pos;
					if (condition == -1) {
						final int length = idx.readUnsignedShort();
						idx.skipBytes(length);
						pos += length+2;
					}
					else {
						cachedObjects[i] = cachedObjects[condition];
					}
					scratchInts[i] = condition;
				}
			}
			idx.close();
		}
		catch (Exception e) {
			reportException("_buildSoundOffsets", e);
		}
		// A missing /audio resource returns before this, but a read failure still marks loading as
		// done.
		loadDone = true;
	}
	private static Object loadSound(final DataInputStream idx, final int length) {
		try {
			final byte[] b = new byte[length];
			readFully(idx, b, 0, length);
			return b;
		}
		catch (Exception e) {
			reportException("_loadSound", e);
		}
		return null;
	}
	private Object startPlayer(final int key) {
		Player snd;
		if ((snd = initializePlayer(key)) != null) {
			try {
				snd.start();
			}
			catch (Exception e) {
				reportException("_startPlayer", e);
			}
		}
		// The player is returned even if start threw.
		return snd;
	}
	public final void playerUpdate(final Player player, final String event, final Object data) {
		if ("deviceAvailable".equals(event)) {
			updateSoundPlayback();
		}
		else if ("deviceUnavailable".equals(event)) {
			try {
				// Waits 2 seconds before retrying, which blocks the thread that delivers this
				// event.
				Thread.sleep(2000);
			}
			catch (Exception e) {
			}
			updateSoundPlayback();
		}
	}
	private final Player initializePlayer(final int key) {
		Player snd = null;
		try {
			final byte[] mem = (byte[]) cachedObjects[key];
			final ByteArrayInputStream stream;
			final Player p = Manager.createPlayer(stream = new ByteArrayInputStream(mem), "audio/midi");
			snd = p;
			final boolean loop = isSoundFlagTwo(key);
			// In MMAPI a loop count of -1 repeats the sound until it is stopped.
			p.setLoopCount(loop ? -1 : 1);
			try {
				p.realize();
			}
			catch (Exception e) {
				reportException("_initializePlayer:2", e);
			}
			stream.close();
		}
		catch (Exception e) {
			reportException("_initializePlayer:1", e);
		}
		// Returns the player even when realize failed, and null when the player could not be
		// created.
		return snd;
	}
	private static String getString(final int id) {
		// Only negative ids are mapped to null and there is no upper bound check.
		if (id < 0) {
			return null;
		}
		return stringTable[id];
	}
	private static String getIndexedText(final int id) {
		// ids from 63 on are produced at run time, the others come from the string table
		if (id >= 63) {
			// For example, id 63 maps to dynamic text 1 and id 0 maps to stringTable[37].
			return getDynamicText(id + 1 - 63);
		}
		return stringTable[id + 37];
	}
	private static void initStringSupport() {
		try {
			final Class<?> clazz = midlet.getClass();
			final DataInputStream strings;
			strings = new DataInputStream(clazz.getResourceAsStream("/swcw"+appCode));
			strings.readUnsignedByte();
			strings.readUnsignedByte();
			strings.readUnsignedByte();
			final int count = strings.readUnsignedShort();
			int pos = 5;
			for (int i = 0; i < count; ++i) {
				final int imd = strings.readUnsignedShort();
				pos += 2;
				// Records the offset of the length field, after the 5-byte header and the 2-byte
				// id, so the first entry gets 7. A real offset is never 0, which is why 0 marks an
				// id with no string.
				keyTable[imd] = pos;
				final int length = strings.readUnsignedShort();
				strings.skipBytes(length);
				pos += length+2;
			}
			strings.close();
		}
		catch (Exception e) {
			reportException("_initStringSupport", e);
		}
	}
	private static int countUnloadedStrings() {
		int count = 0;
		for (int i = 0; i < stringTable.length; ++i) {
			if ((lookupTable(5, i, 0) & cursor2) != 0) {
				// Counts selected strings that exist in the resource but are not loaded yet, and
				// frees those outside the selection.
				if (stringTable[i] == null && keyTable[i] != 0) {
					++count;
				}
			}
			else {
				stringTable[i] = null;
			}
		}
		return count;
	}
	private static void openStringStream() {
		if (audioStream == null) {
			audioStream = new DataInputStream(midlet.getClass().getResourceAsStream("/swcw"+appCode));
			hintCount = 0;
			imageIndex = -1;
			advanceStringIndex();
		}
	}
	/**
	 * Loads at most one missing string per call and returns true only once every selected index
	 * has been passed and the stream is closed.
	 */
	private static boolean loadNextString() {
		boolean done = false;
		while (imageIndex < stringTable.length && !done) {
			try {
				// hintCount is the current stream position and keyTable holds absolute offsets, so
				// the difference skips straight to this entry's length field.
				audioStream.skipBytes(keyTable[imageIndex] - hintCount);
				int length;
				length = audioStream.readUnsignedShort();
				if (stringTable[imageIndex] == null) {
					stringTable[imageIndex] = audioStream.readUTF();
					++chainFlags[1];
					done = true;
				}
				else {
					audioStream.skipBytes(length);
				}
				// Each entry is a 2-byte length plus that many bytes, so this is the offset just
				// past the entry, e.g. 7 + 2 + 10 = 19.
				hintCount = keyTable[imageIndex]+2 + length;
				advanceStringIndex();
			}
			catch (Exception e) {
				reportException("_loadNextString", e);
			}
		}
		if (imageIndex == stringTable.length) {
			try {
				audioStream.close();
			}
			catch (Exception e) {
				reportException("_loadNextString", e);
			}
			audioStream = null;
			return true;
		}
		return false;
	}
	private static void checkStrings() {
		// A second call only clears the report shown by the first and repaints.
		if (currentString != null) {
			currentString = null;
			requestRepaint(true);
			return;
		}
		else {
			// With cursor2 at -1 every selected bit matches, so all strings are loaded for the
			// check; the saved selection is restored afterwards, and countUnloadedStrings then
			// drops the strings outside it.
			final int oldLoaded = cursor2;
			cursor2 = -1;
			countUnloadedStrings();
			openStringStream();
			while (!loadNextString()) {
			}
			final StringBuffer results = new StringBuffer();
			final StringBuffer badLines = new StringBuffer();
			try {
				final Class<?> clazz = midlet.getClass();
				final DataInputStream checks;
				checks = new DataInputStream(clazz.getResourceAsStream("/$check"));
				// Each record is a short id, with -1 ending the file, then a line count, and per
				// line a linker byte, a limits id, a font byte, and one more byte when linker is
				// not 0.
				for (;;) {
					final int i = checks.readShort();
					if (i == -1) {
						break;
					}
					final byte lineCount = checks.readByte();
					badLines.setLength(0);
					for (int line = 0; line < lineCount; ++line) {
						final byte linker = checks.readByte();
						final int limitsId = checks.readUnsignedByte();
						final byte headerFont = checks.readByte();
						final byte bodyFont = headerFont;
						if (linker != 0) {
							checks.readByte();
						}
						final String str = getString(i);
						if (str != null) {
							final boolean isMenu = linker == 2;
							final boolean multiLine = linker != 0;
							final long limits;
							switch (limitsId) {
								case  0: limits = -8576302896L; break;
								case  1: limits = -8576302896L; break;
								case  2: limits = -8576302896L; break;
								case  3: limits = -8576302896L; break;
								case  4: limits = -8576302896L; break;
								case  5: limits = 13631692L; break;
								case  6: limits = -8576302896L; break;
								case  7: limits = 23644426325196804L; break;
								case  8: limits = 90207944870L; break;
								case  9: limits = 98797879313L; break;
								case 10: limits = 23644675433299972L; break;
								case 11: limits = 90207944803L; break;
								case 12: limits = 6755399449444556L; break;
								case 13: limits = 13792286749032460L; break;
								case 14: limits = 5348024558026766L; break;
								case 15: limits = 2252607280185360L; break;
								case 16: limits = 717273169936L; break;
								case 17: limits = 17451470035288072L; break;
								case 18: limits = 803172515857L; break;
								case 19: limits = 1125904202661903L; break;
								case 20: limits = 519704674370L; break;
								case 21: limits = 13631504L; break;
								case 22: limits = 23644087022780420L; break;
								case 23: limits = 23644641073561604L; break;
								case 24: limits = 14355240992768010L; break;
								case 25: limits = 2252345287114806L; break;
								case 26: limits = 13631510L; break;
								case 27: limits = -8576302896L; break;
								case 28: limits = -8576302896L; break;
								case 29: limits = -8576302896L; break;
								case 30: limits = 36873226246815758L; break;
								case 31: limits = 23925467514929250L; break;
								case 32: limits = 2252607272779792L; break;
								case 33: limits = 197582127243L; break;
								case 34: limits = 2251799824236556L; break;
								case 35: limits = 7037093471453303L; break;
								case 36: limits = 2815071899877392L; break;
								case 37: limits = 23643928113840183L; break;
								case 38: limits = 2252070407176208L; break;
								case 39: limits = -8576302896L; break;
								// An unknown limits id gives 0xFFFF for both the width and the
								// height limit.
								default: limits = -1L; break;
							}
							// low 16 bits hold the height limit, the next 16 bits the width limit
							final int heightMax = (int) limits & 0xFFFF;
							final int widthMax = (int) (limits >> 16) & 0xFFFF;
							int err;
							if (fontData[headerFont][0] == 1 && hasMissingGlyph(str, headerFont)) {
								err = 2;
							}
							else if (fontData[bodyFont][0] == 1 && hasMissingGlyph(str, bodyFont)) {
								err = 2;
							}
							else if (multiLine) {
								int result;
								if (!isMenu && layoutLine(widthMax, heightMax, str, headerFont, bodyFont) > heightMax) {
									err = 5;
								}
								else if ((result = layoutMarker(str, widthMax, headerFont, bodyFont, isMenu)) != 0) {
									err = result;
								}
								else if (getFontHeight(str.indexOf("{h}") >= 0 ? headerFont : bodyFont) > heightMax && heightMax > 0) {
									err = 5;
								}
								else {
									err = 0;
								}
							}
							else if (getTextWidth(bodyFont, str) > widthMax && widthMax > 0) {
								err = 4;
							}
							else if (getFontHeight(bodyFont) > heightMax && heightMax > 0) {
								err = 5;
							}
							else {
								err = 0;
							}
							if (err != 0) {
								if (badLines.length() != 0) {
									badLines.append(",");
								}
								badLines.append(line);
								badLines.append(":");
								badLines.append(err);
							}
						}
					}
					if (badLines.length() != 0) {
						if (results.length() != 0) {
							results.append("; ");
						}
						results.append(i);
						results.append("=");
						results.append(badLines);
					}
				}
				checks.close();
				System.gc();
				try {
					Thread.sleep(50);
				}
				catch (Exception e) {
				}
			}
			catch (Exception e) {
				reportException("_checkStrings", e);
			}
			cursor2 = oldLoaded;
			countUnloadedStrings();
			openStringStream();
			while (!loadNextString()) {
			}
			// The report reads like "12=0:4,2:5; 40=1:3", and an empty string means no line
			// failed.
			currentString = results.toString();
		}
	}
	private static void drawStatusText(final Graphics g, final int windowWidth, final int windowHeight) {
		if (currentString != null) {
			if (currentString.length() > 0) {
				final int colorBG = 0x00FF0000;
				g.setColor(colorBG);
				fillRect(g, 0, 0, windowWidth, windowHeight);
				final int colorFG = 0x00FFFFFF;
				g.setColor(colorFG);
				final int length = currentString.length();
				final Font font = g.getFont();
				int s = 0;
				int y = 0;
				final int lineHeight = font.getHeight();
				while (s < length) {
					// number of characters that fit on this line, wrapping at spaces
					int count = length - s;
					int end;
					if ((end = currentString.indexOf(' ', s)) >= 0) {
						while (font.substringWidth(currentString, s, end - s) < windowWidth && end < length) {
							count = end - s + 1;
							if ((end = currentString.indexOf(' ', end + 1)) < 0) {
								end = length;
								if (font.substringWidth(currentString, s, end - s) < windowWidth) {
									count = length - s;
									break;
								}
							}
						}
					}
					g.drawSubstring(currentString, s, count, 0, y*lineHeight, 0);
					s += count;
					++y;
				}
			}
			else {
				final int colorBG = 0x0000FF00;
				g.setColor(colorBG);
				fillRect(g, 0, 0, windowWidth, windowHeight>>1);
			}
		}
	}
	private static void advanceStringIndex() {
		++imageIndex;
		// Skips indices outside the cursor2 selection and ids that have no entry in the resource.
		while (imageIndex < stringTable.length && ((lookupTable(5, imageIndex, 0) & cursor2) == 0 || keyTable[imageIndex] == 0)) {
			++imageIndex;
		}
	}
	private static final int layoutMarker(final String str, final int width, final int headerFont, final int bodyFont, final boolean isMenu) {
		final int length = str.length();
		int pos = 0;
		int font = -1;
		int lines = 0;
		int count;
		while (pos < length && (count = measureLineLength(font = resolveFont(font, str, pos, headerFont, bodyFont), width, str, pos)) != 0) {
			++lines;
			if ((pos += count) >= length) {
				break;
			}
			// a line may only end at a space, a hyphen, a soft hyphen or a forced break
			final char c;
			if ((c = str.charAt(pos - 1)) != ' ' && c != '-' && c != '\u00ad' && c != '|') {
				return 3;
			}
		}
		// Menus allow up to 156 lines and other text up to 20.
		if (isMenu && lines > 156 || !isMenu && lines > 20) {
			return 6;
		}
		return 0;
	}

	private static void assertTrue(final boolean v) {
		if (!v) {
			showMessage("Assertion failed", "Expression evaluated to false");
			raiseAssertion();
		}
	}
	static final void assertTrueWithMessage(final boolean v, final String message) {
		if (!v) {
			showMessage("Assertion failed", message);
			raiseAssertion();
		}
	}
	private static void reportException(final String location, final Exception e) {
		if (location != null) {
			showMessage("Exception occurred", location+":\n"+e.getClass().getName()+"; "+e.getMessage());
		}
		else {
			showMessage("Exception occurred", e.getClass().getName()+"; "+e.getMessage());
		}
		e.printStackTrace();
	}
	private static void showMessage(final String title, final String message) {
		if (midlet != null) {
			final Display d = Display.getDisplay(midlet);
			final Form f = new Form(title);
			if (message != null) {
				f.append(message);
			}
			d.setCurrent(f);
		}
		else {
			System.err.println(title+" : "+message);
		}
	}
	private static void raiseAssertion() {
		try {
			// The exception is caught at once only to print a stack trace, so the caller carries
			// on.
			throw new GameException();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	private static int signum(final int v) {
		if (v == 0) {
			return 0;
		}
		return v < 0 ? -1 : 1;
	}
	private static int absolute(final int v) {
		return v < 0 ? -v : v;
	}
	static final int max(final int a, final int b) {
		return a > b ? a : b;
	}
	static final int min(final int a, final int b) {
		return a < b ? a : b;
	}
	private static int clamp(final int v, final int min, final int max) {
		if (v < min) return min;
		if (v > max) return max;
		return v;
	}
	private static int scaleByCosine(final int i, final int v) {
		return scaleBySine(i+0x80, v);
	}
	private static int scaleBySine(final int i, final int v) {
		// keyHistory is read as a 512-step table with 16 fractional bits, so an entry of 65536
		// returns v unchanged. Cosine reads 128 steps, a quarter of 512, ahead.
		return (int) ((long) keyHistory[i&0x1FF] * v >> 16);
	}
	private static int randomBelow(final int max) {
		// max must be above 0, or the modulo throws.
		return absolute(Stopwatch.nextRandom()) % max;
	}
	private static void replaceMarker(final StringBuffer buf, final int i, final String s) {
		for (int pos = 0; pos < buf.length(); ++pos) {
			if (buf.charAt(pos) == '{') {
				int number = 0;
				int pos2;
				// Only one or two digits fit before the closing brace, so "{12}" matches i = 12
				// while "{123}" never matches. The position then moves past the inserted text so
				// that text is not scanned again.
				for (pos2 = pos+1; pos2 < pos+4 && pos2 < buf.length(); ++pos2) {
					final int digit = buf.charAt(pos2)-'0';
					if (digit >= 0 && digit < 10) {
						number = number * 10 + digit;
					}
					else {
						if (digit == '}'-'0' && number == i) {
							buf.delete(pos, pos2+1);
							buf.insert(pos, s);
							pos += s.length()-1;
						}
						break;
					}
				}
			}
		}
	}
	private static String getCsvField(final String s, int i, final char separator) {
		final int length = s.length();
		// Returns the i-th comma-separated field, counting from 0, so ("ab,cd", 1) gives "cd", and
		// it returns null when there are fewer fields.
		for (int pos0 = 0; pos0 < length-1; ) {
			final int pos1 = s.indexOf(',', pos0);
			i--;
			if (i < 0) {
				return s.substring(pos0, pos1 == -1 ? length : pos1);
			}
			pos0 = (pos1 != -1 ? pos1 : length) + 1;
		}
		return null;
	}
	private static int deltaX(final int c) {
		// Bit 0x02 steps right and bit 0x08 steps left; with both set they cancel to 0. Likewise
		// in deltaY, 0x04 steps down and 0x01 steps up, so 0x06 moves by (1, 1).
		return ((c & 0x02) == 0 ? 0 : 1) + ((c & 0x08) == 0 ? 0 : -1);
	}
	private static int deltaY(final int c) {
		return ((c & 0x04) == 0 ? 0 : 1) + ((c & 0x01) == 0 ? 0 : -1);
	}
	private static int loadResourceToBuffer(final String name) {
		int bytesRead = 0;
		try {
			final DataInputStream dis;
			dis = new DataInputStream(midlet.getClass().getResourceAsStream(name));
			// A single read may return fewer bytes than the resource holds, or -1 at end of
			// stream. A failure returns 0.
			bytesRead = dis.read(levelData2);
			dis.close();
		}
		catch (Exception e) {
			reportException("loadResourceToResourceBuffer", e);
		}
		return bytesRead;
	}
	private static int loadResourceToBuffer(final String name, final int index, final boolean shouldOverwriteEnd) {
		int bytesRead = 0;
		try {
			final DataInputStream dis;
			dis = new DataInputStream(midlet.getClass().getResourceAsStream(name));
			// The resource is a run of records, each with a 2-byte length, ended by length 0.
			// Record index is read into the start of levelData2, and an index past the end returns
			// 0.
			bytesRead = dis.readUnsignedShort();
			for (int i = 0; bytesRead > 0; ++i) {
				if (i == index) {
					dis.readFully(levelData2, 0, bytesRead);
					break;
				}
				dis.skipBytes(bytesRead);
				bytesRead = dis.readUnsignedShort();
			}
			dis.close();
		}
		catch (Exception e) {
			reportException("loadResourceToResourceBuffer", e);
		}
		return bytesRead;
	}
	private static int readFully(final DataInputStream dis, final byte[] b, final int start, final int len) throws IOException {
		dis.readFully(b, start, len);
		return len;
	}

	private static void drawHighlight(final Graphics g, final int baseX, final int baseY, final int width) {
		drawHighlight(g, baseX, baseY, width, 0);
	}

}
