package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet itself, also serving as Runnable and PlayerListener. All game, drawing and sound
 * state lives in static fields shared by every method.
 */
public class AppTHQswcw extends MIDlet implements Runnable, PlayerListener {
    static int frameDelay = 90;
    private static GameScreen bgLayer;
    private static Display display;
    private static AppTHQswcw midlet;
    private static Object lock = new Object();
	private static byte[] dataBlock;
    private static int overlayStartTime;
    private static Graphics screenGraphics;
    private static int clipWidth;
    private static int clipHeight;
    private static int translateX;
    private static int translateY;
    // Six entries per pushed clip: x, y, offset x, offset y, width, height
    private static int[] clipStack = new int[72];
    private static int clipStackTop;
    private static int[] soundOffsets = new int[20];
	private static Object[] soundData = new Object[20];
    // Index of the sound whose data is shared, or -1
    private static int[] soundAliases = new int[20];
    private static int resumeSound = -1;
    private static final byte[] soundFlags = new byte[20];
    private static boolean musicOn = true;
    private static boolean effectsOn = true;
    private static int playingSound = -1;
    private static Object activePlayer;
    private static boolean soundOffsetsBuilt;
    private static boolean playerStopHandled;
    /**
     * Master volume. Zero means all sound is off, whatever musicOn and effectsOn say.
     */
    private static int soundVolume = 1;
    /**
     * Volume restored when sound is switched back on.
     */
    private static int savedVolume = 1;
    private static String[] stringTable = new String[146];
    private static final int[] stringOffsets = new int[146];
    private static String stringCheckReport;
    // Fixed-point sine table, 512 steps per turn
    private static int[] sineTable = new int[513];
	private static int[] loadCounters;
	private static byte[] resourceBuffer;

	private static DataInputStream resourceStream;
	private static int loadedGroups;
	private static int loadIndex;
	private static int streamPos;
    private static int[] pinnedIds;
    private static boolean stringsLoaded;
    private static boolean imagesLoaded;
    private static boolean soundsLoaded;
    private static boolean notificationsDone;
    private static long loadStartTime;
    private static boolean loadRunStarted;
    private static boolean forceReload;
    private static byte[][] outfitData;
    private static byte[][] imageInfo;
    private static byte[][] palettes;
    private static Image[] frameImages;
    private static byte[] imageNeeded;
    private static int imageCount;
    private static boolean blockUnread;
    private static byte[] pixelData;
    private static int pixelWidth;
    private static int pixelHeight;
    private static boolean pixelDataLoaded;
    private static Image titleImage;
    private static Image wordImage;
    private static byte[][] glyphData;
    private static short[][] glyphRanges;
    private static byte[][] glyphExtraData;
    private static short[][] glyphExtraRanges;
    private static byte[][] fontInfo;
    private static byte[][] fontCharData;
    private static short[][] fontCharRanges;
    private static Font[] fonts;
    private static boolean hideSystemText;
    private static String glyphListText;
    private static int glyphListFont;
    private static int typedCode;
    private static long heldActions;
    private static long deferredActionReleases;
    private static long heldKeys;
    private static long heldNegativeKeys;
    private static long deferredKeyReleases;
    private static long deferredNegativeKeyReleases;
    private static int keyPressTime;
    private static int keyReleaseTime;
    private static int pressTick;
    private static int[][] tableData;
    private static int[] tableColumns;
    private static byte[] pngBuffer;
    private static int languageCount;
    private static String appCode;
    private static int languageIndex;
    private static String languageList;
    private static final ScrollText[] textBoxes;
    private static short[] wrappedLineLengths;
    private static char alignment;
    private static int maxLineWidth;
    private static int[] crcTable;
    private static int adlerStart;
    private static int adlerLow;
    private static int adlerHigh;
    private static int soundChoice;
    private static int turnModeChoice;
    private static int languageChoice;
    private static int level;
    private static int stageIndex;
    private static Thread[] threads;
    private static boolean soundRequestPending;
    private static int requestedSound;
    private static boolean playerReleased;
    private static String[] labels;
    static Image[] splashImages;
    private static int frameCounter;
    private static int cursor;
    private static int frameTick;
    private static volatile int gameState;
    private static boolean hasSaveData;
    private static volatile boolean running;
    public static boolean splashShowing;
    private static byte[][] screenCommandMasks;
    private static int[] menuSelections;
    private static final Stopwatch timer;
    private static int screenId;
    private static int pendingAction;
    private static int[] softKeys;
    private static int[] menuCommands;
    private static int bestScore;
    private static int pendingBonus;
    private static int minScore;
    private static int scoreDelta;
    private static boolean redrawNeeded;
    private static boolean flagSet;
    private static boolean assetsReady;
    private static ScrollText commandProvider;
    private static int menuCursor;
    private static int menuOffset;
    private static boolean menuVisible;
    private static boolean menuChanged;
    private static boolean inputLocked;
    private static boolean busy;
    private static int providerCommand;
    private static int[] parentScreens;
    private static int moveBaseX;
    private static int moveBaseY;
    private static int moveDx;
    private static int moveDy;
    private static int cursorOffsetX;
    private static int cursorOffsetY;
    private static int followDeltaX;
    private static int followDeltaY;
    private static int anchorX;
    private static int anchorY;
    private static int drawFrame;
    private static int drawStep;
    private static int drawSpan;
    private static int drawScale;
    private static int mapWidth;
    private static int mapHeight;
    private static Image bufferImage;
    private static Graphics backBuffer;
    private static int offsetX;
    private static int offsetY;
    private static boolean dirty;
    private static boolean dirtyAll;
    private static boolean cellRectDirty;
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    private static byte[] packedTiles;
    private static byte[] bitmapData;
    private static int screenWidth;
    private static int screenHeight;
    private static int screenCenter;
    private static StringBuffer textBuffer;
    private static StringBuffer numberBuffer;
    private static int sparkleStart;
    private static int sparkleDuration;
    private static boolean loadWaitStarted;
    private static boolean demoMode;
    private static boolean gameOver;
    private static boolean introFinished;
    private static byte volumeSnapshot;
    private static byte levelCount;
    private static byte worldCount;
    private static byte missionCount;
    private static byte[] levelFlags;
    private static byte[] worldSizes;
    private static byte[] missionSizes;
    private static byte[] missionFirstLevels;
    private static int[] missionRequirements;
    private static int playerGroup;
    private static int playerUnit;
    private static int activeAttackers;
    private static byte[] groupStates;
    private static byte[] groupTypes;
    private static byte[] groupLeaders;
    private static int[] groupHomeX;
    private static int[] groupHomeY;
    private static int[] groupX;
    private static int[] groupY;
    private static byte[] groupSizes;
    private static int[] groupTails;
    private static int[] groupFlags;
    private static int[] groupFlagStamps;
    private static int[] groupHeadings;
    private static int[] angleToPlayer;
    private static int[] unitStates;
    private static byte[] unitGroups;
    private static int[] unitRanks;
    private static int[] nextUnit;
    private static int[] prevUnit;
    private static int[] heading;
    private static int[] headingStamps;
    private static int[] unitStepX;
    private static int[] unitStepY;
    private static byte[] unitTiles;
    private static int[] unitFlags;
    private static int[] unitFlagStamps;
    private static int[] recoilTimer;
    private static int[] wanderTimer;
    private static int[] wallTouchStamps;
    private static int[] unitHeights;
    private static int[] knockStartX;
    private static int[] knockStartY;
    private static int[] knockEndX;
    private static int[] knockEndY;
    private static byte[] beaconTypes;
    private static int[] beaconOutfits;
    private static int[] drawOrder;
    private static int[] unitX;
    private static int[] unitY;
    private static int playerStepX;
    private static int playerStepY;
    private static int stateTimer;
    private static int bonusTimer;
    private static int threatWeight;
    private static int[] fireDelays;
    private static int turnStartTime;
    private static int viewHeading;
    private static int coneLeftX;
    private static int coneLeftY;
    private static int coneRightX;
    private static int coneRightY;
    private static int aimStartTick;
    private static int squadFireTimer;
    private static boolean enemySighted;
    private static int threatLevel;
    private static boolean stageFinished;
    private static boolean moveQueued;
    private static int totalEnemyHits;
    private static int historyIndex;
    private static int[] historyBuffer;
    private static int squadFireDelay;
    private static int attackCount;
    private static int squadHitsTaken;
    private static int objectivesFound;
    private static String objectiveText;
    private static int objectiveCount;
    static boolean needsRepaint;
    private static boolean levelStarted;
    private static boolean levelCompleted;
    private static boolean levelFailed;
    private static boolean timeUp;
    private static boolean bonusAwarded;
    private static boolean bonusShown;
    private static boolean comboActive;
    private static boolean comboShown;
    private static boolean resultShown;
    static byte resultCode;
    private static boolean resultPending;
    private static byte[] effectTypes;
    private static int[] effectStarts;
    private static int[] effectX;
    private static int[] effectY;
    private static int[] effectData;
    private static int[] effectStartArgs;
    private static int randomSeed;
    private static int currentKeys;
    private static int prevKeys;
    private static int forwardStartTick;
    private static int[] groupFirst;
    private static int[] bitCounts;
    private static boolean blockedFlag;
    private static boolean blockedAhead;
    private static boolean blocked;
    private static int engageX;
    private static int engageY;
    private static boolean active;
    private static int lastPressed;
    private static int boundsMinX;
    private static int boundsMinY;
    private static int boundsMaxX;
    private static int boundsMaxY;
    private static int viewCenterX;
    private static int viewCenterY;
    private static int bulletTimer;
    private static int cameraNudgeX;
    private static int cameraNudgeY;
    private static byte turnModeSnapshot;
    private static int lastTurn;
    private static byte[] hitScores;
    private static int currentScore;
    private static char[] scoreDigits;
    private static int scoreChangeTick;
    private static int[] bestScores;
    private static int commandResult;
    private static int cursorRow;
    private static int cursorCol;
    private static int bronzeThreshold;
    private static byte comboLevel;
    private static int lastBarCount;
    private static int bonusCount2;
    private static int minValue;
    private static String labelText;
    private static int loadedScore;
    private static int grenadeX;
    private static int grenadeY;
    private static int grenadeThrowTick;
    private static boolean throwLanded;
    private static int stunStartTick;
    private static String ammoText;
    private static int ammo;
    private static int animTick;
    private static int gameUpdates;
    private static boolean buttonEnabled;
    private static int currentLevel;
    private static int unlockMask;
    private static int levelMode;
    private static boolean buttonPressed;
    private static int menuIndex;
    private static int bestValue;
    private static int pendingCount;
    private static boolean scoreRecorded;
    private static boolean requestReturn;
    private static boolean finishedLevel;
    private static String statusText;
    private static int mask1;
    private static int mask2;
    private static int levelCode;
    private static boolean isHit;
    private static int iconIndex;
    private static int throwOffsetY;
    private static int viewScreenX;
    private static int viewScreenY;
    private static int viewPixelWidth;
    private static int viewPixelHeight;
    private static int viewWorldWidth;
    private static int viewWorldHeight;
    private static int viewTop;
    private static int viewBottom;
    private static int viewLeft;
    private static int viewRight;
    private static int hudX;
    private static int hudY;
    private static boolean isWin;
    private static int[] gradientColors;
    private static int gradientSize;
    private static int gradientFrom;
    private static int gradientTo;
    private static int clipDepth;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipW;
    private static int savedClipH;
    private static int hudTarget;
    private static int dragX;
    private static int dragY;
    private static int hudDelta;
    private static int hudDefault;
    private static int hudLimit;
    private static int coinCount;
    private static int coinCount2;
    private static int pageColumn;
    private static boolean menuDirty;
    private static boolean pageDirty;
    private static int animOffset;
    private static boolean scoreDirty;
    private static boolean ammoTextDirty;
    private static boolean objectiveTextDirty;
    private static boolean pauseFlag;
    private static boolean altMenuOpened;
    private static boolean freeLinkEnabled;
    private static String menuItemLabel;
    private static String secondaryLabel;
    private static int cachedSize;
    private static byte[] markerOrder;
    private static int deviceMode;
    private static int framesSinceStart;
    private static int pendingTasks;
    private static int requestedTasks;
    private static boolean deviceReady;
    private static boolean deviceEnabled;
    private static boolean levelTableLoaded;

    static {
        // Builds a quarter sine wave by rotation and mirrors it into the full table
        long sin = 0L;
        // Rotation state is in 24-bit fixed point, so cos starts at 16777216 = 1.0 and sin starts
        // at 0.
        long cos = 16777216L;
        // About step squared over two in the same scale (205882² / 2 / 2^24 ≈ 1263). This
        // second-order term keeps each rotation close to unit length.
        long halfStepSquared = 1263L;
        // One table step of a full turn in 24-bit fixed point: 2π / 512 × 16777216 ≈ 205887.
        long step = 205882L;
        for (int index = 0; index < 128; index++) {
            long previousCos = cos;
            // Both updates must read the values from before this step, which is why cos is saved
            // first. Updating sin from the new cos would let the amplitude drift.
            cos -= (halfStepSquared * cos >> 24) + (step * sin >> 24);
            sin += (step * previousCos >> 24) - (halfStepSquared * sin >> 24);
            // Shifting by 8 leaves 16-bit fractions in the table, so a quarter turn (entry 128)
            // holds about 65536.
            sineTable[index + 1] = (int) (sin >> 8);
            // sineTable[index] was filled by the previous pass, and entry 0 stays 0. sin(180° − a)
            // = sin(a) fills entries 129 to 256.
            sineTable[256 - index] = sineTable[index];
            // sin(a + 180°) = −sin(a) fills entries 256 to 383.
            sineTable[index + 256] = -sineTable[index];
            // sin(360° − a) = −sin(a) fills entries 384 to 511. Entry 512 is never written and
            // stays 0, the value at a full turn.
            sineTable[511 - index] = -sineTable[index + 1];
        }
        loadCounters = new int[2];
        resourceBuffer = new byte[18054];
        loadRunStarted = false;
        outfitData = new byte[56][];
        fontInfo = new byte[3][];
        fonts = new Font[3];
        glyphListFont = -1;
        typedCode = -1;
        pngBuffer = new byte[18393];
        textBoxes = new ScrollText[4];
        wrappedLineLengths = new short[20];
        threads = new Thread[4];
        soundRequestPending = false;
        requestedSound = -1;
        playerReleased = false;
        labels = new String[5];
        gameState = 0;
        splashShowing = true;
        screenCommandMasks = new byte[73][9];
        menuSelections = new int[73];
        timer = new Stopwatch(null);
        screenId = 0;
        pendingAction = -1;
        softKeys = new int[6];
        menuCommands = new int[16];
        minScore = Integer.MAX_VALUE;
        busy = false;
        providerCommand = -128;
        parentScreens = new int[73];
        packedTiles = new byte[986];
        bitmapData = new byte[986];
        screenWidth = toFixed(206);
        screenHeight = toFixed(173);
        screenCenter = max(screenWidth / 2 + 98304, screenHeight / 2 + 98304);
        activeRange = screenCenter;
        textBuffer = new StringBuffer(1000);
        numberBuffer = new StringBuffer(1000);
        groupStates = new byte[16];
        groupTypes = new byte[16];
        groupLeaders = new byte[16];
        groupHomeX = new int[16];
        groupHomeY = new int[16];
        groupX = new int[16];
        groupY = new int[16];
        groupSizes = new byte[16];
        groupTails = new int[16];
        groupFlags = new int[16];
        groupFlagStamps = new int[16];
        groupHeadings = new int[16];
        angleToPlayer = new int[16];
        unitStates = new int[16];
        unitGroups = new byte[16];
        unitRanks = new int[16];
        nextUnit = new int[16];
        prevUnit = new int[16];
        heading = new int[16];
        headingStamps = new int[16];
        unitStepX = new int[16];
        unitStepY = new int[16];
        unitTiles = new byte[16];
        unitFlags = new int[16];
        unitFlagStamps = new int[16];
        recoilTimer = new int[16];
        wanderTimer = new int[16];
        wallTouchStamps = new int[16];
        unitHeights = new int[16];
        knockStartX = new int[16];
        knockStartY = new int[16];
        knockEndX = new int[16];
        knockEndY = new int[16];
        beaconTypes = new byte[8];
        beaconOutfits = new int[8];
        drawOrder = new int[24];
        unitX = new int[24];
        unitY = new int[24];
        historyBuffer = new int[11];
        fireDelays = new int[4];
        effectTypes = new byte[5];
        effectStarts = new int[5];
        effectX = new int[5];
        effectY = new int[5];
        effectData = new int[5];
        effectStartArgs = new int[5];
        groupFirst = new int[]{0, 1, 3, 6, 10};
        bitCounts = new int[]{0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 4};
        hitScores = new byte[]{5, 25, 100, 10, -100};
        scoreDigits = new char[6];
        minValue = Integer.MIN_VALUE;
        throwOffsetY = toFixed(-9);
        hudDelta = 200;
        pageDirty = false;
        framesSinceStart = 0;
        deviceReady = true;
        deviceEnabled = true;
    }

    /**
     * Sets the defaults of the named store. Whole names are compared; any other name is ignored.
     */
    private static void loadDefaults(String name) {
        if (name.equals("la")) {
            languageIndex = -1;
            return;
        }
        if (name.equals("gd")) {
            resetState();
            return;
        }
        if (name.equals("swcwgf")) {
            resetAll();
        }
    }

    /**
     * The packed rect holds coordinates without the accumulated offsets. Subtracting translateX
     * and translateY converts them to the current origin, and x, y shift on top. Example: a rect
     * at 40, 30 with translateX 10, translateY 0 and x = y = 0 gives dx 30 and dy 30.
     */
    static final void pushClip(long rect, int x, int y) {
        int height = (int) rect & 0xffff;
        int width = (int) (rect >> 16) & 0xffff;
        int dy = ((int) (rect >> 32) & 0xffff) - translateY;
        int dx = ((int) (rect >> 48) & 0xffff) - translateX;
        pushClip(dx + x, dy + y, width, height, dx, dy);
    }

    private static void pushClip(int x, int y, int width, int height) {
        pushClip(x, y, width, height, x, y);
    }

    /**
     * Removes the top clip. It skips the popped width and height, reads the popped offsets, then
     * restores the clip size from the entry below. At least one entry must stay under the popped
     * one, because clipStack[clipStackTop - 1] is read after the pop.
     */
    static final void popClip() {
        clipStackTop -= 2;
        int dy = clipStack[--clipStackTop];
        int dx = clipStack[--clipStackTop];
        int y = clipStack[--clipStackTop];
        int x = clipStack[--clipStackTop];
        // Width and height come from the entry now on top. setClip replaces the clip with that
        // full area rather than intersecting with it.
        int height = clipHeight = clipStack[clipStackTop - 1];
        int width = clipWidth = clipStack[clipStackTop - 2];
        screenGraphics.translate(-x, -y);
        setClip(screenGraphics, 0, 0, width, height);
        translateX -= dx;
        translateY -= dy;
    }

    private static void fillScreen(int color) {
        screenGraphics.setColor(color);
        fillRect(screenGraphics, 0, 0, clipWidth, clipHeight);
    }

