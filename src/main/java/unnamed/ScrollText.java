package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shows text in a box by pages, by pixel scrolling (state 1) or by character reveal (state 2).
 * Text and row data are static, so all instances share one active text.
 */
final class ScrollText {

    private int state;
    private int startX;
    private int startY;
    private int width;
    private int height;
    private int value;
    long timestamp;
    private boolean fastMode = false;
    boolean allowSkip = false;
    private boolean closed = false;
    boolean multiline = false;
    private static String text;
    private static int textLength;
    private static int scrollRow;
    private static int visibleRows;
    private static int lineStart;
    /**
     * Each entry is the character count of one row, or -1 until measured. At most 156 rows are
     * tracked.
     */
    private static short[] lineHeights = new short[156];
    private static int lastTick;
    private static int scrollOffset;
    private static int pixelOffset;
    private static int partial;
    private static int rowIndex;
    private static int accumWidth;
    private static int extraOffset;
    private static boolean running;
    private static boolean textFlag;

    ScrollText(int initialState) {
        state = initialState;
    }

    final int getState() {
        return state;
    }

    public final void paint(Graphics graphics) {
        AppTHQswcw.drawPacked(timestamp, 0, 0);
        // 17 is TOP|HCENTER and 20 is TOP|LEFT.
        int anchor = (allowSkip ? 17 : 20);
        switch (state) {
            case 2:
                // During a reveal, rows before rowIndex are drawn in full and the current row only
                // up to partial characters. Once the reveal is done this falls through to normal
                // drawing.
                if (!atEnd()) {
                    if (AppTHQswcw.isReady()) {
                        AppTHQswcw.drawLines(graphics, 0, 0, text, lineStart, lineHeights, -1, scrollRow, rowIndex - scrollRow, height, width, anchor, textFlag);
                    }
                    AppTHQswcw.drawLines(graphics, 0, extraOffset, text, accumWidth, lineHeights, partial, rowIndex, 1, height, width, anchor, textFlag);
                    break;
                }
            default:
                AppTHQswcw.drawLines(graphics, 0, scrollOffset + pixelOffset + 1, text, lineStart, lineHeights, -1, scrollRow, visibleRows, height, width, anchor, textFlag);
                break;
        }
        AppTHQswcw.popClip();
    }

    public final void scrollStep() {
        if (!atEnd()) {
            // The first press during a reveal completes the page up to its last visible row
            // instead of turning it.
            for (int row = rowIndex; row < scrollRow + visibleRows - 1; row++) {
                accumWidth += lineHeights[row];
            }
            rowIndex = scrollRow + visibleRows - 1;
            partial = lineHeights[rowIndex];
        } else {
            // A pending pixel offset is cleared before any page advance.
            if (pixelOffset > 0) {
                pixelOffset = 0;
            } else {
                scrollRow += visibleRows;
                if (state == 2) {
                    partial = 0;
                    for (int row = rowIndex; row < scrollRow; row++) {
                        accumWidth += lineHeights[row];
                    }
                    rowIndex = scrollRow;
                    extraOffset = 0;
                }
                // Backs up one row so the partly visible last row heads the next view.
                if (state == 1) {
                    scrollOffset = -1;
                    scrollRow--;
                }
            }
            layoutLines();
        }
        lastTick = AppTHQswcw.currentTime();
        AppTHQswcw.requestRepaint(true);
    }

    /**
     * Always true outside state 2.
     */
    private boolean atEnd() {
        boolean z = true;
        if (state == 2) {
            boolean rowAtEnd = rowIndex == scrollRow + visibleRows - 1;
            boolean partialDone = partial >= lineHeights[rowIndex];
            z = rowAtEnd && partialDone;
        }
        return z;
    }

    public static boolean isRunning() {
        return running;
    }

    public static boolean canScroll() {
        if (scrollRow <= 0 && scrollOffset >= -1) {
            return false;
        }
        return true;
    }

    /**
     * Returns -128 once the text is fully shown with nothing left, or in fast mode.
     */
    public final int getLevel() {
        if (running || !atEnd()) {
            if (!fastMode) {
                return value;
            }
        }
        return -128;
    }

    final void init(long timestamp, int w, int h, int v) {
        this.timestamp = timestamp;
        startX = AppTHQswcw.rectWidth(timestamp);
        startY = AppTHQswcw.rectHeight(timestamp);
        width = w;
        height = h;
        scrollRow = 0;
        lineStart = 0;
        running = true;
        value = v;
        resetHeights();
    }

