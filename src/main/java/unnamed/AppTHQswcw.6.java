package unnamed;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQswcw extends MIDlet implements Runnable, PlayerListener {
    private static Display display;
    private static AppTHQswcw instance;
    private static Object lock = new Object();
    private static int status;
    private static int phase;
    private static int tickCount;
    private static int[] slotValues = new int[20];
    private static int pendingScreen = -1;
    private static int pendingKey = -1;
    private static int speed = 1;
    private static int[] colors;
    private static byte[] resourceData;
    private static int viewX;
    private static int viewY;
    private static int viewSize;
    private static boolean paused;
    private static boolean started;
    private static boolean loaded;
    private static byte[][] resourceBlocks;
    private static byte[][] textBlocks;
    private static byte[] textData;
    private static int textCount;
    private static boolean textLoaded;
    private static int messageId;
    private static int messageTimer;
    private static boolean messageShown;
    private static short[][] spriteFrames;
    private static byte[][] spriteInfo;
    private static byte[][] animations;
    private static boolean soundEnabled;
    private static String messageText;
    private static int scrollY;
    private static int scrollMax;
    private static long startTime;
    private static long lastFrameTime;
    private static long elapsedTime;
    private static int keyState;
    private static int keyPressedState;
    private static int[][] tables;
    private static int[] tableRowSizes;
    private static int languageCount;
    private static int languageIndex;
    private static String languages;
    private static char tokenSeparator;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int settingSelection;
    private static int optionValue;
    private static Thread[] threads;
    static Image[] images;
    public static boolean active;
    private static byte[][] screenCommandMasks;
    private static int[] selectedItems;
    private static int currentScreen;
    private static int[] softKeys;
    private static int[] menuCommands;
    private static int menuCommandCount;
    private static boolean menuVisible;
    private static CommandProvider commandProvider;
    private static boolean commandsLocked;
    private static int providerCommand;
    private static int[] parentScreens;
    private static int targetX;
    private static int targetY;
    private static int mapWidth;
    private static int mapHeight;
    private static Graphics graphics;
    private static boolean repaintRequested;
    private static boolean fullRepaint;
    private static boolean partialRepaint;
    private static int dirtyX1;
    private static int dirtyY1;
    private static int dirtyX2;
    private static int dirtyY2;
    private static byte[] tiles;
    private static byte[] objects;
    private static StringBuffer textBuffer;
    private static StringBuffer numberBuffer;
    private static boolean soundPending;
    private static boolean demoMode;
    private static boolean featureEnabled;
    private static boolean demoExpired;
    private static byte savedSetting;
    private static byte counterCount;
    private static byte[] levelStates;
    private static byte[] levelScores;
    private static int[] objectValues;
    private static byte[] objectTypes;
    private static byte[] objectSlots;
    private static int[] pathX;
    private static int[] pathY;
    private static int[] slotX;
    private static int[] slotY;
    private static boolean levelStarted;
    private static byte savedOption;
    private static int[] counters;
    private static int bonus;
    private static boolean levelFinished;
    private static int level;
    private static int stage;
    private static boolean canContinue;
    private static int gameMode;
    private static int previousScreen;
    private static int pendingMessages;
    private static boolean soundOn;
    private static boolean tutorialSeen;
    private static int activePlayer;
    private static boolean savedGameExists;

    // Runs a menu action; returns false only for the empty action.
    private static final boolean handleAction(int action) {
        if (action == 0) {
            return false;
        }
        if (action == -3) {
            return true;
        }
        if (action == -2) {
            int selected = selectedItems[currentScreen];
            executeCommand(menuCommands[selected]);
        } else if (action == -1) {
            currentScreen = 0;
            clearCommands();
            // notifyDestroyed does not call destroyApp, so destroyApp is called here first.
            instance.destroyApp(true);
            instance.notifyDestroyed();
        } else if (action == -4) {
            showScreen(parentScreens[currentScreen], true);
        } else {
            if (action >= 73) {
                // scripted action: walk its rows until one whose condition holds
                int row = getTableValue(2, action - 73, 0);
                // The loop has no bound of its own and stops only at a row whose condition holds.
                // Condition 0 falls to the default case and always holds, so a row with 0 in its
                // low byte ends the walk.
                while (true) {
                    int step;
                    // Each row of table 3 packs three fields: bits 0-7 hold the condition, bits
                    // 8-15 the step passed to runActionStep, and bits 16 and up the action run
                    // next. For 0x00490203 that is condition 3, step 2, then action 73.
                    if (checkCondition((step = getTableValue(3, row, 0)) & 0xff)) {
                        runActionStep(step >> 8 & 0xff);
                        // This call recurses, so a scripted action can chain into another scripted
                        // action or into a plain screen change.
                        handleAction(step >>> 16);
                        return true;
                    }
                    row++;
                }
            }
            showScreen(action, false);
        }
        return true;
    }

    // Conditions above 127 are the negation of condition & 0x7f.
    private static final boolean checkCondition(int condition) {
        boolean result = true;
        switch (condition & 0x7f) {
            case 1:
                result = demoMode && gameMode == 1;
                break;
            case 2:
                result = featureEnabled;
                break;
            case 3:
                {
                    String property;
                    // Only codes that appear in the built-in list are kept, in the property's
                    // order. Without the property, all five built-in codes are used.
                    if ((property = instance.getAppProperty("Multi-Language-Options")) == null) {
                        languages = "en,de,es,fr,it";
                    } else {
                        String options;
                        int count = countTokens(options = property.trim());
                        StringBuffer buffer = new StringBuffer();
                        for (int i = 0; i < count; i++) {
                            String language = getToken(options, i, ',');
                            if (indexOfToken("en,de,es,fr,it", language) != -1) {
                                if (buffer.length() != 0) {
                                    buffer.append(",");
                                }
                                buffer.append(language);
                            }
                        }
                        languages = buffer.toString();
                    }
                    languageCount = countTokens(languages);
                    languageIndex = -1;
                    boolean mustChoose;
                    // With a single language there is nothing to choose, and the stored choice is
                    // not read.
                    if (languageCount == 1) {
                        setLanguage(0);
                        mustChoose = false;
                    } else {
                        // This loads the stored language. An index outside the current list counts
                        // as unset, and the user is asked.
                        loadRecord("la");
                        if (languageIndex >= 0 && languageIndex < languageCount) {
                            setLanguage(languageIndex);
                            mustChoose = false;
                        } else {
                            showLanguageMenu();
                            // If the menu leaves no choice, the first language is used in the
                            // meantime.
                            if (languageIndex == -1) {
                                setLanguage(0);
                            }
                            mustChoose = true;
                        }
                    }
                    // Case 3 has side effects: it sets the language and may show the menu. It is
                    // true only when the user still has to choose.
                    result = mustChoose;
                    break;
                }
            case 4:
                result = false;
                break;
            case 5:
                result = languageCount > 1;
                break;
            case 6:
                result = getSelectedLanguage() != languageIndex;
                break;
            case 7:
                result = savedGameExists;
                break;
            case 8:
                result = getCommandProvider() == null ? false : CommandProvider.isEnabled();
                break;
            case 9:
                result = canResume();
                break;
            case 10:
                result = false;
                break;
            case 11:
                result = soundOn;
                break;
            case 12:
                result = levelFinished;
                break;
            case 13:
                {
                    int screen;
                    // On screens 13 and 14 the pending choice is applied before comparing, so the
                    // result reflects the value being edited.
                    if ((screen = currentScreen) == 13 || screen == 14) {
                        applySetting(settingSelection == 1);
                    }
                    // True when either value differs from the snapshot taken by storeSettings.
                    result = savedSetting != getSetting() ? true : savedOption != optionValue;
                    break;
                }
            case 14:
                result = isModeUnlocked(gameMode) && previousScreen == 14 && !tutorialSeen;
                break;
            case 15:
                result = pendingMessages != 0;
                break;
            case 16:
                result = canContinue;
                break;
            case 17:
                result = demoMode;
                break;
            case 18:
                result = false;
                break;
            default:
                break;
        }
        // Codes above 127 invert the result for the low seven bits. So 128 is always false, and
        // 131 is true when no language choice is needed.
        if (condition > 127) {
            return !result;
        }
        return result;
    }

    private static void syncProviderCommand() {
        if (commandProvider != null) {
            int command = commandProvider.getCommand();
            if (providerCommand != command) {
                removeCommand(softKeys[0]);
                removeCommand(softKeys[5]);
                // -128 marks "no command", both here and in softKeys. When the provider has none,
                // the screen's own commands are checked again to fill the freed slots.
                if (command != -128) {
                    providerCommand = command;
                    addCommand(command);
                } else {
                    providerCommand = -128;
                    refreshCommands();
                }
                refreshMenu(true);
            }
        }
    }

    // Rebuilds the screen's commands when any of them no longer matches its condition.
    static final void refreshCommands() {
        if (!commandsLocked) {
            byte[] mask = screenCommandMasks[currentScreen];
            boolean changed = false;
            // The scan stops at the first command whose presence disagrees with its condition.
            // Only then are all commands cleared and rebuilt, so an unchanged screen keeps its
            // command list.
            scan: for (int i = 0; i < 9; i++) {
                byte bits = mask[i];
                // Nine mask bytes of eight bits cover commands 0 to 71. Bit b of byte i is command
                // i * 8 + b, so byte 2 bit 3 is command 19.
                int command = i << 3;
                for (int bit = 0; bit < 8; bit++) {
                    if ((bits & 1 << bit) != 0) {
                        if (checkCondition(getCommandCondition(command) & 0xff)) {
                            if (!hasCommand(command)) {
                                changed = true;
                                break scan;
                            }
                        } else if (hasCommand(command)) {
                            changed = true;
                            break scan;
                        }
                    }
                    command++;
                }
            }
            if (!changed) {
                return;
            }
            clearCommands();
            rebuildCommands();
            refreshMenu(true);
        }
    }

    private static final int getCommandCondition(int command) {
        // Table 4 rows are keyed by the screen in the low 16 bits and the command above it. Screen
        // 5 with command 19 gives 0x130005.
        int key = currentScreen | command << 16;
        check(tables[4] != null, "Referenced database table was not loaded in the memory. Check resource group definitions.");
        int rows = tables[4].length / tableRowSizes[4];
        int found = -1;
        for (int row = 0; row < rows; row++) {
            if (getTableValue(4, row, 0) == key) {
                found = row;
                break;
            }
        }
        // A command with no row gets condition 0, which checkCondition treats as always true.
        if (found == -1) {
            return 0;
        }
        return getTableValue(4, found, 1);
    }

    // First pass adds the list commands, second pass the soft key commands.
    private static final void rebuildCommands() {
        boolean listPass = true;
        while (true) {
            byte[] mask = screenCommandMasks[currentScreen];
            for (int i = 0; i < 9; i++) {
                byte bits = mask[i];
                int command = i << 3;
                for (int bit = 0; bit < 8; bit++) {
                    if ((bits & 1 << bit) != 0) {
                        boolean listed = getTableValue(1, command, 0) == 2;
                        if (listPass == listed && checkCondition(getCommandCondition(command) & 0xff)) {
                            addCommand(command);
                        }
                    }
                    command++;
                }
            }
            if (!listPass) {
                // Setting the cached value to -128 makes syncProviderCommand see a change and
                // re-add the provider's command after the soft keys were cleared and rebuilt.
                providerCommand = -128;
                syncProviderCommand();
                return;
            }
            int selected;
            // This runs after the list pass so the remembered selection stays within the rebuilt
            // list. With an empty list and a selection above 0, the selection becomes -1.
            if ((selected = selectedItems[currentScreen]) > 0 && selected > menuCommandCount - 1) {
                selectedItems[currentScreen] = menuCommandCount - 1;
            }
            listPass = false;
        }
    }

    private static void addCommand(int command) {
        int slot;
        // Column 0 of table 1 gives the command's slot. A value of 2 puts the command in the menu
        // list; any other value is an index into softKeys and replaces what was there.
        if ((slot = getTableValue(1, command, 0)) == 2) {
            menuCommands[menuCommandCount++] = command;
            return;
        }
        softKeys[slot] = command;
    }

    private static void removeCommand(int command) {
        if (command == -128) {
            return;
        }
        int slot;
        if ((slot = getTableValue(1, command, 0)) == 2) {
            for (int i = 0; i < menuCommandCount; i++) {
                if (menuCommands[i] == command) {
                    // Later entries shift left to keep the menu order. Only the first match is
                    // removed.
                    System.arraycopy(menuCommands, i + 1, menuCommands, i, menuCommands.length - (i + 1));
                    menuCommandCount--;
                    return;
                }
            }
            return;
        }
        softKeys[slot] = -128;
    }

    private static final boolean hasCommand(int command) {
        int slot;
        if ((slot = getTableValue(1, command, 0)) == 2) {
            boolean found = false;
            for (int i = 0; i < menuCommandCount; i++) {
                if (menuCommands[i] == command) {
                    found = true;
                    break;
                }
            }
            return found;
        }
        if (softKeys[slot] == command) {
            return true;
        }
        return false;
    }

    private static final void clearCommands() {
        menuCommandCount = 0;
        for (int i = 0; i < softKeys.length; i++) {
            softKeys[i] = -128;
        }
    }

    private static boolean aimObject(int index, int pattern, boolean ignored, boolean random) {
        int angle;
        if ((angle = findTargetAngle(pattern, false, random, slotX[objectSlots[index]], slotY[objectSlots[index]])) != -1) {
            moveObject(objectTypes[index], objectSlots[index], angle);
            setObjectState(index, 4, true, false);
            return true;
        }
        return false;
    }

    // Searches the 11x11 cells around (x, y) for a target object and returns the angle to it, or -1.
    private static int findTargetAngle(int pattern, boolean oddOnly, boolean random, int x, int y) {
        int cellX = toCell(x);
        int cellY = toCell(y);
        if (random) {
            // The shared Randomizer is reseeded from the clock, so repeated calls can pick
            // different targets.
            Randomizer.random.setSeed(abs((int) System.currentTimeMillis()));
        }
        int best = Integer.MAX_VALUE;
        // targetX and targetY end up holding the chosen cell, or -1 when none was found.
        targetX = -1;
        targetY = -1;
        for (int cx = cellX + 5; cx >= cellX - 5; cx--) {
            for (int cy = cellY + 5; cy >= cellY - 5; cy--) {
                // pattern 0: diagonals only, pattern 1: diagonals and straight lines, else any cell
                if (pattern == 0 ? abs(cx - cellX) == abs(cy - cellY)
                        : pattern != 1 || abs(cx - cellX) == abs(cy - cellY) || cx == cellX || cy == cellY) {
                    byte object = getObject(cx, cy);
                    // With oddOnly set, only target objects with an odd value count. Cells outside
                    // the map read as object 0 and never match.
                    if (oddOnly && (object & 1) == 1 && isTargetObject(object) || !oddOnly && isTargetObject(object)) {
                        // In random mode the first target found is always taken, and each later
                        // one may replace it depending on nextRandom.
                        if (random) {
                            if (targetX == -1 || nextRandom(5) == 0) {
                                targetX = cx;
                                targetY = cy;
                            }
                        } else {
                            int dx = cx - cellX;
                            int dy = cy - cellY;
                            long square = dx * dx + dy * dy;
                            // integer square root, two bits per step
                            long remainder = 0L;
                            long root = 0L;
                            for (int step = 0; step < 32; step++) {
                                root <<= 1;
                                // Each step feeds the top two bits of square into the remainder,
                                // so 32 steps consume all 64 bits. For 50 the root is 7.
                                remainder = (remainder << 2) + (square >>> 62);
                                square <<= 2;
                                long trial;
                                if ((trial = (root << 1) + 1L) <= remainder) {
                                    remainder -= trial;
                                    root += 1L;
                                }
                            }
                            int distance;
                            // The strict comparison keeps the first candidate in scan order on
                            // ties, and the scan runs downward from cellX + 5 and cellY + 5.
                            // Distances are floored, so squares of 49 and 50 both give 7 and tie.
                            if ((distance = (int) root) < best) {
                                best = distance;
                                targetX = cx;
                                targetY = cy;
                            }
                        }
                    }
                }
            }
        }
        if (targetX != -1 && targetY != -1) {
            return angleOf(toPixel(targetX) - x, toPixel(targetY) - y);
        }
        return -1;
    }

    private static byte getObject(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            return objects[y * mapWidth + x];
        }
        return 0;
    }

    private static void setObject(int x, int y, byte value, boolean redraw) {
        // Unlike getObject, this does no range check, so x and y must lie inside the map.
        objects[y * mapWidth + x] = value;
        if (redraw) {
            invalidateCells(x, x, y, y);
        }
    }

    private static boolean isSolidTile(int tile) {
        // Bit n of the mask marks tile n as solid: tiles 15, 24, 25 and 29 to 31. Java uses only
        // the low five bits of the shift count, so tile 32 reads as tile 0.
        if ((0xe3008000 & 1 << tile) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isBlockingTile(int tile) {
        // This uses the same scheme as isSolidTile, giving tiles 15, 21 to 23, 25 and 29 to 31.
        // Unlike in isSolidTile, tile 24 is not included.
        if ((0xe2e08000 & 1 << tile) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isTargetObject(int object) {
        if (object >= 6 && object <= 13) {
            return true;
        }
        return false;
    }

    private static void requestRepaint(boolean full) {
        repaintRequested = true;
        fullRepaint = fullRepaint || full;
        // A full repaint supersedes a pending partial one.
        partialRepaint = partialRepaint && !fullRepaint;
    }

    private static void invalidateCells(int x1, int x2, int y1, int y2) {
        repaintRequested = true;
        partialRepaint = true;
        // Each call replaces any earlier dirty rectangle rather than growing it, so only the
        // latest area is kept.
        AppTHQswcw.dirtyX1 = x1;
        AppTHQswcw.dirtyX2 = x2;
        AppTHQswcw.dirtyY1 = y1;
        AppTHQswcw.dirtyY2 = y2;
    }

    private static void drawRow(int firstX, int lastX, int y, int py) {
        for (int x = lastX; x >= firstX; x--) {
            // Pixel positions wrap every 13 cells (234 / 18), so cell 14 lands at pixel 18.
            int px = x * 18 % 234;
            drawCell(graphics, x, y, px, py);
        }
    }

    private static void drawColumn(int firstY, int lastY, int x, int px) {
        for (int y = firstY; y <= lastY; y++) {
            // Rows wrap every 11 cells (198 / 18), so row 12 lands at pixel 18.
            int py = y * 18 % 198;
            drawCell(graphics, x, y, px, py);
        }
    }

    private static void drawCell(Graphics g, int x, int y, int px, int py) {
        byte tile;
        if ((tile = getTile(x, y)) != 0) {
            if (tile == 1) {
                drawTile(g, 19, px, py, 0);
            } else if (tile == 24) {
                drawTile(g, 22, px, py, 0);
            } else if (tile == 4) {
                drawTile(g, 20, px, py, 0);
            } else if (tile == 3) {
                drawTile(g, 21, px, py, 0);
            } else if (isWall(x, y, false)) {
                // Worlds other than 0 to 2 keep whatever colour was set before.
                int world = getWorld(level);
                if (isAltTheme()) {
                    g.setColor(3883601);
                } else if (world == 2) {
                    g.setColor(2190485);
                } else if (world == 0) {
                    g.setColor(3022871);
                } else if (world == 1) {
                    g.setColor(2965283);
                }
                fillRect(g, px, py, 18, 18);
                // pick the wall edge from the open neighbours
                if (!isWall(x, y + 1, true)) {
                    drawTile(g, 25, px, py, 0);
                } else if (!isWall(x + 1, y, true)) {
                    if (isWall(x, y - 1, true)) {
                        drawTile(g, 17, px, py, 2);
                    } else if (!isWall(x + 1, y - 1, true)) {
                        drawTile(g, 23, px, py, 3);
                    }
                } else if (!isWall(x, y - 1, true)) {
                    if (isWall(x - 1, y, true)) {
                        drawTile(g, 17, px, py, 3);
                    } else if (!isWall(x - 1, y - 1, true)) {
                        drawTile(g, 23, px, py, 0);
                    }
                } else if (!isWall(x - 1, y, true)) {
                    drawTile(g, 17, px, py, 0);
                } else if (!isWall(x + 1, y + 1, true)) {
                    drawTile(g, 17, px, py, 2);
                } else if (!isWall(x - 1, y + 1, true)) {
                    drawTile(g, 17, px, py, 0);
                } else if (!isWall(x + 1, y - 1, true)) {
                    drawTile(g, 24, px, py, 3);
                } else if (!isWall(x - 1, y - 1, true)) {
                    drawTile(g, 24, px, py, 0);
                }
            } else {
                drawTile(g, 18, px, py, 0);
            }
        } else {
            drawTile(g, 18, px, py, 0);
        }
        byte object;
        if ((object = getObject(x, y)) != 0 && object == 25) {
            // The offset is half a cell (18 / 2), which centres the sprite.
            drawSprite(g, 8, px + 9, py + 9);
        }
    }

    // Cells outside the map read as tile 25.
    private static byte getTile(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            // The top bit of each stored tile is dropped, so results lie in 0 to 127.
            return (byte) (tiles[y * mapWidth + x] & 0x7f);
        }
        // Tile 25 is solid, so isWall treats every cell outside the map as a wall.
        return 25;
    }

    private static boolean isWallAtPixel(int px, int py, boolean forEdges) {
        return isWall(toCell(px), toCell(py), forEdges);
    }

    private static boolean isWall(int x, int y, boolean forEdges) {
        byte tile = getTile(x, y);
        byte object = getObject(x, y);
        // Tile 18 is a wall only when the tile above is also 18. Tile 24 counts for the fill but
        // not for edge checks. Objects 2 and 3 always count as walls.
        if (tile == 18 && getTile(x, y - 1) == 18 || !forEdges && isSolidTile(tile) || forEdges && tile != 24 && isSolidTile(tile) || object == 3 || object == 2) {
            return true;
        }
        return false;
    }

    private static boolean isWallInDirection(int px, int py, int angle, int distance, boolean forEdges) {
        return isWallAtPixel(px + offsetX(angle, distance), py + offsetY(angle, distance), forEdges);
    }

    private static void drawTile(Graphics g, int frame, int px, int py, int transform) {
        if (isAltTheme()) {
            drawSpriteFrame(g, frame + 27, px, py, transform);
            return;
        }
        // Each world owns nine frames, so frame 19 in world 2 is drawn as 37. The levels in
        // isAltTheme always use the block starting at 27.
        drawSpriteFrame(g, frame + getWorld(level) * 9, px, py, transform);
    }

    private static boolean isAltTheme() {
        if (level != 7 && level != 14 && level != 3) {
            return false;
        }
        return true;
    }

    private static void setText(String text) {
        textBuffer.setLength(0);
        if (text != null) {
            textBuffer.append(text);
        }
    }

    private static String formatText(int id, String arg0, String arg1, String arg2, String arg3, String arg4) {
        // setText and formatText share textBuffer, so each call overwrites the text left by the
        // previous one.
        textBuffer.setLength(0);
        textBuffer.append(getText(id));
        if (arg0 != null) {
            insertArg(textBuffer, 0, arg0);
        }
        if (arg1 != null) {
            insertArg(textBuffer, 1, arg1);
        }
        return textBuffer.toString();
    }

    private static String numberToString(int value) {
        numberBuffer.setLength(0);
        numberBuffer.append(value);
        return numberBuffer.toString();
    }

    private static int readDirection(boolean ignored) {
        // The codes match the Canvas game actions UP, DOWN, LEFT and RIGHT and the keys '2', '8',
        // '4' and '6'. The first match wins, so only one direction bit is returned, with up taking
        // priority.
        if (isActionDown(1) || isKeyDown(50)) {
            return 1;
        }
        if (isActionDown(6) || isKeyDown(56)) {
            return 4;
        }
        if (isActionDown(2) || isKeyDown(52)) {
            return 8;
        }
        if (isActionDown(5) || isKeyDown(54)) {
            return 2;
        }
        return 0;
    }

    private static boolean isFireKey(int key) {
        // 8 is the Canvas FIRE action and 53 is the '5' key.
        if (getGameAction(key) != 8 && key != 53) {
            return false;
        }
        return true;
    }

    private static void playSoundEffect(int sound, int volume, int duration) {
        playSound(sound);
        soundPending = false;
    }

    private static void playClick() {
        playSoundEffect(1, 70, 1000);
    }

    private void checkDemoMode() {
        if (demoMode) {
            showDemoMessage();
        }
    }

    private static void showDemoMessage() {
        if (demoMode) {
            showMessage(getText(123));
        }
    }

    private String getDemoText() {
        String url;
        if ((url = getAppProperty("Demo-Mode-Game-Url")) == null) {
            // Without the Demo-Mode-Game-Url property, "N/A" is inserted as argument 0.
            url = "N/A";
        }
        if (demoExpired) {
            return formatText(106, url, null, null, null, null);
        }
        return formatText(105, url, null, null, null, null);
    }

    private static void storeSettings() {
        // Condition 13 compares against this snapshot to tell whether the settings changed.
        savedSetting = (byte) getSetting();
        optionValue = 0;
        savedOption = 0;
    }

    // Returns the index of the segment that holds value, or -1.
    private static int findIndex(int value, int count, byte[] sizes, boolean ignored) {
        // Sizes are consecutive segment lengths: with sizes {3, 4, 5}, value 5 falls in segment 1.
        // Values at or past the total give -1.
        for (int i = 0; i < count; i++) {
            byte size = sizes[i];
            if (value < size) {
                return i;
            }
            value -= size;
        }
        return -1;
    }

    private static int angleOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int absY = dy < 0 ? -dy : dy;
        int angle;
        if (dx >= 0) {
            angle = 64 - arctan(ratio(dx - absY, dx + absY));
        } else {
            angle = 192 - arctan(ratio(dx + absY, absY - dx));
        }
        // Results for negative dy mirror those for positive dy about 512. The point (0, 0) has no
        // direction and returns 0.
        if (dy < 0) {
            angle = 512 - angle;
        }
        return angle;
    }

    private static void resetLevel() {
        levelStarted = false;
        levelFinished = false;
        level = 0;
        stage = 0;
        int count = AppTHQswcw.counterCount;
        while (--count >= 0) {
            counters[count] = 0;
        }
        setFlags(0);
    }

    private static void releaseResources() {
        // The loops release sounds 0 to 15, images 0 to 23 and players 0 to 7. The active player
        // is closed on its own, since its index may lie outside that range.
        for (int i = 15; i >= 0; i--) {
            stopSound(i);
        }
        for (int i = 23; i >= 0; i--) {
            unloadImage(i, true);
            if (i < 16) {
                unloadSound(i);
            }
            if (i < 8) {
                closePlayer(i);
            }
        }
        if (activePlayer >= 0) {
            closePlayer(activePlayer);
        }
        // -1 marks that no player is active.
        activePlayer = -1;
    }
}
