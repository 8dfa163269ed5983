/*
 * Lays out and draws text inside a rectangle, split into rows whose character counts are cached,
 * and scrolls it in the way chosen by state. State 1 scrolls smoothly by pixels, state 2 reveals
 * characters row by row, and any other value steps by rows or pages. init sets the box, fonts and
 * command, and setText loads the text and lays out the first screen. After that, handleKey is
 * called repeatedly to advance the view, and scrollStep jumps ahead. The text and all scroll state
 * are static, so every instance shares one active text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ScrollText {

    private int state;
    private int boxWidth;
    private int boxHeight;
    private int bodyFont;
    private int headingFont;
    private int command;
    /**
     * The box rectangle is packed into a long. Its size is read with rectWidth and rectHeight, and
     * it serves as the clip while painting.
     */
    long rect;
    private boolean fastMode = false;
    boolean centered = false;
    private boolean closed = false;
    boolean paged = false;
    private static String text;
    private static int textLength;
    /**
     * scrollRow is the first row shown; lineStart is its character offset, the sum of the lengths
     * of the rows before it.
     */
    private static int scrollRow;
    private static int visibleRows;
    private static int lineStart;
    /**
     * Character count of each row, counted from the start of the text; -1 until measured. The
     * table caps any text at 156 rows.
     */
    private static short[] lineLengths = new short[156];
    private static int lastTick;
    /**
     * In state 1 this is the pixel shift of the first row. It stays between minus that row's
     * height and -1, and it stays -1 in other states.
     */
    private static int scrollOffset;
    private static int pixelOffset;
    /**
     * partial is how many characters of row rowIndex are revealed in state 2; rowStart is that
     * row's character offset, and extraOffset is its pixel y.
     */
    private static int partial;
    private static int rowIndex;
    private static int rowStart;
    private static int extraOffset;
    private static boolean moreText;
    private static boolean softHyphen;

    ScrollText(int initialState) {
        state = initialState;
    }

    final int getState() {
        return state;
    }

    public final void paint(Graphics graphics) {
        AppTHQswcw.pushClip(rect, 0, 0);
        int anchor = (centered ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
        switch (state) {
            // While the page is unfinished, the full rows from scrollRow up to rowIndex-1 are
            // drawn, then only the first partial characters of row rowIndex at y extraOffset. Once
            // the page is complete, this case falls through to the default drawing.
            case 2:
                if (!atEnd()) {
                    if (AppTHQswcw.isReady()) {
                        AppTHQswcw.drawLines(graphics, 0, 0, text, lineStart, lineLengths, -1, scrollRow, rowIndex - scrollRow, headingFont, bodyFont, anchor, softHyphen);
                    }
                    AppTHQswcw.drawLines(graphics, 0, extraOffset, text, rowStart, lineLengths, partial, rowIndex, 1, headingFont, bodyFont, anchor, softHyphen);
                    break;
                }
            default:
                // The +1 matches layoutLines starting its limit at scrollOffset + 1; with
                // scrollOffset at -1 the first row sits at y 0.
                AppTHQswcw.drawLines(graphics, 0, scrollOffset + pixelOffset + 1, text, lineStart, lineLengths, -1, scrollRow, visibleRows, headingFont, bodyFont, anchor, softHyphen);
                break;
        }
        AppTHQswcw.popClip();
    }

    /**
     * An unfinished reveal page is completed at once; otherwise the view moves to the next page.
     */
    public final void scrollStep() {
        if (!atEnd()) {
            // Moves rowStart past every row before the last visible one, so that row can be shown
            // in full.
            for (int row = rowIndex; row < scrollRow + visibleRows - 1; row++) {
                rowStart += lineLengths[row];
            }
            rowIndex = scrollRow + visibleRows - 1;
            partial = lineLengths[rowIndex];
        } else {
            if (pixelOffset > 0) {
                pixelOffset = 0;
            } else {
                // The next page begins with the first row not shown. State 2 restarts the reveal
                // at that row. State 1 backs up one row, because layoutLines counts a row that
                // only partly fits.
                scrollRow += visibleRows;
                if (state == 2) {
                    partial = 0;
                    for (int row = rowIndex; row < scrollRow; row++) {
                        rowStart += lineLengths[row];
                    }
                    rowIndex = scrollRow;
                    extraOffset = 0;
                }
                if (state == 1) {
                    scrollOffset = -1;
                    scrollRow--;
                }
            }
            layoutLines();
        }
        // lastTick is reset, so the next timed step in handleKey measures from this call.
        lastTick = AppTHQswcw.currentTime();
        AppTHQswcw.requestRepaint(true);
    }

    /**
     * Only state 2 can be unfinished: the current row must be the last visible one and fully
     * revealed. Every other state counts as at the end.
     */
    private boolean atEnd() {
        boolean done = true;
        if (state == 2) {
            boolean rowAtEnd = rowIndex == scrollRow + visibleRows - 1;
            boolean partialDone = partial >= lineLengths[rowIndex];
            done = rowAtEnd && partialDone;
        }
        return done;
    }

    public static boolean hasMoreText() {
        return moreText;
    }

    public static boolean canScroll() {
        // False only at the very top, with the first row shown and no shift beyond the initial -1.
        if (scrollRow <= 0 && scrollOffset >= -1) {
            return false;
        }
        return true;
    }

    public final int getCommand() {
        // The command is offered while text remains below or the reveal is unfinished, and
        // fastMode is off; otherwise the result is -128.
        if (moreText || !atEnd()) {
            if (!fastMode) {
                return command;
            }
        }
        return -128;
    }

    /**
     * Resets only the row cache and the scroll position; layout happens in setText.
     */
    final void init(long rect, int bodyFont, int headingFont, int command) {
        this.rect = rect;
        boxWidth = AppTHQswcw.rectWidth(rect);
        boxHeight = AppTHQswcw.rectHeight(rect);
        this.bodyFont = bodyFont;
        this.headingFont = headingFont;
        scrollRow = 0;
        lineStart = 0;
        moreText = true;
        this.command = command;
        resetLineLengths();
    }

    final void setText(String newText) {
        text = newText;
        textLength = newText.length();
        // Trailing '|' and space characters are left out of textLength but stay in text, so layout
        // stops before them. Example: "Hello| |" has length 8 and textLength 5.
        int i = newText.length() - 1;
        while (i >= 0) {
            char c = newText.charAt(i);
            if (c != '|' && c != ' ') {
                break;
            }
            textLength--;
            i--;
        }
        softHyphen = AppTHQswcw.hasSoftHyphen(newText);
        resetLineLengths();
        scrollRow = 0;
        lineStart = 0;
        moreText = true;
        scrollOffset = -1;
        pixelOffset = 0;
        partial = 0;
        rowIndex = 0;
        rowStart = 0;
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
                    if (moreText) {
                        int delta = AppTHQswcw.max((now - lastTick) / AppTHQswcw.frameDelay, 1);
                        lastTick = now;
                        if (pixelOffset > 0) {
                            pixelOffset -= delta;
                        } else {
                            scrollOffset -= delta;
                            int lineH = AppTHQswcw.getFontHeight(AppTHQswcw.lineFont(-1, text, lineStart, headingFont, bodyFont));
                            if (lineH + scrollOffset < 0) {
                                scrollRow++;
                                scrollOffset = lineH + scrollOffset;
                            }
                        }
                        layoutLines();
                        AppTHQswcw.requestRepaint(true);
                    }
                    break;
                }
                // Action 1 moves up by 2 pixels per call, only if canScroll; action 4 moves down,
                // only while moreText.
                int action = AppTHQswcw.readInputState();
                int oldOffset = scrollOffset;
                int oldPixel = pixelOffset;
                int lineH = AppTHQswcw.getFontHeight(AppTHQswcw.lineFont(-1, text, lineStart, headingFont, bodyFont));
                if (pixelOffset > 0) {
                    if (action == 1 && canScroll()) {
                        pixelOffset += 2;
                    } else if (action == 4 && moreText) {
                        pixelOffset -= 2;
                    }
                } else if (action == 1 && canScroll()) {
                    scrollOffset += 2;
                } else if (action == 4 && moreText) {
                    scrollOffset -= 2;
                }
                if (scrollOffset != oldOffset) {
                    if (scrollOffset < oldOffset) {
                        if (moreText) {
                            // A top row that has scrolled wholly above the box is dropped and its
                            // height added back. Example: with lineH 12, scrollOffset going from
                            // -11 to -13 gives 12 - 13 < 0, so scrollRow advances and scrollOffset
                            // becomes -1.
                            if (lineH + scrollOffset < 0) {
                                scrollRow++;
                                scrollOffset = lineH + scrollOffset;
                            }
                        } else {
                            scrollOffset = oldOffset;
                        }
                    } else if (scrollOffset >= 0) {
                        // Scrolling past 0 brings in the row above: lineStart is recomputed and
                        // the offset drops by that row's height. Example: -1 becomes 1, and a
                        // 12-pixel row gives -11. At row 0 the offset stops at -1.
                        if (scrollRow > 0) {
                            scrollRow--;
                            sumLineLengths();
                            scrollOffset = -AppTHQswcw.getFontHeight(AppTHQswcw.lineFont(-1, text, lineStart, headingFont, bodyFont)) + scrollOffset;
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
                    // When the current row is finished, the reveal moves to the next row, placed
                    // lower by the finished row's height.
                    if (partial >= lineLengths[rowIndex]) {
                        partial = 0;
                        extraOffset += AppTHQswcw.getFontHeight(AppTHQswcw.lineFont(-1, text, rowStart, headingFont, bodyFont));
                        rowStart += lineLengths[rowIndex];
                        rowIndex++;
                    } else {
                        int now = AppTHQswcw.currentTime();
                        // One character is revealed per 30 ms elapsed. lastTick moves only when a
                        // character is shown, so calls under 30 ms apart still add up, and time
                        // beyond whole steps is dropped. Example: 75 ms gives 2 characters and
                        // restarts the timer.
                        int elapsedSteps = (now - lastTick) / 30;
                        partial = AppTHQswcw.min(partial + elapsedSteps, lineLengths[rowIndex]);
                        if (elapsedSteps > 0) {
                            lastTick = now;
                        }
                    }
                    // Finishing the page changes what getCommand returns, so the commands are
                    // refreshed.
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
                // This mode acts only when keyStamp returns a non-negative stamp; that stamp
                // becomes lastTick once the view moves.
                int stamp = AppTHQswcw.keyStamp(lastTick, 800);
                if (stamp >= 0) {
                    int action = AppTHQswcw.readInputState();
                    int oldRow = scrollRow;
                    if (action == 1) {
                        if (paged) {
                            int scanEnd = lineStart;
                            int acc = AppTHQswcw.getFontHeight(AppTHQswcw.lineFont(-1, text, scanEnd, headingFont, bodyFont));
                            boolean foundTag = false;
                            // Backs up while the rows above still fit in the height boxHeight,
                            // stopping at the second row that contains a 'p' tag.
                            while (acc <= boxHeight && scrollRow > 0) {
                                int segStart = scanEnd - lineLengths[scrollRow - 1];
                                int tagPos = AppTHQswcw.indexOfTag(text, 'p', segStart, scanEnd);
                                if (tagPos >= segStart && tagPos < scanEnd) {
                                    if (foundTag) {
                                        break;
                                    }
                                    foundTag = true;
                                }
                                scrollRow--;
                                scanEnd = segStart;
                                acc += AppTHQswcw.getFontHeight(AppTHQswcw.lineFont(-1, text, scanEnd, headingFont, bodyFont));
                            }
                        } else {
                            scrollRow--;
                        }
                    } else if (action == 4) {
                        if (paged) {
                            // Paged mode moves forward a full page; otherwise the view moves one
                            // row.
                            scrollRow += visibleRows;
                        } else {
                            scrollRow++;
                        }
                    }
                    // The view never goes above the first row, and it makes no forward move once
                    // moreText is false.
                    if (scrollRow < 0) {
                        scrollRow = 0;
                    } else if (scrollRow > oldRow && !moreText) {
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
     * Measures rows from scrollRow until the height boxHeight is filled, using boxWidth as the row
     * width. Row lengths are measured only once per text and then reused.
     */
    private void layoutLines() {
        // limit tracks the pixel bottom of the rows laid out so far.
        int limit = scrollOffset + 1;
        visibleRows = 0;
        sumLineLengths();
        int pos = lineStart;
        int font = -1;
        while (pos < textLength && limit < boxHeight && scrollRow + visibleRows < 156) {
            font = AppTHQswcw.lineFont(font, text, pos, headingFont, bodyFont);
            if (lineLengths[scrollRow + visibleRows] < 0) {
                lineLengths[scrollRow + visibleRows] = (short) AppTHQswcw.findBreak(font, boxWidth, text, pos);
            }
            limit += AppTHQswcw.getFontHeight(font);
            // State 1 counts a row even if it only partly fits, so smooth scrolling can show it
            // cut off. Other states count only rows that fit completely. In both cases the loop
            // ends on the next check.
            if (state == 1 ? limit < boxHeight : limit <= boxHeight) {
                pos += lineLengths[scrollRow + visibleRows];
                if (state != 1) {
                    visibleRows++;
                }
            }
            if (state == 1) {
                visibleRows++;
            }
            int segStart = pos - lineLengths[scrollRow + visibleRows - 1];
            int tagPos = AppTHQswcw.indexOfTag(text, 'p', segStart, pos);
            // In paged mode a page ends after the row that holds a 'p' tag.
            if (tagPos >= segStart && tagPos < pos && paged) {
                break;
            }
        }
        // moreText means text remains beyond the visible rows and within the 156-row table.
        if (pos < textLength && scrollRow + visibleRows < 156) {
            setMoreText(true);
        } else {
            setMoreText(false);
        }
    }

    private static void sumLineLengths() {
        // Sums cached lengths, so every row before scrollRow must already be measured.
        lineStart = 0;
        for (int idx = 0; idx < scrollRow; idx++) {
            lineStart += lineLengths[idx];
        }
    }

    /**
     * refreshCommands is called only when the flag actually changes.
     */
    private static void setMoreText(boolean flag) {
        if (flag != moreText) {
            moreText = flag;
            AppTHQswcw.refreshCommands();
        }
    }

    private static void resetLineLengths() {
        // -1 marks a row as unmeasured, so layoutLines calls findBreak for it.
        for (int idx = 0; idx < 156; idx++) {
            lineLengths[idx] = -1;
        }
    }
}