    final void setText(String newText) {
        text = newText;
        textLength = newText.length();
        // Trailing '|' and ' ' are left out of textLength, so they never create an empty last
        // page. For "Hi| " the length is 2.
        int i = newText.length() - 1;
        while (i >= 0) {
            char c = newText.charAt(i);
            if (c != '|' && c != ' ') {
                break;
            }
            textLength--;
            i--;
        }
        textFlag = AppTHQswcw.hasSoftHyphen(newText);
        resetHeights();
        scrollRow = 0;
        lineStart = 0;
        running = true;
        scrollOffset = -1;
        pixelOffset = 0;
        partial = 0;
        rowIndex = 0;
        accumWidth = 0;
        extraOffset = 0;
        lastTick = AppTHQswcw.currentTime();
        layoutLines();
    }

    static String getText() {
        return text;
    }

    static void clearText() {
        text = null;
        textLength = 0;
    }

    final void handleKey() {
        switch (state) {
            case 1: {
                if (fastMode) {
                    int now = AppTHQswcw.currentTime();
                    if (running) {
                        // Advances at least 1 px per call, and more after slow frames: 50 ms at
                        // frameDelay 20 gives 2.
                        int delta = AppTHQswcw.max((now - lastTick) / AppTHQswcw.frameDelay, 1);
                        lastTick = now;
                        if (pixelOffset > 0) {
                            pixelOffset -= delta;
                        } else {
                            scrollOffset -= delta;
                            int nextBreak, lineH;
                            // When the top row has scrolled fully off, the next row becomes the
                            // top and the leftover pixels carry over.
                            if ((lineH = AppTHQswcw.getFontHeight(nextBreak = AppTHQswcw.breakWidth(-1, text, lineStart, height, width))) + scrollOffset < 0) {
                                scrollRow++;
                                scrollOffset = lineH + scrollOffset;
                            }
                        }
                        layoutLines();
                        AppTHQswcw.requestRepaint(true);
                    }
                    break;
                }
                int action = AppTHQswcw.readInputState();
                int oldOffset = scrollOffset;
                int oldPixel = pixelOffset;
                int breakEnd, lineH = AppTHQswcw.getFontHeight(breakEnd = AppTHQswcw.breakWidth(-1, text, lineStart, height, width));
                // Any pixel offset is used up before scrollOffset moves. Each step is 2 px.
                if (pixelOffset > 0) {
                    if (action == 1 && canScroll()) {
                        pixelOffset += 2;
                    } else if (action == 4 && running) {
                        pixelOffset -= 2;
                    }
                } else if (action == 1 && canScroll()) {
                    scrollOffset += 2;
                } else if (action == 4 && running) {
                    scrollOffset -= 2;
                }
                if (scrollOffset != oldOffset) {
                    if (scrollOffset < oldOffset) {
                        if (running) {
                            if (lineH + scrollOffset < 0) {
                                scrollRow++;
                                scrollOffset = lineH + scrollOffset;
                            }
                        } else {
                            // Scrolling down is refused once no text remains past the visible
                            // rows.
                            scrollOffset = oldOffset;
                        }
                    } else if (scrollOffset >= 0) {
                        // Scrolling up past the top row's edge brings back the previous row,
                        // partly hidden by its height.
                        if (scrollRow > 0) {
                            scrollRow--;
                            sumLineHeights();
                            int nextBreak;
                            scrollOffset = -AppTHQswcw.getFontHeight(nextBreak = AppTHQswcw.breakWidth(-1, text, lineStart, height, width)) + scrollOffset;
                        } else {
                            scrollOffset = -1;
                        }
                    }
                }
                if (scrollOffset != oldOffset || pixelOffset != oldPixel) {
                    layoutLines();
                    AppTHQswcw.requestRepaint(true);
                }
                break;
            }
            case 2: {
                if (!atEnd()) {
                    boolean atLimit;
                    if ((atLimit = partial >= lineHeights[rowIndex])) {
                        partial = 0;
                        int breakEnd = AppTHQswcw.breakWidth(-1, text, accumWidth, height, width);
                        extraOffset += AppTHQswcw.getFontHeight(breakEnd);
                        accumWidth += lineHeights[rowIndex];
                        rowIndex++;
                    } else {
                        int now;
                        // One character is revealed per 30 ms, so 75 ms gives 2. lastTick moves
                        // only after a step, so frames under 30 ms add up.
                        int elapsedSteps = ((now = AppTHQswcw.currentTime()) - lastTick) / 30;
                        partial = AppTHQswcw.min(partial + elapsedSteps, lineHeights[rowIndex]);
                        if (elapsedSteps > 0) {
                            lastTick = now;
                        }
                    }
                    if (atEnd()) {
                        AppTHQswcw.refreshCommands();
                        AppTHQswcw.requestRepaint(true);
                        break;
                    }
                    AppTHQswcw.requestRepaint(false);
                }
                break;
            }
            default: {
                int stamp;
                // A negative stamp means the repeat delay of 800 has not passed, so no key is
                // handled.
                if ((stamp = AppTHQswcw.keyStamp(lastTick, 800)) >= 0) {
                    int action = AppTHQswcw.readInputState();
                    int oldRow = scrollRow;
                    if (action == 1) {
                        if (multiline) {
                            int scanEnd = lineStart;
                            int acc = AppTHQswcw.getFontHeight(AppTHQswcw.breakWidth(-1, text, scanEnd, height, width));
                            boolean foundTag = false;
                            // Backs up while the rows above still fit in the height startY,
                            // stopping at the second row that contains a 'p' tag.
                            while (acc <= startY && scrollRow > 0) {
                                int segStart = scanEnd - lineHeights[scrollRow - 1];
                                int tagPos;
                                if ((tagPos = AppTHQswcw.indexOfTag(text, 'p', segStart, scanEnd)) >= segStart && tagPos < scanEnd) {
                                    if (foundTag) {
                                        break;
                                    }
                                    foundTag = true;
                                }
                                scrollRow--;
                                scanEnd = segStart;
                                acc += AppTHQswcw.getFontHeight(AppTHQswcw.breakWidth(-1, text, scanEnd, height, width));
                            }
                        } else {
                            scrollRow--;
                        }
                    } else if (action == 4) {
                        if (multiline) {
                            scrollRow += visibleRows;
                        } else {
                            scrollRow++;
                        }
                    }
                    // Clamped at the top. A forward move is undone when no text remains.
                    if (scrollRow < 0) {
                        scrollRow = 0;
                    } else if (scrollRow > oldRow && !running) {
                        scrollRow = oldRow;
                    }
                    if (scrollRow != oldRow) {
                        layoutLines();
                        AppTHQswcw.requestRepaint(true);
                        lastTick = stamp;
                    }
                }
                break;
            }
        }
    }

