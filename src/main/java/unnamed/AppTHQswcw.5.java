package unnamed;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable, PlayerListener {
    private static final int CMD_FOREGROUND = 0x44;

    static int frameDelay = 90;
    private static MainCanvas bgLayer;
    private static AppTHQswcw midlet;

    private static Display display;
    private static Object lock = new Object();
    private static Object activePlayer;
    private static long lastTime;
    private static long resumeTime;
    private static long pauseTime;
    private static volatile boolean running;
    private static boolean active2;
    private static boolean hintDone;
    private static boolean musicEnabled = true;
    private static boolean loadingDone;
    private static boolean gameOver;
    private static boolean closed;
    private static boolean paused;

    private static int argStack[] = new int[72];
    private static int argStackTop;
    private static Object cachedObjects[] = new Object[20];
    private static short[] keyCodes;

    private static byte[] buffer;
    private static int bufferSize;

    private static Image backgroundImage;
    private static byte glyphBitmaps[][];
    private static short glyphRanges[][];

    private static byte tileData[][];
    private static byte fontData[][];
    private static byte levelData[][];
    private static byte mapData[][];
    private static byte spriteData[][];
    private static byte paletteData[][];
    private static int dataCount;

    private static final Entry animations[];

    private static Font fonts[];
    private static int languageIndex;
    private static int languageCount;
    private static String languageList;
    private static String appCode;
    private static String labels[];

    private static int[] animDurations;

    private static Thread[] threads;
    private static int[][] layoutCache;
    private static int[] crcTable;

    private static int currentLevel = -1;
    private static char alignment;
    private static int currentSlot;
    private static int cursorSlot;
    private static int cameraY;
    private static int level;
    private static int stageIndex;
    private static int activeSlot;
    private static int bonusCounter;
    private static byte entryCount;
    private static int screenId;
    private static int flashTimer;
    private static int phase;
    private static int stateTimer;
    private static int tickCount;
    private static int volumeLevel = 1;
    private static int lastKey = -1;
    private static int colorPhase;
    private static int bonusScore;
    private static int[] enemyStates;

    @Override
    public final void run() {
        // A thread finds its role from its slot in threads. Only slots 0 to 3 are searched, and a
        // thread not registered there returns at once.
        int threadId = -1;
        synchronized (threads) {
            Thread thread = Thread.currentThread();
            for (int i = 0; i < 4; i++) {
                if (threads[i] == thread) {
                    threadId = i;
                    break;
                }
            }
            if (threadId == -1) {
                return;
            }
        }
        try {
            switch (threadId) {
                case 1: // startup loading
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }
                    loadFonts();
                    loadOutfits();
                    // Slot 0 gets an entry not marked active, unlike the ones made by newEntry.
                    addEntry(new Entry(0), 0, 7037093471453303L, 1, 1, -128);
                    addEntry(newEntry(), 1, 7037093471453303L, 1, 1, 15);
                    addEntry(newEntry(), 2, 2252345287114806L, 1, 1, 15);
                    addEntry(newEntry(), 3, 2252345287114806L, 1, 1, 15);
                    buildSoundOffsets();
                    initStringSupport();
                    // Waits until screenProgress() reports at least 11900. Each sleep lasts the
                    // whole remaining amount.
                    int waitTime = 12000 - screenProgress();
                    while (waitTime >= 100) {
                        try {
                            Thread.sleep(waitTime);
                        } catch (Exception e) {
                        }
                        waitTime = 12000 - screenProgress();
                    }
                    // The foreground action and running are set under lock, so code holding lock
                    // sees both or neither.
                    synchronized (lock) {
                        performAction(CMD_FOREGROUND);
                        running = true;
                    }
                    break;
                case 2: // per-frame tick and sound dispatch
                    // The tick loop ends once slot 2 no longer holds this thread, which is how it
                    // is stopped or replaced.
                    while (!isNotCurrentThread(2)) {
                        long startTime = Stopwatch.currentTime();
                        synchronized (lock) {
                            colorPhase++;
                        }
                        long endTime = Stopwatch.currentTime();
                        // deltaTime covers only the locked update. With frameDelay 90 and
                        // deltaTime 5, the loop yields for 85 ms after endTime, and never for less
                        // than 10 ms.
                        int deltaTime = (int) (endTime - startTime);
                        bgLayer.render();
                        soundCheck: {
                            // active2 marks a pending sound request. It is cleared only when a
                            // player starts, so a request that shouldPlaySound rejects is checked
                            // again every frame.
                            if (active2) {
                                if (activeSlot == -1) {
                                    stopSound();
                                } else {
                                    int slotId = activeSlot;
                                    try {
                                        if (cachedObjects[slotId] != null) {
                                            if (isSoundFlagOne(slotId)) {
                                                if (isSoundPlaying(slotId) && !hintDone) {
                                                    // this sound is already playing, don't start it twice
                                                    break soundCheck;
                                                }
                                                // if the same object is already playing under the current index, don't replay it
                                                if (currentLevel != -1 && cachedObjects[slotId] == cachedObjects[currentLevel] && isSoundPlaying(currentLevel)
                                                        && isSoundFlagOne(currentLevel) && !hintDone) {
                                                    currentLevel = slotId;
                                                    break soundCheck;
                                                }
                                            }

                                            if (!hintDone) {
                                                stopSound();
                                            }

                                            // Once loadingDone is set, no player is started. A
                                            // slot with flag two is only remembered in lastKey.
                                            if (loadingDone) {
                                                if (isSoundFlagTwo(slotId)) {
                                                    lastKey = slotId;
                                                }
                                            } else {
                                                currentLevel = slotId;
                                                if (shouldPlaySound(slotId)) {
                                                    activePlayer = midlet.startPlayer(slotId);
                                                    hintDone = false;
                                                    active2 = false;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Errors are reported and swallowed so the tick loop keeps
                                        // running.
                                        reportException("playSound:", e);
                                    }
                                }
                            }
                        }
                        int delay = max(10, frameDelay - deltaTime);
                        do {
                            Thread.yield();
                        } while (Stopwatch.currentTime() - endTime < delay);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            reportException("ThreadSupport:run", e);
        }
        // The slot is cleared only if it still holds this thread, so a replacement started in the
        // same slot is kept.
        synchronized (threads) {
            if (!isNotCurrentThread(threadId)) {
                clearThread(threadId);
            }
        }
    }

    private static boolean isNotCurrentThread(int index) {
        boolean result;
        synchronized (threads) {
            result = threads[index] != Thread.currentThread();
        }
        return result;
    }

    private static void clearThread(int index) {
        synchronized (threads) {
            threads[index] = null;
        }
    }

    /**
     * The slot is filled before start() so that run() can find the new thread. Priority 1 is
     * Thread.MIN_PRIORITY.
     */
    private static void startThread(int index) {
        Thread thread = new Thread(midlet);
        thread.setPriority(1);
        synchronized (threads) {
            threads[index] = thread;
        }
        thread.start();
    }

    private static int maxLineWidth;

    /**
     * Only a language change made after one was already chosen reloads fonts and strings and drops
     * all 146 cached strings, so none stays in the old language.
     */
    private void changeLanguage(int index) {
        boolean firstChoice = appCode == null;
        setLanguageIndex(index);
        saveGameData("la");
        if (!firstChoice) {
            loadFonts();
            initStringSupport();
            for (int i = 0; i < 146; i++) {
                stringTable[i] = null;
            }
            System.gc();
        }
    }

    /**
     * Its size must match the 146 used when clearing it in changeLanguage.
     */
    private static String[] stringTable = new String[146];

    private static String getText(int index) {
        // The column is appCode's position in "en,de,es,fr,it", so "fr" reads field 3. With no
        // language chosen, field 0 is read.
        return getCsvField(labels[index], appCode == null ? 0 : indexOfToken("en,de,es,fr,it", appCode), ',');
    }

    private static String getLanguageLabel(int index) {
        return getCsvField("English,Deutsch,Espa\ufffdol,Fran\ufffdais,Italiano", indexOfToken("en,de,es,fr,it", getCsvField(languageList, index, ',')), ',');
    }

    private static int indexOfToken(String list, String token) {
        int count = countTokens(list);
        for (int i = 0; i < count; i++) {
            String tok = getCsvField(list, i, ',');
            if (tok.equals(token)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts comma-separated fields: "en,de,es,fr,it" gives 5, and an empty string gives 1.
     */
    private static int countTokens(String str) {
        int count = 0;
        int pos = -1;
        do {
            pos = str.indexOf(",", pos + 1);
            if (pos != 0) {
                count++;
            }
        } while (pos != -1);
        return count;
    }

    private static void detectLocale() {
        String locale = getSystemLocale();
        if (locale != null) {
            for (int i = 0; i < languageCount; i++) {
                String tok = getCsvField(languageList, i, ',');
                if (tok.equals(locale)) {
                    setLanguageIndex(i);
                    return;
                }
            }
        }
        // With no match, languageIndex becomes -1 and appCode is left as it was.
        languageIndex = -1;
    }

    private static String getSystemLocale() {
        String locale = null;
        try {
            locale = System.getProperty("microedition.locale");
        } catch (Exception e) {
        }
        if (locale == null || locale.equals("")) {
            return null;
        }
        // Only the language part is kept: "de-DE" and "fr_FR" become "de" and "fr".
        int dash = locale.indexOf('-');
        if (dash == -1) {
            dash = locale.indexOf('_');
        }
        if (dash != -1) {
            locale = locale.substring(0, dash);
        }
        if (!locale.equals("") && "en,de,es,fr,it".indexOf(locale) != -1) {
            if (locale.equals("ml")) {
                locale = "en";
            }
            return locale;
        }
        return null;
    }

    /**
     * The index wraps: -1 becomes the last language and languageCount becomes 0, so stepping past
     * either end cycles.
     */
    private static void setLanguageIndex(int index) {
        if (index < 0) {
            index = languageCount - 1;
        }
        if (index >= languageCount) {
            index = 0;
        }
        languageIndex = index;
        appCode = getCsvField(languageList, languageIndex, ',');
    }

    private static void setClipRect(Graphics pGraphics, int pTlx, int pTly, int pWidth, int pHeight) {
        pGraphics.setClip(pTlx, pTly, pWidth, pHeight);
    }

    private static void clipRect(Graphics pGraphics, int pTlx, int pTly, int pWidth, int pHeight) {
        pGraphics.clipRect(pTlx, pTly, pWidth, pHeight);
    }

    private static void drawLine(Graphics pGraphics, int pX1, int pY1, int pX2, int pY2) {
        pGraphics.drawLine(pX1, pY1, pX2, pY2);
    }

    private static void fillRect(Graphics pGraphics, int pX1, int pY1, int pX2, int pY2) {
        pGraphics.fillRect(pX1, pY1, pX2, pY2);
    }

    private static void fillCircle(Graphics pGraphics, int pX, int pY, int pHorRadius, int pVertRadius) {
        pGraphics.fillArc(pX, pY, pHorRadius, pVertRadius, 0, 360);
    }

    private static void drawHorizontalLine(Graphics pGraphics, int pMinX, int pY, int pMaxX) {
        assertTrueWithMessage(pMaxX >= pMinX, "x2 is smaller than x1");
        pGraphics.drawLine(pMinX, pY, pMaxX, pY);
    }

    private static void drawVerticalLine(Graphics pGraphics, int pX, int pMinY, int pMaxY) {
        assertTrueWithMessage(pMaxY >= pMinY, "y2 is smaller than y1");
        pGraphics.drawLine(pX, pMinY, pX, pMaxY);
    }

    /**
     * blend runs from 0 to 256. Red and blue share one multiply because the 8-bit gap between them
     * keeps them apart. The alpha byte is dropped. Black to white at 128 gives 0x7F7F7F.
     */
    private static int blendColor(int c1, int c2, int blend) {
        int rb = c1 & 0xff00ff;
        return (rb + ((((c2 & 0xff00ff) - rb) * blend) >> 8)) & 0xff00ff | (c1 & 0xff00) + ((((c2 & 0xff00) - (c1 & 0xff00)) * blend) >> 8) & 0xff00;
    }

    /**
     * Scales each channel by alpha/256, and the alpha byte is dropped. 0xFF8040 at 128 gives
     * 0x7F4020.
     */
    private static int scaleAlpha(int color, int alpha) {
        return (((color & 0xff00ff) * alpha & 0xff00ff00) | ((color & 0xff00) * alpha & 0xff0000)) >>> 8;
    }

    private static Entry findEntry() {
        // if the bottom byte is not 1 the table search failed, so abort; the next byte holds the slot
        int result;
        if (((result = lookupTable(0, screenId, 2)) & 255) != 1) {
            return null;
        }
        return animations[(result >> 8) & 255];
    }

    private static void addEntry(Entry sb, int slot, long id, int channel, int repeat, int duration) {
        sb.init(id, 1, 1, duration);
        animations[slot] = sb;
    }

    private static Entry newEntry() {
        Entry sb = new Entry(0);
        sb.active = true;
        return sb;
    }

    private static void drawWrappedText(Graphics g, int x, int y, int width, int height, String text, int headingFont, int bodyFont, int anchor) {
        // 7 is the baseline offset of the first line. drawLines adds the same amount.
        int lineY = 7;
        boolean softHyphen = hasSoftHyphen(text);
        int totalHeight = layoutLine(width, height, text, headingFont, bodyFont);
        int offset = 0;
        int key = -1;
        for (int lineIndex = 0; lineIndex < 20; lineIndex++) {
            short lineLen = keyCodes[lineIndex];
            if (lineLen < 0) {
                break;
            }
            key = breakWidth(key, text, offset, headingFont, bodyFont);
            int lineHeight = getFontHeight(key);
            // Vertical placement is decided once, from the first line. With the VCENTER bit (2),
            // height 100, total 40 and line height 20 give 7 + 50 - 20 + 10 = 47. With the BOTTOM
            // bit (32) they give 100 - 40 + 20 = 80.
            if (lineIndex == 0) {
                if ((anchor & 2) != 0) {
                    lineY = lineY + (height >> 1) - (totalHeight >> 1) + (lineHeight >> 1);
                } else if ((anchor & 32) != 0) {
                    lineY = height - totalHeight + lineHeight;
                }
            }
            drawSegment(g, key, text, offset, lineLen, -1, x, lineY, anchor, softHyphen, width);
            lineY += lineHeight;
            offset += lineLen;
        }
    }

    /**
     * Despite the names, fontId is the pixel width handed to findBreak for each line, and maxWidth
     * caps the summed line heights. keyCodes gets each line's length, followed by -1 for the
     * unused rows up to 20.
     */
    private static int layoutLine(int fontId, int maxWidth, String text, int maxCharsPerLine, int maxLines) {
        int totalWidth = 0;
        int offset = 0;
        int lineIndex = 0;
        int key = -1;
        int textLen = text.length();
        while (lineIndex < 20 && offset < textLen && totalWidth < maxWidth) {
            key = breakWidth(key, text, offset, maxCharsPerLine, maxLines);
            int cellWidth = getFontHeight(key);
            keyCodes[lineIndex] = (short) findBreak(key, fontId, text, offset);
            totalWidth += cellWidth;
            offset += keyCodes[lineIndex];
            lineIndex++;
        }
        // If all 20 rows are used, no -1 end marker is written and maxWidth + 1 is returned, so
        // the caller sees the text as too tall.
        if (lineIndex >= 20) {
            return maxWidth + 1;
        }
        for (; lineIndex < 20; lineIndex++) {
            keyCodes[lineIndex] = -1;
        }
        return totalWidth;
    }

    /**
     * Returns how many characters from offset fit on one line no wider than maxWidth. Tags in
     * braces take no width, and a tag containing 't' moves the width to the next multiple of 20
     * (35 becomes 40). A '|' ends the line at once. maxLineWidth keeps the widest width seen at a
     * break point.
     */
    final static int findBreak(int font, int maxWidth, String content, int offset) {
        int length = content.length();
        if (length < 1 || offset >= length) {
            return 0;
        }
        int breakPos = -1;
        boolean lineEnded = false;
        int i = offset;
        scanAlignment(content, offset - 2);
        int width = 'i' == alignment ? 20 : 0;
        while (!lineEnded && width < maxWidth && i < length) {
            char c = content.charAt(i);
            if (c == '{') {
                // move past tag
                i++;
                while (c != '}' && i < length) {
                    c = content.charAt(i);
                    if (c == 't') {
                        width = (width / 20 + 1) * 20;
                    }
                    i++;
                }
                continue;
            }
            width += getCharWidth(font, c);
            if (c != ' ' && c != '\t') {
                // A hyphen is a break point only when it follows neither a space nor a tag, so a
                // line never starts with a lone hyphen.
                if (i > 0 && c == '-' && width < maxWidth) {
                    char prev = content.charAt(i - 1);
                    if (prev != ' ' && prev != '}') {
                        breakPos = i;
                        if (width > maxLineWidth) {
                            maxLineWidth = width;
                        }
                    }
                    i++;
                    continue;
                }
                // A soft hyphen is a break point, but its width is taken back because it is only
                // shown when the line actually breaks there.
                if (c == '\u00ad' && width < maxWidth) {
                    breakPos = i;
                    if (width > maxLineWidth) {
                        maxLineWidth = width;
                    }
                    i++;
                    width -= getCharWidth(font, c);
                    continue;
                }
                if (c == '|') {
                    lineEnded = true;
                    i++;
                    continue;
                }
                // A character is consumed only while it still fits. The one that overflows stays
                // for the next line and ends the loop.
                if (0 < width && width < maxWidth) {
                    i++;
                }
                continue;
            }
            // A space before a digit is a break point only when no digit comes before it, so "12
            // 000" stays together. A space before ':', '?' or '!' is never a break point, which
            // keeps that mark on the word's line.
            if (i < length - 1) {
                char next = content.charAt(i + 1);
                if (next >= '0' && next <= '9') {
                    // don't break between two numbers
                    char prev;
                    if (i > 0 && ((prev = content.charAt(i - 1)) < '0' || prev > '9')) {
                        breakPos = i;
                        if (width > maxLineWidth) {
                            maxLineWidth = width;
                        }
                    }
                } else if (next != ':' && next != '?' && next != '!') {
                    breakPos = i;
                    if (width > maxLineWidth) {
                        maxLineWidth = width;
                    }
                }
            } else {
                // if we are at the end of a line, break after the last space
                breakPos = i;
                if (width > maxLineWidth) {
                    maxLineWidth = width;
                }
            }
            i++;
        }
        if (!lineEnded && i < length) {
            char c = content.charAt(i);
            if (c == ' ' || c == '\t') {
                while ((c == ' ' || c == '\t') && i < length) {
                    c = content.charAt(i);
                    i++;
                }
            } else if (breakPos > -1) {
                i = breakPos + 1;
            }
        }
        if (width < maxWidth && width > maxLineWidth) {
            maxLineWidth = width;
        }
        return i - offset;
    }

    final static void drawLines(Graphics g, int x, int y, String content, int start, short[] lineLengths, int count, int firstLine, int lineCount, int headingFont, int bodyFont, int anchor, boolean softHyphen) {
        y += 7;
        int lineStart = start;
        int font = -1;
        for (int line = 0; line < lineCount; line++) {
            short lineLen = lineLengths[firstLine + line];
            scanAlignment(content, (lineStart + lineLen) - 2);
            font = breakWidth(font, content, lineStart, headingFont, bodyFont);
            // With fewer than six values on argStack, a 208 by 208 rectangle at the origin
            // supplies the line width.
            int top = argStackTop;
            drawSegment(g, font, content, lineStart, lineLen, count, 0, y, anchor, softHyphen,
                    rectWidth(top < 6 ? packLong(0, 0, 208, 208) : packLong(argStack[top - 6], argStack[top - 5], argStack[top - 2], argStack[top - 1])));
            y += getFontHeight(font);
            lineStart += lineLen;
        }
    }

    /**
     * Returns the font for the line starting at pos. A line that begins with "{h}" after a '|' or
     * at the start of the text uses headingFont, and every other line uses bodyFont. When font is
     * not yet known (below 0), the text is scanned back to the start of its line.
     */
    final static int breakWidth(int font, String content, int pos, int headingFont, int bodyFont) {
        int len = content.length();
        if (font < 0) {
            if (len - pos > 2) {
                char next = content.charAt(pos + 1);
                char afterNext = content.charAt(pos + 2);
                int j = pos;
                while (j >= 0) {
                    char c = content.charAt(j);
                    if (c == '{' && next == 'h' && afterNext == '}' && (j == 0 || content.charAt(j - 1) == '|')) {
                        return headingFont;
                    }
                    if (c == '|') {
                        return bodyFont;
                    }
                    afterNext = next;
                    next = c;
                    j--;
                }
            }
            return bodyFont;
        }
        // In the middle of a line the current font is kept.
        if (pos > 0 && content.charAt(pos - 1) != '|') {
            return font;
        }
        if (len - pos > 2 && content.charAt(pos) == '{' && content.charAt(pos + 1) == 'h') {
            if (content.charAt(pos + 2) == '}') {
                return headingFont;
            }
        }
        return bodyFont;
    }

    /**
     * 123 is '{'. This finds "{tag}" only when it starts at or after lower and before upper - 2.
     */
    final static int indexOfTag(String content, char tag, int lower, int upper) {
        int currIndex = content.indexOf(123, lower);
        while (currIndex >= lower && currIndex < upper - 2) {
            if (content.charAt(currIndex + 1) == tag && content.charAt(currIndex + 2) == '}') {
                return currIndex;
            }
            currIndex = content.indexOf(123, currIndex + 3);
        }
        return -1;
    }

    final static boolean hasSoftHyphen(String content) {
        // 173 is U+00AD, the soft hyphen.
        return content.indexOf(173) >= 0;
    }

    /**
     * Draws one laid-out line. Despite the names, color is the x position, frame is a Graphics
     * anchor and slant says the text holds soft hyphens. A count of 0 or more caps how many
     * characters are drawn, and -1 draws all. end keeps the full length, so centring is measured
     * on the whole line and a partly drawn line sits where the finished one will.
     */
    private final static void drawSegment(Graphics g, int fontSize, String text, int start, int len, int count, int color, int y, int frame, boolean slant, int maxWidth) {
        int end = len;
        if (count >= 0) {
            len = count;
        }
        while (true) {
            // Trailing spaces, tabs and '|' are not drawn.
            if (len <= 0) {
                break;
            }
            char last = text.charAt((start + len) - 1);
            if (last == 32 || last == 9 || last == 124) {
                len--;
            } else {
                break;
            }
        }
        // Soft hyphens are removed, and the last one becomes a visible '-' only when it ends the
        // line.
        if (slant) {
            StringBuffer buf = new StringBuffer();
            for (int j = 0; j < len; j++) {
                char c = text.charAt(start + j);
                if (c == 173) {
                    if (j == len - 1) {
                        buf.append('-');
                    }
                } else {
                    buf.append(c);
                }
            }
            text = buf.toString();
            start = 0;
            end = len = text.length();
        }
        int stop = start + len;
        // Text from a "{r}" tag onward is drawn by the recursive call below with anchor 24 (RIGHT
        // | TOP) and x = maxWidth, which puts it flush right.
        int idx = indexOfTag(text, 'r', start, stop);
        if (idx >= start) {
            stop = idx + 3;
        }
        // 'c' swaps LEFT/RIGHT for HCENTER. Any other alignment forces LEFT and clears HCENTER and
        // RIGHT. 'i' indents by 20 unless "{i}" lies inside this segment with something other than
        // a tag just before it.
        if (alignment != 0) {
            if (alignment == 'c') {
                frame |= 1;
                frame &= -13;
            } else {
                frame |= 4;
                frame &= -10;
                if (alignment == 'i') {
                    int tagPos = text.indexOf("{i}", start);
                    boolean manualIndent = false;
                    if (start < tagPos && tagPos < start + len) {
                        manualIndent = text.charAt(tagPos - 1) != '}';
                    }
                    if (!manualIndent) {
                        color += 20;
                    }
                }
            }
        }
        // Centring is done by hand: maxWidth 208 with text 100 wide moves x by 54. The anchor then
        // becomes LEFT so the drawing calls do not centre it again.
        if ((frame & 1) != 0) {
            color += (maxWidth - measureText(fontSize, text, start, end)) >> 1;
            frame |= 4;
            frame &= -2;
        } else if ((frame & 8) != 0) {
            color += maxWidth;
        }
        int i = start;
        // Each plain run before a '{' is drawn, and x advances by the width drawText returns. A
        // tag without a closing '}' stops drawing at stop.
        for (idx = text.indexOf(123, i); idx >= 0 && idx < stop; idx = text.indexOf(123, i)) {
            color += drawText(fontSize, g, text, i, idx - i, color, y, frame);
            i = text.indexOf(125, i);
            if (i < 0 || i >= stop) {
                i = stop;
                break;
            }
            if (text.charAt(i - 1) == 't') {
                color = (color / 20 + 1) * 20;
            }
            i++;
        }
        drawText(fontSize, g, text, i, stop - i, color, y, frame);
        if (stop < (start + len)) {
            drawSegment(g, fontSize, text, stop, (len + start) - stop, count, 0, y, 24, slant, maxWidth);
        }
    }

    /**
     * Searches back from posx to the previous '|' for the nearest {l}, {c} or {i} tag. If there is
     * none, or posx is below 0, alignment stays 0.
     */
    private static void scanAlignment(String content, int posx) {
        alignment = 0;
        int alignIndex = posx;
        while (alignIndex >= 0) {
            char c = content.charAt(alignIndex);
            if (c == '|') {
                break;
            }
            if (c == '}') {
                if (alignIndex > 1 && content.charAt(alignIndex - 2) == '{') {
                    c = content.charAt(alignIndex - 1);
                    if (c == 'l' || c == 'c' || c == 'i') {
                        alignment = c;
                        break;
                    }
                }
            }
            alignIndex--;
        }
    }

    /**
     * Standard CRC-32 with reflected polynomial 0xEDB88320. The table is built on first use.
     * "123456789" gives 0xCBF43926, a length of 0 gives 0, and the result is unsigned in a long.
     */
    private static long crc32(byte[] data, int offset, int length) {
        int crc = 0xFFFFFFFF;
        int polynomial = 0xEDB88320;

        if (crcTable == null) {
            crcTable = new int[256];

            // the table has to be created first
            for (int i = 0; i < 256; i++) {
                int crc2 = i;
                for (int bit = 7; bit >= 0; bit--) {
                    if ((crc2 & 1) != 0) {
                        crc2 = polynomial ^ (crc2 >>> 1);
                    } else {
                        crc2 >>>= 1;
                    }
                }
                crcTable[i] = crc2;
            }
        }

        while (--length >= 0) {
            crc = crcTable[(crc ^ data[offset++]) & 0xFF] ^ (crc >>> 8);
        }

        return ~crc & 0xFFFFFFFFL;
    }

    private static int getVariable() {
        switch (screenId) {
            case 13:
                return cameraY;
            case 14:
                return cameraY;
            case 20:
                return currentSlot;
            case 23:
                return cursorSlot;
            case 28:
                return level;
            case 31:
                return level;
            case 42:
                return stageIndex;
            case 51:
                return currentSlot;
        }
        return animDurations[screenId];
    }

    /**
     * screenId chooses the field. 13 and 14 share cameraY, 20 and 51 share currentSlot, and 28 and
     * 31 share level. Any other id is stored in animDurations and saved. validateBoard runs only
     * when the value actually changes.
     */
    private static void setVariable(int value) {
        int old = getVariable();
        switch (screenId) {
            case 13:
                cameraY = value;
                break;
            case 14:
                cameraY = value;
                break;
            case 20:
                currentSlot = value;
                break;
            case 23:
                cursorSlot = value;
                break;
            case 28:
                level = value;
                break;
            case 31:
                level = value;
                break;
            case 42:
                stageIndex = value;
                break;
            case 51:
                currentSlot = value;
                break;
            default:
                animDurations[screenId] = value;
                saveSettings(false);
                break;
        }
        if (value != old) {
            validateBoard();
        }
    }

    /**
     * 42 is bounded by entryCount, and any unlisted id by bonusCounter.
     */
    private static int getVariableSize() {
        switch (screenId) {
            case 7:
                return 3;
            case 13:
                return 2;
            case 14:
                return 2;
            case 16:
                return 5;
            case 20:
                return 2;
            case 28:
                return 3;
            case 31:
                return 3;
            case 42:
                return entryCount;
            case 51:
                return 2;
            default:
                return bonusCounter;
        }
    }
}