    /**
     * Places text against the current clip area using the MIDP anchor bits. Horizontally it checks
     * RIGHT (8), then HCENTER (1). Vertically it checks BOTTOM (0x20), then VCENTER (2), then
     * BASELINE (0x40); baseline adds font 1's baseline plus the offset in fontInfo[1][6]. Example:
     * clipWidth 176 with HCENTER gives x = 88. Null text draws nothing and returns 0.
     */
    private static int drawAligned(int fontId, String text, int anchor) {
        if (text == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        if ((anchor & Graphics.RIGHT) != 0) {
            x += clipWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x += clipWidth >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y += clipHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y += clipHeight >> 1;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            int font = 1;
            y += fonts[font].getBaselinePosition() + fontInfo[font][6];
        }
        pageDirty = false;
        return drawString(1, text, x, y, anchor);
    }

    /**
     * Four 16-bit fields, with x in the top bits and height in the lowest. rectWidth, rectHeight
     * and pushClip(long, ...) read them back. Example: packRect(1, 2, 3, 4) = 0x0001000200030004.
     */
    private static long packRect(int x, int y, int width, int height) {
        return (long) x << 48 | (long) y << 32 | width << 16 | height;
    }

    static final int rectWidth(long rect) {
        return (int) (rect >> 16) & 0xffff;
    }

    static final int rectHeight(long rect) {
        return (int) rect & 0xffff;
    }

    /**
     * Each push writes six ints in the order x, y, dx, dy, width, height, and popClip reads them
     * back in reverse, so both orders must match. The 72 slots allow 12 nested clips. The origin
     * moves to x, y before clipRect intersects with the current clip, so drawing at 0, 0 lands at
     * the clip's corner. translateX and translateY accumulate dx and dy, which may differ from x
     * and y.
     */
    private static final void pushClip(int x, int y, int width, int height, int dx, int dy) {
        clipStack[clipStackTop++] = x;
        clipStack[clipStackTop++] = y;
        clipStack[clipStackTop++] = dx;
        clipStack[clipStackTop++] = dy;
        clipStack[clipStackTop++] = width;
        clipWidth = width;
        clipStack[clipStackTop++] = height;
        clipHeight = height;
        screenGraphics.translate(x, y);
        clipRect(screenGraphics, 0, 0, width, height);
        translateX += dx;
        translateY += dy;
    }

    /**
     * Zero while muted or while music is switched off.
     */
    private static int currentVolume() {
        if (isSoundOn() && musicOn) {
            return soundVolume;
        }
        return 0;
    }

    /**
     * The request is only recorded here; requestedSound -1 means stop.
     */
    private static void requestStopSound() {
        soundRequestPending = true;
        requestedSound = -1;
    }

    /**
     * Stops, deallocates and closes the active player, then clears playingSound and resumeSound so
     * nothing is resumed. activePlayer is nulled even if stop or close throws. soundRequestPending
     * is cleared on every path.
     */
    private static void stopSound() {
        try {
            if (activePlayer != null) {
                Player player = (Player) activePlayer;
                try {
                    // A one-shot closes itself at its end, on the player's own thread, so only
                    // close, which may come twice, ends it. A released player is closed already.
                    if (isLoopingSound(playingSound) && player.getState() != Player.CLOSED) {
                        player.stop();
                        player.deallocate();
                    }
                    logDebug(true, "Closing reusable players");
                    player.close();
                } catch (Exception e1) {
                    reportException("_stopPlayer", e1);
                }
                activePlayer = null;
                System.gc();
            }
            resumeSound = -1;
            playingSound = -1;
        } catch (Exception e1) {
            reportException("stopSound:", e1);
        }
        soundRequestPending = false;
    }

    /**
     * The request is only recorded here, replacing any earlier pending one.
     */
    private static void requestSound(int sound) {
        soundRequestPending = true;
        requestedSound = sound;
    }

    /**
     * Bit 0 of soundFlags marks a music sound.
     */
    private static boolean isMusicSound(int sound) {
        if ((soundFlags[sound] & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Bit 1 of soundFlags marks a looping sound.
     */
    private static boolean isLoopingSound(int sound) {
        if ((soundFlags[sound] & 2) != 0) {
            return true;
        }
        return false;
    }

    /**
     * "On" means soundVolume > 0, so asking for the current state does nothing. Muting keeps a
     * nonzero volume in savedVolume, and unmuting restores it. Both switches follow the new state.
     */
    private static void setSoundOn(boolean on) {
        if (on != isSoundOn()) {
            musicOn = on;
            effectsOn = on;
            if (on) {
                soundVolume = savedVolume;
            } else {
                if (soundVolume != 0) {
                    savedVolume = soundVolume;
                }
                soundVolume = 0;
            }
            refreshSound();
        }
    }

    private static boolean isSoundOn() {
        if (soundVolume > 0) {
            return true;
        }
        return false;
    }

    /**
     * Loads at most one sound per call and returns true once all 20 slots have been visited. After
     * that, every call repeats the final pass and increments loadCounters[1] again. The stream is
     * only read forward, since skipBytes is relative to streamPos, so offsets of loaded
     * sounds must grow with the index. Each record is a 2-byte unsigned length followed by the
     * data; offset 100 with length 300 leaves the stream at 402.
     */
    private static boolean loadNextSound() {
        if (loadIndex < 20) {
            try {
                if (isSoundUsed(loadIndex) && soundData[loadIndex] == null) {
                    resourceStream.skipBytes(soundOffsets[loadIndex] - streamPos);
                    int length = resourceStream.readUnsignedShort();
                    soundData[loadIndex] = loadSound(resourceStream, length);
                    streamPos = soundOffsets[loadIndex] + 2 + length;
                    loadCounters[1]++;
                }
                // The index advances only when no exception was thrown, so a failing sound is
                // retried on the next call.
                loadIndex++;
            } catch (Exception e1) {
                reportException("_loadNextSound", e1);
            }
        }
        if (loadIndex == 20) {
            if (resourceStream != null) {
                try {
                    resourceStream.close();
                } catch (Exception e1) {
                    reportException("_closeSoundDataStreamIfExists", e1);
                }
                resourceStream = null;
            }
            // Drop unused sounds and let aliases share the loaded data
            for (int index = 19; index >= 0; index--) {
                if ((getTableValue(7, index, 0) & loadedGroups) == 0) {
                    if (soundAliases[index] == -1) {
                        soundData[index] = null;
                    }
                } else if (soundAliases[index] >= 0) {
                    // An alias in the mask takes its source's player. isSoundUsed counted this
                    // alias when deciding to load that source.
                    soundData[index] = soundData[soundAliases[index]];
                }
            }
            loadCounters[1]++;
            return true;
        }
        return false;
    }

    /**
     * Takes the current player out of use. It clears the player of the playing sound's source and
     * of every alias sharing it, closes the player, and keeps the sound in resumeSound.
     * playingSound and activePlayer are captured before the stop request. playerStopHandled is set
     * on both paths.
     */
    private static void releasePlayer() {
        if (!soundOffsetsBuilt && playingSound == -1) {
            playerStopHandled = true;
            return;
        }
        int sound = playingSound;
        Object player = activePlayer;
        requestStopSound();
        if (sound != -1) {
            int source;
            if ((source = soundAliases[sound]) == -1) {
                source = sound;
            }
            soundData[source] = null;
            for (int index = source + 1; index < 20; index++) {
                if (soundAliases[index] == source) {
                    soundData[index] = null;
                }
            }
        }
        if (player != null) {
            try {
                ((Player) player).close();
                playerReleased = true;
            } catch (Exception e1) {}
        }
        if (sound != -1) {
            resumeSound = sound;
        }
        playerStopHandled = true;
    }

    /**
     * Reapplies the sound settings to the playing sound. A looping sound that is still allowed is
     * stopped and requested again. A one-shot that is still allowed is left to finish. A sound no
     * longer allowed is stopped. Nothing happens when no sound is playing.
     */
    private static void refreshSound() {
        if (playingSound == -1) {
            return;
        }
        if (isSoundAllowed(playingSound)) {
            if (isLoopingSound(playingSound)) {
                int sound = playingSound;
                requestStopSound();
                requestSound(sound);
                return;
            }
        } else {
            requestStopSound();
        }
    }

    /**
     * Only a source (alias -1) is ever loaded. A source is needed if its own bits match loadedGroups
     * or a later sound aliasing it matches. An alias must therefore point to a lower index to be
     * found.
     */
    private static boolean isSoundUsed(int sound) {
        if (soundAliases[sound] == -1) {
            if ((getTableValue(7, sound, 0) & loadedGroups) != 0) {
                return true;
            }
            for (int index = sound + 1; index < 20; index++) {
                if (soundAliases[index] == sound && (getTableValue(7, index, 0) & loadedGroups) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static final boolean isSoundPlaying(int sound) {
        if (playingSound == sound && activePlayer != null) {
            if (isLoopingSound(sound)) {
                return true;
            }
            // A looping sound counts as playing while its player exists; a
            // one-shot counts only while its player is started.
            if (((Player) activePlayer).getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * The master volume gates every sound first. Then bit 0 of soundFlags picks the music or
     * effects switch.
     */
    private static final boolean isSoundAllowed(int sound) {
        if (!isSoundOn()) {
            return false;
        }
        if (isMusicSound(sound)) {
            return musicOn;
        }
        return effectsOn;
    }
	
	private static void buildSoundOffsets() {
		for (int i = 0; i < soundAliases.length; ++i) {
			// -2 marks an entry with no sound; present entries get their source byte, where -1
			// means the entry has its own data.
			soundAliases[i] = -2;
		}
		try {
			final Class<?> clazz = midlet.getClass();
			InputStream idxIs;
			if ((idxIs = clazz.getResourceAsStream("/audio")) == null) {
				return;
			}
			final DataInputStream idx = new DataInputStream(idxIs);
			idx.skipBytes(3);
			final int count = idx.readUnsignedByte();
			int pos = 3+1;
			for (int i = 0; i < count; ++i) {
				++pos;
				if (idx.readBoolean()) {
					final boolean looping = idx.readBoolean();
					final int musicFlag = idx.readUnsignedByte();
					soundFlags[i] = (byte) (musicFlag | (looping ? 0x02 : 0x00));
					final byte source = idx.readByte();
					pos += 3;
					// The offset points at the length field. Entries whose source is not -1
					// have no data of their own and share soundData of the earlier entry named
					// by source, as it stands at this point.
					soundOffsets[i] = pos;
					if (source == -1) {
						final int length = idx.readUnsignedShort();
						idx.skipBytes(length);
						pos += length+2;
					}
					else {
						soundData[i] = soundData[source];
					}
					soundAliases[i] = source;
				}
			}
			idx.close();
		}
		catch (Exception e) {
			reportException("_buildSoundOffsets", e);
		}
		// A missing /audio resource returns before this, but a read failure still marks loading as
		// done.
		soundOffsetsBuilt = true;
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
	private Object startPlayer(final int sound) {
		Player snd;
		if ((snd = initializePlayer(sound)) != null) {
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
			refreshSound();
		}
		else if ("deviceUnavailable".equals(event)) {
			try {
				// Waits 2 seconds before retrying, which blocks the thread that delivers this
				// event.
				Thread.sleep(2000);
			}
			catch (Exception e) {
			}
			refreshSound();
		}
	}
	private final Player initializePlayer(final int sound) {
		Player snd = null;
		try {
			final byte[] mem = (byte[]) soundData[sound];
			final ByteArrayInputStream stream = new ByteArrayInputStream(mem);
			final Player p = Manager.createPlayer(stream, "audio/midi");
			snd = p;
			p.addPlayerListener(this);
			final boolean loop = isLoopingSound(sound);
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
	private static String getCommandLabel(final int id) {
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
			final DataInputStream strings = new DataInputStream(clazz.getResourceAsStream("/swcw"+appCode));
			strings.readUnsignedByte();
			strings.readUnsignedByte();
			strings.readUnsignedByte();
			final int count = strings.readUnsignedShort();
			int pos = 5;
			for (int i = 0; i < count; ++i) {
				final int id = strings.readUnsignedShort();
				pos += 2;
				// Records the offset of the length field, after the 5-byte header and the 2-byte
				// id, so the first entry gets 7. A real offset is never 0, which is why 0 marks an
				// id with no string.
				stringOffsets[id] = pos;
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
			if ((getTableValue(5, i, 0) & loadedGroups) != 0) {
				// Counts selected strings that exist in the resource but are not loaded yet, and
				// frees those outside the selection.
				if (stringTable[i] == null && stringOffsets[i] != 0) {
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
		if (resourceStream == null) {
			resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream("/swcw"+appCode));
			streamPos = 0;
			loadIndex = -1;
			advanceStringIndex();
		}
	}
	/**
	 * Loads at most one missing string per call and returns true only once every selected index
	 * has been passed and the stream is closed.
	 */
	private static boolean loadNextString() {
		boolean done = false;
		while (loadIndex < stringTable.length && !done) {
			try {
				// streamPos is the current stream position and stringOffsets holds absolute offsets, so
				// the difference skips straight to this entry's length field.
				resourceStream.skipBytes(stringOffsets[loadIndex] - streamPos);
				int length = resourceStream.readUnsignedShort();
				if (stringTable[loadIndex] == null) {
					stringTable[loadIndex] = resourceStream.readUTF();
					++loadCounters[1];
					done = true;
				}
				else {
					resourceStream.skipBytes(length);
				}
				// Each entry is a 2-byte length plus that many bytes, so this is the offset just
				// past the entry, e.g. 7 + 2 + 10 = 19.
				streamPos = stringOffsets[loadIndex]+2 + length;
				advanceStringIndex();
			}
			catch (Exception e) {
				reportException("_loadNextString", e);
			}
		}
		if (loadIndex == stringTable.length) {
			try {
				resourceStream.close();
			}
			catch (Exception e) {
				reportException("_loadNextString", e);
			}
			resourceStream = null;
			return true;
		}
		return false;
	}
	private static void checkStrings() {
		// A second call only clears the report shown by the first and repaints.
		if (stringCheckReport != null) {
			stringCheckReport = null;
			requestRepaint(true);
			return;
		}
		else {
			// With loadedGroups at -1 every selected bit matches, so all strings are loaded for the
			// check; the saved selection is restored afterwards, and countUnloadedStrings then
			// drops the strings outside it.
			final int oldLoaded = loadedGroups;
			loadedGroups = -1;
			countUnloadedStrings();
			openStringStream();
			while (!loadNextString()) {
			}
			final StringBuffer results = new StringBuffer();
			final StringBuffer badLines = new StringBuffer();
			try {
				final Class<?> clazz = midlet.getClass();
				final DataInputStream checks = new DataInputStream(clazz.getResourceAsStream("/$check"));
				// Each record is a short id, with -1 ending the file, then a line count, and per
				// line a linker byte, a limits id, a header font byte, and a body font byte when
				// linker is not 0.
				for (;;) {
					final int id = checks.readShort();
					if (id == -1) {
						break;
					}
					final byte lineCount = checks.readByte();
					badLines.setLength(0);
					for (int line = 0; line < lineCount; ++line) {
						final byte linker = checks.readByte();
						final int limitsId = checks.readUnsignedByte();
						final byte headerFont = checks.readByte();
						byte bodyFont = headerFont;
						if (linker != 0) {
							bodyFont = checks.readByte();
						}
						final String str = getString(id);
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
							if (fontInfo[headerFont][0] == 1 && hasUnsupportedChar(str, headerFont)) {
								err = 2;
							}
							else if (fontInfo[bodyFont][0] == 1 && hasUnsupportedChar(str, bodyFont)) {
								err = 2;
							}
							else if (multiLine) {
								int result;
								if (!isMenu && layoutLine(widthMax, heightMax, str, headerFont, bodyFont) > heightMax) {
									err = 5;
								}
								else if ((result = checkLineBreaks(str, widthMax, headerFont, bodyFont, isMenu)) != 0) {
									err = result;
								}
								else if (getFontHeight(str.indexOf("{h}") >= 0 ? headerFont : bodyFont) > heightMax && heightMax > 0) {
									err = 5;
								}
								else {
									err = 0;
								}
							}
							else if (textWidth(bodyFont, str) > widthMax && widthMax > 0) {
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
						results.append(id);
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
			loadedGroups = oldLoaded;
			countUnloadedStrings();
			openStringStream();
			while (!loadNextString()) {
			}
			// The report reads like "12=0:4,2:5; 40=1:3", and an empty string means no line
			// failed.
			stringCheckReport = results.toString();
		}
	}
	private static void drawStatusText(final Graphics g, final int windowWidth, final int windowHeight) {
		if (stringCheckReport != null) {
			if (stringCheckReport.length() > 0) {
				final int colorBG = 0x00FF0000;
				g.setColor(colorBG);
				fillRect(g, 0, 0, windowWidth, windowHeight);
				final int colorFG = 0x00FFFFFF;
				g.setColor(colorFG);
				final int length = stringCheckReport.length();
				final Font font = g.getFont();
				int lineStart = 0;
				int line = 0;
				final int lineHeight = font.getHeight();
				while (lineStart < length) {
					// number of characters that fit on this line, wrapping at spaces
					int count = length - lineStart;
					int end;
					if ((end = stringCheckReport.indexOf(' ', lineStart)) >= 0) {
						while (font.substringWidth(stringCheckReport, lineStart, end - lineStart) < windowWidth && end < length) {
							count = end - lineStart + 1;
							if ((end = stringCheckReport.indexOf(' ', end + 1)) < 0) {
								end = length;
								if (font.substringWidth(stringCheckReport, lineStart, end - lineStart) < windowWidth) {
									count = length - lineStart;
									break;
								}
							}
						}
					}
					g.drawSubstring(stringCheckReport, lineStart, count, 0, line*lineHeight, 0);
					lineStart += count;
					++line;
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
		++loadIndex;
		// Skips indices outside the loadedGroups selection and ids that have no entry in the resource.
		while (loadIndex < stringTable.length && ((getTableValue(5, loadIndex, 0) & loadedGroups) == 0 || stringOffsets[loadIndex] == 0)) {
			++loadIndex;
		}
	}
	private static final int checkLineBreaks(final String str, final int width, final int headerFont, final int bodyFont, final boolean isMenu) {
		final int length = str.length();
		int pos = 0;
		int font = -1;
		int lines = 0;
		int count;
		while (pos < length && (count = findBreak(font = lineFont(font, str, pos, headerFont, bodyFont), width, str, pos)) != 0) {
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

	private static void check(final boolean v) {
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
	private static int abs(final int v) {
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
	private static int scaleByCosine(final int angle, final int v) {
		return scaleBySine(angle+0x80, v);
	}
	private static int scaleBySine(final int angle, final int v) {
		// sineTable is read as a 512-step table with 16 fractional bits, so an entry of 65536
		// returns v unchanged. Cosine reads 128 steps, a quarter of 512, ahead.
		return (int) ((long) sineTable[angle&0x1FF] * v >> 16);
	}
	private static int randomBelow(final int max) {
		// max must be above 0, or the modulo throws.
		return abs(Stopwatch.nextRandom()) % max;
	}
	private static void replaceMarker(final StringBuffer buf, final int marker, final String text) {
		for (int pos = 0; pos < buf.length(); ++pos) {
			if (buf.charAt(pos) == '{') {
				int number = 0;
				int pos2;
				// Only one or two digits fit before the closing brace, so "{12}" matches marker = 12
				// while "{123}" never matches. The position then moves past the inserted text so
				// that text is not scanned again.
				for (pos2 = pos+1; pos2 < pos+4 && pos2 < buf.length(); ++pos2) {
					final int digit = buf.charAt(pos2)-'0';
					if (digit >= 0 && digit < 10) {
						number = number * 10 + digit;
					}
					else {
						if (digit == '}'-'0' && number == marker) {
							buf.delete(pos, pos2+1);
							buf.insert(pos, text);
							pos += text.length()-1;
						}
						break;
					}
				}
			}
		}
	}
	private static String getCsvField(final String s, int index, final char separator) {
		final int length = s.length();
		// Returns the comma-separated field at index, counting from 0, so ("ab,cd", 1) gives "cd", and
		// it returns null when there are fewer fields.
		for (int pos0 = 0; pos0 < length; ) {
			final int pos1 = s.indexOf(',', pos0);
			index--;
			if (index < 0) {
				return s.substring(pos0, pos1 == -1 ? length : pos1);
			}
			pos0 = (pos1 != -1 ? pos1 : length) + 1;
		}
		return null;
	}
	private static int deltaX(final int keys) {
		// Bit 0x02 steps right and bit 0x08 steps left; with both set they cancel to 0. Likewise
		// in deltaY, 0x04 steps down and 0x01 steps up, so 0x06 moves by (1, 1).
		return ((keys & 0x02) == 0 ? 0 : 1) + ((keys & 0x08) == 0 ? 0 : -1);
	}
	private static int deltaY(final int keys) {
		return ((keys & 0x04) == 0 ? 0 : 1) + ((keys & 0x01) == 0 ? 0 : -1);
	}
	private static int loadResourceToBuffer(final String name) {
		int bytesRead = 0;
		try {
			final DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(name));
			// A single read may return fewer bytes than the resource holds, or -1 at end of
			// stream. A failure returns 0.
			bytesRead = dis.read(resourceBuffer);
			dis.close();
		}
		catch (Exception e) {
			reportException("loadResourceToResourceBuffer", e);
		}
		return bytesRead;
	}
	private static int loadResourceSection(final String name, final int index, final boolean shouldOverwriteEnd) {
		int bytesRead = 0;
		try {
			final DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(name));
			// The resource is a run of records, each with a 2-byte length, ended by length 0.
			// Record index is read into the start of resourceBuffer, and an index past the end returns
			// 0.
			bytesRead = dis.readUnsignedShort();
			for (int i = 0; bytesRead > 0; ++i) {
				if (i == index) {
					dis.readFully(resourceBuffer, 0, bytesRead);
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

	private static void drawOutfit(final Graphics g, final int outfit, final int x, final int y) {
		drawOutfit(g, outfit, x, y, 0);
	}
    /**
     * Outfit record layout: bytes 0-1 palette index, 2 anchor, 3 rate, 4-5 signed x/y offset, 6-7
     * frame width/height, 8 step count n, then n 4-byte steps (frame, transform, dx, dy), then a
     * big-endian frame count m and m big-endian image indexes.
     */
    private static void drawOutfit(Graphics graphics, int outfit, int x, int y, int time)
    {
        byte[] data = outfitData[outfit];
        assertTrueWithMessage(time >= 0, new StringBuffer().append("_drawOutfit supports only positive timer values: ").append(time).toString());
        int drawX = x + outfitData[outfit][4];
        int drawY = y + outfitData[outfit][5];
        int frameWidth = outfitWidth(outfit);
        int frameHeight = outfitHeight(outfit);
        byte anchor = data[2];
        int stepCount = data[8] & 0xff;
        byte rate = data[3];
        int frameTime;
        // With the high bit of the rate set, the low 7 bits count in tens, so 0x85 gives 50 and
        // 0x05 gives 5.
        if ((rate & 0x80) != 0)
        {
            frameTime = (rate & 0x7f) * 10;
        }
        else
        {
            frameTime = rate & 0x7f;
        }
        int frame = time;
        byte transform = 0;
        if (stepCount > 0)
        {
            // Picks the step from the timer. With time 120, frameTime 50 and 4 steps, this is step
            // 2 at byte 9 + 8 = 17.
            int stepOffset = 9 + (time / frameTime % stepCount << 2);
            transform = data[stepOffset + 1];
            drawX += data[stepOffset + 2];
            drawY += data[stepOffset + 3];
            frame = data[stepOffset + 0] & 0xff;
        }
        // a single image larger than one frame is treated as a sprite sheet
        boolean tiled = true;
        Image image = null;
        // True when the frame list has at most one entry, so the outfit has a single image that
        // may hold several frames.
        if (data.length <= 9 + (stepCount << 2) + 2 + 3)
        {
            if (outfit == 2)
            {
                if (titleImage == null)
                {
                    titleImage = loadImage("/title.png");
                }
                image = titleImage;
            }
            else if (outfit == -1)
            {
                if (wordImage == null)
                {
                    wordImage = loadImage("/word.png");
                }
                image = wordImage;
            }
            else
            {
                image = outfitImage(outfit, 0);
            }
            int width = image.getWidth();
            int height = image.getHeight();
            // The image is a sheet only if it exceeds the frame size both as stored and when
            // rotated by 90 degrees. A zero frame size never counts as a sheet.
            if (frameWidth == 0 || frameHeight == 0 || width <= frameWidth && height <= frameHeight || height <= frameWidth && width <= frameHeight)
            {
                tiled = false;
            }
        }
        else
        {
            tiled = false;
        }
        if (tiled)
        {
            // drawTransformed below always gets TOP|LEFT (20), so the RIGHT/HCENTER and BOTTOM/VCENTER
            // bits of the anchor are applied to the position here.
            if ((anchor & Graphics.RIGHT) > 0)
            {
                drawX -= frameWidth;
            }
            else if ((anchor & Graphics.HCENTER) > 0)
            {
                drawX -= frameWidth >> 1;
            }
            if ((anchor & Graphics.BOTTOM) > 0)
            {
                drawY -= frameHeight;
            }
            else if ((anchor & Graphics.VCENTER) > 0)
            {
                drawY -= frameHeight >> 1;
            }
            int sheetWidth = fitToMultiple(frameWidth, image.getWidth());
            int sheetHeight = image.getHeight();
            int columns = sheetWidth / frameWidth;
            // Frames run left to right, then wrap to the next row, and the row wraps within the
            // sheet height. With 16-pixel frames and 4 columns, frame 6 is read from x 32, row 1.
            ImageDrawer.drawTransformed(graphics, image, frame % columns * frameWidth, frame / columns * frameHeight % sheetHeight, frameWidth, frameHeight, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        Image frameImage;
        if (outfit == 2)
        {
            if (titleImage == null)
            {
                titleImage = loadImage("/title.png");
            }
            frameImage = titleImage;
        }
        else if (outfit == -1)
        {
            if (wordImage == null)
            {
                wordImage = loadImage("/word.png");
            }
            frameImage = wordImage;
        }
        else
        {
            frameImage = outfitImage(outfit, frame);
        }
        // A zero transform needs no region copy, so the stored anchor goes straight to drawImage.
        if (transform == 0)
        {
            graphics.drawImage(frameImage, drawX, drawY, anchor);
            return;
        }
        ImageDrawer.drawTransformed(graphics, frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), transform, drawX, drawY, anchor);
    }

    private static int outfitWidth(int outfit)
    {
        return outfitData[outfit][6] & 0xff;
    }

    private static int outfitHeight(int outfit)
    {
        return outfitData[outfit][7] & 0xff;
    }

    private static Image outfitImage(int outfit, int frame)
    {
        return frameImages[outfitImageIndex(outfit, frame)];
    }

    /**
     * Reads "/outfits": 3 skipped bytes, an image count with 3 bytes per image, an outfit count,
     * one skipped byte, the outfit records, then the palettes. An exception is reported and leaves
     * the arrays as far as they were filled.
     */
    private static void initOutfitSupport()
    {
        try
        {
            Class cls = midlet.getClass();
            DataInputStream stream = new DataInputStream(cls.getResourceAsStream("/outfits"));
            stream.skipBytes(3);
            imageCount = stream.readUnsignedShort();
            imageInfo = new byte[imageCount][];
            imageNeeded = new byte[imageCount];
            frameImages = new Image[imageCount];
            for (int i = 0; i < imageCount; i++)
            {
                // Bytes 0-1 receive the owning outfit's palette index below. Bytes 2-4 come from
                // the file as colour offset and big-endian group number.
                byte[] info = new byte[5];
                readFully(stream, info, 2, 3);
                imageInfo[i] = info;
            }
            int outfitCount = stream.readUnsignedShort();
            stream.readByte();
            for (int i = 0; i < outfitCount; i++)
            {
                byte[] header = new byte[8];
                readFully(stream, header, 0, 8);
                int stepCount = stream.readByte() & 0xff;
                byte[] steps = new byte[stepCount * 4];
                readFully(stream, steps, 0, stepCount * 4);
                int frameCount = stream.readUnsignedShort();
                byte[] frames = new byte[frameCount << 1];
                readFully(stream, frames, 0, frameCount << 1);
                byte[] outfit = new byte[9 + stepCount * 4 + 2 + (frameCount << 1)];
                outfitData[i] = outfit;
                System.arraycopy(header, 0, outfit, 0, 8);
                outfit[8] = (byte) stepCount;
                System.arraycopy(steps, 0, outfit, 9, stepCount * 4);
                outfit[9 + stepCount * 4] = (byte) (frameCount >> 8);
                outfit[9 + stepCount * 4 + 1] = (byte) frameCount;
                System.arraycopy(frames, 0, outfit, 9 + stepCount * 4 + 2, frameCount << 1);
                // Needs outfitData[i] to be set first, because outfitImageIndex reads it. An image
                // used by several outfits keeps the palette of the last one read.
                int count = outfitFrameCount(i);
                for (int k = 0; k < count; k++)
                {
                    int index = outfitImageIndex(i, k);
                    imageInfo[index][0] = header[0];
                    imageInfo[index][1] = header[1];
                }
            }
            int paletteCount = stream.readUnsignedShort();
            palettes = new byte[paletteCount][];
            for (int i = 0; i < paletteCount; i++)
            {
                // Each palette entry takes 3 bytes.
                int size = stream.readUnsignedShort() * 3;
                byte[] palette = new byte[size];
                readFully(stream, palette, 0, size);
                palettes[i] = palette;
            }
            stream.close();
        }
        catch (Exception e)
        {
            reportException("_initOutfitSupport", e);
        }
    }

    /**
     * Loads at most one required image per call, skipping images not marked required. Returns
     * true, and closes the stream, once every index has been passed.
     */
    private static boolean loadNextImage()
    {
        for (boolean loaded = false; loadIndex < imageCount && !loaded; loaded = loadNextImageImpl()) {}
        if (loadIndex == imageCount)
        {
            try
            {
                resourceStream.close();
            }
            catch (Exception e)
            {
                reportException("_loadNextImage", e);
            }
            resourceStream = null;
            return true;
        }
        return false;
    }

    /**
     * "/images" holds 5 skipped bytes, then one pixel block per group: unsigned width, height and
     * width*height bytes. Images of one group share the block and differ only in palette and
     * colour offset.
     */
    private static boolean loadNextImageImpl()
    {
        boolean loaded = false;
        try
        {
            if (resourceStream == null)
            {
                Class cls = midlet.getClass();
                resourceStream = new DataInputStream(cls.getResourceAsStream("/images"));
                resourceStream.skipBytes(5);
            }
            int group = imageGroup(loadIndex);
            // On a group change the old pixels are no longer valid. An unread block is skipped so
            // the stream lands on the new group's header.
            if (loadIndex != 0 && group != imageGroup(loadIndex - 1))
            {
                pixelDataLoaded = false;
                // skip the previous group's pixel block if it was never read
                if (blockUnread)
                {
                    pixelWidth = resourceStream.readUnsignedShort();
                    pixelHeight = resourceStream.readUnsignedShort();
                    resourceStream.skipBytes(pixelWidth * pixelHeight);
                }
                blockUnread = true;
            }
            // True when an earlier image of this group was built from the pixels already in
            // memory, so the block must not be read again.
            boolean reusePixels = previousInGroupLoaded(group, loadIndex);
            if (imageNeeded[loadIndex] == 1 && frameImages[loadIndex] == null)
            {
                blockUnread = false;
                byte[] info = imageInfo[loadIndex];
                int paletteIndex = (info[0] & 0xff) << 8 | info[1] & 0xff;
                int colorOffset = info[2] & 0xff;
                if (!reusePixels)
                {
                    pixelWidth = resourceStream.readUnsignedShort();
                    pixelHeight = resourceStream.readUnsignedShort();
                    pixelDataLoaded = true;
                    // The pixels live in the shared resourceBuffer. Any other use of that buffer
                    // between two images of one group would change the reused pixels.
                    pixelData = resourceBuffer;
                    readFully(resourceStream, pixelData, 0, pixelWidth * pixelHeight);
                }
                byte[] palette = palettes[paletteIndex];
                int length = encodePng(pngBuffer, pixelData, pixelWidth, pixelHeight, palette, colorOffset);
                Image image = Image.createImage(pngBuffer, 0, length);
                System.gc();
                loadCounters[1]++;
                frameImages[loadIndex] = image;
                loaded = true;
            }
        }
        catch (Exception e)
        {
            reportException("_loadNextImageImpl", e);
        }
        // The index advances even after an exception, so a failing image is skipped and not
        // retried.
        loadIndex++;
        return loaded;
    }

    /**
     * Walks back over skipped images of the same group until one built image shows the group's
     * pixels are loaded.
     */
    private static boolean previousInGroupLoaded(int group, int index)
    {
        if (pixelDataLoaded && index > 0 && group == imageGroup(index - 1))
        {
            if (frameImages[index - 1] != null)
            {
                return true;
            }
            return previousInGroupLoaded(group, index - 1);
        }
        return false;
    }

    private static int imageGroup(int index)
    {
        byte[] info = imageInfo[index];
        return (info[3] & 0xff) << 8 | info[4] & 0xff;
    }

    private static int outfitFrameCount(int outfit)
    {
        byte[] data = outfitData[outfit];
        int pos = 9 + ((data[8] & 0xff) << 2);
        return (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
    }

    private static int outfitImageIndex(int outfit, int frame)
    {
        byte[] data = outfitData[outfit];
        int countPos = 9 + ((data[8] & 0xff) << 2);
        // The frame wraps modulo the frame count. With 3 frames, frame 7 uses entry 1.
        int pos = countPos + 2 + (frame % ((data[countPos] & 0xff) << 8 | data[countPos + 1] & 0xff) << 1);
        return (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
    }

    private static int drawString(int font, String text, int x, int y, int anchor)
    {
        return drawText(font, screenGraphics, text, 0, text.length(), x, y, anchor);
    }

    /**
     * Always clips to 208x208 and draws with the small system font. Widths returned come from that
     * font, whatever font index is given.
     */
    private static int drawText(int font, Graphics graphics, Object text, int start, int length, int x, int y, int anchor)
    {
        graphics.setClip(0, 0, 208, 208);
        if (length == 0)
        {
            return 0;
        }
        byte[] info = fontInfo[font];
        int color = (info[2] & 0xff) << 16 | (info[3] & 0xff) << 8 | info[4] & 0xff;
        graphics.setColor(color);
        Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(systemFont);
        int textColor = 16776960;
        // text cannot be anchored with VCENTER, use TOP instead
        if ((anchor & Graphics.VCENTER) != 0)
        {
            anchor = (anchor ^ Graphics.VCENTER) | Graphics.TOP;
        }
        int drawY = y + (info[6] - 4);
        boolean isString = text instanceof String;
        byte spacing = info[5];
        if (spacing != 0)
        {
            int startX = x;
            for (; length > 0; length--)
            {
                char ch = isString ? ((String) text).charAt(start) : ((char[]) text)[start];
                if (!hideSystemText)
                {
                    // Four copies one pixel off on each diagonal in colour 15, then the text
                    // colour on top, give an outline.
                    graphics.setColor(15);
                    graphics.drawChar(ch, x - 1, drawY - 1, anchor);
                    graphics.drawChar(ch, x - 1, drawY + 1, anchor);
                    graphics.drawChar(ch, x + 1, drawY - 1, anchor);
                    graphics.drawChar(ch, x + 1, drawY + 1, anchor);
                    graphics.setColor(textColor);
                    graphics.drawChar(ch, x, drawY, anchor);
                }
                x += systemFont.charWidth(ch) + spacing;
                start++;
            }
            // Leaves out the spacing after the last character. Three 5-pixel characters with
            // spacing 1 return 17.
            return x - startX - spacing;
        }
        if (isString)
        {
            String str = (String) text;
            if (!hideSystemText)
            {
                graphics.setColor(15);
                graphics.drawSubstring(str, start, length, x - 1, drawY - 1, anchor);
                graphics.drawSubstring(str, start, length, x - 1, drawY + 1, anchor);
                graphics.drawSubstring(str, start, length, x + 1, drawY - 1, anchor);
                graphics.drawSubstring(str, start, length, x + 1, drawY + 1, anchor);
                graphics.setColor(textColor);
                graphics.drawSubstring(str, start, length, x, drawY, anchor);
            }
            return systemFont.substringWidth(str, start, length);
        }
        char[] chars = (char[]) text;
        if (!hideSystemText)
        {
            graphics.setColor(15);
            graphics.drawChars(chars, start, length, x - 1, drawY - 1, anchor);
            graphics.drawChars(chars, start, length, x - 1, drawY + 1, anchor);
            graphics.drawChars(chars, start, length, x + 1, drawY - 1, anchor);
            graphics.drawChars(chars, start, length, x + 1, drawY + 1, anchor);
            graphics.setColor(textColor);
            graphics.drawChars(chars, start, length, x, drawY, anchor);
        }
        return systemFont.charsWidth(chars, start, length);
    }

    private static int getCharWidth(int font, char ch)
    {
        return fonts[font].charWidth(ch);
    }

    private static int textWidth(int font, Object text)
    {
        if (text instanceof String)
        {
            return measureText(font, text, 0, ((String) text).length());
        }
        return measureText(font, text, 0, ((char[]) text).length);
    }

    /**
     * Width without leading "{...}" groups and one trailing space, plus the font's spacing between
     * characters. "{b}ab " measures "ab" plus one spacing.
     */
    private static int measureText(int font, Object text, int start, int length)
    {
        if (length == 0)
        {
            return 0;
        }
        boolean isString = text instanceof String;
        int end = start + length;
        char first = isString ? ((String) text).charAt(start) : ((char[]) text)[start];
        // skip leading "{...}" markup groups
        boolean inBraces = first == '{';
        while (start < end && inBraces)
        {
            start++;
            char next = isString ? ((String) text).charAt(start) : ((char[]) text)[start];
            inBraces = next != '}';
            if (!inBraces && ++start < end)
            {
                char after = isString ? ((String) text).charAt(start) : ((char[]) text)[start];
                inBraces = after == '{';
            }
        }
        int count = end - start;
        char last = isString ? ((String) text).charAt(start + count - 1) : ((char[]) text)[start + count - 1];
        if (last == ' ')
        {
            count--;
        }
        byte spacing = fontInfo[font][5];
        int width;
        if (text instanceof String)
        {
            width = fonts[font].substringWidth((String) text, start, count);
        }
        else
        {
            width = fonts[font].charsWidth((char[]) text, start, count);
        }
        return width + spacing * (count - 1);
    }

    static final int getFontHeight(int font)
    {
        return fonts[font].getHeight();
    }

    private static boolean hasUnsupportedChar(String text, int font)
    {
        int length = text.length();
        for (int k = 0; k < length; k++)
        {
            char ch = text.charAt(k);
            // Markup characters and the soft hyphen are exempt. Only a stored glyph value of -2
            // counts; a character outside every range gives -1 and passes.
            if (ch != '{' && ch != '}' && ch != '|' && ch != '\u00ad' && glyphInfo(font, ch) == -2)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a size, a range count and, per range, first and last char followed by one byte per
     * char. Slots 0-23 hold up to 8 (first, last, offset) triples, 24 the count, 25 the lowest and
     * 26 the highest char. A size of 0 leaves the table null and consumes 2 bytes.
     */
    private static final int readCharTable(int font, byte[][] data, short[][] ranges, int pos)
    {
        short size = readShort(resourceBuffer, pos);
        pos += 2;
        if (size > 0)
        {
            short[] table = new short[27];
            ranges[font] = table;
            data[font] = new byte[size];
            int dataOffset = 0;
            byte rangeCount = resourceBuffer[pos++];
            for (int r = 0; r < rangeCount; r++)
            {
                short firstChar = readShort(resourceBuffer, pos);
                pos += 2;
                short lastChar = readShort(resourceBuffer, pos);
                pos += 2;
                int span = lastChar - firstChar + 1;
                System.arraycopy(resourceBuffer, pos, data[font], dataOffset, span);
                pos += span;
                table[r * 3] = firstChar;
                table[r * 3 + 1] = lastChar;
                table[r * 3 + 2] = (short) dataOffset;
                dataOffset += span;
            }
            table[24] = rangeCount;
            table[25] = table[0];
            table[26] = table[3 * (rangeCount - 1) + 1];
        }
        return pos;
    }

    /**
     * Parses "/fnt": glyph fonts with two char tables and per-variant patches, then font styles.
     * The whole resource must be consumed.
     */
    private static void initFonts()
    {
        int length = loadResourceToBuffer("/fnt");
        int pos = 3;
        pos++;
        byte fontCount = resourceBuffer[3];
        glyphRanges = new short[fontCount][];
        glyphData = new byte[fontCount][];
        glyphExtraRanges = new short[fontCount][];
        glyphExtraData = new byte[fontCount][];
        for (int font = 0; font < fontCount; font++)
        {
            pos += 2;
            int next = readCharTable(font, glyphData, glyphRanges, pos);
            pos = readCharTable(font, glyphExtraData, glyphExtraRanges, next);
            int variants = languageCount;
            for (int v = 0; v < variants; v++)
            {
                byte patchCount = resourceBuffer[pos];
                pos++;
                for (int e = 0; e < patchCount; e++)
                {
                    // Only the selected variant's 4-byte entries patch the glyph tables. The
                    // others are skipped.
                    if (v == languageIndex)
                    {
                        // The unmasked high byte may sign-extend, but the char cast keeps only the
                        // low 16 bits.
                        char ch = (char) (resourceBuffer[pos] << 8 | resourceBuffer[pos + 1] & 0xff);
                        pos += 2;
                        byte value = resourceBuffer[pos];
                        pos++;
                        byte extraValue = resourceBuffer[pos];
                        pos++;
                        int range = findRange(glyphRanges[font], ch);
                        // The patched char must lie in a range of both tables, otherwise findRange
                        // gives -1 and the index is invalid.
                        glyphData[font][glyphRanges[font][range * 3 + 2] + ch - glyphRanges[font][range * 3]] = value;
                        int extraRange = findRange(glyphExtraRanges[font], ch);
                        glyphExtraData[font][glyphExtraRanges[font][extraRange * 3 + 2] + ch - glyphExtraRanges[font][extraRange * 3]] = extraValue;
                    }
                    else
                    {
                        pos += 4;
                    }
                }
            }
        }
        byte styleCount = resourceBuffer[pos++];
        fontCharRanges = new short[styleCount][];
        fontCharData = new byte[styleCount][];
        for (int font = 0; font < styleCount; font++)
        {
            pos += 2;
            short size = readShort(resourceBuffer, pos);
            pos += 2;
            fontInfo[font] = new byte[size];
            System.arraycopy(resourceBuffer, pos, fontInfo[font], 0, size);
            pos += size;
            // Styles flagged in bytes 0 and 12 carry their own char table.
            if (fontInfo[font][0] == 1 && fontInfo[font][12] == 1)
            {
                pos = readCharTable(font, fontCharData, fontCharRanges, pos);
            }
        }
        check(pos == length);
        // Assumes at least three styles. Byte 0 equal to 0 marks a system font.
        for (int font = 0; font < 3; font++)
        {
            if (fontInfo[font][0] == 0)
            {
                byte style = fontInfo[font][1];
                // Masks split the style byte into the Font face (0x60), style (0x07) and size
                // (0x18) bits.
                fonts[font] = Font.getFont(style & 0x60, style & 7, style & 0x18);
            }
        }
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234. The mask removes sign extension of the high
     * byte.
     */
    private static final int readUShortAt10(byte[] data)
    {
        return 0xff & data[10] | 0xff00 & data[11] << 8;
    }

    private static final int readUShortAt7(byte[] data)
    {
        return 0xff & data[7] | 0xff00 & data[8] << 8;
    }

    private static int findRange(short[] ranges, char ch)
    {
        for (int i = 0; i < ranges[24]; i++)
        {
            int base = i * 3;
            if (ch >= ranges[base] && ch <= ranges[base + 1])
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Byte 13 of the style picks which glyph font's tables are used.
     */
    private static final int glyphInfo(int font, char ch)
    {
        byte glyphFont = fontInfo[font][13];
        short[] ranges = glyphRanges[glyphFont];
        int range = findRange(ranges, ch);
        if (range >= 0)
        {
            return glyphData[glyphFont][ranges[range * 3 + 2] + ch - ranges[range * 3]];
        }
        return -1;
    }

	private static void cycleGlyphList() {

		// Steps to the next of the three entries. Past the last it resets to -1 and clears the
		// glyph list.
		if (++glyphListFont >= 3) {
			glyphListFont = -1;
			glyphListText = null;
			requestRepaint(true);
			return;
		}
		// An entry is usable only if its first byte is 1 and both images load.
		if (fontInfo[glyphListFont][0] == 1
				&& outfitImage(readUShortAt7(fontInfo[glyphListFont]), 0) != null
				&& outfitImage(readUShortAt10(fontInfo[glyphListFont]), 0) != null) {
			short[] ranges = glyphRanges[fontInfo[glyphListFont][13]];
			StringBuffer buffer = new StringBuffer();
			// ranges[24] holds the range count; each range is a start and an inclusive end among
			// triples, so at most 8 fit before index 24.
			for (int index = 0; index < ranges[24]; index++) {
				for (int code = ranges[index * 3]; code <= ranges[(index * 3) + 1]; code++) {
					int glyph;
					// -1 and -2 both mean the character has no glyph and is left out.
					if ((glyph = glyphInfo(glyphListFont, (char) code)) != -1 && glyph != -2)
						buffer.append((char) code);
				}
			}
			glyphListText = buffer.toString();
			return;
		}
		// Tries the next entry. Depth is bounded because the index reaches 3 within three calls.
		cycleGlyphList();
	}

	static boolean cheatsEnabled;

	private static boolean cheatsUsed;

	private static boolean showTileInfo;

	private static boolean showDebugInfo;

	private static boolean showLeaderMarks;

	private static boolean showLevelInfo;

	private static boolean flagF;

	private static boolean spawnEnemies = true;

	private static boolean squadInvulnerable;

	private static boolean flagI;

	static byte keyState;

	private static boolean flagJ;

	static final int readInputState() {
		return readKeys(false);
	}

	private static boolean isHeld(int key) {
		if (key >= 0) {
			if ((heldKeys & (1L << key)) > 0L)
				return true;
		} else if ((heldNegativeKeys & 1L << -key) > 0L)
			return true;
		return false;
	}

	private static boolean isActionDown(int action) {

		if ((heldActions & (1L << action)) > 0L) {
			return true;
		}
		return false;
	}

	private static void clearHeld() {

		heldKeys = 0L;
		heldNegativeKeys = 0L;

	}

	static final int keyStamp(int lastStamp, int extra) {
		int now = timer.getElapsed();
		int pressTime = keyPressTime;
		int releaseTime = keyReleaseTime;
		if (lastStamp == pressTime)
			if (pressTime < releaseTime || (now - pressTime) < 800)
				return -pressTime;
		return pressTime;
	}

	static final void onKeyPressed(int key){

			// On these screens keys are dropped before any held-key state changes.
			if (screenId == 50 || screenId == 63 || screenId == 66
					|| screenId == 67 || screenId == 34 || screenId == 45
					|| screenId == 46
					|| (screenId == 40 && framesSinceStart < 100)) {
				return;
			}

		synchronized (lock) {

			// Records the tick of the press, so a release in the same tick can be told apart.
			pressTick = frameTick;

			if (key == 0)
                return;

			keyPressTime = timer.getElapsed();

			// Only codes from -63 to 63 fit the 64-bit masks. Negative codes use the negated bit
			// in the second mask.
			if (key >= 0 && key <= 63) {
				heldKeys |= (1L << key);
				deferredKeyReleases &= ~(1L << key);
			} else if (key < 0 && key >= -63) {
				heldNegativeKeys |= 1L << -key;
				deferredNegativeKeyReleases &= ~(1L << -key);
			}
			boolean handled;
			// While paused, every key is consumed; only -6 resumes.
			if (isPaused()) {
				if (key == -6)
					resumeFromPause(false);
				handled = true;
			} else if (screenId == 2 && (key == -6 || key == -7)) {
				// drawLanguageMenu labels the left soft key quit and the right one select.
				handled = handleAction(key == -6 ? -1 : getTableValue(0, 2, 5));
			} else {
				handled = key == -6 ? runSoftKeyCommand(0) || runSoftKeyCommand(5)
						: key == -7 ? runSoftKeyCommand(1) || runSoftKeyCommand(3)
								: key == 0 ? runSoftKeyCommand(3)
										: false;
			}
			if (handled)
                return;

			int action;
			// A FIRE result of toGameAction is folded to 0, so action is FIRE (8) only for keys that
			// isFireKey accepts.
			if ((action = toGameAction(key)) == Canvas.FIRE)
                action = 0;
			if (isFireKey(key))
                action = Canvas.FIRE;

			if (action != 0) {
				heldActions |= 1L << action;
				deferredActionReleases &= ~(1L << action);
			}

			// KEY_STAR clears the typed code, and each digit key shifts in one 4-bit nibble, so
			// typing 878 gives 0x878 = 2168. KEY_POUND submits the code. After a submit the value
			// is -1, so digits typed without a leading star keep it negative and match no code.
			if (key == Canvas.KEY_STAR) {
				typedCode = 0;
			} else if (key == Canvas.KEY_POUND) {
				int menuCode = typedCode;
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
						spawnEnemies = false;
						break;
					case 14118:
						flagJ = !flagJ;
						break;
					case 13155:
						squadInvulnerable = false;
						flagI = false;
						break;
					case 18022:
						squadInvulnerable = true;
						break;
					case 13158:
						squadInvulnerable = true;
						flagI = true;
						break;
					case 29219:
						if (screen == 40) {
                            while (!squadInvulnerable && groupSizes[playerGroup] > 1)
                                removeUnit(groupTails[playerGroup]);
						}
						break;
					case 13410:
						if (!demoMode && screen == 40) {
							unlockMask = -268435457;
							menuIndex = (currentLevel = 14 == missionCount - 1 ? levelCount - 1
									: missionFirstLevels[15] - 1) - 1;
							pendingAction = 70;
						}
						break;
					case 29300:
						keyState = -1;
						break;
					case 29494:
						spawnEnemies = true;
						break;
					case 34662:
						keyState = 0;
						break;
					case 26232:
						squadInvulnerable = false;
						break;
					case 29538:
						if (screen == 40) {
                            hitRandomUnit(playerGroup);
						}
						break;
					case 29539:
						if (screen == 40) {
                            for (int i = 16; --i >= 0;)
                                if (groupStates[i] == 2) {
                                    hitRandomUnit(i);
                                    break;
                                }
						}
						break;
					case 29542:
						for (int i = 15; i >= 0; i--)
                            if (groupStates[i] != -128
                                    && groupTypes[i] != 0) {
                                if (groupStates[i] == 1)
                                    clearGroup(i);
                                else
                                    while (groupSizes[i] > 0)
                                        removeUnit(groupTails[i]);
                            }
						activeAttackers = 0;
						break;
					case 29495:
						if (screen == 40) {
                            loadLevel(currentLevel);
							requestRepaint(true);
						}
						break;
					case 26679:
						if (screen == 40)
                            loseStage(1);
						break;
					case 25463:
						if (screen == 40) {
							active = false;
							pendingAction = 74;
						}
						break;
					case 29560:
						if (screen == 40)
							pendingAction = 70;
						break;
					case 30342:
						showLevelInfo = !showLevelInfo;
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
                            setAmmo(3);
                            setAmmo(1);
						}
						break;
					default:
						boolean handledSub;
						switch (menuCode) {
						case 4369:
							showTileInfo = !showTileInfo;
							loadLevel(currentLevel);
							requestRepaint(true);
							handledSub = true;
							break;
						case 8738:
							showDebugInfo = !showDebugInfo;
							handledSub = true;
							break;
						case 13107:
							loadLevel(currentLevel);
							requestRepaint(true);
							handledSub = true;
							break;
						case 17476:
							showLeaderMarks = !showLeaderMarks;
							handledSub = true;
							break;
						default:
							handledSub = false;
							break;
						}
						handledMenu = handledSub;
						break;

					}
					// Codes 0x77701 to 0x77715 (typed 77701 to 77715) jump to the first level of the
					// mission named by the last two digits, 1 to 15.
					if (!demoMode && menuCode >= 489217 && menuCode <= 489237
							&& screen == 40) {
						int digit;
						byte index = (byte) ((((digit = menuCode & 0xff) / 16) * 10)
								+ (digit % 16) - 1);
						currentLevel = missionFirstLevels[index];
						pendingAction = 70;
						handledMenu = true;
					}

					cheatsUsed |= handledMenu;
				}
				// These codes are checked whether or not cheats are enabled.
				if (typedCode == 2168) {
					if (dataBlock == null)
						dataBlock = new byte[2048];
					else
						dataBlock = null;
					overlayStartTime = timer.getElapsed();
                    requestRepaint(true);
                } else if (typedCode == 1927 && appCode != null) {
					checkStrings();
				} else if (typedCode == 872) {
					cycleGlyphList();
				} else if (typedCode == 25448) {
					hideSystemText = !hideSystemText;
				}
				typedCode = -1;
			} else if (key >= Canvas.KEY_NUM0
					&& key <= Canvas.KEY_NUM9)
                typedCode = (typedCode << 4)
                        | (key - Canvas.KEY_NUM0);

			if (isLoadingRun())
                return;
			if (action != 0) {
				if ((action == Canvas.FIRE && runSoftKeyCommand(5)) || (action == 0 && runSoftKeyCommand(4)) || performAction(-action)) {
					return;
                }
			}
		}

	}

	static final void onKeyReleased(int key) {

		synchronized (lock) {
			if (key == 0)
                return;
			keyReleaseTime = timer.getElapsed();
			// If the release comes in the same tick as the press, the held bit stays set and the
			// release is only noted in the cleared masks, so the press is still seen.
			if (frameTick > pressTick) {
				if (key >= 0 && key <= 63)
                    heldKeys &= ~(1L << key);
				else if (key < 0 && key >= -63)
                    heldNegativeKeys &= ~(1L << -key);
			} else {
				if (key >= 0 && key <= 63)
					deferredKeyReleases |= 1L << key;
				else if (key < 0 && key >= -63)
                    deferredNegativeKeyReleases |= 1L << -key;
			}
			int action;
			if ((action = toGameAction(key)) == Canvas.FIRE)
                action = 0;
			if (isFireKey(key))
                action = Canvas.FIRE;
			if (action != 0)
                if (frameTick > pressTick)
                    heldActions &= ~(1L << action);
                else
                    deferredActionReleases |= 1L << action;
		}
	}

	private static int toGameAction(int code) {
		if (code == 0) return Canvas.FIRE;
		if (code == -7 || code == -11) return 0;

        if (code == -6) return 0;

        return bgLayer.getGameAction(code);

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
				loadDefaults(name);
			else {
				if (store.getNumRecords() == 0)
					loadDefaults(name);
				else {
					RecordEnumeration enumeration;
					if ((enumeration = store
							.enumerateRecords(null, null, false))
							.hasNextElement()) {
						byte[] record;
						// Only the first record is read. resourceBuffer must be at least as long as
						// the record, or the copy throws and the defaults are used.
						System.arraycopy(record = enumeration.nextRecord(), 0,
								resourceBuffer, 0, record.length);
					}
					byte[] buf = resourceBuffer;
					if (name.equals("la")) {
						int p = 0;
						languageIndex = buf[p++];
					} else if (name.equals("gd")) {
						int p = 0;
						byte flag = buf[p++];
						boolean musicFlag;
						if ((musicFlag = flag != 0) != musicOn) {
							if (musicFlag && currentVolume() == 0)
								soundVolume = 1;
							musicOn = musicFlag;
							refreshSound();
						}
						byte volume = flag;
						if (soundVolume != volume)
							soundVolume = volume;
						volumeSnapshot = (byte) currentVolume();
						// The "gd" record holds the volume byte, then the slot byte, the same
						// order saveGameData writes.
						turnModeSnapshot = (byte) (turnModeChoice = buf[p++]);
					} else if (name.equals("swcwgf")) {
						int p = 0;
						cheatsUsed = buf[p++] == 1;
						buttonEnabled = buf[p++] == 1;
						currentLevel = buf[p++];
						unlockMask = readInt(buf, p);
						p += 4;
						int entries = missionCount;
						// Scores are read from the highest index down, matching the order they are
						// saved.
						while (--entries >= 0) {
							bestScores[entries] = readInt(buf, p);
							p += 4;
						}
						int savedScore = readInt(buf, p);
						p += 4;
						formatScore(savedScore);
						loadedScore = savedScore;
					}
				}
				store.closeRecordStore();
			}
		} catch (Exception e) {

			loadDefaults(name);
		}
	}

	private static void saveGameData(String name) {
		String fullName = new StringBuffer().append("swcw").append(name)
				.toString();
		try {
			int p = 0;
			int length = 0;
			byte[] buf = resourceBuffer;
			if (name.equals("la")) {
				length = p + 1;
				buf[p] = (byte) languageIndex;
			} else if (name.equals("gd")) {
				int offset = writeByte(buf, p, (byte) currentVolume());
				volumeSnapshot = (byte) currentVolume();
				length = writeByte(buf, offset, (byte) turnModeChoice);
				turnModeSnapshot = (byte) turnModeChoice;
			} else if (name.equals("swcwgf")) {
				int offset = writeByte(buf, p, cheatsUsed ? 1 : 0);
				offset = writeByte(buf, offset, buttonEnabled ? 1 : 0);
				offset = writeByte(buf, offset, currentLevel);
				offset = writeInt(buf, offset, unlockMask);
				// The "swcwgf" record is 3 bytes, 4 for the mask, 4 per entry and a final 4; 16
				// entries make 75 bytes.
				int entries = missionCount;
				while (--entries >= 0)
                    offset = writeInt(buf, offset, bestScores[entries]);

                length = writeInt(buf, offset, currentScore);
			}
			RecordStore store;
			// A single record is kept: the first existing one is overwritten, otherwise one is
			// added.
			if ((store = RecordStore.openRecordStore(fullName, true))
					.getNumRecords() == 0) {
				store.addRecord(resourceBuffer, 0, length);
			} else {
				RecordEnumeration enumeration;
				if ((enumeration = store.enumerateRecords(null, null, false))
						.hasNextElement())
					store.setRecord(enumeration.nextRecordId(), resourceBuffer, 0,
							length);
				else
					store.addRecord(resourceBuffer, 0, length);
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

	private static short readShort(byte[] bs, int offset) {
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
	private static int getTableValue(int table, int row, int col) {
		assertTrueWithMessage(
				tableData[table] != null,
				"Referenced database table was not loaded in the memory. Check resource group definitions.");
		// Records are stored flat, with tableColumns[table] fields each; with 5 fields, row 2 and
		// col 3 read element 13.
		return tableData[table][tableColumns[table] * row + col];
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
	private static int fixedAtan(int a) {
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
	private static boolean withinRange(int x, int y, int cx, int cy, int r) {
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
	 * @param palette
	 *            palette data for the PLTE chunk
	 * @param mode
	 *            transform; modes 1 and 3 swap width and height
	 * @return number of bytes written
	 */
	private static final int encodePng(byte[] out, byte[] raw, int width, int height, byte[] palette, int mode) {
		// out must hold 93 + palette.length + cdatSize bytes; a 16x16 image with a 48-byte palette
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
		p = writeInt(out, p, palette.length);
		chunkStart = p;
		p = writeInt(out, p, 1347179589);
		for (int i = 0; i < palette.length; i++)
			out[p++] = palette[i];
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
		out[p++] = 1;
		out[p++] = (byte) cdatSize;
		out[p++] = (byte) (cdatSize >>> 8);
		out[p++] = (byte) (~cdatSize);
		out[p++] = (byte) ((cdatSize >>> 8) ^ 255);
		int dataStart = p;
		for (int y = 0; y < rows; y++) {
			out[p++] = 0;
			// Rows are copied unchanged, so when mode is 1 or 3, raw must already hold stride
			// bytes per row in the swapped layout. The 0 written before each row means no
			// filtering.
			System.arraycopy(raw, y * stride, out, p, stride);
			p += stride;
		}
		int dataLength = p - dataStart;
		int whereStartToAdler32 = dataStart;
		// Adler-32 checksum of the stored data
		adlerStart = 1;
		adlerLow = 1;
		// Adler-32 starts from 1, so the low sum starts at 1 and the high sum at 0.
		adlerHigh = adlerStart >>> 16;
		while (dataLength > 0) {
			// 5552 is the longest run whose sums cannot overflow an int before the modulo, so the
			// remainder is taken once per run rather than per byte.
			int runLength = (dataLength < 5552) ? dataLength : 5552;
			dataLength -= runLength;
			while (--runLength >= 0) {
				adlerLow += out[whereStartToAdler32++] & 0xff;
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

	private static void drawLanguageMenu() {
		Graphics g = screenGraphics;
		setClip(g, 0, 0, 208, 208);
		g.setColor(16777215);
		fillRect(g, 0, 0, 208, 208);
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		int rowHeight = font.getHeight() + 2;
		int listHeight = 208 - rowHeight;
		// Shrinks rows so all labels fit above the bottom bar. A 14-pixel font gives rowHeight 16
		// and listHeight 192; with 20 languages rowHeight becomes 9. The zero check avoids
		// dividing by zero.
		rowHeight = min(rowHeight, listHeight / (languageCount == 0 ? 1 : languageCount));
		g.setFont(font);
		// Centres the list in the space above the bar; with 20 rows of 9 it starts at y 6.
		int y = (listHeight >> 1) - ((languageCount * rowHeight) >> 1);
		for (int i = 0; i < languageCount; i++) {
			String label = getLanguageLabel(i);
			// The selected row is drawn inverted: white text on a filled bar.
			if (languageIndex == i) {
				g.setColor(4473924);
				fillRect(g, 0, y, 208, rowHeight);
				g.setColor(16777215);
			} else {
				g.setColor(4473924);
			}
			// Anchor TOP | HCENTER.
			g.drawString(label, 104, y + 1, Graphics.TOP | Graphics.HCENTER);
			y += rowHeight;
		}

		if (!isPaused()) {
			g.setColor(4473924);
			String text = getText(1);
			// Anchors BOTTOM | LEFT and BOTTOM | RIGHT place the two labels in the lower corners.
			g.drawString(getText(2), 2, 206, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(text, 206, 206, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
    private static final int CMD_FOREGROUND = 0x44;
    private static int menuCommandCount;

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
                    initFonts();
                    initOutfitSupport();
                    // Slot 0 gets an entry without multiline set, unlike the ones made by newEntry.
                    addEntry(new ScrollText(0), 0, 7037093471453303L, 1, 1, -128);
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
                            frameTick++;
                            updateFrame();
                        }
                        long endTime = Stopwatch.currentTime();
                        // deltaTime covers only the locked update. With frameDelay 90 and
                        // deltaTime 5, the loop yields for 85 ms after endTime, and never for less
                        // than 10 ms.
                        int deltaTime = (int) (endTime - startTime);
                        bgLayer.render();
                        soundCheck: {
                            // soundRequestPending marks a pending sound request. It is cleared
                            // only when a player starts, so a request that isSoundAllowed rejects
                            // is checked again every frame.
                            if (soundRequestPending) {
                                if (requestedSound == -1) {
                                    stopSound();
                                } else {
                                    int slotId = requestedSound;
                                    try {
                                        if (soundData[slotId] != null) {
                                            if (isMusicSound(slotId)) {
                                                if (isSoundPlaying(slotId) && !playerReleased) {
                                                    // this sound is already playing, don't start it twice
                                                    break soundCheck;
                                                }
                                                // if the same object is already playing under the current index, don't replay it
                                                if (playingSound != -1 && soundData[slotId] == soundData[playingSound] && isSoundPlaying(playingSound)
                                                        && isMusicSound(playingSound) && !playerReleased) {
                                                    playingSound = slotId;
                                                    break soundCheck;
                                                }
                                            }

                                            if (!playerReleased) {
                                                stopSound();
                                            }

                                            // Once playerStopHandled is set, no player is
                                            // started. A slot with flag two is only remembered
                                            // in resumeSound.
                                            if (playerStopHandled) {
                                                if (isLoopingSound(slotId)) {
                                                    resumeSound = slotId;
                                                }
                                            } else {
                                                playingSound = slotId;
                                                if (isSoundAllowed(slotId)) {
                                                    activePlayer = midlet.startPlayer(slotId);
                                                    playerReleased = false;
                                                    soundRequestPending = false;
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
        thread.setPriority(Thread.MIN_PRIORITY);
        synchronized (threads) {
            threads[index] = thread;
        }
        thread.start();
    }

    /**
     * Only a language change made after one was already chosen reloads fonts and strings and drops
     * all 146 cached strings, so none stays in the old language.
     */
    private void changeLanguage(int index) {
        boolean firstChoice = appCode == null;
        setLanguageIndex(index);
        saveGameData("la");
        if (!firstChoice) {
            initFonts();
            initStringSupport();
            for (int i = 0; i < 146; i++) {
                stringTable[i] = null;
            }
            System.gc();
        }
    }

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

    private static void setClip(Graphics pGraphics, int pTlx, int pTly, int pWidth, int pHeight) {
        pGraphics.setClip(pTlx, pTly, pWidth, pHeight);
    }

    private static void clipRect(Graphics pGraphics, int pTlx, int pTly, int pWidth, int pHeight) {
        pGraphics.clipRect(pTlx, pTly, pWidth, pHeight);
    }

    private static void drawLine(Graphics pGraphics, int pX1, int pY1, int pX2, int pY2) {
        pGraphics.drawLine(pX1, pY1, pX2, pY2);
    }

    private static void fillRect(Graphics pGraphics, int pX1, int pY1, int pWidth, int pHeight) {
        pGraphics.fillRect(pX1, pY1, pWidth, pHeight);
    }

    private static void fillCircle(Graphics pGraphics, int pX, int pY, int pWidth, int pHeight) {
        pGraphics.fillArc(pX, pY, pWidth, pHeight, 0, 360);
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
    private static int dimColor(int color, int alpha) {
        return (((color & 0xff00ff) * alpha & 0xff00ff00) | ((color & 0xff00) * alpha & 0xff0000)) >>> 8;
    }

    private static ScrollText getDialog() {
        // if the bottom byte is not 1 the table search failed, so abort; the next byte holds the slot
        int result;
        if (((result = getTableValue(0, screenId, 2)) & 255) != 1) {
            return null;
        }
        return textBoxes[(result >> 8) & 255];
    }

    private static void addEntry(ScrollText entry, int slot, long rect, int channel, int repeat, int command) {
        entry.init(rect, 1, 1, command);
        textBoxes[slot] = entry;
    }

    private static ScrollText newEntry() {
        ScrollText entry = new ScrollText(0);
        entry.paged = true;
        return entry;
    }

    private static void drawWrappedText(Graphics g, int x, int y, int width, int height, String text, int headingFont, int bodyFont, int anchor) {
        // 7 is the baseline offset of the first line. drawLines adds the same amount.
        int lineY = 7;
        boolean softHyphen = hasSoftHyphen(text);
        int totalHeight = layoutLine(width, height, text, headingFont, bodyFont);
        int offset = 0;
        int font = -1;
        for (int lineIndex = 0; lineIndex < 20; lineIndex++) {
            short lineLen = wrappedLineLengths[lineIndex];
            if (lineLen < 0) {
                break;
            }
            font = lineFont(font, text, offset, headingFont, bodyFont);
            int lineHeight = getFontHeight(font);
            // Vertical placement is decided once, from the first line. With the VCENTER bit (2),
            // height 100, total 40 and line height 20 give 7 + 50 - 20 + 10 = 47. With the BOTTOM
            // bit (32) they give 100 - 40 + 20 = 80.
            if (lineIndex == 0) {
                if ((anchor & Graphics.VCENTER) != 0) {
                    lineY = lineY + (height >> 1) - (totalHeight >> 1) + (lineHeight >> 1);
                } else if ((anchor & Graphics.BOTTOM) != 0) {
                    lineY = height - totalHeight + lineHeight;
                }
            }
            drawSegment(g, font, text, offset, lineLen, -1, x, lineY, anchor, softHyphen, width);
            lineY += lineHeight;
            offset += lineLen;
        }
    }

    /**
     * Splits text into lines no wider than lineWidth and returns the summed line heights; layout
     * stops once they reach maxHeight. wrappedLineLengths gets each line's length, followed by -1 for the
     * unused rows up to 20.
     */
    private static int layoutLine(int lineWidth, int maxHeight, String text, int headingFont, int bodyFont) {
        int totalHeight = 0;
        int offset = 0;
        int lineIndex = 0;
        int font = -1;
        int textLen = text.length();
        while (lineIndex < 20 && offset < textLen && totalHeight < maxHeight) {
            font = lineFont(font, text, offset, headingFont, bodyFont);
            int lineHeight = getFontHeight(font);
            wrappedLineLengths[lineIndex] = (short) findBreak(font, lineWidth, text, offset);
            totalHeight += lineHeight;
            offset += wrappedLineLengths[lineIndex];
            lineIndex++;
        }
        // If all 20 rows are used, no -1 end marker is written and maxHeight + 1 is returned, so
        // the caller sees the text as too tall.
        if (lineIndex >= 20) {
            return maxHeight + 1;
        }
        for (; lineIndex < 20; lineIndex++) {
            wrappedLineLengths[lineIndex] = -1;
        }
        return totalHeight;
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
                while ((c == ' ' || c == '\t') && ++i < length) {
                    c = content.charAt(i);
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
            font = lineFont(font, content, lineStart, headingFont, bodyFont);
            // With fewer than six values on clipStack, a 208 by 208 rectangle at the origin
            // supplies the line width.
            int top = clipStackTop;
            drawSegment(g, font, content, lineStart, lineLen, count, 0, y, anchor, softHyphen,
                    rectWidth(top < 6 ? packRect(0, 0, 208, 208) : packRect(clipStack[top - 6], clipStack[top - 5], clipStack[top - 2], clipStack[top - 1])));
            y += getFontHeight(font);
            lineStart += lineLen;
        }
    }

    /**
     * Returns the font for the line starting at pos. A line that begins with "{h}" after a '|' or
     * at the start of the text uses headingFont, and every other line uses bodyFont. When font is
     * not yet known (below 0), the text is scanned back to the start of its line.
     */
    final static int lineFont(int font, String content, int pos, int headingFont, int bodyFont) {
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
     * Draws one laid-out line. softHyphen says the text holds soft hyphens. A count of 0 or more
     * caps how many characters are drawn, and -1 draws all. fullLength keeps the full length, so
     * centring is measured on the whole line and a partly drawn line sits where the finished one
     * will.
     */
    private final static void drawSegment(Graphics g, int font, String text, int start, int len, int count, int x, int y, int anchor, boolean softHyphen, int maxWidth) {
        int fullLength = len;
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
        if (softHyphen) {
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
            fullLength = len = text.length();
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
                anchor |= Graphics.HCENTER;
                anchor &= ~(Graphics.LEFT | Graphics.RIGHT);
            } else {
                anchor |= Graphics.LEFT;
                anchor &= ~(Graphics.HCENTER | Graphics.RIGHT);
                if (alignment == 'i') {
                    int tagPos = text.indexOf("{i}", start);
                    boolean manualIndent = false;
                    if (start < tagPos && tagPos < start + len) {
                        manualIndent = text.charAt(tagPos - 1) != '}';
                    }
                    if (!manualIndent) {
                        x += 20;
                    }
                }
            }
        }
        // Centring is done by hand: maxWidth 208 with text 100 wide moves x by 54. The anchor then
        // becomes LEFT so the drawing calls do not centre it again.
        if ((anchor & Graphics.HCENTER) != 0) {
            x += (maxWidth - measureText(font, text, start, fullLength)) >> 1;
            anchor |= Graphics.LEFT;
            anchor &= ~Graphics.HCENTER;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += maxWidth;
        }
        int i = start;
        // Each plain run before a '{' is drawn, and x advances by the width drawText returns. A
        // tag without a closing '}' stops drawing at stop.
        for (idx = text.indexOf(123, i); idx >= 0 && idx < stop; idx = text.indexOf(123, i)) {
            x += drawText(font, g, text, i, idx - i, x, y, anchor);
            i = text.indexOf(125, i);
            if (i < 0 || i >= stop) {
                i = stop;
                break;
            }
            if (text.charAt(i - 1) == 't') {
                x = (x / 20 + 1) * 20;
            }
            i++;
        }
        drawText(font, g, text, i, stop - i, x, y, anchor);
        if (stop < (start + len)) {
            drawSegment(g, font, text, stop, (len + start) - stop, count, 0, y, Graphics.RIGHT | Graphics.TOP, softHyphen, maxWidth);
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
                int entry = i;
                for (int bit = 7; bit >= 0; bit--) {
                    if ((entry & 1) != 0) {
                        entry = polynomial ^ (entry >>> 1);
                    } else {
                        entry >>>= 1;
                    }
                }
                crcTable[i] = entry;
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
                return soundChoice;
            case 14:
                return soundChoice;
            case 20:
                return turnModeChoice;
            case 23:
                return languageChoice;
            case 28:
                return level;
            case 31:
                return level;
            case 42:
                return stageIndex;
            case 51:
                return turnModeChoice;
        }
        return menuSelections[screenId];
    }

    /**
     * screenId chooses the field. 13 and 14 share soundChoice, 20 and 51 share turnModeChoice, and 28 and
     * 31 share level. Any other id is stored in menuSelections and repainted. refreshCommands runs
     * only when the value actually changes.
     */
    private static void setVariable(int value) {
        int old = getVariable();
        switch (screenId) {
            case 13:
                soundChoice = value;
                break;
            case 14:
                soundChoice = value;
                break;
            case 20:
                turnModeChoice = value;
                break;
            case 23:
                languageChoice = value;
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
                turnModeChoice = value;
                break;
            default:
                menuSelections[screenId] = value;
                requestRepaint(false);
                break;
        }
        if (value != old) {
            refreshCommands();
        }
    }

    /**
     * 42 is bounded by missionCount, and any unlisted id by menuCommandCount.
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
            case 23:
                return languageCount;
            case 42:
                return missionCount;
            case 51:
                return 2;
            default:
                return menuCommandCount;
        }
    }
    private static boolean commandsLocked;
    private static int targetCellX;
    private static int targetCellY;
    private static boolean demoExpired;
    private static boolean canContinue;
    private static int gameMode;
    private static int previousScreen;
    private static int pendingMessages;
    private static boolean tutorialSeen;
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
            int selected = menuSelections[screenId];
            executeCommand(menuCommands[selected]);
        } else if (action == -1) {
            screenId = 0;
            clearCommands();
            // destroyApp ends the threads and the sound first; the quit list then ends the MIDlet.
            midlet.destroyApp(true);
            new QuitList(midlet);
        } else if (action == -4) {
            // A setting changed and left without Select goes back to its saved value.
            setSoundOn(volumeSnapshot != 0);
            turnModeChoice = turnModeSnapshot;
            setScreen(parentScreens[screenId], true);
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
            setScreen(action, false);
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
                result = freeLinkEnabled;
                break;
            case 3:
                {
                    String property;
                    // Only codes that appear in the built-in list are kept, in the property's
                    // order. Without the property, all five built-in codes are used.
                    if ((property = midlet.getAppProperty("Multi-Language-Options")) == null) {
                        languageList = "en,de,es,fr,it";
                    } else {
                        String options;
                        int count = countTokens(options = property.trim());
                        StringBuffer buffer = new StringBuffer();
                        for (int i = 0; i < count; i++) {
                            String language = getCsvField(options, i, ',');
                            if (indexOfToken("en,de,es,fr,it", language) != -1) {
                                if (buffer.length() != 0) {
                                    buffer.append(",");
                                }
                                buffer.append(language);
                            }
                        }
                        languageList = buffer.toString();
                    }
                    languageCount = countTokens(languageList);
                    languageIndex = -1;
                    boolean mustChoose;
                    // With a single language there is nothing to choose, and the stored choice is
                    // not read.
                    if (languageCount == 1) {
                        setLanguageIndex(0);
                        mustChoose = false;
                    } else {
                        // This loads the stored language. An index outside the current list counts
                        // as unset, and the user is asked.
                        loadGameData("la");
                        if (languageIndex >= 0 && languageIndex < languageCount) {
                            setLanguageIndex(languageIndex);
                            mustChoose = false;
                        } else {
                            showLanguageMenu();
                            // If the menu leaves no choice, the first language is used in the
                            // meantime.
                            if (languageIndex == -1) {
                                setLanguageIndex(0);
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
                result = getDialog() != null && ScrollText.hasMoreText();
                break;
            case 9:
                result = canResume();
                break;
            case 10:
                result = false;
                break;
            case 11:
                result = isSoundOn();
                break;
            case 12:
                result = buttonEnabled;
                break;
            case 13:
                {
                    int screen;
                    // On screens 13 and 14 the pending choice is applied before comparing, so the
                    // result reflects the value being edited.
                    if ((screen = screenId) == 13 || screen == 14) {
                        setSoundOn(soundChoice == 1);
                    }
                    // True when either value differs from the snapshot taken by storeSettings.
                    result = volumeSnapshot != currentVolume() || turnModeSnapshot != turnModeChoice;
                    break;
                }
            case 14:
                result = isUnlocked(gameMode) && previousScreen == 14 && !tutorialSeen;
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
                requestRepaint(true);
            }
        }
    }

    // Rebuilds the screen's commands when any of them no longer matches its condition.
    static final void refreshCommands() {
        if (!commandsLocked) {
            byte[] mask = screenCommandMasks[screenId];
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
            requestRepaint(true);
        }
    }

    private static final int getCommandCondition(int command) {
        // Table 4 rows are keyed by the screen in the low 16 bits and the command above it. Screen
        // 5 with command 19 gives 0x130005.
        int key = screenId | command << 16;
        assertTrueWithMessage(tableData[4] != null, "Referenced database table was not loaded in the memory. Check resource group definitions.");
        int rows = tableData[4].length / tableColumns[4];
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
            byte[] mask = screenCommandMasks[screenId];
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
            if ((selected = menuSelections[screenId]) > 0 && selected > menuCommandCount - 1) {
                menuSelections[screenId] = menuCommandCount - 1;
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
        if ((angle = findTargetAngle(pattern, false, random, unitX[groupLeaders[index]], unitY[groupLeaders[index]])) != -1) {
            turnUnit(groupTypes[index], groupLeaders[index], angle);
            setGroupFlag(index, 4, true, false);
            return true;
        }
        return false;
    }

    // Searches the 11x11 cells around (x, y) for a target object and returns the angle to it, or -1.
    private static int findTargetAngle(int pattern, boolean oddOnly, boolean random, int x, int y) {
        int tileX = toTileCoord(x);
        int tileY = toTileCoord(y);
        if (random) {
            // The shared Randomizer is reseeded from the clock, so repeated calls can pick
            // different targets.
            Stopwatch.random.setSeed(abs((int) System.currentTimeMillis()));
        }
        int best = Integer.MAX_VALUE;
        // targetCellX and targetCellY end up holding the chosen cell, or -1 when none was found.
        targetCellX = -1;
        targetCellY = -1;
        for (int cx = tileX + 5; cx >= tileX - 5; cx--) {
            for (int cy = tileY + 5; cy >= tileY - 5; cy--) {
                // pattern 0: diagonals only, pattern 1: diagonals and straight lines, else any cell
                if (pattern == 0 ? abs(cx - tileX) == abs(cy - tileY)
                        : pattern != 1 || abs(cx - tileX) == abs(cy - tileY) || cx == tileX || cy == tileY) {
                    byte object = getObject(cx, cy);
                    // With oddOnly set, only target objects with an odd value count. Cells outside
                    // the map read as object 0 and never match.
                    if (oddOnly && (object & 1) == 1 && isTargetObject(object) || !oddOnly && isTargetObject(object)) {
                        // In random mode the first target found is always taken, and each later
                        // one may replace it depending on nextRandom.
                        if (random) {
                            if (targetCellX == -1 || randomBelow(5) == 0) {
                                targetCellX = cx;
                                targetCellY = cy;
                            }
                        } else {
                            int dx = cx - tileX;
                            int dy = cy - tileY;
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
                            // ties, and the scan runs downward from tileX + 5 and tileY + 5.
                            // Distances are floored, so squares of 49 and 50 both give 7 and tie.
                            if ((distance = (int) root) < best) {
                                best = distance;
                                targetCellX = cx;
                                targetCellY = cy;
                            }
                        }
                    }
                }
            }
        }
        if (targetCellX != -1 && targetCellY != -1) {
            return computeAngle(tileCenter(targetCellX) - x, tileCenter(targetCellY) - y);
        }
        return -1;
    }

    private static byte getObject(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            return bitmapData[y * mapWidth + x];
        }
        return 0;
    }

    private static void setObject(int x, int y, byte value, boolean redraw) {
        // Unlike getObject, this does no range check, so x and y must lie inside the map.
        bitmapData[y * mapWidth + x] = value;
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

    static void requestRepaint(boolean full) {
        dirty = true;
        dirtyAll = dirtyAll || full;
        // A full repaint supersedes a pending partial one.
        cellRectDirty = cellRectDirty && !dirtyAll;
    }

    private static void invalidateCells(int x1, int x2, int y1, int y2) {
        dirty = true;
        cellRectDirty = true;
        // Each call replaces any earlier dirty rectangle rather than growing it, so only the
        // latest area is kept.
        clipLeft = x1;
        clipRight = x2;
        clipTop = y1;
        clipBottom = y2;
    }

    private static void drawRow(int firstX, int lastX, int y, int py) {
        for (int x = lastX; x >= firstX; x--) {
            // Pixel positions wrap every 13 cells (234 / 18), so cell 14 lands at pixel 18.
            int px = x * 18 % 234;
            drawCell(backBuffer, x, y, px, py);
        }
    }

    private static void drawColumn(int firstY, int lastY, int x, int px) {
        for (int y = firstY; y <= lastY; y++) {
            // Rows wrap every 11 cells (198 / 18), so row 12 lands at pixel 18.
            int py = y * 18 % 198;
            drawCell(backBuffer, x, y, px, py);
        }
    }

    private static void drawCell(Graphics g, int x, int y, int px, int py) {
        byte tile;
        if ((tile = getTile(x, y)) != 0) {
            if (tile == 1) {
                drawTile(g, 19, px, py, Sprite.TRANS_NONE);
            } else if (tile == 24) {
                drawTile(g, 22, px, py, Sprite.TRANS_NONE);
            } else if (tile == 4) {
                drawTile(g, 20, px, py, Sprite.TRANS_NONE);
            } else if (tile == 3) {
                drawTile(g, 21, px, py, Sprite.TRANS_NONE);
            } else if (isWall(x, y, false)) {
                // Worlds other than 0 to 2 keep whatever colour was set before.
                int world = subgroupOf(currentLevel);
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
                    drawTile(g, 25, px, py, Sprite.TRANS_NONE);
                } else if (!isWall(x + 1, y, true)) {
                    if (isWall(x, y - 1, true)) {
                        drawTile(g, 17, px, py, Sprite.TRANS_MIRROR);
                    } else if (!isWall(x + 1, y - 1, true)) {
                        drawTile(g, 23, px, py, Sprite.TRANS_ROT180);
                    }
                } else if (!isWall(x, y - 1, true)) {
                    if (isWall(x - 1, y, true)) {
                        drawTile(g, 17, px, py, Sprite.TRANS_ROT180);
                    } else if (!isWall(x - 1, y - 1, true)) {
                        drawTile(g, 23, px, py, Sprite.TRANS_NONE);
                    }
                } else if (!isWall(x - 1, y, true)) {
                    drawTile(g, 17, px, py, Sprite.TRANS_NONE);
                } else if (!isWall(x + 1, y + 1, true)) {
                    drawTile(g, 17, px, py, Sprite.TRANS_MIRROR);
                } else if (!isWall(x - 1, y + 1, true)) {
                    drawTile(g, 17, px, py, Sprite.TRANS_NONE);
                } else if (!isWall(x + 1, y - 1, true)) {
                    drawTile(g, 24, px, py, Sprite.TRANS_ROT180);
                } else if (!isWall(x - 1, y - 1, true)) {
                    drawTile(g, 24, px, py, Sprite.TRANS_NONE);
                }
            } else {
                drawTile(g, 18, px, py, Sprite.TRANS_NONE);
            }
        } else {
            drawTile(g, 18, px, py, Sprite.TRANS_NONE);
        }
        if (getObject(x, y) == 25) {
            // The offset is half a cell (18 / 2), which centres the sprite.
            drawOutfit(g, 8, px + 9, py + 9);
        }
    }

    // Cells outside the map read as tile 25.
    private static byte getTile(int x, int y) {
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            // The top bit of each stored tile is dropped, so results lie in 0 to 127.
            return (byte) (packedTiles[y * mapWidth + x] & 0x7f);
        }
        // Tile 25 is solid, so isWall treats every cell outside the map as a wall.
        return 25;
    }

    private static boolean isBlockedAt(int px, int py, boolean forEdges) {
        return isWall(toTileCoord(px), toTileCoord(py), forEdges);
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

    private static boolean isBlockedOffset(int px, int py, int angle, int distance, boolean forEdges) {
        return isBlockedAt(px + scaleByCosine(angle, distance), py + scaleBySine(angle, distance), forEdges);
    }

    private static void drawTile(Graphics g, int frame, int px, int py, int transform) {
        if (isAltTheme()) {
            drawSpriteFrame(g, frame + 27, px, py, transform);
            return;
        }
        // Each world owns nine frames, so frame 19 in world 2 is drawn as 37. The levels in
        // isAltTheme always use the block starting at 27.
        drawSpriteFrame(g, frame + subgroupOf(currentLevel) * 9, px, py, transform);
    }

    private static boolean isAltTheme() {
        if (currentLevel != 7 && currentLevel != 14 && currentLevel != 3) {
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
        textBuffer.append(getString(id));
        if (arg0 != null) {
            replaceMarker(textBuffer, 0, arg0);
        }
        if (arg1 != null) {
            replaceMarker(textBuffer, 1, arg1);
        }
        return textBuffer.toString();
    }

    private static String intToString(int value) {
        numberBuffer.setLength(0);
        numberBuffer.append(value);
        return numberBuffer.toString();
    }

    private static int readKeys(boolean ignored) {
        // The codes match the Canvas game actions UP, DOWN, LEFT and RIGHT and the keys '2', '8',
        // '4' and '6'. The first match wins, so only one direction bit is returned, with up taking
        // priority.
        if (isActionDown(Canvas.UP) || isHeld(Canvas.KEY_NUM2)) {
            return 1;
        }
        if (isActionDown(Canvas.DOWN) || isHeld(Canvas.KEY_NUM8)) {
            return 4;
        }
        if (isActionDown(Canvas.LEFT) || isHeld(Canvas.KEY_NUM4)) {
            return 8;
        }
        if (isActionDown(Canvas.RIGHT) || isHeld(Canvas.KEY_NUM6)) {
            return 2;
        }
        return 0;
    }

    private static boolean isFireKey(int key) {
        // 8 is the Canvas FIRE action and 53 is the '5' key.
        if (toGameAction(key) != Canvas.FIRE && key != Canvas.KEY_NUM5) {
            return false;
        }
        return true;
    }

    private static void playSoundEffect(int sound, int volume, int duration) {
        requestSound(sound);
        loadWaitStarted = false;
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
            showMessage(getString(123));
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
        volumeSnapshot = (byte) currentVolume();
        turnModeChoice = 0;
        turnModeSnapshot = 0;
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

    private static int computeAngle(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int absY = dy < 0 ? -dy : dy;
        int angle;
        if (dx >= 0) {
            angle = 64 - fixedAtan(fixedDivide(dx - absY, dx + absY));
        } else {
            angle = 192 - fixedAtan(fixedDivide(dx + absY, absY - dx));
        }
        // Results for negative dy mirror those for positive dy about 512. The point (0, 0) has no
        // direction and returns 0.
        if (dy < 0) {
            angle = 512 - angle;
        }
        return angle;
    }

    private static void resetAll() {
        cheatsUsed = false;
        buttonEnabled = false;
        currentLevel = 0;
        unlockMask = 0;
        int count = missionCount;
        while (--count >= 0) {
            bestScores[count] = 0;
        }
        formatScore(0);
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
        if (playingSound >= 0) {
            closePlayer(playingSound);
        }
        // -1 marks that no player is active.
        playingSound = -1;
    }
    private static int campaignState;
    private static boolean playerHit;

    private static void clearBeacon(int beacon) {
        beaconTypes[beacon] = -128;
        beaconOutfits[beacon] = 0;
    }

    private static void clearUnit(int unit) {
        unitStates[unit] = -128;
        unitGroups[unit] = -1;
        unitRanks[unit] = -1;
        nextUnit[unit] = -1;
        prevUnit[unit] = -1;
        heading[unit] = -1;
        headingStamps[unit] = -1;
        unitStepX[unit] = 0;
        unitStepY[unit] = 0;
        unitTiles[unit] = -1;
        unitFlags[unit] = 0;
        unitFlagStamps[unit] = 0;
        recoilTimer[unit] = 0;
        wallTouchStamps[unit] = -1;
        wanderTimer[unit] = 0;
        unitHeights[unit] = 0;
    }

    /**
     * groupFlagStamps is stamped with animTick only when stamp is set and the bit really changes, so
     * repeated sets keep the first time.
     */
    private static void setGroupFlag(int group, int mask, boolean set, boolean stamp) {
        boolean wasSet = (groupFlags[group] & mask) != 0;
        if (set) {
            groupFlags[group] |= mask;
        } else {
            groupFlags[group] &= ~mask;
        }
        if (stamp && wasSet != set) {
            groupFlagStamps[group] = animTick;
        }
    }

    private static boolean hasStateBit(int group, int mask) {
        if ((groupFlags[group] & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as setGroupFlag, stamping unitFlagStamps instead.
     */
    private static void setMarkBit(int unit, int mask, boolean set, boolean stamp) {
        boolean wasSet = (unitFlags[unit] & mask) != 0;
        if (set) {
            unitFlags[unit] |= mask;
        } else {
            unitFlags[unit] &= ~mask;
        }
        if (stamp && wasSet != set) {
            unitFlagStamps[unit] = animTick;
        }
    }

    private static boolean hasMarkBit(int unit, int mask) {
        if ((unitFlags[unit] & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * resetDrawOrder also restores drawOrder to identity for this index.
     */
    private static void resetPosition(int index, boolean resetDrawOrder) {
        if (resetDrawOrder) {
            drawOrder[index] = index;
        }
        unitX[index] = 0;
        unitY[index] = 0;
    }

    private static void clearGroup(int group) {
        groupTypes[group] = -1;
        groupLeaders[group] = -1;
        groupStates[group] = -128;
        groupHomeX[group] = 0;
        groupHomeY[group] = 0;
        groupX[group] = 0;
        groupY[group] = 0;
        groupSizes[group] = -1;
        groupTails[group] = -1;
        groupFlags[group] = 0;
        groupFlagStamps[group] = 0;
    }

    /**
     * Takes the highest free group from 15 down to 0, or -1 when all 16 are in use. state goes into
     * groupStates, where -128 marks a free group, so a state of -128 leaves the group looking free.
     * Head and tail start at -2 until allocUnit adds the first unit.
     */
    private static int allocGroup(byte type, byte state, byte ignored, int x, int y, byte size, int startHeading) {
        int group;
        int i = 15;
        while (true) {
            if (i < 0) {
                group = -1;
                break;
            } else if (groupStates[i] == -128) {
                group = i;
                break;
            } else {
                i--;
            }
        }
        if (group == -1) {
            return -1;
        }
        // Every group other than types 0 and 5 counts as an attacker; untrackGroupType undoes this
        // when the group is freed.
        if (type != 0 && type != 5) {
            activeAttackers++;
        }
        groupStates[group] = state;
        groupTypes[group] = type;
        groupLeaders[group] = -2;
        groupHomeX[group] = x;
        groupHomeY[group] = y;
        groupX[group] = x;
        groupY[group] = y;
        groupSizes[group] = size;
        groupTails[group] = -2;
        groupFlags[group] = 0;
        groupFlagStamps[group] = 0;
        groupHeadings[group] = startHeading;
        return group;
    }

    /**
     * Units other than types 0 and 5 weaken as attackers accumulate: with 4 active, size 10
     * becomes 10*12/16 = 7; at 16 the product is 0 and max lifts it to 1.
     */
    private static byte scaleGroupSize(byte type, byte size) {
        if (type != 0 && type != 5) {
            size = (byte) max(1, (size * (16 - activeAttackers)) / 16);
        }
        return size;
    }

    /**
     * Checks beacons 7 down to 0; beacon i is at index i + 16 of unitX and unitY. Only
     * the first match is cleared.
     */
    private static void removeBeacon(int x, int y, byte type) {
        int i = 8;
        while (true) {
            i--;
            if (i >= 0) {
                if (beaconTypes[i] == type && unitX[i + 16] == x && unitY[i + 16] == y) {
                    clearBeacon(i);
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Starts at the head; in a chain longer than 1 it walks 1 + randomBelow(len - 1) links, at
     * least one step when randomBelow returns 0 or more.
     */
    private static void hitRandomUnit(int group) {
        int unit = groupLeaders[group];
        byte len = groupSizes[group];
        if (len > 1) {
            for (int i = 1 + randomBelow(len - 1); i > 0; i--) {
                unit = nextUnit[unit];
            }
        }
        hitUnit(unit, 0, 0, false);
    }

    /**
     * group is the owner and type the unit type. Types 0 and 5 take units 2 down to 0, all others
     * 15 down to 3, so the two kinds never share a unit. x and y become the position and
     * startHeading the heading. Returns -1 and leaves the chain untouched when the group is full.
     */
    private static int allocUnit(byte group, int type, int x, int y, int startHeading) {
        int index;
        if (type == 0 || type == 5) {
            int i = 2;
            while (true) {
                if (i < 0) {
                    index = -1;
                    break;
                } else if (unitStates[i] == -128) {
                    index = i;
                    break;
                } else {
                    i--;
                }
            }
        } else {
            int i2 = 15;
            while (true) {
                if (i2 < 3) {
                    index = -1;
                    break;
                } else if (unitStates[i2] == -128) {
                    index = i2;
                    break;
                } else {
                    i2--;
                }
            }
        }
        if (index != -1) {
            unitX[index] = x;
            unitY[index] = y;
            unitStates[index] = -1;
            turnUnit(type, index, startHeading);
        }
        byte unit = (byte) index;
        if (unit != -1) {
            // -2 marks a group with no unit yet; its first unit becomes both head and tail.
            if (groupLeaders[group] == -2) {
                groupLeaders[group] = unit;
                groupTails[group] = unit;
            }
            unitGroups[unit] = group;
            // The new unit's order is the chain length before the increment, so orders run 0,1,2
            // from the head.
            unitRanks[unit] = groupSizes[group];
            groupSizes[group] = (byte) (groupSizes[group] + 1);
            if (unit != groupLeaders[group]) {
                int tail = groupTails[group];
                prevUnit[unit] = tail;
                if (tail != -1) {
                    nextUnit[tail] = unit;
                }
            }
            nextUnit[unit] = -1;
            groupTails[group] = unit;
        }
        return unit;
    }

    /**
     * Unlinks a unit from its group's chain. prev, next, order, the group type and the 65536 bit
     * are read before clearUnit and clearGroup wipe them, so these reads must stay first.
     */
    private static void removeUnit(int unit) {
        boolean wasFirst;
        boolean wasLast;
        byte group = unitGroups[unit];
        byte type = groupTypes[group];
        boolean lastShot = hasStateBit(group, 65536);
        int prev = prevUnit[unit];
        int next = nextUnit[unit];
        if (groupLeaders[group] == unit) {
            wasFirst = true;
        } else {
            wasFirst = false;
        }
        if (groupTails[group] == unit) {
            wasLast = true;
        } else {
            wasLast = false;
        }
        int order = unitRanks[unit];
        if (prev != -1) {
            nextUnit[prev] = next;
        }
        if (next != -1) {
            prevUnit[next] = prev;
        }
        groupSizes[group] = (byte) (groupSizes[group] - 1);
        clearUnit(unit);
        resetPosition(unit, false);
        // The last unit is gone, so the group itself is freed. If it was the player's group the
        // round is reset and no combo or bonus is given.
        if (groupSizes[group] == 0) {
            untrackGroupType(group);
            clearGroup(group);
            if (group == playerGroup) {
                playerGroup = -128;
                playerUnit = -128;
                loseStage(1);
                return;
            }
            if (type != 5) {
                // Combo rises by 4 per destroyed group and is capped at 16, so 14 becomes 16, not
                // 18.
                if (comboLevel < 16) {
                    comboLevel = (byte) (comboLevel + 4);
                    if (comboLevel > 16) {
                        comboLevel = 16;
                    }
                }
                if (type == 1 && lastShot) {
                    bonusCount2++;
                }
            }
        } else {
            if (wasFirst) {
                groupLeaders[group] = (byte) next;
            }
            if (group == playerGroup) {
                int x = toTileCoord(0);
                int y = toTileCoord(0);
                invalidateCells(x, x, y, y);
            }
            if (wasLast) {
                groupTails[group] = prev;
            }
            if (next != -1) {
                // Renumbers the units after the gap so orders stay consecutive: with orders
                // 0,1,2,3 and unit 1 removed, the last two become 1 and 2.
                int newOrder = order;
                for (int i = next; i != -1; i = nextUnit[i]) {
                    unitRanks[i] = newOrder;
                    newOrder++;
                }
            }
        }
    }

    private static void untrackGroupType(int group) {
        if (groupTypes[group] != 0 && groupTypes[group] != 5) {
            activeAttackers--;
        }
    }

    private static void winStage() {
        stageFinished = true;
        resetProgressClock();
        loadWaitStarted = true;
        deviceMode = 0;
        // The score call gets 25 per unit left in the player's chain, so 4 units give 100.
        updateScore(groupSizes[playerGroup] * 25);
        pendingAction = 73;
    }

    private static void loseStage(int mode) {
        stageFinished = true;
        resetProgressClock();
        loadWaitStarted = true;
        deviceMode = 0;
        campaignState = 1;
        pendingAction = 72;
    }

    /**
     * type is the unit type and group the owner. The first unit takes the group's heading from
     * groupHeadings, the rest heading 384. Only a failed first unit returns false; later units that
     * find no slot are skipped.
     */
    private static boolean spawnGroup(byte type, int size, int x, int y, byte group) {
        byte leader = (byte) allocUnit(group, type, x, y, groupHeadings[group]);
        if (leader == -1) {
            return false;
        }
        // Adds size - 1 more units: size = 4 gives i = 2, 1, 0.
        int i = size - 1;
        while (--i >= 0) {
            byte unit = (byte) allocUnit(group, type, x, y, 384);
            if (unit != -1) {
                int posX = x;
                int posY = y;
                if (type == 0) {
                    computeAnchor(leader, unit, true, false, true);
                    posX = anchorX;
                    posY = anchorY;
                } else {
                    // Spread the extra units on a circle around the spawn point
                    int spreadX = scaleByCosine((i * 512) / size, 3072);
                    int spreadY = scaleBySine((i * 512) / size, 3072);
                    // An offset that would leave the map, 0 to width*49152 on each axis, falls
                    // back to the spawn point.
                    if ((x + spreadX) < 0 || (x + spreadX) > mapWidth * 49152 || (y + spreadY) < 0 || (y + spreadY) > mapHeight * 49152) {
                        posX = x;
                        posY = y;
                    } else {
                        posX = x + spreadX;
                        posY = y + spreadY;
                    }
                }
                unitX[unit] = posX;
                unitY[unit] = posY;
            }
        }
        return true;
    }

    /**
     * Level layout: byte 0 width, byte 1 height, then width*height tile bytes, then as many bitmap
     * bytes. A 20x15 level has tiles at offsets 2..301 and bitmap bytes from 302. The sizes are
     * signed bytes, so dimensions above 127 read negative.
     */
    private static void loadLevel(int levelIndex) {
        loadResourceSection("/levels", levelIndex + 1, false);
        mapWidth = resourceBuffer[0];
        mapHeight = resourceBuffer[1];
        int tileCount = mapWidth * mapHeight;
        System.arraycopy(resourceBuffer, 2, packedTiles, 0, tileCount);
        System.arraycopy(resourceBuffer, tileCount + 2, bitmapData, 0, tileCount);
    }

    // World coordinates are fixed-point; one tile spans 49152 units.
    private static int toTileCoord(int coord) {
        // Negative coordinates are shifted down a tile, so -1 maps to tile -1 instead of the 0
        // that truncating division gives.
        if (coord < 0) {
            return (coord - 49152) / 49152;
        }
        return coord / 49152;
    }

    /**
     * Offset inside the tile, kept non-negative: -1 gives 49151.
     */
    private static int tileOffset(int coord) {
        if (coord < 0) {
            return 49152 + (coord % 49152);
        }
        return coord % 49152;
    }

    /**
     * Tile 2 has its centre at 2*49152 + 24576 = 122880.
     */
    private static int tileCenter(int tile) {
        return (tile * 49152) + 24576;
    }

    private static byte tileAt(int x, int y) {
        return getTile(toTileCoord(x), toTileCoord(y));
    }

    private static void setObjectivesFound(int count) {
        objectivesFound = count;
        setText(intToString(count));
        textBuffer.append("/");
        textBuffer.append(intToString(objectiveCount));
        objectiveText = textBuffer.toString();
        objectiveTextDirty = true;
    }

    /**
     * Stores position and tile type and keeps mark bits: 2 from the tile's mask, 4 for a type 24
     * tile one tile away, and 128 for a blocked neighbour on the player's group.
     */
    private static void updateUnit(int group, int unit, int x, int y) {
        boolean nearCover;
        boolean againstWall = true;
        unitX[unit] = x;
        unitY[unit] = y;
        byte tile = tileAt(x, y);
        unitTiles[unit] = tile;
        boolean wasSlow = hasMarkBit(unit, 2);
        boolean slow = isSlowGround(tile);
        setMarkBit(unit, 2, slow, false);
        // Speed depends on bit 2, so the vector is recomputed only when that bit flips.
        if (wasSlow != slow) {
            computeSlotVector(groupTypes[group], unit, heading[unit]);
        }
        int px = tileOffset(x);
        int py = tileOffset(y);
        if (!hasMarkBit(unit, 2)) {
            if (tileAt(x - 49152, y) == 24 || tileAt(x + 49152, y) == 24 || tileAt(x, y - 49152) == 24 || tileAt(x, y + 49152) == 24) {
                nearCover = true;
            } else {
                nearCover = false;
            }
        } else {
            nearCover = false;
        }
        setMarkBit(unit, 4, nearCover, false);
        if (group == playerGroup) {
            // 12288 and 36864 are a quarter and three quarters of a tile; the left neighbour
            // counts unless the unit is in the rightmost quarter, the right one unless it is in
            // the leftmost quarter, and likewise vertically.
            if (px < 36864 && isBlockedAt(x - 49152, y, false)) {
                againstWall = true;
            } else if (px > 12288 && isBlockedAt(x + 49152, y, false)) {
                againstWall = true;
            } else if (py < 36864 && isBlockedAt(x, y - 49152, false)) {
                againstWall = true;
            } else if (py <= 12288 || !isBlockedAt(x, y + 49152, false)) {
                againstWall = false;
            }
            setMarkBit(unit, 128, againstWall, false);
            if (againstWall) {
                // wallTouchStamps keeps the last tick the unit touched a blocked neighbour.
                wallTouchStamps[unit] = animTick;
            }
            if (unit == playerUnit) {
                if (nearCover || tileAt(x + cursorOffsetX, y + cursorOffsetY) == 24) {
                    boolean moving = hasMarkBit(unit, 1);
                    if (moving || (animTick - unitFlagStamps[unit] <= 8 && timer.getElapsed() - keyPressTime >= 100)) {
                        return;
                    }
                    setMarkBit(unit, 256, true, false);
                    return;
                } else if (hasMarkBit(unit, 2)) {
                    return;
                } else {
                    setMarkBit(unit, 256, false, false);
                    return;
                }
            } else {
                // Other units of the player's group take bit 4 from the active sprite, replacing
                // the value set above.
                setMarkBit(unit, 4, unit != playerUnit && hasMarkBit(playerUnit, 4) && !hasMarkBit(unit, 2), false);
                return;
            }
        }
    }

    private static void turnUnit(int type, int unit, int angle) {
        heading[unit] = angle;
        headingStamps[unit] = animTick;
        computeSlotVector(type, unit, angle);
    }

    /**
     * Speed is 4915, half of 9830, while bit 2 is set; otherwise 9830 for type 0, 4096 for type 1
     * and 6144 for the rest. For the active sprite, playerStepX and playerStepY keep the unslowed 9830
     * vector even while bit 2 halves the real one.
     */
    private static void computeSlotVector(int type, int unit, int angle) {
        int speed;
        if (hasMarkBit(unit, 2)) {
            speed = 4915;
        } else if (type == 0) {
            speed = 9830;
        } else if (type == 1) {
            speed = 4096;
        } else {
            speed = 6144;
        }
        int dx = scaleByCosine(angle, speed);
        int dy = scaleBySine(angle, speed);
        unitStepX[unit] = dx;
        unitStepY[unit] = dy;
        if (unit == playerUnit) {
            if (speed == 4915) {
                playerStepX = scaleByCosine(angle, 9830);
                playerStepY = scaleBySine(angle, 9830);
                return;
            }
            playerStepX = dx;
            playerStepY = dy;
        }
    }

    /**
     * x == 0 and dx == 0 are handled before any slope is taken, so fixedDivide never gets a zero
     * divisor.
     */
    private static boolean isInSector(int dx, int dy, int ax, int ay, int bx, int by, int tolerance) {
        int x = bx - ax;
        int y = by - ay;
        // The b - a vector is shifted 4096 along each axis, with the direction picked by the signs
        // of dx and dy, before the slopes are compared.
        if (dx < 0) {
            y += 4096;
            if (dy < 0) {
                x -= 4096;
            } else {
                x += 4096;
            }
        } else {
            y -= 4096;
            if (dy < 0) {
                x -= 4096;
            } else {
                x += 4096;
            }
        }
        if (x == 0) {
            if (dx > 0) {
                if (y > 0) {
                    return true;
                }
                return false;
            } else if (dx >= 0) {
                return false;
            } else {
                if (y < 0) {
                    return true;
                }
                return false;
            }
        }
        int slope = fixedDivide(y, x);
        if (dx == 0) {
            if (dy < 0) {
                if (x > 0) {
                    return true;
                }
                return false;
            } else if (x >= 0) {
                return false;
            } else {
                return true;
            }
        } else if ((x > 0 && dx > 0) || (x < 0 && dx < 0)) {
            if (slope > fixedDivide(dy, dx)) {
                return true;
            }
            return false;
        } else if (slope < fixedDivide(dy, dx)) {
            return true;
        } else {
            return false;
        }
    }

    private static void fireEvent(byte id, int x, int y) {
        addEffect((byte) 8, x, y, 0, timer.getElapsed());
    }

    // Pseudo-random step; the state is updated before scrambling the output
    private static int nextRandom() {
        // int arithmetic wraps here; masking with Integer.MAX_VALUE keeps the result in
        // 0..Integer.MAX_VALUE.
        randomSeed = (randomSeed + 845421) ^ 0xdeece66d;
        return (randomSeed * -554899859 + 11) & Integer.MAX_VALUE;
    }

    private static int addEffect(byte type, int wx, int wy, int param, int start) {
        // Effects exist only on screen 40. Elsewhere, and when all 5 slots are busy, -1 is
        // returned.
        if (screenId != 40) {
            return -1;
        }
        int slot = -1;
        for (int i = 0; i < 5; i++) {
            if (effectTypes[i] == -1) {
                slot = i;
                break;
            }
        }
        if (slot == -1) {
            return slot;
        }
        effectTypes[slot] = type;
        effectX[slot] = wx;
        effectY[slot] = wy;
        effectData[slot] = param;
        effectStartArgs[slot] = start;
        // The start is stamped from animTick*90, the clock drawEffects measures against; the start
        // argument only goes into effectStartArgs.
        effectStarts[slot] = animTick * 90;
        return slot;
    }

    private static void drawEffects(Graphics g, int viewX, int viewY, int cellSize) {
        int now = animTick * 90;
        for (int i = 0; i < 5; i++) {
            if (effectTypes[i] != -1) {
                // Start and now are both animTick*90, the same units as duration; shifting by 10
                // makes part run 0..1023. Example: 180 units into a 400 effect gives 180*1024/400
                // = 460.
                int elapsed = (now - effectStarts[i]) << 10;
                int duration = 1000;
                switch (effectTypes[i]) {
                    case 0:
                        duration = 400;
                        break;
                    case 1:
                        duration = 300;
                        break;
                    case 2:
                        duration = 2000;
                        break;
                    case 3:
                        // A duration of -1 turns any non-negative elapsed value into a part of
                        // zero or below.
                        duration = -1;
                        break;
                    case 4:
                        duration = -1;
                        break;
                    case 5:
                        duration = -1;
                        break;
                    case 6:
                        duration = 2000;
                        break;
                    case 7:
                        duration = 1000;
                        break;
                    case 8:
                        duration = 700;
                        break;
                    case 9:
                        duration = 700;
                        break;
                    case 10:
                        duration = 700;
                        break;
                    case 11:
                        duration = -1;
                        break;
                }
                // Progress of the effect, 0..1023 while it is running
                int part = elapsed / duration;
                if (part < 1024) {
                    int ex = fromFixed(effectX[i]) - viewX;
                    int ey = fromFixed(effectY[i]) - viewY;
                    switch (effectTypes[i]) {
                        case 0:
                            g.setColor(16777215);
                            // Size grows linearly to 72 at part 300, then shrinks to 0 over the
                            // remaining 724 steps; at part 150 or 662 it is 36.
                            int dim = part < 300 ? (part * 72) / 300 : 72 - ((72 * (part - 300)) / 724);
                            fillCircle(g, ex - (dim >> 1), ey - (dim >> 1), dim, dim);
                            break;
                        case 1:
                            g.setColor(16777198);
                            int dim2 = part < 300 ? (part * 18) / 300 : 18 - ((18 * (part - 300)) / 724);
                            fillCircle(g, ex - (dim2 >> 1), ey - (dim2 >> 1), dim2, dim2);
                            break;
                        case 8:
                            g.setColor(11206655);
                            int dim3 = part < 300 ? (part * 18) / 300 : 18 - ((18 * (part - 300)) / 724);
                            fillCircle(g, ex - (dim3 >> 1), ey - (dim3 >> 1), dim3, dim3);
                            break;
                        case 9:
                        case 10:
                            g.setColor(16755200);
                            int dim4 = part < 300 ? (part * 18) / 300 : 18 - ((18 * (part - 300)) / 724);
                            fillCircle(g, ex - (dim4 >> 1), ey - (dim4 >> 1), dim4, dim4);
                            break;
                    }
                } else {
                    switch (effectTypes[i]) {
                        case 3:
                            // The top bit of the tile byte is cleared and the low 7 bits are kept.
                            packedTiles[effectData[i]] = (byte) (packedTiles[effectData[i]] & Byte.MAX_VALUE);
                            break;
                        case 11:
                            packedTiles[effectData[i]] = (byte) (packedTiles[effectData[i]] & Byte.MAX_VALUE);
                            break;
                    }
                    effectTypes[i] = -1;
                }
            }
        }
    }

    private static boolean isPlayerHit() {
        if (playerHit) {
            return true;
        }
        return false;
    }

    // Pushes the moving unit away from nearby units, with a sideways component
    private static void updateVelocity(int unit) {
        // Checks the position the move would reach, not the current one.
        int cx = moveBaseX + moveDx;
        int cy = moveBaseY + moveDy;
        for (int i = 15; i >= 0; i--) {
            if (unit != i && unitStates[i] == -1) {
                byte owner = unitGroups[i];
                // The player's active sprite is ignored while it has bit 1 set.
                if (owner != playerGroup || i != playerUnit || !hasMarkBit(playerUnit, 1)) {
                    int ox = unitX[i];
                    int oy = unitY[i];
                    // 18432 is three eighths of a tile.
                    if (withinRange(cx, cy, ox, oy, 18432)) {
                        // Each nearby unit adds 4096 per axis away from it, plus a perpendicular
                        // push whose side depends on which index is lower, so two units slide past
                        // each other in opposite directions.
                        int ddx = signum(cx - ox) << 12;
                        int ddy = signum(cy - oy) << 12;
                        int tx = i < unit ? -ddy : ddy;
                        int ty = i < unit ? ddx : -ddx;
                        moveDx += ddx + tx;
                        moveDy += ddy + ty;
                    }
                }
            }
        }
    }

    private static int checkCollision(byte type, int unit, boolean blocking) {
        int baseX = moveBaseX;
        int baseY = moveBaseY;
        if (isBlockedAt(baseX + moveDx, baseY + moveDy, blocking)) {
            int probe = type == 1 ? 4096 : 9830;
            int startAngle;
            int angleCw = startAngle = heading[unit];
            int angleCcw = startAngle;
            boolean blockedCw = isBlockedOffset(baseX, baseY, angleCw, probe, blocking);
            boolean blockedCcw = isBlockedOffset(baseX, baseY, angleCcw, probe, blocking);
            int tries = 512;
            // Turn both ways from the current heading until one direction is free.
            for (; --tries >= 0 && blockedCw && blockedCcw; blockedCw = isBlockedOffset(baseX, baseY, angleCw, probe, blocking), blockedCcw = isBlockedOffset(baseX, baseY, angleCcw, probe, blocking)) {
                // Angles run 0 to 511 for a full turn. Adding 512 before the modulo keeps the
                // decrement from going negative, and 512 tries let each side sweep the whole
                // circle.
                angleCw = (angleCw + 512 + 1) % 512;
                angleCcw = (angleCcw + 512 - 1) % 512;
            }
            // These tile lookups read moveDx and moveDy before they are overwritten below, so they
            // describe the originally blocked destination, not the chosen detour.
            int tileX = toTileCoord(baseX + moveDx);
            int tileY = toTileCoord(baseY + moveDy);
            byte tileType = getTile(tileX, tileY);
            byte cellValue = getObject(tileX, tileY);
            int pick;
            // When both sides are free angleCw wins, and if both are still blocked after the sweep
            // angleCcw is used. The move becomes a vector of length probe along that angle.
            moveDx = scaleByCosine(pick = !blockedCw ? angleCw : angleCcw, probe);
            moveDy = scaleBySine(pick, probe);
            if (type != 0) {
                turnUnit(type, unit, pick);
                return -3;
            }
            if (unit == playerUnit) {
                if (tileType == 24) {
                    moveDx = 0;
                    moveDy = 0;
                    return -4;
                }
                int nearX = toTileCoord(unitX[playerUnit]);
                int nearY = toTileCoord(unitY[playerUnit]);
                // Stop when both neighbouring tiles in the heading's quadrant are blocked.
                if (startAngle > 256 && startAngle < 384) {
                    if (isBlockedAt(tileCenter(nearX - 1), tileCenter(nearY), true) && isBlockedAt(tileCenter(nearX), tileCenter(nearY - 1), true)) {
                        moveDx = 0;
                        moveDy = 0;
                        return -2;
                    }
                } else if (startAngle > 128 && startAngle < 256) {
                    if (isBlockedAt(tileCenter(nearX - 1), tileCenter(nearY), true) && isBlockedAt(tileCenter(nearX), tileCenter(nearY + 1), true)) {
                        moveDx = 0;
                        moveDy = 0;
                        return -2;
                    }
                } else if (startAngle > 384 && startAngle < 512) {
                    if (isBlockedAt(tileCenter(nearX + 1), tileCenter(nearY), true) && isBlockedAt(tileCenter(nearX), tileCenter(nearY - 1), true)) {
                        moveDx = 0;
                        moveDy = 0;
                        return -2;
                    }
                } else if (startAngle > 0 && startAngle < 128 && isBlockedAt(tileCenter(nearX + 1), tileCenter(nearY), true) && isBlockedAt(tileCenter(nearX), tileCenter(nearY + 1), true)) {
                    moveDx = 0;
                    moveDy = 0;
                    return -2;
                }
            } else if ((0xe46000 & 1 << tileType) != 0 || cellValue == 3) {
                turnUnit(type, unit, pick);
                return -3;
            }
        }
        return 1;
    }

    /**
     * Nudges moveDx one step away from a blocked neighbouring cell when the offset inside the cell
     * is in its first or last quarter of 49152 (below 12288 or above 36864). The first argument is
     * used as a world x coordinate.
     */
    private static void applyTerrain(int x, int y) {
        int offsetInTile;
        if ((offsetInTile = tileOffset(x)) < 12288 && isBlockedAt(x - 49152, y, false)) {
            moveDx += 4096;
            return;
        }
        if (offsetInTile > 36864 && isBlockedAt(x + 49152, y, false)) {
            moveDx -= 4096;
        }
    }

    private static void checkLineOfSight(int unit, int x0, int y0) {
        blockedFlag = false;
        blockedAhead = false;
        int tileX = toTileCoord(unitX[unit]);
        int tileY = toTileCoord(unitY[unit]);
        int deltaX = tileX - x0;
        int deltaY = tileY - y0;
        int signX = signum(deltaX);
        int signY = signum(deltaY);
        int absX = abs(deltaX);
        int absY;
        // Walk along the longer axis of the line between the unit and the given tile.
        if ((absY = abs(deltaY)) > absX) {
            int steps = absY;
            while (--steps >= 0) {
                // Division truncates, so deltaX 2 and deltaY 4 at step 3 give sx = x0 + 1.
                int sx = x0 + signY * steps * deltaX / deltaY;
                int sy = y0 + signY * steps;
                byte cell;
                if ((cell = getTile(sx, sy)) == 24) {
                    blockedFlag = true;
                    continue;
                }
                if (isBlockingTile(cell) || getObject(sx, sy) == 3) {
                    blockedAhead = true;
                    return;
                }
            }
            return;
        }
        int steps = absX;
        while (--steps >= 0) {
            int sx = x0 + signX * steps;
            int sy = y0 + signX * steps * deltaY / deltaX;
            byte cell;
            if ((cell = getTile(sx, sy)) == 24) {
                blockedFlag = true;
                continue;
            }
            if (isBlockingTile(cell) || getObject(sx, sy) == 3) {
                blockedAhead = true;
                return;
            }
        }
    }

    private static boolean trySetPosition(int unit, int worldX, int worldY) {
        int tileX = toTileCoord(worldX);
        int tileY = toTileCoord(worldY);
        int cx = tileCenter(tileX);
        int cy = tileCenter(tileY);
        // A point farther than 6144 from its cell centre is pulled a fifth of the way toward it:
        // 10000 with centre 20000 becomes 12000. A point already near the centre is left alone and
        // false is returned. The multiply by 80 overflows above about 26.8 million.
        if (!withinRange(cx, cy, worldX, worldY, 6144)) {
            unitX[unit] = (worldX * 80 + cx * 20) / 100;
            unitY[unit] = (worldY * 80 + cy * 20) / 100;
            return true;
        }
        return false;
    }

    private static void computeAnchor(int leader, int follower, boolean inPlayerGroup, boolean tight, boolean stepBack) {
        // Walks back through prevUnit from follower. With tight that is one link and offset 0;
        // otherwise row must be at least 1 so that groupFirst[row - 1] can be read.
        int order = unitRanks[follower];
        int row = tight ? order : bitCounts[order];
        int offset = order - (tight ? order : groupFirst[row]);
        int cur = follower;
        int stepsLeft = tight ? 1 : order - groupFirst[row - 1];
        while (--stepsLeft >= 0) {
            cur = prevUnit[cur];
        }
        int baseX = unitX[cur];
        int baseY = unitY[cur];
        int shift = inPlayerGroup ? 2 : 4;
        int sizeX = unitStepX[leader] << shift;
        int sizeY = unitStepY[leader] << shift;
        // Both branches shift by the same amount, because (f << 2) / 2 and (f << 4) / 8 are each
        // 2f for non-negative f.
        if (stepBack) {
            baseX -= inPlayerGroup ? sizeX / 2 : sizeX / 8;
            baseY -= inPlayerGroup ? sizeY / 2 : sizeY / 8;
        }
        // The offset runs along the perpendicular of (sizeX, sizeY). Without tight it is shifted
        // back by half a step.
        int negY = -sizeY;
        anchorX = baseX + (negY * offset - (tight ? 0 : negY / 2));
        anchorY = baseY + (sizeX * offset - (tight ? 0 : sizeX / 2));
    }

    private static void hitUnit(int unit, int fromX, int fromY, boolean blast) {
        byte group = unitGroups[unit];
        if (!blast) {
            int slot = unit;
            // When the chain head is hit, it takes the next link's position and the hit moves to
            // that link. This swap happens even if the early return below is taken.
            if (groupLeaders[group] == slot && groupSizes[group] > 1) {
                int other = nextUnit[slot];
                int oldX = unitX[slot];
                int oldY = unitY[slot];
                unitX[slot] = unitX[other];
                unitY[slot] = unitY[other];
                unitX[other] = oldX;
                unitY[other] = oldY;
                slot = other;
            }
            unit = slot;
        }
        if (group == playerGroup && squadInvulnerable) {
            return;
        }
        byte type = groupTypes[group];
        setMarkBit(unit, 8, true, true);
        if (unit == playerUnit) {
            playerHit = true;
        }
        int curX = unitX[unit];
        int curY = unitY[unit];
        int dirAngle = computeAngle(curX - fromX, curY - fromY);
        // dirAngle points from the target to the unit, so origin is pushed away from (fromX, fromY).
        int spread = blast ? 49152 + randomBelow(6144) : 36864;
        knockStartX[unit] = curX;
        knockStartY[unit] = curY;
        knockEndX[unit] = curX + scaleByCosine(dirAngle, spread);
        knockEndY[unit] = curY + scaleBySine(dirAngle, spread);
        setMarkBit(unit, 64, blast, false);
        if (group == playerGroup) {
            loadWaitStarted = false;
        }
        if (group == playerGroup) {
            squadHitsTaken++;
            resetCombo();
        } else {
            attackCount++;
            // historyBuffer is a ring of the last 11 hit ticks.
            historyIndex = (historyIndex + 1) % 11;
            historyBuffer[historyIndex] = animTick;
            totalEnemyHits++;
            byte base;
            // The groupTypes value must be at least 1 to index hitScores. For example, base
            // 8 at comboLevel 2 gives 12, which adds 120 to currentScore.
            int extra = (base = hitScores[type - 1]) * comboLevel / 4;
            updateScore(base + extra);
        }
        // Packs the angle with a low bit that is set when blast is false.
        addEffect((byte) 1, curX, curY, dirAngle << 1 | (!blast ? 1 : 0), gameUpdates);
    }

    private static void computeScrollBounds() {
        boundsMinX = toFixed(viewPixelWidth + 1) / 2;
        boundsMinY = toFixed(viewPixelHeight + 1) / 2;
        boundsMaxX = mapWidth * 49152 - boundsMinX;
        // When the map is smaller than the view, the maximum collapses onto the minimum, so clamp
        // never gets an inverted range.
        if (boundsMinX > boundsMaxX) {
            boundsMaxX = boundsMinX;
        }
        boundsMaxY = mapHeight * 49152 - boundsMinY;
        if (boundsMinY > boundsMaxY) {
            boundsMaxY = boundsMinY;
        }
    }

    private static void updateScroll(int targetX, int targetY, boolean force) {
        // Edges are recomputed only when the target changes. Pass force when the bounds or grid
        // size changed but the target did not.
        if (force || targetX != viewCenterX) {
            int clampedX;
            // viewLeft gets the clamped centre minus half of viewWorldWidth, and viewRight gets that plus
            // viewWorldWidth. viewTop and viewBottom do the same along y.
            viewRight = (viewLeft = (clampedX = clamp(targetX, boundsMinX, boundsMaxX)) - (viewWorldWidth >> 1)) + viewWorldWidth;
            viewCenterX = clampedX;
            requestRepaint(false);
        }
        if (force || targetY != viewCenterY) {
            int clampedY;
            viewBottom = (viewTop = (clampedY = clamp(targetY, boundsMinY, boundsMaxY)) - (viewWorldHeight >> 1)) + viewWorldHeight;
            viewCenterY = clampedY;
            requestRepaint(false);
        }
    }

    private static void drawHud(int offX, int offY) {
        if (isPlayerHit()) {
            return;
        }
        int spriteIndex = playerUnit;
        int baseX = unitX[spriteIndex];
        int baseY = unitY[spriteIndex];
        Graphics gfx = screenGraphics;
        int left = fromFixed(baseX) - offX;
        int top = fromFixed(baseY) - offY - 9;
        boolean moving = hasMarkBit(spriteIndex, 1);
        int angleV = heading[spriteIndex];
        if (showDebugInfo) {
            int ex = left + fromFixed(coneLeftX << 3);
            int ey = top + fromFixed(coneLeftY << 3);
            int fx = left + fromFixed(coneRightX << 3);
            int fy = top + fromFixed(coneRightY << 3);
            gfx.setColor(43775);
            drawLine(gfx, left, top, ex, ey);
            gfx.setColor(65535);
            drawLine(gfx, left, top, fx, fy);
            gfx.setColor(16711680);
            int endX = left + scaleByCosine(angleV, 245760);
            drawLine(gfx, left, top, endX, top + scaleBySine(angleV, 245760));
        }
        // A spread of 42 or 85 units is about 30 or 60 degrees of the 512-unit circle.
        int dotGap = moving ? 42 : 85;
        int dotColor = moving ? 16711680 : 65280;
        gfx.setColor(dotColor);
        fillRect(gfx, left + scaleByCosine(angleV - dotGap / 2, 54), top + scaleBySine(angleV - dotGap / 2, 54), 2, 2);
        fillRect(gfx, left + scaleByCosine(angleV + dotGap / 2, 54), top + scaleBySine(angleV + dotGap / 2, 54), 2, 2);
        // One of three dots is highlighted, cycling every 4 ticks. The dots sit at 1/16, 3/16 and
        // 5/16 of a step past hudX and hudY.
        int pulse = animTick / 4 % 3;
        hudX = left + scaleByCosine(angleV, 54);
        hudY = top + scaleBySine(angleV, 54);
        int stepX = scaleByCosine(angleV, 54);
        int stepY = scaleBySine(angleV, 54);
        int dot = 3;
        while (--dot >= 0) {
            int mul = (dot << 1) + 1;
            int dx = hudX + mul * stepX / 16;
            int dy = hudY + mul * stepY / 16;
            int color = pulse == dot ? 16777215 : 13421772;
            gfx.setColor(color);
            fillRect(gfx, dx - 1, dy - 1, 2, 2);
        }
        int elapsedNow;
        // squadFireDelay must be non-zero. Bars map as 0-17 percent to 1, 18-35 to 2, 36-53 to 3,
        // 54-71 to 4, and 72 or more to 5. A count of 1 becomes 0 when elapsed is 0.
        int percent = (elapsedNow = squadFireTimer) * 100 / squadFireDelay;
        int bars;
        if (percent >= 72) {
            bars = 5;
        } else {
            bars = percent / 18 + 1;
        }
        if (bars == 1 && elapsedNow == 0) {
            bars = 0;
        }
        // Each frame in which the bar count falls costs one comboLevel; a rise only records the
        // new count.
        if (bars < lastBarCount) {
            lastBarCount = bars;
            if (comboLevel > 0) {
                comboLevel--;
            }
        } else if (bars > lastBarCount) {
            lastBarCount = bars;
        }
        int barColor;
        int barWidth;
        if (bars > 3) {
            barColor = 65535;
            barWidth = 2;
        } else {
            barColor = (animTick / 2 & 1) == 0 ? 16733525 : 16768477;
            barWidth = 3;
        }
        int pips = bars;
        int pipIndex = pips;
        // Pips are spread in an arc centred opposite the heading.
        while (--pipIndex >= 0) {
            int pipAngle;
            // Adding 256 is half a turn. Pips are 15 units apart and centred, so three pips fall
            // at -15, 0 and +15 around the opposite heading.
            int pipX = scaleByCosine(pipAngle = (angleV + 512 + 256 + pipIndex * 15 - (pips - 1) * 15 / 2) % 512, 54);
            int pipY = scaleBySine(pipAngle, 54);
            int cx = left + pipX;
            int cy = top + pipY;
            // The shadow is drawn first, one pixel down and right, so the pip lies on top of it.
            fillDot(gfx, cx + 1, cy + 1, -1437248171, barWidth);
            fillDot(gfx, cx, cy, barColor, barWidth);
        }
    }

    /**
     * Draws a square centred on (x, y); an even size sits one pixel up and left of centre.
     */
    private static void fillDot(Graphics graphics, int x, int y, int color, int size) {
        int left = x - size / 2;
        int top = y - size / 2;
        graphics.setColor(color);
        fillRect(graphics, left, top, size, size);
    }

    private static void updateScore(int value) {
        // max keeps the stored score at zero or above. scoreChangeTick records the tick of the last
        // change.
        formatScore(max(0, currentScore + value * 10));
        scoreChangeTick = animTick;
        scoreDirty = true;
    }

    /**
     * The buffer is rewritten only when the value changes. Digits fill right to left with zero
     * padding, so 120 in five chars gives "00120"; digits beyond the buffer length are dropped.
     */
    private static void formatScore(int newScore) {
        if (newScore != currentScore) {
            currentScore = newScore;
            char[] chars = scoreDigits;
            int rest = newScore;
            int digits = 0;
            // Fill the buffer with zero-padded decimal digits, counting the significant ones.
            for (int pos = chars.length - 1; pos >= 0; pos--) {
                if (rest > 0) {
                    digits++;
                }
                chars[pos] = (char) (48 + rest % 10);
                rest /= 10;
            }
            max(1, digits);
        }
    }

    private static void resetCombo() {
        if (comboLevel != 0) {
            comboLevel = 0;
        }
        // 5 is the highest bar count drawHud produces, so any lower reading afterwards counts as a
        // drop.
        lastBarCount = 5;
    }

    private static void setMode(int value) {
        minValue = value;
        // A value of 0 is shown as "-".
        labelText = formatText(25, minValue == 0 ? "-" : intToString(minValue), null, null, null, null);
    }

    private static void clearGrenade() {
        // -1 means no grenade is in flight.
        grenadeX = -1;
        grenadeY = -1;
        grenadeThrowTick = -1;
    }

    private static void setAmmo(int ammoCount) {
        ammo = ammoCount;
        ammoText = intToString(ammoCount);
        ammoTextDirty = true;
    }
    private static int turnMode;
    private static boolean controlsEnabled;
    private static int activeRange;

    // One game step: player input, enemy groups, group members, camera, enemy fire and squad fire.
    // Headings run from 0 to 511 for a full turn.
    private static void updateGame() {
        if (stageFinished) {
            return;
        }
        // With controls off and an event waiting, the game loop stops and hands over to state 74
        // without running the frame.
        if (!controlsEnabled && levelCode != -1) {
            active = false;
            pendingAction = 74;
            return;
        }
        // animTick only advances on frames where screenProgress() is over 200, while gameUpdates
        // counts every call. All the timers below are measured in animTick.
        if (screenProgress() > 200) {
            animTick++;
        }
        gameUpdates++;
        // This captures the player unit before anything can change it. The camera at the end
        // follows this unit.
        int playerAtStart = AppTHQswcw.playerUnit;
        // The stage ends when every objective has been collected, which holds at once if both
        // counts are 0. In level mode 10 it also ends when health reaches 0 or below.
        if (objectiveCount == objectivesFound || levelMode == 10 && activeAttackers <= 0) {
            winStage();
        }
        if (stageFinished) {
            return;
        }
        int player = AppTHQswcw.playerUnit;
        int turn;
        if ((turn = deltaX(readKeys(false))) != 0) {
            // Turn mode 1 swaps left and right.
            if (turnMode == 1) {
                turn = -turn;
            }
            // When the turn direction flips, the view snaps back to the player's heading so it
            // does not keep trailing the old way.
            if (turn != lastTurn) {
                viewHeading = heading[AppTHQswcw.playerUnit];
            }
            lastTurn = turn;
            int pressTime;
            // A key event newer than turnStartTime restarts the ramp from that press. Otherwise
            // the ramp keeps counting from the earlier start.
            if (AppTHQswcw.keyReleaseTime > turnStartTime) {
                turnStartTime = pressTime = AppTHQswcw.keyPressTime;
            } else {
                pressTime = turnStartTime;
            }
            // turning gets faster the longer the key is held
            int turnStep = scaleBySine(90 * min(timer.getElapsed() - pressTime, 600) / 600, 25);
            // The 512 is added before % 512 because Java's % keeps the sign, and a left turn from
            // heading 0 would otherwise go negative.
            turnUnit(0, player, (heading[player] + 512 + turn * turnStep) % 512);
        }
        boolean moving = hasMarkBit(player, 1);
        int playerHeading = heading[AppTHQswcw.playerUnit];
        if (viewHeading != playerHeading) {
            // The view catches up with the body 20 per frame while moving and 10 while standing.
            // It holds still while aiming (aimStartTick set).
            int step = moving ? 20 : aimStartTick == -1 ? 10 : 0;
            if (abs(playerHeading - viewHeading) <= step) {
                viewHeading = playerHeading;
            } else {
                // The catch-up direction follows the last turn key, not the shorter way round.
                viewHeading = (512 + viewHeading + (lastTurn > 0 ? step : -step)) % 512;
            }
        }
        // view cone edges, narrower while moving
        int halfCone = (moving ? 42 : 85) >> 1;
        // The edge vectors have length 245760, the same sight range the target scan below uses.
        coneLeftX = scaleByCosine(viewHeading - halfCone, 245760);
        coneLeftY = scaleBySine(viewHeading - halfCone, 245760);
        coneRightX = scaleByCosine(viewHeading + halfCone, 245760);
        coneRightY = scaleBySine(viewHeading + halfCone, 245760);
        enemySighted = false;
        threatLevel = 0;
        // There are 16 group slots. A state of -128 marks a free slot, 0 the player's group, 1 a
        // dormant group and 2 an active enemy group.
        for (int group = 0; group < 16; group++) {
            byte state;
            if ((state = groupStates[group]) != -128) {
                // The angle is taken from the group's stored position, which for active enemies is
                // kept equal to the leader's position.
                angleToPlayer[group] = computeAngle(unitX[AppTHQswcw.playerUnit] - groupX[group], unitY[AppTHQswcw.playerUnit] - groupY[group]);
                groupUpdate: {
                    if (state == 0) {
                        if (isPlayerHit()) {
                            setMarkBit(AppTHQswcw.playerUnit, 1, false, true);
                        } else {
                            int unit;
                            if (!hasMarkBit(unit = AppTHQswcw.playerUnit, 8)) {
                                int oldX = unitX[unit];
                                int oldY = unitY[unit];
                                int moveResult = 1;
                                // Flag 32 on the player covers the throw. The grenade leaves once,
                                // on the first frame after 7 held ticks, and the flag clears at
                                // 14.
                                if (hasMarkBit(unit, 32)) {
                                    int thrower = unit;
                                    int held;
                                    if ((held = animTick - unitFlagStamps[thrower]) >= 14) {
                                        setMarkBit(thrower, 32, false, true);
                                    } else if (grenadeThrowTick == -1 && held > 7) {
                                        setAmmo(ammo - 1);
                                        throwLanded = false;
                                        grenadeThrowTick = animTick;
                                        grenadeX = unitX[AppTHQswcw.playerUnit] + playerStepX * 20;
                                        // The grenade lands 20 facing steps ahead of the player.
                                        grenadeY = unitY[AppTHQswcw.playerUnit] + playerStepY * 20;
                                    }
                                } else {
                                    // A throw starts on game action 8 or key 53, only with
                                    // grenades left and none in flight.
                                    if (grenadeThrowTick == -1 && (isActionDown(Canvas.FIRE) || isHeld(Canvas.KEY_NUM5)) && ammo > 0) {
                                        setMarkBit(unit, 32, true, true);
                                    } else {
                                        int startY = oldY;
                                        int startX = oldX;
                                        int mover = unit;
                                        int pressed = readKeys(false);
                                        prevKeys = currentKeys;
                                        currentKeys = pressed;
                                        moveBaseX = startX;
                                        moveBaseY = startY;
                                        moveDx = 0;
                                        moveDy = 0;
                                        // Terrain is applied only when no key is held.
                                        if (pressed == 0) {
                                            applyTerrain(startX, startY);
                                        }
                                        // Key bit 1 moves forward at full velocity and bit 4 moves
                                        // back at half velocity. Forward wins if both are held.
                                        if ((pressed & 1) != 0) {
                                            moveDx += unitStepX[mover];
                                            moveDy += unitStepY[mover];
                                            if ((prevKeys & 1) == 0) {
                                                // This records when forward movement began. The
                                                // squad's follow weight ramps up from this tick.
                                                forwardStartTick = animTick;
                                            }
                                        } else if ((pressed & 4) != 0) {
                                            moveDx -= unitStepX[mover] / 2;
                                            moveDy -= unitStepY[mover] / 2;
                                        }
                                        cursorOffsetX = moveDx;
                                        cursorOffsetY = moveDy;
                                        if (moveDx != 0 || moveDy != 0) {
                                            // A negative result realigns the view with the body,
                                            // and -2 marks the player as blocked.
                                            if ((moveResult = checkCollision((byte) 0, unit, hasMarkBit(unit, 256))) < 0) {
                                                viewHeading = heading[AppTHQswcw.playerUnit];
                                            }
                                            updateUnit(group, unit, moveBaseX + moveDx, moveBaseY + moveDy);
                                        }
                                    }
                                    int newX = unitX[unit];
                                    int newY = unitY[unit];
                                    boolean moved = newX != oldX || newY != oldY;
                                    setMarkBit(unit, 1, moved, true);
                                    blocked = moveResult == -2;
                                    int idleUnit = unit;
                                    // an idle player now and then sends a random squad member wandering
                                    if (!moved && animTick % 50 == 0 && timer.getElapsed() - AppTHQswcw.keyPressTime > 2000) {
                                        // Seeding with tick makes the same tick always pick the
                                        // same member and direction.
                                        Stopwatch.random.setSeed(animTick);
                                        int steps = randomBelow(groupSizes[unitGroups[idleUnit]]);
                                        int member = idleUnit;
                                        // The walk follows nextUnit from the player, so a roll of
                                        // 0 lands on the player itself.
                                        for (; steps > 0; steps--) {
                                            member = nextUnit[member];
                                        }
                                        if (wanderTimer[member] == 0) {
                                            wanderTimer[member] = (randomBelow(200) & 1) == 0 ? 32 : -32;
                                        }
                                    }
                                    int tileX = toTileCoord(newX);
                                    int tileY = toTileCoord(newY);
                                    byte tile;
                                    // By Java precedence, tile 25 is collected only while below 3
                                    // grenades, while tile 42 is always collected.
                                    if ((tile = getObject(tileX, tileY)) != 0 && tile == 25 && ammo < 3 || tile == 42) {
                                        if (tile == 25) {
                                            fireEvent((byte) 8, tileCenter(tileX), tileCenter(tileY));
                                            setAmmo(3);
                                            // The refill tile becomes 49 once used, so it cannot
                                            // be collected twice.
                                            setObject(tileX, tileY, (byte) 49, true);
                                        } else if (tile == 42) {
                                            fireEvent((byte) 8, tileCenter(tileX), tileCenter(tileY));
                                            requestSound(2);
                                            setObjectivesFound(objectivesFound + 1);
                                            // The objective tile is cleared before counting again,
                                            // so each one counts once.
                                            setObject(tileX, tileY, (byte) 0, true);
                                            removeBeacon(tileCenter(tileX), tileCenter(tileY), (byte) 3);
                                        }
                                        if (objectivesFound != objectiveCount) {
                                            // While objectives remain, the loading wait flag is cleared,
                                            // so the next loading run stamps its own wait start.
                                            loadWaitStarted = false;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (state == 2) {
                        int skipChase = 0;
                        int enemyGroup = group;
                        byte leader;
                        if (!hasMarkBit(leader = groupLeaders[enemyGroup], 8)) {
                            byte stunnedLeader = leader;
                            int stunnedGroup = enemyGroup;
                            int handled;
                            // Flag 32 on a group means stunned. The leader turns 64, an eighth of
                            // a turn, every update.
                            if (hasStateBit(enemyGroup, 32)) {
                                // stunned group spins until the stun wears off
                                turnUnit(1, stunnedLeader, (heading[stunnedLeader] + 64) % 512);
                                // After 200 ticks the leader gets back the heading it had before
                                // the stun. The saved heading stops updating while the flag is set.
                                if (animTick - stunStartTick > 200) {
                                    turnUnit(1, stunnedLeader, groupHeadings[stunnedGroup]);
                                    setGroupFlag(stunnedGroup, 32, false, true);
                                }
                                handled = 1;
                            } else {
                                handled = 0;
                            }
                            if (handled == 0) {
                                int leaderX = unitX[leader];
                                int leaderY = unitY[leader];
                                moveBaseX = leaderX;
                                moveBaseY = leaderY;
                                moveDx = 0;
                                moveDy = 0;
                                int tileX = toTileCoord(leaderX);
                                int tileY = toTileCoord(leaderY);
                                // A leader outside activeRange of the view and off screen sends
                                // the whole group back to dormant.
                                if (!withinRange(viewCenterX, viewCenterY, leaderX, leaderY, activeRange) && !isInBounds(leaderX, leaderY)) {
                                    // group left the active area: put it back to sleep
                                    int sleepingGroup = enemyGroup;
                                    groupStates[sleepingGroup] = 1;
                                    int member = groupLeaders[sleepingGroup];
                                    int remaining = groupSizes[sleepingGroup];
                                    // The group size sets how many members are walked. next is read
                                    // before the member is reset, since its link may not survive it.
                                    while (--remaining >= 0) {
                                        int next = nextUnit[member];
                                        clearUnit(member);
                                        resetPosition(member, false);
                                        member = next;
                                    }
                                    // -2 marks "no leader" and "no list". groupX/Y keep the last
                                    // leader position, so the group respawns where it left.
                                    groupLeaders[sleepingGroup] = -2;
                                    groupTails[sleepingGroup] = -2;
                                } else if (skipChase == 0) {
                                    int playerX = unitX[AppTHQswcw.playerUnit];
                                    int playerY = unitY[AppTHQswcw.playerUnit];
                                    // Beyond 491520 the leader only turns toward the player and
                                    // does nothing else.
                                    if (!withinRange(playerX, playerY, leaderX, leaderY, 491520)) {
                                        turnUnit(1, leader, angleToPlayer[enemyGroup]);
                                    } else {
                                        boolean engaged = false;
                                        int inRange;
                                        if ((inRange = withinRange(playerX, playerY, leaderX, leaderY, 245760) ? 1 : 0) != 0) {
                                            if (!enemySighted) {
                                                // Only the first group seen this frame runs the
                                                // squad's sight checks, because enemySighted stays
                                                // set for the rest of the loop. Later groups in
                                                // range still add their size to threatLevel.
                                                for (int squadMember = groupTails[playerGroup]; squadMember != -1; squadMember = prevUnit[squadMember]) {
                                                    if (!hasMarkBit(squadMember, 8)) {
                                                        // Flag 16 marks the squad member that saw the enemy.
                                                        // The squad fire at the end uses it.
                                                        setMarkBit(squadMember, 16, false, false);
                                                        if (!enemySighted) {
                                                            checkLineOfSight(squadMember, tileX, tileY);
                                                            // A member sees the enemy when nothing blocks the
                                                            // line and it is not in cover. Moving or lacking
                                                            // flag 4 also counts as seeing.
                                                            if (!blockedAhead && (!blockedFlag || hasMarkBit(squadMember, 1) || !hasMarkBit(squadMember, 4))) {
                                                                enemySighted = true;
                                                                setMarkBit(squadMember, 16, true, false);
                                                                engageX = leaderX;
                                                                engageY = leaderY;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (enemySighted) {
                                                threatLevel += groupSizes[enemyGroup];
                                                engaged = true;
                                            }
                                        }
                                        setGroupFlag(enemyGroup, 1, engaged, false);
                                        setGroupFlag(enemyGroup, 16, engaged, true);
                                        // Within 147456 the leader turns to face directly away
                                        // from the player, 256 being half a turn.
                                        if (inRange != 0 && withinRange(playerX, playerY, leaderX, leaderY, 147456)) {
                                            turnUnit(1, leader, (angleToPlayer[enemyGroup] + 256) % 512);
                                        } else if (hasStateBit(enemyGroup, 128)) {
                                            // With flag 128 the leader spends 25 ticks heading for
                                            // its patrol point, then 25 ticks facing the player.
                                            turnUnit(1, leader,
                                                    animTick % 50 < 25 ? computeAngle(groupHomeX[enemyGroup] - unitX[leader], groupHomeY[enemyGroup] - unitY[leader]) : angleToPlayer[enemyGroup]);
                                        } else {
                                            // inRange already caps this at 245760, so the band in
                                            // use runs from 196608 to 245760.
                                            int midRange = inRange != 0 && !withinRange(playerX, playerY, leaderX, leaderY, 196608)
                                                    && withinRange(playerX, playerY, leaderX, leaderY, 344064) ? 1 : 0;
                                            int seesPlayer = 0;
                                            if (midRange != 0) {
                                                checkLineOfSight(AppTHQswcw.playerUnit, tileX, tileY);
                                                if (!blockedAhead && !blockedFlag) {
                                                    seesPlayer = 1;
                                                }
                                            }
                                            // Flag 4 means the group is following a found path.
                                            // Seeing the player ends it.
                                            if (hasStateBit(enemyGroup, 4)) {
                                                if (seesPlayer != 0) {
                                                    setGroupFlag(enemyGroup, 4, false, false);
                                                } else {
                                                    int pathY = leaderY;
                                                    int pathX = leaderX;
                                                    byte pathLeader = leader;
                                                    int pathGroup = enemyGroup;
                                                    byte pathTile;
                                                    int leftPath;
                                                    if (isTargetObject(pathTile = getObject(toTileCoord(pathX), toTileCoord(pathY)))) {
                                                        // direction tiles point the leader one of eight ways
                                                        int targetHeading = 512 * (pathTile - 6) / 8;
                                                        if (heading[pathLeader] != targetHeading) {
                                                            // If the exit check succeeds, the whole group update
                                                            // ends here and the leader does not move this frame.
                                                            if (trySetPosition(pathLeader, pathX, pathY)) {
                                                                leftPath = 1;
                                                            } else {
                                                                turnUnit(groupTypes[unitGroups[pathLeader]], pathLeader, targetHeading);
                                                                leftPath = 0;
                                                            }
                                                        } else {
                                                            leftPath = 0;
                                                        }
                                                    } else if (pathTile == 5) {
                                                        // Flag 8 limits the path search on tile 5 to once,
                                                        // until the leader steps onto another tile.
                                                        if (!hasStateBit(pathGroup, 8)) {
                                                            if (trySetPosition(pathLeader, pathX, pathY)) {
                                                                leftPath = 1;
                                                            } else {
                                                                aimObject(unitGroups[pathLeader], 1, false, true);
                                                                setGroupFlag(pathGroup, 8, true, false);
                                                                leftPath = 0;
                                                            }
                                                        } else {
                                                            leftPath = 0;
                                                        }
                                                    } else {
                                                        setGroupFlag(pathGroup, 8, false, false);
                                                        leftPath = 0;
                                                    }
                                                    if (leftPath != 0) {
                                                        break groupUpdate;
                                                    }
                                                    // The path is searched again when the leader has
                                                    // stopped, or every 200 ticks. A failed search falls
                                                    // back to facing the player.
                                                    if ((!hasMarkBit(leader, 1) || animTick % 200 == 0) && !aimObject(enemyGroup, 2, false, false)) {
                                                        turnUnit(1, leader, angleToPlayer[enemyGroup]);
                                                        setGroupFlag(enemyGroup, 4, false, false);
                                                    }
                                                }
                                            } else if (seesPlayer != 0) {
                                                if (inRange != 0 && withinRange(playerX, playerY, leaderX, leaderY, 98304)) {
                                                    if (animTick - headingStamps[leader] > 5) {
                                                        turnUnit(1, leader, (animTick % 50 << 9) / 50);
                                                    }
                                                } else if (midRange != 0) {
                                                    turnUnit(1, leader, angleToPlayer[enemyGroup]);
                                                }
                                            } else {
                                                // Without sight of the player, the group tries a
                                                // path first and only faces the player if none is
                                                // found.
                                                if (aimObject(enemyGroup, 2, false, false)) {
                                                    setGroupFlag(enemyGroup, 4, true, false);
                                                } else {
                                                    turnUnit(1, leader, angleToPlayer[enemyGroup]);
                                                    setGroupFlag(enemyGroup, 4, false, false);
                                                }
                                            }
                                        }
                                        // Leaders move by their own velocity every frame,
                                        // whichever branch set their heading.
                                        applyTerrain(leaderX, leaderY);
                                        moveDx += unitStepX[leader];
                                        moveDy += unitStepY[leader];
                                        if (moveDx != 0 || moveDy != 0) {
                                            updateVelocity(leader);
                                            checkCollision((byte) 1, leader, false);
                                            updateUnit(enemyGroup, leader, moveBaseX + moveDx, moveBaseY + moveDy);
                                        }
                                        int movedX = unitX[leader];
                                        int movedY = unitY[leader];
                                        setMarkBit(leader, 1, movedX != leaderX || movedY != leaderY, true);
                                        // The group position follows the leader, which is what
                                        // angleToPlayer and respawning rely on.
                                        groupX[enemyGroup] = movedX;
                                        groupY[enemyGroup] = movedY;
                                    }
                                }
                            }
                        }
                    } else if (state == 1) {
                        int dormantGroup = group;
                        int posX = groupX[dormantGroup];
                        int posY = groupY[dormantGroup];
                        // A dormant group spawns once the view comes within screenCenter of its
                        // stored position.
                        if (withinRange(viewCenterX, viewCenterY, posX, posY, screenCenter)) {
                            int spawnIndex = dormantGroup;
                            byte size = groupSizes[spawnIndex];
                            // The size is zeroed and the state set to -3 for the duration of
                            // spawnGroup. On failure both are restored, so it retries next frame.
                            groupSizes[spawnIndex] = 0;
                            byte type = groupTypes[spawnIndex];
                            groupStates[spawnIndex] = -3;
                            if (spawnGroup(type, size, posX, posY, (byte) spawnIndex)) {
                                // A spawned group's state becomes its type + 1, so type 1 gets the
                                // state-2 handling above.
                                groupStates[spawnIndex] = (byte) (type + 1);
                            } else {
                                groupSizes[spawnIndex] = size;
                                groupStates[spawnIndex] = 1;
                            }
                        }
                    }
                }
                byte leaderUnit;
                // This is skipped while stunned, so the pre-stun heading survives for the restore.
                if (groupStates[group] != -128 && !hasStateBit(group, 32) && (leaderUnit = groupLeaders[group]) != -2) {
                    groupHeadings[group] = heading[leaderUnit];
                }
            }
        }
        // The loop covers 16 unit slots, last to first, where -128 marks a free slot. It stops as
        // soon as the stage ends.
        int unit = 16;
        while (--unit >= 0 && !stageFinished) {
            if (unitStates[unit] != -128) {
                byte ownerGroup = unitGroups[unit];
                byte leader = groupLeaders[ownerGroup];
                byte type = groupTypes[ownerGroup];
                int self = unit;
                byte followed = leader;
                byte memberGroup = ownerGroup;
                byte memberType = type;
                int startX = unitX[self];
                int startY = unitY[self];
                moveBaseX = startX;
                moveBaseY = startY;
                moveDx = 0;
                moveDy = 0;
                followDeltaX = 0;
                followDeltaY = 0;
                if (memberType == 0) {
                    int leaderX = unitX[followed];
                    int leaderY = unitY[followed];
                    // a far, unseen member jumps straight to its leader
                    if (!withinRange(startX, startY, leaderX, leaderY, 737280) && !isInBounds(startX, startY)) {
                        unitX[self] = leaderX;
                        unitY[self] = leaderY;
                        continue;
                    }
                }
                // Flag 8 is a knock-back. The unit is destroyed 3 ticks after the flag was set.
                if (hasMarkBit(self, 8)) {
                    int elapsed;
                    if ((elapsed = animTick - unitFlagStamps[self]) >= 3) {
                        removeUnit(self);
                        continue;
                    }
                    boolean high = hasMarkBit(self, 64);
                    // The height follows a sine arc, four times higher with flag 64. At elapsed 1
                    // the angle is (1 << 8) / 10 = 25.
                    int height = scaleBySine((elapsed << 8) / 10, high ? 49152 : 12288);
                    int fallX = interpolateLinear(knockStartX[self], knockEndX[self], elapsed, 10);
                    int fallY = interpolateLinear(knockStartY[self], knockEndY[self], elapsed, 10);
                    unitHeights[self] = height;
                    updateUnit(memberGroup, self, fallX, fallY);
                    continue;
                }
                if (self != followed) {
                    // Stunned members spin with their leader and do nothing else.
                    if (hasStateBit(memberGroup, 32)) {
                        turnUnit(memberType, self, (heading[self] + 64) % 512);
                        continue;
                    }
                    int follower = self;
                    byte target = followed;
                    byte followerGroup = memberGroup;
                    byte followerType = groupTypes[followerGroup];
                    int fromX = moveBaseX;
                    int fromY = moveBaseY;
                    followUpdate: {
                        // After a collision the member is pushed along its own heading for a few
                        // frames before following again.
                        if (recoilTimer[follower] > 0) {
                            int recoilHeading = heading[follower];
                            int recoilSpeed = followerType == 1 ? 6144 : 2457;
                            moveDx = scaleByCosine(recoilHeading, recoilSpeed);
                            moveDy = scaleBySine(recoilHeading, recoilSpeed);
                            recoilTimer[follower]--;
                        } else {
                            boolean targetMoving;
                            if (targetMoving = hasMarkBit(target, 1)) {
                                wanderTimer[follower] = 0;
                            } else {
                                int wander;
                                int wanderLeft;
                                if ((wanderLeft = abs(wander = wanderTimer[follower])) != 0) {
                                    // For a timer of +32 the member turns -64 at counts 32 and 30,
                                    // then +64 at count 2. A timer of -32 mirrors this. Leaving
                                    // here skips following, so followDelta stays 0.
                                    if ((wanderLeft & 1) == 0 && (wanderLeft <= 3 || wanderLeft >= 29)) {
                                        int newHeading = (512 + heading[follower] + 64 * (wanderLeft <= 16 ? -1 : 1) * (wander > 0 ? -1 : 1)) % 512;
                                        heading[follower] = newHeading;
                                    }
                                    wanderTimer[follower] = wander > 0 ? wander - 1 : wander + 1;
                                    break followUpdate;
                                }
                            }
                            int goalX;
                            int goalY;
                            if (targetMoving) {
                                boolean inPlayerGroup;
                                // The player's group keeps a tight formation while the player has
                                // flag 128, or for 10 ticks after the member last touched a blocked tile.
                                boolean tight = (inPlayerGroup = followerGroup == playerGroup) && (hasMarkBit(AppTHQswcw.playerUnit, 128) || animTick - wallTouchStamps[follower] < 10);
                                computeAnchor(target, follower, inPlayerGroup, tight, false);
                                goalX = AppTHQswcw.anchorX;
                                goalY = AppTHQswcw.anchorY;
                            } else {
                                goalX = unitX[target];
                                goalY = unitY[target];
                            }
                            // A moving target is followed unless the member is exactly on its
                            // slot. A standing one is approached only to within 184320.
                            if (withinRange(goalX, goalY, fromX, fromY, targetMoving ? 1 : 184320)) {
                                moveDx = 0;
                                moveDy = 0;
                            } else {
                                int weight;
                                if (followerGroup == playerGroup) {
                                    // The weight ramps 0, 6, 13, 20 on the ticks after forward
                                    // began, delayed by the member's chain position / 3. Position 6
                                    // waits 2 ticks before the first nonzero step.
                                    weight = max(0, 20 * min(3, max(0, animTick - forwardStartTick - unitRanks[follower] / 3)) / 3);
                                } else {
                                    // Other groups always close 20% of the gap per frame, so a
                                    // goal 1000 away gives a step of 200.
                                    weight = 20;
                                }
                                int rest = 100 - weight;
                                int blendX = (goalX * weight + fromX * rest) / 100;
                                int blendY = (goalY * weight + fromY * rest) / 100;
                                int dx = blendX - fromX;
                                int dy = blendY - fromY;
                                // The cap is (9830 << 2) / 3 = 13106 for type 0 and (4096 << 2) /
                                // 3 = 5461 for others.
                                int maxStep = ((followerType == 0 ? 9830 : 4096) << 2) / 3;
                                int absX = abs(dx);
                                int absY = abs(dy);
                                int distance;
                                // approximate length of the step, capped at maxStep
                                if ((distance = (absX + absY + max(absX, absY)) / 2) > maxStep) {
                                    // Scaling both axes by the same ratio keeps the step's
                                    // direction.
                                    dx = dx * maxStep / distance;
                                    dy = dy * maxStep / distance;
                                }
                                moveDx = dx;
                                moveDy = dy;
                            }
                            followDeltaX = moveDx;
                            followDeltaY = moveDy;
                        }
                    }
                    updateVelocity(self);
                    if (checkCollision(memberType, self, memberType == 0) < 0) {
                        // Type 1 units never start a recoil here.
                        recoilTimer[self] = memberType == 1 ? 0 : 2;
                    }
                    // Followers get terrain effects only while their leader moves.
                    if (hasMarkBit(followed, 1)) {
                        applyTerrain(startX, startY);
                    }
                    updateUnit(memberGroup, self, moveBaseX + moveDx, moveBaseY + moveDy);
                    setMarkBit(self, 1, moveDx != 0 || moveDy != 0, true);
                    int value;
                    if (followDeltaX == 0 && followDeltaY == 0) {
                        // Idle members realign every 20 ticks. The self * 2 offset staggers them
                        // so they do not all turn together.
                        if (wanderTimer[self] != 0 || (animTick + (self << 1)) % 20 != 0) {
                            continue;
                        }
                        // While the player aims, idle squad members face the view direction
                        // instead of the leader.
                        value = memberGroup == playerGroup && aimStartTick != -1 ? viewHeading : heading[followed];
                    } else {
                        int newHeading;
                        if (memberGroup == playerGroup) {
                            // While the back key is held, the squad keeps facing the player's
                            // heading rather than the way it is moving.
                            if ((readKeys(false) & 4) != 0) {
                                newHeading = heading[AppTHQswcw.playerUnit];
                            } else {
                                newHeading = computeAngle(followDeltaX, followDeltaY);
                            }
                        } else {
                            newHeading = computeAngle(followDeltaX, followDeltaY);
                        }
                        value = newHeading;
                    }
                    heading[self] = value;
                    headingStamps[self] = animTick;
                }
            }
        }
        if (stageFinished) {
            return;
        }
        int cameraUnit = playerAtStart;
        // The camera leads 4 facing steps ahead of the player. The one-shot offsets are cleared
        // after use.
        updateScroll(unitX[cameraUnit] + (playerStepX << 2) + cameraNudgeX, unitY[cameraUnit] + (playerStepY << 2) + cameraNudgeY, false);
        cameraNudgeX = 0;
        cameraNudgeY = 0;
        int currentPlayer = AppTHQswcw.playerUnit;
        int currentX = unitX[currentPlayer];
        int currentY = unitY[currentPlayer];
        int playerTileX = toTileCoord(currentX);
        int playerTileY = toTileCoord(currentY);
        int targetUnit = -1;
        int targetGroup = -1;
        int scanGroup = 16;
        // find the first visible enemy inside the player's view cone
        while (--scanGroup >= 0) {
            setGroupFlag(scanGroup, 2, false, false);
            if (targetUnit == -1 && groupStates[scanGroup] == 2) {
                for (int member = groupLeaders[scanGroup]; member != -1; member = nextUnit[member]) {
                    int memberX = unitX[member];
                    int memberY = unitY[member];
                    if (!hasMarkBit(member, 8) && withinRange(currentX, currentY, memberX, memberY, 245760) && isInSector(coneLeftX, coneLeftY, currentX, currentY, memberX, memberY, 4096)
                            && !isInSector(coneRightX, coneRightY, currentX, currentY, memberX, memberY, 4096)) {
                        checkLineOfSight(member, playerTileX, playerTileY);
                        if (!blockedAhead) {
                            targetUnit = member;
                            targetGroup = scanGroup;
                            break;
                        }
                    }
                }
            }
        }
        if (targetUnit != -1) {
            // First sight only starts the aim timer. Group type 3 never fires.
            if (aimStartTick == -1) {
                aimStartTick = animTick;
            } else if (groupTypes[targetGroup] != 3) {
                // The delay table is indexed by the shooter's group type minus 1.
                int delay = fireDelays[groupTypes[unitGroups[targetUnit]] - 1];
                // In cover the delay is multiplied by 4 when the target has flag 4, otherwise by 2
                // when the player has it.
                if (blockedFlag) {
                    if (hasMarkBit(targetUnit, 4)) {
                        delay <<= 2;
                    } else if (hasMarkBit(currentPlayer, 4)) {
                        delay <<= 1;
                    }
                }
                if (animTick - aimStartTick >= delay) {
                    hitUnit(targetUnit, unitX[currentPlayer], unitY[currentPlayer], false);
                    aimStartTick = animTick;
                }
            }
            setGroupFlag(targetGroup, 2, true, false);
        } else {
            // Losing the target resets aiming, so the next sighting waits the full delay again.
            aimStartTick = -1;
        }
        // With no threat the squad timer refills by 2 per frame up to squadFireDelay. Threat
        // drains it by threatLevel * threatWeight / 2.
        if (threatLevel == 0) {
            squadFireTimer = clamp(squadFireTimer + 2, 0, squadFireDelay);
        } else {
            squadFireTimer = clamp(squadFireTimer - threatLevel * threatWeight / 2, 0, squadFireDelay);
        }
        if (squadFireTimer == 0) {
            // At 0 only the first member flagged 16 fires at the engage point. The timer resets
            // only when the squad has more than one member, otherwise it stays at 0.
            for (int squadMember = groupTails[playerGroup]; squadMember != -1; squadMember = prevUnit[squadMember]) {
                if (hasMarkBit(squadMember, 16)) {
                    hitUnit(squadMember, engageX, engageY, false);
                    if (groupSizes[playerGroup] > 1) {
                        squadFireTimer = squadFireDelay;
                        return;
                    }
                    return;
                }
            }
            return;
        }
    }
    private static int pendingMove;
    private static int savedSelection;

    private static boolean isSelectedLocked() {
        return isLocked(stageIndex);
    }

    // The high flag bit means every listed unlock bit is required, otherwise any one of them is enough.
    private static boolean isLocked(int index) {
        // Trial mode locks every index above 1, whatever the flags hold.
        if (demoMode && index > 1) {
            return true;
        }
        int requirement;
        boolean needsAll = ((requirement = missionRequirements[index]) & 0x10000000) != 0;
        int mask = requirement & 0xefffffff;
        if (needsAll) {
            if ((unlockMask & mask) != mask) {
                return true;
            }
            return false;
        }
        // A zero mask carries no requirement and never locks; with the all-required flag a zero
        // mask passes too.
        if (mask != 0 && (unlockMask & mask) == 0) {
            return true;
        }
        return false;
    }

    private static boolean isUnlocked(int bit) {
        if ((unlockMask & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    // One 18 pixel tile spans 49152 fixed-point units.
    private static int toFixed(int pixels) {
        // Example: 18 pixels give 49152 and 9 give 24576. The product overflows int above 43690
        // pixels.
        return pixels * 49152 / 18;
    }

    private static int fromFixed(int fixed) {
        // Truncates toward zero, so a round trip can lose a pixel: 1 pixel becomes 2730 units,
        // which converts back to 0.
        return fixed * 18 / 49152;
    }

    private static void layoutView() {
        int width;
        // Maps narrower than the 206 pixel area are centred in it: 10 columns are 180 pixels, so
        // the view's left edge is at 1 + 13 = 14.
        if ((width = mapWidth * 18) < 206) {
            viewScreenX = 1 + (206 - width) / 2;
            viewPixelWidth = width;
        } else {
            viewScreenX = 1;
            viewPixelWidth = 206;
        }
        int height;
        // The same for height within the 173 pixel band from y 17: 8 rows are 144 high, so the
        // top edge is at 17 + 14 = 31.
        if ((height = mapHeight * 18) < 173) {
            viewScreenY = 17 + (173 - height) / 2;
            viewPixelHeight = height;
        } else {
            viewScreenY = 17;
            viewPixelHeight = 173;
        }
        // Fixed-point sizes are taken after clamping, so they never exceed the visible area.
        viewWorldWidth = toFixed(viewPixelWidth);
        viewWorldHeight = toFixed(viewPixelHeight);
    }

    private static void drawBeam(Graphics graphics, int viewX, int viewY, int endX, int endY, int unit, boolean incoming, boolean outgoing) {
        // -128 marks no beam source; nothing is drawn then, or while frozen.
        if (playerGroup != -128 && !isPlayerHit()) {
            byte length = groupSizes[playerGroup];
            // An incoming beam whose progress has reached the source's length is finished and is
            // not drawn.
            if (incoming && unitRanks[unit] >= length) {
                return;
            }
            int node = playerUnit;
            int steps = randomBelow(length);
            // Walks a random number of links from playerUnit, from 0 to length-1, so the beam's far
            // end jumps to a different unit of the chain each frame.
            while (--steps >= 0) {
                node = nextUnit[node];
            }
            int fromX = fromFixed(unitX[node]) - viewX;
            int fromY = fromFixed(unitY[node]) - viewY - 9;
            endY -= 9;
            // Phase cycles 1 to 5 with tick; adding unit*3 puts neighbouring beams' sparks out of
            // step.
            int phase = 1 + (animTick + unit * 3) % 5;
            // The clip save slots hold one level only; a nested call would overwrite the outer
            // saved clip, so depth must be 0 on entry and 1 before restoring.
            check(clipDepth == 0);
            clipDepth++;
            savedClipX = graphics.getClipX();
            savedClipY = graphics.getClipY();
            savedClipW = graphics.getClipWidth();
            savedClipH = graphics.getClipHeight();
            if (incoming) {
                // The incoming spark sits phase/5 of the way from the source toward the end, so
                // phase 5 places it on the end point.
                int sparkX = fromX + phase * (endX - fromX) / 5;
                int sparkY = fromY + phase * (endY - fromY) / 5;
                // only a small box around the moving spark shows the beam
                if (graphics == backBuffer) {
                    // On the back buffer the clip is replaced outright; on any other target it is
                    // intersected with the current clip.
                    setClip(graphics, sparkX - 3, sparkY - 3, 7, 7);
                } else {
                    clipRect(graphics, sparkX - 3, sparkY - 3, 7, 7);
                }
                graphics.setColor(39423);
                drawLine(graphics, endX - 1, endY, fromX - 1, fromY);
                drawLine(graphics, endX, endY - 1, fromX, fromY - 1);
                drawLine(graphics, endX + 2, endY, fromX + 2, fromY);
                drawLine(graphics, endX, endY + 2, fromX, fromY + 2);
                graphics.setColor(52479);
                drawLine(graphics, endX, endY, fromX, fromY);
                drawLine(graphics, endX + 1, endY, fromX + 1, fromY);
                graphics.setColor(16777215);
                drawLine(graphics, endX, endY + 1, fromX, fromY + 1);
            } else if (outgoing) {
                // The outgoing spark runs from the end point toward the source in sevenths: phase
                // 1 puts it 2/7 of the way and phase 5 at 6/7, so it never reaches the source.
                int sparkX = endX + (phase + 1) * (fromX - endX) / 7;
                int sparkY = endY + (phase + 1) * (fromY - endY) / 7;
                if (graphics == backBuffer) {
                    setClip(graphics, sparkX - 3, sparkY - 3, 7, 7);
                } else {
                    clipRect(graphics, sparkX - 3, sparkY - 3, 7, 7);
                }
                graphics.setColor(16729156);
                drawLine(graphics, endX - 1, endY, fromX - 1, fromY);
                drawLine(graphics, endX, endY - 1, fromX, fromY - 1);
                drawLine(graphics, endX + 2, endY, fromX + 2, fromY);
                drawLine(graphics, endX, endY + 2, fromX, fromY + 2);
                graphics.setColor(16746632);
                drawLine(graphics, endX, endY, fromX, fromY);
                graphics.setColor(16772846);
                drawLine(graphics, endX, endY + 1, fromX, fromY + 1);
            }
            check(clipDepth == 1);
            clipDepth--;
            // The saved clip is restored whether or not either branch drew.
            setClip(graphics, savedClipX, savedClipY, savedClipW, savedClipH);
            // A new sparkle period starts when none is running or the last one has run out; its
            // length of 17, 25 or 30 ticks is picked by tick modulo 3.
            if (sparkleStart == -1 || animTick - sparkleStart > sparkleDuration) {
                sparkleStart = animTick;
                switch (animTick % 3) {
                    case 0:
                        sparkleDuration = 17;
                        break;
                    case 1:
                        sparkleDuration = 25;
                        break;
                    case 2:
                        sparkleDuration = 30;
                        break;
                    default:
                        break;
                }
                loadWaitStarted = false;
            }
            return;
        }
    }

    private static boolean isInBounds(int x, int y) {
        if (x >= viewLeft && x <= viewRight && y >= viewTop && y <= viewBottom) {
            return true;
        }
        return false;
    }

    private static int easeInOut(int from, int to, int time, int duration) {
        // Time is clamped to the duration, so the result holds at the end value afterwards;
        // duration must not be zero.
        int elapsed = min(time, duration);
        int delta;
        int distance = abs(delta = to - from);
        return from + signum(delta) * (scaleBySine(384 + (elapsed << 8) / duration, distance) + distance) / 2;
    }

    private static int easeOut(int from, int to, int time, int duration) {
        // Same clamping as above; a zero duration divides by zero.
        int elapsed = min(time, duration);
        int delta = to - from;
        return from + scaleBySine((elapsed << 7) / duration, abs(delta)) * signum(delta);
    }

    private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor) {
        // Bands are 3 pixels high; height must be at least 6, because fewer than two bands divides
        // by zero below.
        int bands = height / 3;
        int startColor = 0;
        // Colours are recomputed only when the band count or target colour changes.
        if (gradientColors == null || bands != gradientSize || gradientFrom != startColor || gradientTo != toColor) {
            gradientColors = new int[bands];
            gradientSize = bands;
            gradientFrom = startColor;
            gradientTo = toColor;
            int last = gradientColors.length - 1;
            for (int band = 0; band <= last; band++) {
                // The weight runs from 0 on the first band to 256 on the last; with 22 bands it
                // steps by 256/21, so band 1 gets 12.
                gradientColors[band] = blendColor(startColor, toColor, (band << 8) / last);
            }
        }
        // Height 68 gives 22 bands of 3 pixels, covering 66; the remainder is left unpainted.
        int bandHeight = height / bands;
        for (int band = 0; band < bands; band++) {
            graphics.setColor(gradientColors[band]);
            fillRect(graphics, 0, y + band * bandHeight, 208, bandHeight);
        }
    }

    // Direction 1 points up, 2 right, 4 down, 8 left.
    private static void drawArrow(Graphics graphics, int x, int y, int width, int height, int color, int direction) {
        graphics.setColor(color);
        // Each pass drops the length by 2 and moves one pixel in, trimming a pixel from both ends:
        // a width of 5 gives lines of 5, 3 and 1 pixels.
        int length = direction != 1 && direction != 4 ? height - 1 : width - 1;
        int step = 0;
        while (length >= 0) {
            // For up and left the longest line lies at the far edge and the lines shrink back
            // toward the origin; for down and right they start at the origin.
            int position = direction != 4 && direction != 2 ? height - step - 1 : step;
            if (direction != 1 && direction != 4) {
                drawLine(graphics, x + position, y + step, x + position, y + step + length);
            } else {
                drawLine(graphics, x + step, y + position, x + step + length, y + position);
            }
            length -= 2;
            step++;
        }
    }

    private static boolean drawDialog(long area, long downArrowArea, long upArrowArea, int offsetX, int offsetY, boolean centerHorizontally, boolean centerVertically, int maxLines) {
        ScrollText box;
        if ((box = getDialog()) == null) {
            // Returns false without drawing when there is no dialog.
            return false;
        }
        box.centered = centerHorizontally;
        // The area packs its fields as 16 bit parts: x in the top bits, y below it, height in the
        // lowest 16.
        int x = (int) (area >> 48) & 0xffff;
        int y = (int) (area >> 32) & 0xffff;
        int width = rectWidth(area);
        int height = (int) area & 0xffff;
        // % binds before >>, so the default offset is half of the space left below the last whole
        // line.
        int offset = height % getFontHeight(1) >> 1;
        int textHeight;
        if (centerVertically && (textHeight = layoutLine(width, height, ScrollText.getText(), maxLines, maxLines)) < height) {
            offset = height - textHeight >> 1;
        }
        boolean shifted = offset != 0;
        if (shifted) {
            // Bounds are shifted only for painting and restored afterwards, so the box keeps its
            // unshifted rectangle.
            box.rect = packRect(x, y + offset, width, height);
        }
        box.paint(screenGraphics);
        if (shifted) {
            box.rect = packRect(x, y, width, height);
        }
        if (ScrollText.hasMoreText()) {
            pushClip(downArrowArea, 0, 0);
            // Four black copies one pixel off in each direction form an outline, then the white
            // arrow is drawn inset by one and two pixels smaller. Arrows are hidden while the box
            // is in state 2.
            if (box.getState() != 2) {
                drawArrow(screenGraphics, -1, 0, clipWidth, clipHeight, 0, 4);
                drawArrow(screenGraphics, 1, 0, clipWidth, clipHeight, 0, 4);
                drawArrow(screenGraphics, 0, -1, clipWidth, clipHeight, 0, 4);
                drawArrow(screenGraphics, 0, 1, clipWidth, clipHeight, 0, 4);
                drawArrow(screenGraphics, 1, 1, clipWidth - 2, clipHeight - 2, 16777215, 4);
            }
            popClip();
        }
        if (ScrollText.canScroll()) {
            pushClip(upArrowArea, 0, 0);
            if (box.getState() != 2) {
                drawArrow(screenGraphics, -1, 0, clipWidth, clipHeight, 0, 1);
                drawArrow(screenGraphics, 1, 0, clipWidth, clipHeight, 0, 1);
                drawArrow(screenGraphics, 0, -1, clipWidth, clipHeight, 0, 1);
                drawArrow(screenGraphics, 0, 1, clipWidth, clipHeight, 0, 1);
                drawArrow(screenGraphics, 1, 1, clipWidth - 2, clipHeight - 2, 16777215, 1);
            }
            popClip();
        }
        return true;
    }

    private static String getModeName() {
        if (turnModeChoice <= 1) {
            return getString(101 + turnModeChoice);
        }
        return getString(104);
    }

    private static void storeSelection() {
        savedSelection = getVariable();
        int screen;
        // Screens 13 and 14 also keep their option state, as 1 or 0.
        if ((screen = screenId) == 13 || screen == 14) {
            soundChoice = isSoundOn() ? 1 : 0;
        }
    }

    private static void applyPendingMove() {
        int count = getVariableSize();
        // Captured before the change so the old item is still known.
        hudTarget = getVariable();
        // Adding count keeps the sum non-negative while the move is at most count steps back: 4
        // items, selection 0, move -1 gives 3. An empty list divides by zero.
        setVariable((count + getVariable() + pendingMove) % count);
        pendingMove = 0;
    }

    private static void drawSelector(int unusedRow, int rows, String title, String subtitle, boolean highlighted) {
        drawSelectorAt(rows, 0, title, subtitle, getVariable(), highlighted);
    }

    private static void drawSelectorAt(int rows, int offsetX, String title, String subtitle, int index, boolean highlighted) {
        if (title != null) {
            drawCenteredLine(offsetX, rows - 1, title);
        }
        if (subtitle != null) {
            drawCenteredLine(offsetX, rows - 2, subtitle);
        }
        // The row band is 16 pixels high, counted up from y 167: rows of 2 put it at y 135.
        pushClip(0, 167 - (rows << 4), 208, 16);
        screenGraphics.setClip(0, 0, 208, 208);
        String text;
        switch (screenId) {
            case 13:
                text = getString(index + 22);
                break;
            case 14:
                text = getString(index + 22);
                break;
            case 20:
                text = getString(index + 22);
                break;
            case 23:
                {
                    String[] names = new String[languageCount];
                    for (int n = 0; n < languageCount; n++) {
                        names[n] = getLanguageLabel(n);
                    }
                    // index must be below languageCount.
                    text = names[index];
                    break;
                }
            case 28:
                text = getSettingText(index);
                break;
            case 31:
                text = getSettingText(index);
                break;
            case 42:
                text = formatText(130, intToString(index + 1), null, null, null, null);
                break;
            case 51:
                text = getString(index + 22);
                break;
            default:
                text = getCommandLabel(menuCommands[index]);
                break;
        }
        int lineHeight = getFontHeight(1);
        int textWidth = textWidth(1, text);
        int textX = clipWidth / 2 - textWidth / 2;
        int arrowSize = lineHeight >> 1;
        int arrowY = clipHeight / 2 - 3;
        drawString(1, text, textX, clipHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        // Both arrows leave a gap of twice the arrow size beside the text: the right one starts
        // that far past it, the left one ends that far before it.
        drawArrow(screenGraphics, textX + textWidth + (arrowSize << 1), arrowY, arrowSize, arrowSize, 16767288, 2);
        drawArrow(screenGraphics, textX - arrowSize * 3, arrowY, arrowSize, arrowSize, 16767288, 8);
        popClip();
    }

    private static void drawCenteredLine(int offsetX, int row, String text) {
        // Each row moves the region up 16 pixels.
        pushClip(717273169936L, offsetX, -row << 4);
        int textWidth = textWidth(1, text);
        drawString(1, text, clipWidth / 2 - textWidth / 2, clipHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        popClip();
    }

    private static int subgroupOf(int entry) {
        return findIndex(groupOf(entry), worldCount, worldSizes, false);
    }

    private static int groupOf(int entry) {
        return findIndex(entry, missionCount, missionSizes, false);
    }

    private static boolean isLastInGroup(int entry) {
        // True for the last entry, or when the next entry belongs to the following group.
        if (entry != levelCount - 1 && groupOf(entry) != groupOf(entry + 1) - 1) {
            return false;
        }
        return true;
    }

    private static String getSettingText(int value) {
        if (value <= 1) {
            return getString(value + 96);
        }
        return getString(100);
    }

    private static int drawMenuBackground(boolean redraw, boolean stars, boolean slideIn) {
        // Without sliding, the offset stays at -208.
        int offset = slideIn ? easeInOut(-208, 0, animOffset, 32) : -208;
        fillScreen(0);
        fillGradient(screenGraphics, 0, 138, 208, 68, 0, 2368321);
        if (stars) {
            // fixed seed keeps the stars in place between frames
            Stopwatch.random.setSeed(600L);
            int star = 30;
            while (--star >= 0) {
                int depth = randomBelow(100);
                // Adding 208 keeps the sum non-negative for offsets down to -208, so the modulo
                // never goes negative; nearer stars, with smaller depth, shift further with the
                // offset.
                int starX = (208 + randomBelow(208) + offset * (100 - depth) / 100) % 208;
                int starY = randomBelow(204);
                int color;
                // Only every seventh near star gets a cross; odd-numbered ones skip the centre
                // dot.
                if (depth < 50 && star % 7 == 0) {
                    screenGraphics.setColor(3819971);
                    fillRect(screenGraphics, starX - 1, starY, 3, 1);
                    fillRect(screenGraphics, starX, starY - 1, 1, 3);
                    if ((star & 1) != 0) {
                        continue;
                    }
                    color = 11184810;
                } else {
                    color = depth < 50 ? 3819971 : depth < 70 ? 1974605 : 789793;
                }
                screenGraphics.setColor(color);
                fillRect(screenGraphics, starX, starY, 1, 1);
            }
        }
        // While sliding, the whole screen is redrawn each frame.
        if (offset != 0) {
            requestRepaint(true);
        }
        return offset;
    }

    private static void drawSoftkeys() {
        int barY;
        if (screenId != 31 && screenId != 41 && screenId != 51 && screenId != 14 && screenId != 32 && screenId != 40 && screenId != 57 && screenId != 36 && screenId != 58 && screenId != 59
                && screenId != 60 && screenId != 26 && screenId != 62 && screenId != 52) {
            screenGraphics.setColor(36, 35, 65);
            // On these screens the bar starts at y 200 for screen 47 and at 204 elsewhere.
            barY = screenId != 47 ? 204 : 200;
        } else {
            screenGraphics.setColor(0);
            barY = 204;
        }
        screenGraphics.fillRect(0, barY, 208, 16);
        int leftId;
        // -128 marks an empty slot; the left label falls back to slot 5, the right to slot 3.
        if ((leftId = softKeys[0]) == -128) {
            leftId = softKeys[5];
        }
        String left = leftId == -128 ? null : getCommandLabel(leftId);
        int rightId;
        if ((rightId = softKeys[1]) == -128) {
            rightId = softKeys[3];
        }
        String right = rightId == -128 ? null : getCommandLabel(rightId);
        pushClip(2252607280185360L, 0, 0);
        pageDirty = true;
        screenGraphics.setClip(0, 0, 208, 208);
        drawAligned(1, left, Graphics.LEFT | Graphics.VCENTER);
        pageDirty = true;
        screenGraphics.setClip(0, 0, 208, 208);
        drawAligned(1, right, Graphics.RIGHT | Graphics.VCENTER);
        popClip();
    }

    private static void drawSpinner(boolean highlighted) {
        Graphics graphics = screenGraphics;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 208, 208);
        int radius = 22;
        boolean large;
        // The large layout is used only when a third of the height exceeds 22; otherwise radius 15
        // with 7 dots.
        if (!(large = 22 < clipHeight / 3)) {
            radius = 15;
        }
        int centerX = clipWidth >> 1;
        int centerY = clipHeight >> 1;
        int dots = large ? 8 : 7;
        // Advances one dot position every two ticks; with 8 dots each step is 64 units.
        int rotation = (animOffset / 2 % dots << 9) / dots;
        for (int dot = dots - 1; dot >= 0; dot--) {
            int dotX = centerX + scaleByCosine(rotation + (dot << 9) / dots, radius) - 3;
            int dotY = centerY + scaleBySine(rotation + (dot << 9) / dots, radius) - 3;
            int color = dimColor(highlighted ? 13555199 : 7833056, dot * 255 / dots);
            graphics.setColor(color);
            fillRect(graphics, dotX + 1, dotY, 4, 6);
            fillRect(graphics, dotX, dotY + 1, 6, 4);
            int right = dotX + 6 - 1;
            int bottom = dotY + 6 - 1;
            // Half-brightness corner pixels round off each 6 by 6 dot.
            graphics.setColor(dimColor(color, 127));
            fillRect(graphics, dotX + 1, dotY, 1, 1);
            fillRect(graphics, dotX, dotY + 1, 1, 1);
            fillRect(graphics, right - 1, dotY, 1, 1);
            fillRect(graphics, right, dotY + 1, 1, 1);
            fillRect(graphics, dotX, bottom - 1, 1, 1);
            fillRect(graphics, dotX + 1, bottom, 1, 1);
            fillRect(graphics, right, bottom - 1, 1, 1);
            fillRect(graphics, right - 1, bottom, 1, 1);
        }
        if (large && outfitImage(1, 0) != null) {
            drawOutfit(graphics, 1, centerX, centerY, 0);
        }
    }

    private static void drawBars(int time, int duration, boolean closing) {
        drawLetterbox(time, duration, closing, 0, 21, 204, 120);
    }

    private static void drawShortBars(int time, int duration, boolean closing) {
        drawLetterbox(time, duration, true, 0, 21, 204, 86);
    }

    private static void drawLetterbox(int time, int duration, boolean closing, int left, int barHeight, int screenBottom, int openHeight) {
        int amount;
        // Closing grows the bars with time and opening shrinks them; at zero nothing is drawn.
        // Duration must not be zero.
        if ((amount = closing ? min(time, duration) : duration - min(time, duration)) > 0) {
            requestRepaint(true);
            // The top bar reaches 21 pixels and the bottom 204 minus openHeight, e.g. 84 for an
            // openHeight of 120.
            int topHeight = amount * 21 / duration;
            int bottomHeight = amount * (204 - openHeight) / duration;
            screenGraphics.setColor(0);
            fillRect(screenGraphics, 0, 0, 208, topHeight);
            fillRect(screenGraphics, 0, 204 - bottomHeight, 208, bottomHeight);
            return;
        }
    }

    private static void drawDefaultDialog() {
        drawDialog(2252345287114806L, 23644675433299972L, 23644426325196804L, 0, 0, false, false, -1);
    }

    private static int drawCenteredRow(int row, int offsetX, String text, int anchor) {
        pushClip(717273169936L, 0, (-row << 4) - 0 * getFontHeight(1));
        int width = drawAligned(1, text, Graphics.HCENTER | Graphics.VCENTER);
        popClip();
        return width;
    }

    private static void showLoading() {
        resetScreen();
        drawScreen(null, false, false);
        drawSpinner(false);
        requestRepaint(true);
    }

    private static void showLoadingPlain() {
        resetScreen();
        fillScreen(0);
        drawSpinner(false);
        requestRepaint(true);
    }

    private static void drawSelectorScreen(int rows, String title, String subtitle, boolean highlighted) {
        drawStatusBar(true, true);
        drawSelector(0, rows, title, subtitle, false);
    }

    private static void drawDialogScreen(String title, boolean highlighted) {
        drawScreen(title, getDialog() != null, false);
        drawDialog(7037093471453303L, 23644641073561604L, 23644087022780420L, 0, 0, false, false, -1);
    }

    private static void drawAltDialogScreen(String title) {
        drawTextPanel(title, getDialog() != null);
        drawDialog(7037093471453303L, 23644641073561604L, 23644087022780420L, 0, 0, true, false, -1);
    }

    private static void drawScreenWithSubtitle(String title, String subtitle) {
        drawScreen(title, true, false);
        if (subtitle != null) {
            drawCaption(subtitle);
        }
    }
	private static boolean forcePlayerWalk;

	private static String freeContentUrl;

	/**
	 * A title passes shortBody = true, so the body text box is only 46 pixels high.
	 */
	private static void showDialog(String dialogBody, String dialogTitle) {
		showScreen(dialogBody, dialogTitle != null);
		if (dialogTitle != null) {
			drawCaption(dialogTitle);
		}
		drawSoftkeys();
	}

	private static void drawCaption(String text) {
		pushClip(7037093471453303L, 0, 0);
		drawWrappedText(screenGraphics, 0, 0, clipWidth, clipHeight, text, 1, 1, Graphics.TOP | Graphics.LEFT);
		popClip();
	}

	private static void showScreen(String content, boolean shortBody) {
		drawMenuBackground(true, true, false);
		if (content != null) {
			drawTextAt(content, shortBody);
		}
		drawSoftkeys();
	}

	private static void drawScreen(String text, boolean shortBody, boolean ignored) {
		if (isReady() && ignored) {
			drawMenuBackground(true, true, true);
		} else if (isReady()) {
			drawMenuBackground(true, true, true);
		}

		if (demoMode) {
			getFontHeight(1);
		}
		if (isReady() && text != null) {
			drawTextAt(text, shortBody);
		}
		if (isReady()) {
			drawSoftkeys();
		}
	}

	private static void drawTextPanel(String text, boolean shortBody) {
		if (isReady()) {
			drawMenuBackground(true, true, true);
		}
		drawTextAt(text, shortBody);
		if (isReady()) {
			drawSoftkeys();
		}
	}

	private static void drawTextAt(String text, boolean shortBody) {
		if (text != null) {
			// shortBody shrinks the body box to 46 pixels high. Otherwise it spans 187.
			int bodyHeight = shortBody ? 46 : 187;
			drawWrappedText(screenGraphics, 13, 0, 182, bodyHeight, text, 1, 1, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	private static void drawWorld() {
		Graphics screen = screenGraphics;
		if (isReady()) {
			markAllDirty();
			fillScreen(0);
		}

		int viewX = fromFixed(viewCenterX) - viewPixelWidth / 2;
		int viewY = fromFixed(viewCenterY) - viewPixelHeight / 2;
		pushClip(viewScreenX, viewScreenY, viewPixelWidth, viewPixelHeight);

		int viewWidth = viewPixelWidth;
		int viewHeight = viewPixelHeight;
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
			int lastIndex = mapWidth - 1;
			// The window is clamped to the map's last column and row, so it never asks for tiles
			// past the map edge.
			if (lastIndex < endCol) {
				endCol = lastIndex;
			}
			lastIndex = mapHeight - 1;
			if (lastIndex < endRow) {
				endRow = lastIndex;
			}
			int col;
			int row;
			int yPos;
			// A clear request repaints only the cells inside the clip rectangle and leaves the
			// rest of the cache as it was.
			if (cellRectDirty) {
				cellRectDirty = false;
				for (row = startRow; row <= endRow; row++) {
					yPos = row * 18 % 198;
					for (col = endCol; col >= startCol; col--) {
						int xPos = col * 18 % 234;
						if (col >= clipLeft && col <= clipRight && row >= clipTop && row <= clipBottom) {
							drawCell(backBuffer, col, row, xPos, yPos);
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
						drawCell(backBuffer, col, row, xPos, yPos);
					}
				}
			} else {
				// Only rows and columns outside the window painted last frame are redrawn. With
				// offsetY 5 and a new startRow of 7, the second loop paints rows 16 and 17, and
				// this loop paints none.
				for (row = startRow; row < offsetY; row++) {
					yPos = row * 18 % 198;
					drawRow(startCol, endCol, row, yPos);
				}

				for (row = offsetY + 11; row <= endRow; row++) {
					yPos = row * 18 % 198;
					drawRow(startCol, endCol, row, yPos);
				}

				for (col = offsetX - 1; col >= startCol; col--) {
					int xPos = col * 18 % 234;
					drawColumn(startRow, endRow, col, xPos);
				}

				for (col = endCol; col >= offsetX + 13; col--) {
					int xPos = col * 18 % 234;
					drawColumn(startRow, endRow, col, xPos);
				}
			}

			// The window is stored only after painting, because the next frame's incremental pass
			// compares against it.
			offsetX = startCol;
			offsetY = startRow;
		}

		// The tile cache wraps around, so it is drawn in up to four pieces
		int cacheX = viewX % 234;
		int cacheY = viewY % 198;
		int x = 234 - cacheX;
		int y = 198 - cacheY;
		view.drawImage(bufferImage, -cacheX, -cacheY, Graphics.TOP | Graphics.LEFT);
		if (y < viewHeight) {
			view.drawImage(bufferImage, -cacheX, y, Graphics.TOP | Graphics.LEFT);
		}

		if (x < viewWidth) {
			view.drawImage(bufferImage, x, -cacheY, Graphics.TOP | Graphics.LEFT);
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
				int current = drawOrder[i];
				int previous = drawOrder[i - 1];
				if (unitY[current] > unitY[previous]) {
					drawOrder[i] = previous;
					drawOrder[i - 1] = current;
					ordered = false;
				}
			}
		} while (!ordered);

		int slot;
		int i = 24;
		while (--i >= 0) {
			// Indexes 0 to 15 are units and 16 to 23 are beacons. A value of -128 in unitStates or
			// beaconTypes marks an empty entry that is skipped.
			if ((slot = drawOrder[i]) < 16) {
				if (unitStates[slot] == -128) {
					continue;
				}
				byte owner = unitGroups[slot];
				byte type = groupTypes[owner];
				boolean incoming = hasStateBit(owner, 2);
				boolean outgoing = hasStateBit(owner, 1);
				int posXv = unitX[slot];
				int posYv = unitY[slot];
				int tileX = toTileCoord(posXv);
				int tileY = toTileCoord(posYv);
				int sx = fromFixed(posXv) - viewX;
				int sy = fromFixed(posYv) - viewY;
				boolean onSlowGround = hasMarkBit(slot, 2);
				boolean knocked = hasMarkBit(slot, 8);
				int phaseOff = animTick - unitFlagStamps[slot];
				boolean moving;

				drawOutfit(g, 9, sx, sy);

				moving = hasMarkBit(slot, 1) && !hasStateBit(owner, 32);
				int spriteId = -1;
				int spriteFrames = -1;
				int spriteDirections = -1;

				// Only owner types 0 and 1 pick a sprite. Any other type keeps kind -1, and no
				// body is drawn.
				switch (groupTypes[owner]) {
					case 0:
						boolean hasFour = hasMarkBit(slot, 4);
						if (!knocked) {
							if (hasMarkBit(slot, 32)) {
								spriteId = 14;
								spriteFrames = 56;
							} else if (slot == playerUnit && hasFour && !onSlowGround && moving && readKeys(false) == 0 && screenId == 40) {
								if (phaseOff >= 2) {
									spriteId = 13;
									spriteFrames = 8;
								} else {
									spriteId = 10;
									spriteFrames = 8;
								}
							} else if (onSlowGround && moving) {
								spriteId = 12;
								spriteFrames = 48;
							} else if (hasFour && !moving) {
								spriteId = 13;
								spriteFrames = 8;
							} else if (moving || (slot == playerUnit && forcePlayerWalk)) {
								spriteId = 11;
								spriteFrames = 32;
							} else {
								spriteId = 10;
								spriteFrames = 8;
							}
						} else {
							spriteId = 10;
							spriteFrames = 8;
						}

						spriteDirections = 8;
						break;
					case 1:
						if (knocked || !moving) {
							spriteId = 15;
							spriteFrames = 4;
						} else {
							spriteId = 16;
							spriteFrames = 16;
						}

						spriteDirections = 4;
						break;
				}

				drawFrame = spriteId;
				drawStep = spriteFrames;
				drawSpan = spriteDirections;
				drawScale = 2;
				int kind = drawFrame;
				int totalFrames = drawStep;
				int directions = drawSpan;
				int scale = drawScale;

				if (kind != -1) {
					// Even-numbered slots showing sprite 11 run one tick ahead of odd ones.
					if (kind == 11 && (slot & 1) == 0) {
						phaseOff++;
					}
					int facing = 0;
					if (hasStateBit(owner, 1) && type == 1) {
						facing = angleToPlayer[owner];
					} else {
						facing = heading[slot];
					}

					// For example, with kind 11, 32 / 8 gives 4 frames per direction. facing 100
					// gives (132 * 8) / 512 = 2, so the frame is 8 plus the animation step.
					int frames = totalFrames / directions;
					int frame;
					frame = (phaseOff / scale % frames) + frames * (((facing + 32) * directions / 512));
					int yPos = sy - fromFixed(unitHeights[slot]);
					drawOutfit(g, kind, sx, yPos, frame);

					// Crackling lines around the sprite
					if (hasStateBit(owner, 32)) {
						int xr;
						int yr;
						randomSeed = posXv * posYv + animTick;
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
						g.setColor(blendColor(0x00ffffff, 0x00fbff, nextRandom() & 255));
						while (--aux >= 0) {
							int sparkAngle = nextRandom();
							int sparkDx = scaleByCosine(sparkAngle, xr >> 1);
							int sparkDy = scaleBySine(sparkAngle, yr >> 1);
							drawLine(g, sx + sparkDx, yPos - 7 + sparkDy, sx + (sparkDx - 1 + nextRandom() % 3), yPos - 7 + (sparkDy - 1 + nextRandom() % 3));
						}
					}
				}

				if (!knocked && !isPlayerHit()) {
					Stopwatch.random.setSeed(animTick);
					if (incoming) {
						drawBeam(g, viewX, viewY, sx, sy, slot, true, false);
					}
					if (outgoing) {
						drawBeam(g, viewX, viewY, sx, sy, slot, false, true);
					}
				}

				// Debug overlay showing each unit's rank above its unit number.
				if (showDebugInfo) {
					drawString(1, unitRanks[slot] + "", sx, sy - 30, Graphics.HCENTER | Graphics.VCENTER);
					drawString(1, slot + "", sx, sy - 30 - getFontHeight(1), Graphics.HCENTER | Graphics.VCENTER);
				}

				if (showLeaderMarks) {
					if (slot == groupLeaders[unitGroups[slot]]) {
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
				if (showTileInfo) {
					int gpx = fromFixed(tileX * 49152) - viewX;
					int gpy = fromFixed(tileY * 49152) - viewY;
					g.setColor(0x0000ff00);
					g.drawRect(gpx, gpy, 18, 18);
					g.setColor(0x0000ffff);
					drawHorizontalLine(g, sx - 4, sy, sx + 4);
					drawVerticalLine(g, sx, sy - 4, sy + 4);
					drawString(1, tileX + "," + tileY, sx, sy - 36, Graphics.HCENTER | Graphics.VCENTER);
				}

				continue;
			}

			int noteSlot = slot - 16;
			byte note;
			if ((note = beaconTypes[noteSlot]) == -128) {
				continue;
			}
			int sx = fromFixed(unitX[slot]) - viewX;
			int sy = fromFixed(unitY[slot]) - viewY;

			int noteId;
			if ((noteId = beaconOutfits[noteSlot]) != -1) {
				if (noteId == -1) {
					drawOutfit(g, noteId, sx, sy);

					if (beaconTypes[noteSlot] == 4) {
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

		// Grenade in flight towards grenadeX, grenadeY; once it lands, nearby units react
		int spriteSlot;
		// A grenadeThrowTick of -1 means no grenade is in flight.
		if (grenadeThrowTick != -1 && (spriteSlot = playerUnit) != -128) {
			int tx = unitX[spriteSlot] + (unitStepX[spriteSlot] << 2);
			int ty = unitY[spriteSlot] + (unitStepY[spriteSlot] << 2) + throwOffsetY;
			int elapsed;
			// The flight lasts 8 ticks. The height offset peaks at 3 << 14 = 49152, the same step
			// used per tile at the grid overlay.
			if ((elapsed = animTick - grenadeThrowTick) < 8) {
				int lift = -scaleBySine(elapsed * 256 / 8, 3 << 14);
				int x_ = interpolateLinear(tx, grenadeX, elapsed, 8);
				int y_ = lift + interpolateLinear(ty, grenadeY, elapsed, 8);
				int sx_ = fromFixed(x_) - viewX;
				int sy_ = fromFixed(y_) - viewY - 9;
				screen.setColor(0x000000);
				fillRect(screen, sx_ - 1, sy_ - 1, 3, 3);
			} else {
				int fx, fy;
				fx = grenadeX;
				fy = grenadeY;
				cameraNudgeX = playerStepX / 4;
				cameraNudgeY = playerStepY / 4;
				addEffect((byte) 0, fx, fy, 0, timer.getElapsed());

				loadWaitStarted = false;
				int sx, sy;
				sx = grenadeX;
				sy = grenadeY;
				int mode = 0;
				// mode is always 0 here, so the reaction radius is 3 * 49152.
				int distance = mode == 0 ? (3 * 49152) : (7 * 49152);
				byte owner;

				int unit = 16;
				while (--unit >= 0) {
					owner = unitGroups[unit];
					// A unit reacts only when its state is -1, its owner is not playerGroup, and
					// it lacks mark bit 8.
					if (unitStates[unit] == -1 && owner != playerGroup && !hasMarkBit(unit, 8)) {

						if (withinRange(sx, sy, unitX[unit], unitY[unit], distance)) {
							if (groupTypes[owner] == 3) {
								// For a type-3 owner, the first landing only sets state bit 16384.
								// A later landing moves the unit.
								if (!hasStateBit(owner, 16384) && mode != 2) {
									setGroupFlag(owner, 16384, true, false);
								} else {
									hitUnit(unit, sx, sy, true);
								}
							} else {
								hitUnit(unit, sx, sy, true);
							}
						}
					}
				}
				clearGrenade();
			}
		}

		drawHud(viewX, viewY);

		drawEffects(screen, viewX, viewY, 0);
		popClip();

		// Each HUD part is repainted only while its flag is set, and the flag is cleared
		// afterward. markAllDirty raises all three at once.
		if (ammoTextDirty) {
			screen.setColor(0x00000000);
			int boxWidth = max(11, 0);
			int boxHeight = max(13, 0);
			fillRect(screen, 10 - boxWidth / 2, 8 - boxHeight / 2, boxWidth, boxHeight);
			pushClip(5348024558026766L, 0, 0);
			fillScreen(0);
			popClip();
			drawOutfit(screenGraphics, 7, 10, 8);
			drawString(1, ammoText, 19, 7, Graphics.LEFT | Graphics.VCENTER);
			ammoTextDirty = false;
		}

		if (objectiveTextDirty) {
			pushClip(13792286749032460L, 0, 0);
			fillScreen(0);
			popClip();
			screenGraphics.setColor(0x00000000);
			fillRect(screenGraphics, 51, 0, 40, 16);
			drawOutfit(screenGraphics, 53, 56, 8);
			drawString(1, objectiveText, 65, 7, Graphics.LEFT | Graphics.VCENTER);
			objectiveTextDirty = false;
		}

		if (scoreDirty) {
			pushClip(36873226246815758L, 0, 0);
			fillScreen(0);
			popClip();
			drawText(1, screenGraphics, scoreDigits, 0, 6, 173, 7, Graphics.RIGHT | Graphics.VCENTER);
			scoreDirty = false;
		}

		if (showLevelInfo) {
			pushClip(281548004655277L, 0, 0);
			int mission = groupOf(currentLevel);
			byte firstLevel = missionFirstLevels[mission];
			drawAligned(1, "Mission: " + mission + "(" + (currentLevel - firstLevel) + ")  Level: " + currentLevel, Graphics.HCENTER | Graphics.BOTTOM);
			popClip();
		}
	}

	/**
	 * showLevelInfo is not touched here, so the mission line follows its own flag.
	 */
	private static void markAllDirty() {
		scoreDirty = true;
		ammoTextDirty = true;
		objectiveTextDirty = true;
	}

	/**
	 * The dialog is drawn only when time exceeds duration, and the repaint is
	 * requested either way.
	 */
	private static void renderFrameWithDialog(int ignored, int time, int duration) {
		renderFrame(time, duration);

		if (time > duration) {
			drawDialog(2252345287114806L, 23644675433299972L, 23644426325196804L, 0, 0, true, true, 1);
		}
		requestRepaint(true);
	}

	private static void renderFrame(int time, int duration) {
		drawWorld();
		drawShortBars(time, duration, true);
		drawSoftkeys();
	}

	private static void drawStatusBar(boolean stars, boolean allowInterpolation) {
		if (isReady()) {
			int slideOffset = drawMenuBackground(true, stars, true);
			screenGraphics.setColor(0x242341);
			screenGraphics.fillRect(0, 204, 208, 16);

			boolean battleScreen = screenId == 16;
			int hudValue = battleScreen ? getVariable() : hudDefault;
			int scale = battleScreen ? hudTarget : hudDefault;

			int iconOffset = 0 * scale;

			if (battleScreen && hudTarget != hudValue) {
				iconOffset = easeOut(iconOffset, hudValue * 0, timer.getElapsed() - dragY, hudDelta);
				requestRepaint(true);
			}

			int iconY = clipHeight / 2 + 49;
			drawOutfit(screenGraphics, 3, slideOffset + iconOffset, iconY);
			requestRepaint(true);

			if (animOffset >= 32) {
				drawOutfit(screenGraphics, 2, clipWidth - 41 - 10, 37);

				if (demoMode) {
					pushClip(2252070407176208L, 0, 0);
					drawAligned(1, getString(123), Graphics.HCENTER | Graphics.VCENTER);
					popClip();
				}
			}

		}

		if (demoMode) {
			getFontHeight(1);
		}

		if (isReady()) {
			drawSoftkeys();
		}
	}

	/**
	 * These are application descriptor attributes. The feature is enabled only by the exact,
	 * case-sensitive value "TRUE". getAppProperty returns null for absent keys, so menuItemLabel
	 * and freeContentUrl may be null.
	 */
	private static void loadLinkProperties() {
		if ("TRUE".equals(midlet.getAppProperty("FreeContentLink-Enabled"))) {
			freeLinkEnabled = true;
		}
		// textBuffer is reused, so it must be emptied before the key is built.
		textBuffer.setLength(0);
		textBuffer.append("FreeContentLink-MenuItem-");
		textBuffer.append(appCode);
		menuItemLabel = midlet.getAppProperty(textBuffer.toString());
		// The URL is read only when the link is enabled. Otherwise freeContentUrl keeps its previous
		// value.
		if (freeLinkEnabled) {
			freeContentUrl = midlet.getAppProperty("FreeContentLink-Url-" + appCode);
		}
	}
    /**
     * Each flag is a single bit of pendingTasks. processEvents handles set bits lowest first, one
     * per call, so this value order is also the order in which pending notifications run.
     */
    private static final int NOTIFY_INIT_SYSTEM       = 0x00001;
    private static final int NOTIFY_SAVE              = 0x00002;
    private static final int NOTIFY_LOAD              = 0x00004;
    private static final int NOTIFY_LOAD_RECORD_STORE = 0x00008;
    private static final int NOTIFY_PAUSE             = 0x00010;
    private static final int NOTIFY_LOAD_SOUND        = 0x00020;
    private static final int NOTIFY_UNPAUSE           = 0x00040;
    private static final int NOTIFY_DESTROY_APP       = 0x00080;
    private static final int NOTIFY_RESET_SYSTEM      = 0x00100;

    /**
     * The marker pulse in pickColor advances only while the game is not paused.
     */
    private static void advanceCounter() {
        if ( ! isPaused())
            animOffset++;
    }

    /**
     * The current level's marker is drawn last because drawMarker leaves its centre in
     * anchorX/anchorY, and the cursor below is drawn there.
     */
    private static void drawBackdrop (boolean ignored) {
        int selected = stageIndex;
        int centerX = clipWidth / 2;

        screenGraphics.setColor(0x22202f);
        fillRect(screenGraphics, 0, 0, 208, 121);

        int maxStars = 30;
        int x, depth, r2, modY;
        // A fixed seed gives the same star field on every repaint.
        Stopwatch.random.setSeed(100);
        for (int i = maxStars; --i >= 0; ) {
            depth = randomBelow(100);
            // For depth 0..99 this is 1 only at depth 0, so a star shifts by at most one pixel.
            modY = (100 - depth) / 100;
            x = randomBelow(208);
            // Adding 208 before the modulo keeps x in 0..207 for any x from -208 up.
            x += 208;
            x += modY;
            x %= 208;
            r2 = randomBelow(120);
            // Every seventh star in the upper half gets a cross. Odd ones stop there, and even
            // ones also get a grey centre dot.
            if (depth < 50 && (i % 7) == 0) {
                screenGraphics.setColor(0x3a49c3);
                fillRect(screenGraphics, x - 1, r2, 3, 1);
                fillRect(screenGraphics, x, r2 - 1, 1, 3);
                if ((i & 1) != 0)
                    continue;
                screenGraphics.setColor(0xaaaaaa);
            }
            else {
                // Lower depth values draw brighter, giving three depth bands.
                screenGraphics.setColor((depth < 50) ? 0x3a49c3 : (depth < 70) ? 0x1e214d : 0x0c0d21);
            }
            fillRect(screenGraphics, x, r2, 1, 1);
        }

        // Rows 0..2 are drawn, so worldSizes needs at least three entries. These calls skip the
        // current level.
        drawRowMarkers(0, centerX, 50, 208, 99, selected);
        drawRowMarkers(1, centerX, 50, 208, 99, selected);
        drawRowMarkers(2, centerX, 50, 208, 99, selected);
        drawMarker(selected, 7, 208, 99, pickColor (selected));

        int r, delta;
        r = anchorX;
        r2 = anchorY;

        // frameTick % 4 gives weights 0, 85, 170 and 256.
        delta = scaleBySine(0x100 * (frameTick % 4) / 3, 0xff);
        delta = blendColor(0xffdd33, 0xffffaa, delta);
        // Four dark copies offset by one pixel give the cursor an outline before the coloured copy
        // is drawn on top.
        drawCursor(r - 1, r2, 0x222222);
        drawCursor(r + 1, r2, 0x222222);
        drawCursor(r, r2 - 1, 0x222222);
        drawCursor(r, r2 + 1, 0x222222);
        drawCursor(r, r2, delta);
        // Level title strings start at id 131, so level 2 reads string 133.
        drawString(1, getString(selected + 131), 104, 114, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Draws every marker of one row except the current level's. A marker's number is its column
     * plus the widths of all earlier rows: with worldSizes {5,5,5}, row 1 column 2 is marker 7.
     */
    private static void drawRowMarkers(int row, int startX, int startY, int viewW, int viewH, int selected) {
        // fixed order in which the level markers are laid out on screen
        if (markerOrder == null) {
            // The entries are a permutation of 0..14. Marker numbers must stay in 0..14, so the
            // row widths may sum to at most 15.
            markerOrder = new byte[15];
            markerOrder[0] = 4;
            markerOrder[1] = 8;
            markerOrder[2] = 5;
            markerOrder[3] = 1;
            markerOrder[4] = 6;
            markerOrder[5] = 14;
            markerOrder[6] = 11;
            markerOrder[7] = 7;
            markerOrder[8] = 9;
            markerOrder[9] = 12;
            markerOrder[10] = 0;
            markerOrder[11] = 13;
            markerOrder[12] = 3;
            markerOrder[13] = 10;
            markerOrder[14] = 2;
        }

        int cols = worldSizes[row];

        int col = cols; while (--col >= 0) {
            int total = col;
            for (int i = row - 1; i >= 0; i--) {
                total += worldSizes[i];
            }
            if (total != selected)
                drawMarker(total, 7, 208, 99, pickColor (total));
        }
    }


    private static void drawCursor(int x, int y, int color) {
        screenGraphics.setColor(color);
        drawVerticalLine(screenGraphics, x - 6, y - 6, y - 2);
        drawHorizontalLine(screenGraphics, x - 6, y - 6, x - 2);
        drawVerticalLine(screenGraphics, x + 6 + 1, y - 6, y - 2);
        drawHorizontalLine(screenGraphics, x + 3, y - 6, x + 6 + 1);
        drawVerticalLine(screenGraphics, x - 6, y + 2, y + 6 + 1);
        drawHorizontalLine(screenGraphics, x - 6, y + 6 + 1, x - 2);
        drawVerticalLine(screenGraphics, x + 6 + 1, y + 2, y + 6 + 1);
        drawHorizontalLine(screenGraphics, x + 3, y + 6 + 1, x + 6 + 1);
    }

    /**
     * Locked slots are grey and slots with their bit set are blue. The rest are green and pulse
     * over four steps with blend weights 170, 198, 226 and 255.
     */
    private static int pickColor(int slot) {
        boolean locked = isLocked(slot);
        boolean won = isUnlocked(slot);
        int bright = locked ? 0xaaaaaa : won ? 0x3355ff : 0x33ff33;
        int phase = ((slot + animOffset) % 4);
        return locked || won ? bright : blendColor(0x000000, bright, 170 + 85 * phase / 3);
    }

    private static final void drawMarker(int marker, int initX, int areaWidth, int areaHeight, int color) {
        // The seed depends only on the marker number, so each marker keeps the same jitter on
        // every repaint.
        Stopwatch.random.setSeed((marker << 3) + 33388);
        int index = markerOrder[marker];
        // Markers fill a 4 by 4 grid by layout index. Index 14 (gridRow 3, gridCol 2) moves to
        // gridCol 3, so its own cell stays empty.
        int gridRow = index / 4;
        int gridCol = index % 4;

        if (gridRow == 3 && gridCol == 2)
            gridCol++;

        // With areaWidth = 208, x starts at 9, 60, 111 or 162 and randomBelow gets 34. With
        // areaHeight = 99, y starts at 9, 24, 40 or 56 and randomBelow gets 9.
        int x = (gridCol * (areaWidth - 4) / 4) + 9;
        x += randomBelow(((areaWidth - 15) / 4) - 14);

        int y = (gridRow * (areaHeight - 36) / 4) + 9;
        y += randomBelow(((areaHeight - 5) / 4) - 14);

        screenGraphics.setColor(0x000000);
        // The black 9 by 9 circle under the 7 by 7 coloured one leaves a one-pixel outline.
        fillCircle(screenGraphics, x - 4, y - 4, 9, 9);
        screenGraphics.setColor(color);
        fillCircle(screenGraphics, x - 3, y - 3, 7, 7);
        anchorX = x;
        anchorY = y;
    }

    // handles the lowest pending notification bit; true once none are left
    private boolean processEvents() {
        // A bit is cleared and counted in loadCounters[1] before it is handled. Bits with no case
        // below are dropped. After one bit is handled the loop exits, so other pending bits wait
        // for the next call.
        int index = 0;

        while (index < 32) {
            boolean flag;
            int mask = 1 << index;
            if (flag = ((pendingTasks & mask) != 0)) {
                pendingTasks &= ~mask;
                loadCounters[1]++;
            }
            if ( ! flag)
                index++;
            else {
                switch (mask) {
                    case NOTIFY_INIT_SYSTEM:
                        // levelTableLoaded makes the level table parse only once.
                        if ( ! levelTableLoaded) {
                            levelTableLoaded = true;
                            loadResourceSection("/levels", 0, false);
                            int i = 0;
                            // The table holds three count bytes, then levelCount level flags,
                            // worldCount world sizes, missionCount mission sizes, missionCount first
                            // levels and missionCount 4-byte masks. With counts 3, 15 and 2 that is
                            // 3+2+3+15+15+60 = 98 bytes. Counts are signed bytes, so a count above
                            // 127 gives a negative array size and throws.
                            worldCount = resourceBuffer[i++];
                            missionCount = resourceBuffer[i++];
                            levelCount = resourceBuffer[i++];
                            levelFlags = new byte[levelCount];
                            for (int it = 0; it < levelCount; it++)
                                levelFlags[it] = resourceBuffer[i++];
                            worldSizes = new byte[worldCount];
                            for (int it = 0; it < worldCount; it++)
                                worldSizes[it] = resourceBuffer[i++];
                            missionSizes = new byte[missionCount];
                            for (int it = 0; it < missionCount; it++)
                                missionSizes[it] = resourceBuffer[i++];
                            missionFirstLevels = new byte[missionCount];
                            for (int it = 0; it < missionCount; it++)
                                missionFirstLevels[it] = resourceBuffer[i++];
                            missionRequirements = new int[missionCount];
                            for (int it = 0; it < missionCount; it++) {
                                missionRequirements[it] = readInt(resourceBuffer, i);
                                i += 4;
                            }
                            bestScores = new int[missionCount];
                        }
                        break;

                    case NOTIFY_SAVE:
                        saveGameData ("gd");
                        break;

                    case NOTIFY_LOAD:
                        loadGameData("gd");
                        break;

                    case NOTIFY_LOAD_RECORD_STORE:
                        saveGameData ("swcwgf");
                        break;

                    case NOTIFY_PAUSE:
                        resetAll ();
                        break;

                    case NOTIFY_LOAD_SOUND:
                        loadGameData("swcwgf");
                        break;

                    // Both stores are written after the two resets, so they hold the state those
                    // calls leave.
                    case NOTIFY_DESTROY_APP:
                        resetAll ();
                        clearLevelState ();
                        saveGameData ("swcwgf");
                        saveGameData("gd");
                        break;

                    case NOTIFY_RESET_SYSTEM:
                        setTurnMode(turnModeChoice);
                        stopSound ();
                        break;

                    case NOTIFY_UNPAUSE:{
                        gameUpdates = 0;
                        bonusTimer = 0;
                        bulletTimer = -1;
                        isWin = false;
                        releaseAll();
                        // The level must be loaded and laid out before the scan below reads
                        // bitmapData, mapWidth and mapHeight.
                        loadLevel(currentLevel);
                        requestRepaint(true);
                        layoutView();
                        computeScrollBounds();
                        currentScore = -1;
                        formatScore(0);
                        scoreChangeTick = -1;

                        // objectiveCount ends as the number of tile-42 cells, including ones that later
                        // find no free beacon slot.
                        objectiveCount = 0;
                        int cell = mapWidth * mapHeight;
                        while (--cell >= 0) {
                            byte tile = bitmapData[cell];
                            if (tile == 42)
                                objectiveCount++;
                            int gX, gY, cX, cY, tX, tY;
                            cY = cell / mapWidth;
                            cX = cell % mapWidth;
                            gX = tileCenter(cX);
                            gY = tileCenter(cY);
                            // Cells are scanned from last to first, so when several tile-1 cells
                            // spawn, the lowest-index one is left as playerGroup. If none spawns,
                            // playerGroup and playerUnit keep their earlier values.
                            if (tile == 1) {
                                // aim the start node at a neighbouring cell of type 44, else at the map centre
                                tX = tY = Integer.MIN_VALUE;
                                // The 3 by 3 search includes the cell itself and stops at the
                                // first match.
                                for (int tx = cX - 1; tx <= cX + 1 && tX == Integer.MIN_VALUE; tx++)
                                    for (int ty = cY - 1; ty <= cY + 1 && tX == Integer.MIN_VALUE; ty++)
                                        if (getObject(tx, ty) == 44) {
                                            tX = tileCenter(tx);
                                            tY = tileCenter(ty);
                                        }
                                if (tX == Integer.MIN_VALUE) {
                                    // One cell is 48 * 1024 = 49152 units, the same scale as
                                    // nodeX, so a 10-cell-wide map centres at 245760.
                                    tX = (mapWidth * 48 * 1024) / 2;
                                    tY = (mapHeight * 48 * 1024) / 2;
                                }
                                tX -= gX;
                                tY -= gY;

                                int angle = computeAngle(tX, tY);
                                int nodeY = cY * 49152, nodeX = cX * 49152;
                                byte moveType = scaleGroupSize((byte) 0, (byte) 3);
                                byte node = (byte) allocGroup((byte) 0, (byte) -3, (byte) -2, nodeX, nodeY, (byte) 0, angle);
                                // A node whose path cannot be spawned is untracked and freed, and
                                // counts as no start node.
                                if (node != -1 && spawnGroup((byte) 0, moveType, nodeX, nodeY, node) == false) {
                                    untrackGroupType(node);
                                    clearGroup(node);
                                    node = -1;
                                }
                                else if (node != -1)
                                    groupStates[node] = 0;
                                if (node != -1) {
                                    int leader = groupLeaders[node];
                                    playerGroup = node;
                                    playerUnit = leader;
                                    playerStepX = unitStepX[leader];
                                    playerStepY = unitStepY[leader];
                                }
                            }
                        }

                        activeAttackers = 0;
                        int cell2 = mapWidth * mapHeight;
                        while (--cell2 >= 0) {
                            int cX, cY, dY, dX, moveType = 0;
                            cY = cell2 / mapWidth;
                            cX = cell2 % mapWidth;
                            dX = tileCenter(cX);
                            dY = tileCenter(cY);
                            byte tile = bitmapData[cell2];
                            // Tiles 31..34 spawn group types 1..4, and only under spawnEnemies. Tile 43
                            // spawns as type 1 with state bit 128 set. Kind 31 moves with type 6
                            // and the rest with type 1.
                            if ((tile >= 31 && tile <= 34) || tile == 43) {
                                int kind = tile;
                                if (tile == 43)
                                    kind = 31;
                                if (spawnEnemies) {
                                    moveType = kind == 31 ? 6 : 1;
                                    byte type = (byte) (kind - 31 + 1);
                                    byte node = (byte) allocGroup(type, (byte) 1, (byte) -2, cX * 49152, cY * 49152, scaleGroupSize(type, (byte) moveType), 0);
                                    if (node == -1)
                                        continue;
                                    if (tile == 43)
                                        setGroupFlag(node, 128, true, false);
                                    // A found path is kept in groupHeadings and flagged with state
                                    // bit 4. Otherwise the node has no path.
                                    if ((moveType = findTargetAngle(1, false, false, groupX[node], groupY[node])) != -1) {
                                        groupHeadings[node] = moveType;
                                        setGroupFlag(node, 4, true, false);
                                    }
                                    continue;
                                }
                                continue;
                            }
                            if (tile == 42) {
                                byte beaconType = 3;
                                int i;
                                removeBeacon(dX, dY, beaconType);
                                // -128 marks a free slot
                                for (i = 7; i >= 0; i--)
                                    if (beaconTypes[i] == -128)
                                        break;
                                if (i == -1)
                                    continue;
                                unitX[i + 16] = dX;
                                unitY[i + 16] = dY;
                                beaconTypes[i] = beaconType;
                                beaconOutfits[i] = -1;
                            }
                        }

                        threatLevel = 0;
                        viewHeading = heading[playerUnit];
                        stageFinished = false;
                        playerHit = false;
                        lastTurn = -1;
                        resetCombo();
                        stunStartTick = -1;
                        setAmmo(0);
                        setAmmo(3);
                        threatLevel = (-1);
                        isHit = (false);
                        sparkleStart = (-1);
                        sparkleDuration = (0);
                        int p = 0;
                        while (p < 5) { effectTypes[p] = -1; p++; }
                        // Level modes 1 and 2 both start with levelMode 0. Other modes keep the
                        // returned value.
                        if ((levelMode = getLevelMode(currentLevel)) == 2)
                            levelMode = 0;
                        else if (levelMode == 1)
                            levelMode = 0;
                        squadFireDelay = (512);
                        squadFireTimer = (512);
                        // playerStepX and playerStepY are scaled by 4 before being added to the player's
                        // position.
                        updateScroll(unitX[playerUnit] + (playerStepX << 2), unitY[playerUnit] + (playerStepY << 2), true);
                        cameraNudgeX = (0);
                        cameraNudgeY = (0);
                        forcePlayerWalk = (false);
                        buttonPressed = (false);
                        attackCount = (0);
                        squadHitsTaken = (0);
                        setMode(0);
                        lastPressed = (-1);
                        if (currentLevel == 0)
                            levelCode = (107);
                        else
                            levelCode = (-1);
                        // threatWeight is 6. fireDelays becomes 8, 64, 104 and 32, so it needs at
                        // least four entries.
                        threatWeight = (1 << 1) + (1 << 2);
                        fireDelays[0] = (1 << 3);
                        fireDelays[1] = (1 << 6);
                        fireDelays[2] = ((1 << 3) + (1 << 5) + (1 << 6));
                        fireDelays[3] = (1 << 5);
                        commandResult = (0);
                        if (levelHasTimer(currentLevel)) {
                            int offset = levelDataOffset(currentLevel);
                            int value;
                            bronzeThreshold = (1);
                            value = getTableValue(1 << 3, offset, 0);
                            // If the table value is a signed byte, adding 128 moves it into 0..255
                            // and multiplying by 100 gives 0..25500. A byte of -28 gives 10000.
                            value += 128;
                            value *= 100;
                            cursorCol = (value);
                            value = getTableValue(1 << 3, offset, 1);
                            value += 128;
                            value *= 100;
                            cursorRow = (value);
                        }
                        initLevelView();
                        bonusCount2 = (0);

                        break;}
                }

                break;
            }
        }

        return pendingTasks == 0;
    }
    private static int transitionTimer;
    private static long resetTime;

    // Runs one loading step within the frame budget; finishes once every resource group is loaded.
    private static void updateLoading(int step, int mask, boolean limitRate) {
        // Rate limiting only applies until loadWaitStarted is set. After that, each device flag clears
        // without another clock reset.
        boolean limited = limitRate && !loadWaitStarted;
        if (deviceReady) {
            if (limited) {
                resetProgressClock();
                loadWaitStarted = true;
            }
            deviceReady = false;
        }
        // While limited, nothing else happens until screenProgress() reaches 1000. The deviceReady
        // flag has already been consumed at this point.
        if (limited && screenProgress() < 1000) {
            return;
        }
        if (deviceEnabled) {
            if (limited) {
                resetProgressClock();
                loadWaitStarted = true;
            }
            deviceEnabled = false;
        }
        requestedTasks = mask;
        long now = Stopwatch.currentTime();
        boolean complete;
        finish: {
            busy: {
                // First call of a loading run. It stamps the start time and counts the set bits in
                // the low 24 bits of the mask as the initial work total. For example, mask
                // 0x000005 gives 2. A mask with no low bits marks the extra stage as finished.
                if (!loadRunStarted) {
                    loadStartTime = now;
                    int count = 0;
                    int bits;
                    if ((bits = requestedTasks & 0xffffff) != 0) {
                        pendingTasks |= bits;
                        int setBits = 0;
                        // Runs 32 times. The bit shifts out to 0 after bit 31.
                        for (int bit = 1; bit != 0; bit <<= 1) {
                            if ((bits & bit) != 0) {
                                setBits++;
                            }
                        }
                        count = setBits;
                    }
                    if (!(notificationsDone = count == 0)) {
                        loadCounters[0] = count;
                        loadCounters[1] = 0;
                    }
                    loadRunStarted = true;
                } else {
                    // Incremental loading continues only while the step matches the one the needed
                    // sets were built for. Any other step falls through and rebuilds them.
                    if (!forceReload && step == loadedGroups) {
                        int[] requestedIds = null;
                        boolean changed;
                        if (requestedIds != null && pinnedIds != null) {
                            if (requestedIds.length == pinnedIds.length) {
                                changed = false;
                                for (int idx = requestedIds.length - 1; idx >= 0; idx--) {
                                    if (requestedIds[idx] != pinnedIds[idx]) {
                                        changed = true;
                                        break;
                                    }
                                }
                            } else {
                                changed = true;
                            }
                        } else {
                            changed = !(requestedIds == null && pinnedIds == null);
                        }
                        if (!changed) {
                            // All four stages are done. Completion is held back until at least
                            // 1000 ms have passed since the run began.
                            if (stringsLoaded && imagesLoaded && soundsLoaded && notificationsDone) {
                                if (now - loadStartTime >= 1000L) {
                                    loadRunStarted = false;
                                    complete = true;
                                    break finish;
                                }
                                break busy;
                            }
                            // Stages always advance in the order images, audio, data, extra. At
                            // least one step runs per call, and further steps run until frameDelay
                            // ms of this frame are used.
                            int budget = frameDelay;
                            boolean worked;
                            do {
                                if (!imagesLoaded) {
                                    imagesLoaded = loadNextImage();
                                    worked = true;
                                } else if (!soundsLoaded) {
                                    // The audio resource is opened once per run, and both cursors
                                    // restart at its beginning.
                                    if (resourceStream == null) {
                                        resourceStream = new DataInputStream(midlet.getClass().getResourceAsStream("/audio"));
                                        streamPos = 0;
                                        loadIndex = 0;
                                    }
                                    soundsLoaded = loadNextSound();
                                    worked = true;
                                } else if (!stringsLoaded) {
                                    openStringStream();
                                    stringsLoaded = loadNextString();
                                    worked = true;
                                } else if (!notificationsDone) {
                                    notificationsDone = midlet.processEvents();
                                    worked = true;
                                } else {
                                    worked = false;
                                }
                            } while (worked && Stopwatch.currentTime() - now < budget);
                            break busy;
                        }
                    }
                    // Rebuild for a new step. Image, sound and data needs are recomputed and
                    // stages that still have work are reopened.
                    forceReload = false;
                    loadedGroups = step;
                    pinnedIds = null;
                    if (notificationsDone) {
                        loadCounters[0] = 0;
                        loadCounters[1] = 0;
                    }
                    int missingImages = 0;
                    // Flags must be cleared first, because the group loop below only ever sets
                    // them.
                    for (int idx = 0; idx < imageCount; idx++) {
                        imageNeeded[idx] = 0;
                    }
                    // There are 56 groups. A group with no data is never used. Otherwise it is
                    // used when its value shares a bit with the step, or when its id is pinned.
                    for (int group = 0; group < 56; group++) {
                        boolean used;
                        if (outfitData[group] != null) {
                            if ((getTableValue(6, group, 0) & loadedGroups) == 0) {
                                boolean pinned = false;
                                if (pinnedIds != null) {
                                    for (int idx = pinnedIds.length - 1; idx >= 0; idx--) {
                                        if (pinnedIds[idx] == group) {
                                            pinned = true;
                                            break;
                                        }
                                    }
                                }
                                used = pinned;
                            } else {
                                used = true;
                            }
                        } else {
                            used = false;
                        }
                        if (used) {
                            int count = outfitFrameCount(group);
                            for (int idx = 0; idx < count; idx++) {
                                int image = outfitImageIndex(group, idx);
                                imageNeeded[image] = 1;
                            }
                        }
                    }
                    // Images no longer needed are released for memory. Needed images that are not
                    // loaded yet count as pending work.
                    for (int idx = 0; idx < imageCount; idx++) {
                        if (imageNeeded[idx] == 0) {
                            frameImages[idx] = null;
                        } else if (frameImages[idx] == null) {
                            missingImages++;
                        }
                    }
                    // Restarts loadNextImage's scan so it only fills the slots that are still
                    // empty.
                    loadIndex = 0;
                    blockUnread = true;
                    imagesLoaded = missingImages == 0;
                    int missingSounds = 1;
                    // A slot whose soundAliases entry names a lower slot shares that slot's source.
                    // A loaded copy found in such a slot is reused instead of loading again.
                    for (int slot = 0; slot < 20; slot++) {
                        if (isSoundUsed(slot)) {
                            // Reuse an already loaded object from a slot that shares this source
                            for (int other = slot + 1; other < 20; other++) {
                                if (soundAliases[other] == slot && soundData[other] != null) {
                                    soundData[slot] = soundData[other];
                                    break;
                                }
                            }
                            if (soundData[slot] == null) {
                                missingSounds++;
                            }
                        } else {
                            // Dropping an unneeded slot also drops every slot that shares its
                            // source.
                            soundData[slot] = null;
                            for (int other = slot + 1; other < 20; other++) {
                                if (soundAliases[other] == slot) {
                                    soundData[other] = null;
                                }
                            }
                        }
                    }
                    soundsLoaded = missingSounds == 0;
                    int pendingData;
                    stringsLoaded = (pendingData = countUnloadedStrings()) == 0;
                    // loadCounters[0] holds the total work for the run and feeds progress, so each
                    // stage's pending count is added once per rebuild.
                    loadCounters[0] += missingImages + missingSounds + pendingData;
                    // Collects the images and sounds released above before new ones load.
                    System.gc();
                }
            }
            complete = false;
        }
        // Re-arms both device flags for the next run and starts a 75-tick transition.
        if (complete) {
            requestedTasks = 0;
            deviceReady = true;
            deviceEnabled = true;
            finishLoading();
            heldActions = 0L;
            transitionTimer = 75;
        }
    }

    public void newStartApp() {
        synchronized (lock) {
            // Initialisation runs only while gameState is 0. The lock stops two start calls from
            // both passing this check.
            if (gameState == 0) {
                gameState = 2;
                splashImages = new Image[4];
                splashImages[0] = loadImage("/splash0.png");
                midlet = this;
                display = Display.getDisplay(this);
                bgLayer = new GameScreen();
                display.setCurrent(bgLayer);
                // The splash is drawn once, while splashShowing still selects it.
                bgLayer.render();
                labels[3] = "\u7ee7\u7eed,Weiter,Seguir,Retour,Riprendi";
                labels[0] = "\u6682\u505c,Pausiert,En pausa,Pause,In pausa";
                labels[2] = "\u9000\u51fa,Been.,Salir,Quit.,Esci";
                labels[1] = "\u9009\u62e9,W\ufffdhlen,Selec.,S\ufffdlect.,Selez.";
                labels[4] = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,Non \ufffd possibile usare il gioco in questa modalit\ufffd. Ruota il display per continuare.";
                loadResourceToBuffer("/db");
                // The table count sits at byte 3 of /db. Bytes 0 to 2 are skipped.
                int pos = 3;
                byte tableCount = resourceBuffer[pos++];
                if (tableData == null) {
                    tableData = new int[tableCount][];
                    tableColumns = new int[tableCount];
                }
                for (int table = 0; table < tableCount; table++) {
                    byte columns;
                    // Each table is laid out as a column count, one byte width per column, a
                    // 16-bit row count, and then the rows, stored column by column within each
                    // row.
                    byte[] columnWidths = new byte[columns = resourceBuffer[pos++]];
                    for (int index = 0; index < columns; index++) {
                        columnWidths[index] = resourceBuffer[pos++];
                    }
                    // Unsigned big-endian. For example, bytes 0x01 0x2C give 300 rows.
                    int rowCount = (resourceBuffer[pos++] & 255) << 8 | resourceBuffer[pos++] & 255;
                    int length = rowCount * columns;
                    // Tables that are already cached are not decoded again, but their bytes must
                    // still be skipped to stay aligned for the next table.
                    if (tableData[table] == null) {
                        int[] item = new int[length];
                        int out = 0;
                        for (int row = 0; row < rowCount; row++) {
                            for (int column = 0; column < columns; column++) {
                                int value = 0;
                                // Big-endian value; only the first byte keeps its sign
                                for (int byteIndex = 0; byteIndex < columnWidths[column]; byteIndex++) {
                                    int shifted = value << 8;
                                    int part = resourceBuffer[pos++];
                                    if (byteIndex > 0) {
                                        part &= 255;
                                    }
                                    value = shifted | part;
                                }
                                item[out++] = value;
                            }
                        }
                        tableData[table] = item;
                        tableColumns[table] = columns;
                    } else {
                        int rowBytes = 0;
                        for (int j = 0; j < columns; j++) {
                            rowBytes += columnWidths[j];
                        }
                        // Bytes to skip are the sum of the widths times the rows. For example,
                        // widths 1 and 2 with 10 rows skip 30 bytes.
                        pos += rowBytes * rowCount;
                    }
                }
                // The language is settled before its strings are opened, and the free content link
                // with it.
                checkCondition(3);
                loadLinkProperties();
                openStringStream();
                loadNextString();
                // Writes fixed values into single bytes of chosen screenCommandMasks rows after the strings
                // are read. Every row indexed here must already exist and be long enough.
                byte[] tile1;
                (tile1 = screenCommandMasks[1])[1] = 8;
                tile1[2] = 16;
                screenCommandMasks[3][0] = 1;
                screenCommandMasks[4][0] = 24;
                screenCommandMasks[5][0] = 1;
                screenCommandMasks[6][1] = 64;
                byte[] tile7;
                (tile7 = screenCommandMasks[7])[1] = 9;
                tile7[4] = -56;
                tile7[5] = 64;
                byte[] tile8;
                (tile8 = screenCommandMasks[8])[1] = 9;
                tile8[5] = -128;
                tile8[6] = 1;
                screenCommandMasks[10][1] = 8;
                screenCommandMasks[12][1] = 8;
                screenCommandMasks[13][1] = 9;
                screenCommandMasks[14][1] = 9;
                byte[] tile15;
                (tile15 = screenCommandMasks[15])[7] = -128;
                tile15[8] = 1;
                tile15[1] = 1;
                byte[] tile16;
                (tile16 = screenCommandMasks[16])[1] = 65;
                tile16[3] = -36;
                tile16[4] = 1;
                tile16[6] = 18;
                screenCommandMasks[18][0] = 1;
                screenCommandMasks[20][1] = 9;
                screenCommandMasks[21][0] = 24;
                screenCommandMasks[23][1] = 9;
                screenCommandMasks[26][0] = 1;
                screenCommandMasks[28][1] = 9;
                screenCommandMasks[30][1] = 8;
                screenCommandMasks[31][1] = 9;
                screenCommandMasks[33][1] = 8;
                screenCommandMasks[35][0] = 24;
                byte[] tile36;
                (tile36 = screenCommandMasks[36])[1] = 25;
                tile36[3] = 96;
                tile36[4] = -64;
                tile36[5] = 28;
                screenCommandMasks[38][0] = 1;
                screenCommandMasks[40][2] = 64;
                byte[] tile41;
                (tile41 = screenCommandMasks[41])[0] = 1;
                tile41[2] = 1;
                byte[] tile42;
                (tile42 = screenCommandMasks[42])[0] = 64;
                tile42[1] = 1;
                byte[] tile43;
                (tile43 = screenCommandMasks[43])[1] = 9;
                tile43[4] = 6;
                screenCommandMasks[47][1] = 9;
                screenCommandMasks[48][0] = 24;
                screenCommandMasks[51][1] = 9;
                screenCommandMasks[53][0] = 24;
                screenCommandMasks[54][0] = 24;
                screenCommandMasks[55][0] = 24;
                screenCommandMasks[57][0] = 1;
                screenCommandMasks[58][0] = 1;
                screenCommandMasks[59][0] = 1;
                byte[] tile60;
                (tile60 = screenCommandMasks[60])[0] = 64;
                tile60[2] = 4;
                screenCommandMasks[62][0] = 1;
                screenCommandMasks[69][1] = 8;
                screenCommandMasks[70][0] = 24;
                screenCommandMasks[72][0] = 1;
                // The splash stops once the first screen is chosen.
                setScreen(39, false);
                splashShowing = false;
                // The game clock, the start-up loader and the frame loop.
                timer.start();
                startThread(1);
                startThread(2);
            }
        }
        // Runs on every call, outside the one-time guard, so the three font entries are rebuilt
        // each time.
        for (int i = 0; i < 3; i++) {
            int color = 16777215;
            byte[] info = new byte[7];
            info[0] = 0;
            info[1] = 0;
            // Bytes 2 to 4 hold the colour as big-endian RGB. For example, 0xFFFFFF gives 0xFF
            // 0xFF 0xFF.
            info[2] = (byte) (color >> 16);
            info[3] = (byte) (color >> 8);
            info[4] = (byte) color;
            info[5] = 0;
            info[6] = 0;
            fontInfo[i] = info;
            fonts[i] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            // Size 8 is the small system font.
            fonts[i] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
    }

    public void runNewStartApp() {
        // Runs the full start sequence. Repeat calls skip the guarded part but still rebuild the
        // fonts.
        newStartApp();
    }

    protected void startApp() {
        newStartApp();
    }

    protected void pauseApp() {
        pauseGame();
    }

    /**
     * Ends the loader and frame threads and the sound. handleAction(-1) calls it before the quit
     * list takes over.
     */
    protected void destroyApp(boolean unconditional) {
        clearThread(1);
        clearThread(2);
        stopSound();
    }

    /**
     * The frame's locked update, run by thread 2 before each render: the clock, the frame count,
     * the pendingAction, the loading run, the current screen's own update, the text
     * box, and the key releases that came in the same tick as their press.
     */
    private static void updateFrame() {
        timer.update();
        // Frames since the start; onKeyPressed drops game keys during the first hundred.
        framesSinceStart++;
        if (pendingAction != -1) {
            int action = pendingAction;
            pendingAction = -1;
            handleAction(action);
        }
        if (busy) {
            updateLoading(getTableValue(0, screenId, 0), requestedTasks, true);
        } else if (!pauseFlag) {
            if (screenId == 40) {
                updateGame();
            } else {
                advanceCounter();
            }
            if (commandProvider != null) {
                commandProvider.handleKey();
            }
        }
        heldActions &= ~deferredActionReleases;
        heldKeys &= ~deferredKeyReleases;
        heldNegativeKeys &= ~deferredNegativeKeyReleases;
        deferredActionReleases = 0L;
        deferredKeyReleases = 0L;
        deferredNegativeKeyReleases = 0L;
    }

    /**
     * Paints the current screen. The clip stack starts from a base entry for the whole canvas,
     * which popClip needs below every pushed entry.
     */
    static void paintFrame(Graphics g, int width, int height) {
        screenGraphics = g;
        translateX = 0;
        translateY = 0;
        clipStackTop = 0;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        pushClip(0, 0, width, height);
        if (width != 208 || height != 208) {
            fillScreen(0);
            drawWrappedText(g, 8, 8, width - 16, height - 16, getText(4), 1, 1, Graphics.HCENTER);
        } else if (pauseFlag) {
            fillScreen(0);
            g.setColor(16777215);
            g.drawString(getText(0), 104, 104, Graphics.HCENTER | Graphics.BASELINE);
            g.drawString(getText(3), 2, 206, Graphics.LEFT | Graphics.BOTTOM);
        } else if (busy) {
            showLoading();
        } else {
            switch (screenId) {
                case 39:
                    // The splash drawn by GameScreen stays until the first menu.
                    break;
                case 2:
                    drawLanguageMenu();
                    break;
                case 40:
                    renderFrame(0, 1);
                    break;
                case 42:
                    fillScreen(0);
                    drawBackdrop(false);
                    drawSelector(0, 2, null, null, false);
                    drawSoftkeys();
                    break;
                default:
                    String title = getString(getTableValue(0, screenId, 4));
                    if (getDialog() != null) {
                        drawDialogScreen(title, false);
                    } else if (getVariableSize() > 0) {
                        drawSelectorScreen(2, title, null, false);
                    } else {
                        drawScreen(title, false, true);
                    }
                    break;
            }
        }
        resetScreen();
        if (glyphListText != null) {
            drawWrappedText(g, 0, 0, width, height, glyphListText, 1, 1, Graphics.TOP | Graphics.LEFT);
        }
        if (dataBlock != null) {
            g.setColor(16777215);
            g.drawString(Runtime.getRuntime().freeMemory() + "/" + (timer.getElapsed() - overlayStartTime), 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        drawStatusText(g, width, height);
    }

    /**
     * Every frame is painted in full, so the parts drawn only on a full repaint are always drawn.
     */
    static boolean isReady() {
        return true;
    }

    /**
     * Pops back to the base clip entry, so drawing starts again on the whole screen.
     */
    private static void resetScreen() {
        while (clipStackTop > 6) {
            popClip();
        }
    }

    /**
     * Switches to a screen: its text box and text, its commands, its selector, and the loading run
     * it needs. Going back, or on to any screen this one was reached from, keeps the parent that
     * was recorded on the way in.
     */
    private static void setScreen(int screen, boolean back) {
        int from = screenId;
        for (int step = 0; step < 73 && from != screen; step++) {
            from = parentScreens[from];
        }
        if (!back && from != screen) {
            parentScreens[screen] = screenId;
        }
        previousScreen = screenId;
        screenId = screen;
        languageChoice = languageIndex;
        // A key that switched the screen is not also taken as held on the new one.
        heldActions = 0L;
        clearHeld();
        commandProvider = getDialog();
        if (commandProvider != null) {
            commandProvider.setText(getString(getTableValue(0, screen, 3)));
        }
        storeSelection();
        clearCommands();
        rebuildCommands();
        requestScreenSound();
        requestedTasks |= getTableValue(0, screen, 1);
        if (getTableValue(0, screen, 0) != loadedGroups || requestedTasks != 0) {
            busy = true;
        }
        requestRepaint(true);
    }

    /**
     * Ends a loading run: the screen's commands are checked again, its sound is asked for and it
     * is painted in full.
     */
    private static void finishLoading() {
        busy = false;
        refreshCommands();
        requestScreenSound();
        requestRepaint(true);
    }

    /**
     * Column 6 of table 0 is the sound the screen plays, or -1 for silence. A run's tasks may have
     * stopped the sound, so it is asked for again when the run ends.
     */
    private static void requestScreenSound() {
        int sound = getTableValue(0, screenId, 6);
        if (sound == -1) {
            requestStopSound();
        } else {
            requestSound(sound);
        }
    }

    /**
     * A positive value runs that command. A negative one is a game action key on the current
     * screen: up -1, left -2, right -5, down -6, fire -8. Returns true if it was used.
     */
    private static boolean performAction(int action) {
        if (action > 0) {
            return executeCommand(action);
        }
        if (screenId == 40) {
            return false;
        }
        if (screenId == 2) {
            if (action == -Canvas.FIRE) {
                return handleAction(getTableValue(0, 2, 5));
            }
            setLanguageIndex(languageIndex + (action == -Canvas.UP || action == -Canvas.LEFT ? -1 : 1));
            languageChoice = languageIndex;
            requestRepaint(true);
            return true;
        }
        if (action == -Canvas.FIRE) {
            return handleAction(getTableValue(0, screenId, 5));
        }
        if (getVariableSize() > 0 && commandProvider == null) {
            pendingMove = action == -Canvas.UP || action == -Canvas.LEFT ? -1 : 1;
            applyPendingMove();
            requestRepaint(true);
            return true;
        }
        return false;
    }

    /**
     * Runs the command in a soft key slot, if the slot holds one.
     */
    private static boolean runSoftKeyCommand(int slot) {
        int command;
        if ((command = softKeys[slot]) == -128) {
            return false;
        }
        return executeCommand(command);
    }

    /**
     * Column 1 of table 1 holds the command's action.
     */
    private static boolean executeCommand(int command) {
        playClick();
        return handleAction(getTableValue(1, command, 1));
    }

    /**
     * A key is swallowed while a loading run is in progress.
     */
    private static boolean isLoadingRun() {
        return busy;
    }

    /**
     * Steps 1 to 9 queue the processEvents task with bit step - 1 for a loading run. The others
     * act at once.
     */
    private static void runActionStep(int step) {
        if (step >= 1 && step <= 9) {
            requestedTasks |= 1 << step - 1;
            busy = true;
            return;
        }
        switch (step) {
            case 10:
                // The language on offer becomes the game's; its strings load in a new run.
                midlet.changeLanguage(getSelectedLanguage());
                loadLinkProperties();
                forceReload = true;
                busy = true;
                break;
            case 12:
                // The mission's event text has been read.
                levelCode = -1;
                break;
            case 13:
                // The free content link.
                try {
                    midlet.platformRequest(freeContentUrl);
                } catch (Exception e) {
                    reportException("platformRequest", e);
                }
                break;
            case 14:
                // The mission under the map's cursor starts, unless it is locked.
                if (!isSelectedLocked()) {
                    currentLevel = missionFirstLevels[stageIndex];
                    runActionStep(7);
                    handleAction(40);
                }
                break;
            case 15:
                // The text box's next page.
                commandProvider.scrollStep();
                break;
            case 16:
                // A won mission: its best score, and its bit in the unlock mask.
                int group = groupOf(currentLevel);
                if (currentScore > bestScores[group]) {
                    bestScores[group] = currentScore;
                }
                unlockMask |= 1 << group;
                break;
            case 19:
                // The highlighted item of a menu, or the screen's own action (table 0 column 5).
                handleAction(menuCommandCount > 0 ? -2 : getTableValue(0, screenId, 5));
                break;
        }
    }

    /**
     * The clock behind screenProgress starts again from now.
     */
    private static void resetProgressClock() {
        resetTime = timer.getElapsed();
    }

    /**
     * Game-clock milliseconds since resetProgressClock.
     */
    private static int screenProgress() {
        return (int) (timer.getElapsed() - resetTime);
    }

    static int currentTime() {
        return timer.getElapsed();
    }

    /**
     * True while the paused screen is shown.
     */
    static boolean isPaused() {
        return pauseFlag;
    }

    /**
     * The game is hidden or paused: once it is running, the clock stops, the player is released
     * and the paused screen shows until Continue.
     */
    static void pauseGame() {
        if (running && !pauseFlag) {
            pauseFlag = true;
            timer.pause();
            releasePlayer();
            requestRepaint(true);
        }
    }

    /**
     * The game is shown again. A paused game keeps its clock stopped until Continue.
     */
    static void repaintOnShow() {
        requestRepaint(true);
    }

    /**
     * Leaves the paused screen: the clock runs again and, unless quiet, the remembered sound is
     * requested again.
     */
    private static void resumeFromPause(boolean quiet) {
        if (pauseFlag) {
            pauseFlag = false;
            timer.start();
            playerStopHandled = false;
            if (!quiet && resumeSound != -1) {
                requestSound(resumeSound);
            }
            requestRepaint(true);
        }
    }

    /**
     * True while a mission was left before it ended.
     */
    private static boolean canResume() {
        return levelStarted && !stageFinished;
    }

    private static void clearLevelState() {
        levelStarted = false;
    }

    /**
     * Defaults of the "gd" store: sound on at volume 1 and option slot 0.
     */
    private static void resetState() {
        soundVolume = 1;
        musicOn = true;
        effectsOn = true;
        turnModeChoice = 0;
        volumeSnapshot = (byte) currentVolume();
        turnModeSnapshot = (byte) turnModeChoice;
    }

    /**
     * Applies the two-way option of screens 20 and 51: mode 1 swaps turning left and right.
     */
    private void setTurnMode(int mode) {
        turnMode = mode;
    }

    /**
     * The language on offer in the language selector.
     */
    private static int getSelectedLanguage() {
        return languageChoice;
    }

    /**
     * Highlights the phone's own language, when it is offered, for the language menu.
     */
    private static void showLanguageMenu() {
        detectLocale();
    }

    /**
     * Text 1 is the free content link's menu item; text 2 labels the way back from it.
     */
    private static String getDynamicText(int index) {
        if (index == 1) {
            return menuItemLabel;
        }
        return getCommandLabel(11);
    }

    /**
     * Frees every group, unit and marker before a level is loaded.
     */
    private static void releaseAll() {
        for (int i = 15; i >= 0; i--) {
            clearGroup(i);
            clearUnit(i);
        }
        for (int i = 23; i >= 0; i--) {
            resetPosition(i, true);
        }
        for (int i = 7; i >= 0; i--) {
            clearBeacon(i);
        }
        activeAttackers = 0;
    }

    /**
     * Per-level flags from /levels: the low four bits are the mode, bit 0x10 marks time limits.
     */
    private static int getLevelMode(int level) {
        return levelFlags[level] & 15;
    }

    private static boolean levelHasTimer(int level) {
        return (levelFlags[level] & 16) != 0;
    }

    /**
     * Table 8 holds one row per level.
     */
    private static int levelDataOffset(int level) {
        return level;
    }

    /**
     * Sets up the view of a level that has just been loaded.
     */
    private static void initLevelView() {
        setObjectivesFound(0);
        clearGrenade();
        markAllDirty();
        active = true;
        levelStarted = true;
        requestRepaint(true);
    }

    /**
     * Tiles 3 and 4 are slow ground.
     */
    private static boolean isSlowGround(byte tile) {
        return (24 & 1 << tile) != 0;
    }

    /**
     * Collects every objective of the mission, which ends it as won.
     */
    private static void triggerCheat() {
        setObjectivesFound(objectiveCount);
    }

    private static void logDebug(boolean enabled, String message) {
        if (enabled) {
            System.out.println(message);
        }
    }

    /**
     * The sheet width rounded down to whole frames.
     */
    private static int fitToMultiple(int frameWidth, int width) {
        return width - width % frameWidth;
    }

    private static int interpolateLinear(int from, int to, int time, int duration) {
        return from + (to - from) * time / duration;
    }

    /**
     * Draws the first image of an outfit with its top left corner at x, y, turned by a Sprite
     * transform.
     */
    private static void drawSpriteFrame(Graphics g, int outfit, int x, int y, int transform) {
        Image image = outfitImage(outfit, 0);
        ImageDrawer.drawTransformed(g, image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void showMessage(String message) {
        showMessage(null, message);
    }

    private static void stopSound(int sound) {
        if (playingSound == sound) {
            stopSound();
        }
    }

    private static void closePlayer(int sound) {
        stopSound(sound);
    }

    private static void unloadSound(int sound) {
        soundData[sound] = null;
    }

    private static void unloadImage(int image, boolean force) {
        frameImages[image] = null;
    }
}