    /**
     * Measures rows from scrollRow until the height startY is filled, using startX as the row
     * width. Row lengths are measured only once per text and then reused.
     */
    private void layoutLines() {
        int limit = scrollOffset + 1;
        visibleRows = 0;
        sumLineHeights();
        int pos = lineStart;
        int breakAt = -1;
        while (pos < textLength && limit < startY && scrollRow + visibleRows < 156) {
            breakAt = AppTHQswcw.breakWidth(breakAt, text, pos, height, width);
            if (lineHeights[scrollRow + visibleRows] < 0) {
                lineHeights[scrollRow + visibleRows] = (short) AppTHQswcw.findBreak(breakAt, startX, text, pos);
            }
            limit += AppTHQswcw.getFontHeight(breakAt);
            // State 1 also counts a row that only partly fits. Other states count only rows that
            // fit fully.
            if (state == 1 ? limit < startY : limit <= startY) {
                pos += lineHeights[scrollRow + visibleRows];
                if (state != 1) {
                    visibleRows++;
                }
            }
            if (state == 1) {
                visibleRows++;
            }
            int segStart = pos - lineHeights[scrollRow + visibleRows - 1];
            int tagPos;
            if ((tagPos = AppTHQswcw.indexOfTag(text, 'p', segStart, pos)) >= segStart && tagPos < pos && multiline) {
                break;
            }
        }
        // running means text remains beyond the visible rows and within the 156-row table.
        if (pos < textLength && scrollRow + visibleRows < 156) {
            setRunning(true);
        } else {
            setRunning(false);
        }
    }

    private static void sumLineHeights() {
        lineStart = 0;
        for (int idx = 0; idx < scrollRow; idx++) {
            lineStart += lineHeights[idx];
        }
    }

    /**
     * refreshCommands is called only when the flag actually changes.
     */
    private static void setRunning(boolean flag) {
        if (flag != running) {
            running = flag;
            AppTHQswcw.refreshCommands();
        }
    }

    private static void resetHeights() {
        for (int idx = 0; idx < 156; idx++) {
            lineHeights[idx] = -1;
        }
    }
}
