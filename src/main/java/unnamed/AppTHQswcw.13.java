package unnamed;

import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. It keeps all game and loading state in static fields, so there is only one
 * live instance, reached through midlet.
 */
public class AppTHQswcw extends MIDlet implements Runnable, PlayerListener {
    static int frameDelay = 90;
    private static GameScreen bgLayer;
    private static Display display;
    private static AppTHQswcw midlet;
    private static Object lock = new Object();
    private static byte[] resourceData;
    private static int tickCount;
    private static int phase;
    private static int flashTimer;
    private static Object[] cachedObjects = new Object[20];
    private static int[] scratchInts = new int[20];
    private static boolean musicOn = true;
    private static boolean loadDone;
    private static boolean loadingDone;
    private static int nextId = 1;
    private static int effectLevel = 1;
    private static final int[] keyTable = new int[146];
    private static int[] chainFlags;
    private static byte[] levelData2;
    private static DataInputStream audioStream;
    private static int cursor2;
    private static int loadCursor;
    private static int audioCursor;
    private static int[] pinnedIds;
    private static boolean paused;
    private static boolean gameOver3;
    private static boolean closed;
    private static boolean finished;
    private static long lastFrameTime;
    private static boolean dirty4;
    private static boolean cheatUnlocked;
    private static byte[][] groupData;
    private static Image[] images;
    private static byte[] imageNeeded;
    private static int imageCount;
    private static boolean imagesReloaded;
    private static byte[][] fontData;
    private static Font[] fonts;
    private static int subState;
    private static long frameStartTime;
    private static long resetTime;
    private static int[][] layoutCache;
    private static int[] enemyStates;
    private static int pendingValue;
    private static String[] labels;
    static Image[] splashImages;
    private static volatile int gameState;
    public static boolean soundEnabled;
    private static byte[][] tileData2;
    private static int transitionTimer;
    private static boolean dirty2;
    private static byte[] extraData;
    private static int pendingCount;
    private static int deviceStatus;
    private static int colorMask;
    private static boolean deviceReady;
    private static boolean deviceEnabled;

    // Runs one loading step within the frame budget; finishes once every resource group is loaded.
    private static void updateGameState(int step, int mask, boolean limitRate) {
        // Rate limiting only applies until dirty2 is set. After that, each device flag clears
        // without another sound reset.
        boolean limited = limitRate && !dirty2;
        if (deviceReady) {
            if (limited) {
                resetSoundState();
                dirty2 = true;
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
                resetSoundState();
                dirty2 = true;
            }
            deviceEnabled = false;
        }
        colorMask = mask;
        long now = Stopwatch.currentTime();
        boolean complete;
        finish: {
            busy: {
                // First call of a loading run. It stamps the start time and counts the set bits in
                // the low 24 bits of the mask as the initial work total. For example, mask
                // 0x000005 gives 2. A mask with no low bits marks the extra stage as finished.
                if (!dirty4) {
                    lastFrameTime = now;
                    int count = 0;
                    int bits;
                    if ((bits = colorMask & 0xffffff) != 0) {
                        deviceStatus |= bits;
                        int setBits = 0;
                        // Runs 32 times. The bit shifts out to 0 after bit 31.
                        for (int bit = 1; bit != 0; bit <<= 1) {
                            if ((bits & bit) != 0) {
                                setBits++;
                            }
                        }
                        count = 0 + setBits;
                    }
                    if (!(finished = count == 0)) {
                        chainFlags[0] = count;
                        chainFlags[1] = 0;
                    }
                    dirty4 = true;
                } else {
                    // Incremental loading continues only while the step matches the one the needed
                    // sets were built for. Any other step falls through and rebuilds them.
                    if (!cheatUnlocked && step == cursor2) {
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
                            if (paused && gameOver3 && closed && finished) {
                                if (now - lastFrameTime >= 1000L) {
                                    dirty4 = false;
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
                                if (!gameOver3) {
                                    gameOver3 = loadImageStep();
                                    worked = true;
                                } else if (!closed) {
                                    // The audio resource is opened once per run, and both cursors
                                    // restart at its beginning.
                                    if (audioStream == null) {
                                        Class type = midlet.getClass();
                                        audioStream = new DataInputStream(type.getResourceAsStream("/audio"));
                                        audioCursor = 0;
                                        loadCursor = 0;
                                    }
                                    closed = loadAudioStep();
                                    worked = true;
                                } else if (!paused) {
                                    prepareDataStep();
                                    paused = loadDataStep();
                                    worked = true;
                                } else if (!finished) {
                                    finished = midlet.loadExtraStep();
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
                    cheatUnlocked = false;
                    cursor2 = step;
                    pinnedIds = null;
                    if (finished) {
                        chainFlags[0] = 0;
                        chainFlags[1] = 0;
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
                        if (groupData[group] != null) {
                            if ((groupValue(6, group, 0) & cursor2) == 0) {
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
                            int count = groupImageCount(group);
                            for (int idx = 0; idx < count; idx++) {
                                int image = groupImageIndex(group, idx);
                                imageNeeded[image] = 1;
                            }
                        }
                    }
                    // Images no longer needed are released for memory. Needed images that are not
                    // loaded yet count as pending work.
                    for (int idx = 0; idx < imageCount; idx++) {
                        if (imageNeeded[idx] == 0) {
                            images[idx] = null;
                        } else if (images[idx] == null) {
                            missingImages++;
                        }
                    }
                    // Restarts loadImageStep's scan so it only fills the slots that are still
                    // empty.
                    loadCursor = 0;
                    imagesReloaded = true;
                    gameOver3 = missingImages == 0;
                    int missingSounds = 1;
                    // A slot whose scratchInts entry names a lower slot shares that slot's source.
                    // A loaded copy found in such a slot is reused instead of loading again.
                    for (int slot = 0; slot < 20; slot++) {
                        if (isSoundSlotNeeded(slot)) {
                            // Reuse an already loaded object from a slot that shares this source
                            for (int other = slot + 1; other < 20; other++) {
                                if (scratchInts[other] == slot && cachedObjects[other] != null) {
                                    cachedObjects[slot] = cachedObjects[other];
                                    break;
                                }
                            }
                            if (cachedObjects[slot] == null) {
                                missingSounds++;
                            }
                        } else {
                            // Dropping an unneeded slot also drops every slot that shares its
                            // source.
                            cachedObjects[slot] = null;
                            for (int other = slot + 1; other < 20; other++) {
                                if (scratchInts[other] == slot) {
                                    cachedObjects[other] = null;
                                }
                            }
                        }
                    }
                    closed = missingSounds == 0;
                    int pendingData;
                    paused = (pendingData = countPendingData()) == 0;
                    // chainFlags[0] holds the total work for the run and feeds progress, so each
                    // stage's pending count is added once per rebuild.
                    chainFlags[0] += missingImages + missingSounds + pendingData;
                    // Collects the images and sounds released above before new ones load.
                    System.gc();
                }
            }
            complete = false;
        }
        // Re-arms both device flags for the next run and starts a 75-tick transition.
        if (complete) {
            colorMask = 0;
            deviceReady = true;
            deviceEnabled = true;
            finishLoading();
            frameStartTime = 0L;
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
                labels[3] = "\u7ee7\u7eed,Weiter,Seguir,Retour,Riprendi";
                labels[0] = "\u6682\u505c,Pausiert,En pausa,Pause,In pausa";
                labels[2] = "\u9000\u51fa,Been.,Salir,Quit.,Esci";
                labels[1] = "\u9009\u62e9,W\ufffdhlen,Selec.,S\ufffdlect.,Selez.";
                labels[4] = "The game is not playable in this mode. Please rotate your display.,In diesem Format ist das Spiel nicht spielbar. Bitte das Bildschirmformat wechseln.,No es posible jugar en este modo. Por favor cambia a vista normal.,Le jeu ne fonctionne pas dans ce mode. Basculer l'affichage S.V.P.,Non \ufffd possibile usare il gioco in questa modalit\ufffd. Ruota il display per continuare.";
                loadResourceToBuffer("/db");
                // The table count sits at byte 3 of /db. Bytes 0 to 2 are skipped.
                int d = 3;
                byte tableCount = levelData2[d++];
                if (layoutCache == null) {
                    layoutCache = new int[tableCount][];
                    enemyStates = new int[tableCount];
                }
                for (int headers = 0; headers < tableCount; headers++) {
                    byte columns;
                    // Each table is laid out as a column count, one byte width per column, a
                    // 16-bit row count, and then the rows, stored column by column within each
                    // row.
                    byte[] headerData = new byte[columns = levelData2[d++]];
                    for (int index = 0; index < columns; index++) {
                        headerData[index] = levelData2[d++];
                    }
                    // Unsigned big-endian. For example, bytes 0x01 0x2C give 300 rows.
                    int width = (levelData2[d++] & 255) << 8 | levelData2[d++] & 255;
                    int length = width * columns;
                    // Tables that are already cached are not decoded again, but their bytes must
                    // still be skipped to stay aligned for the next table.
                    if (layoutCache[headers] == null) {
                        int[] item = new int[length];
                        int out = 0;
                        for (int row = 0; row < width; row++) {
                            for (int column = 0; column < columns; column++) {
                                int value = 0;
                                // Big-endian value; only the first byte keeps its sign
                                for (int i2 = 0; i2 < headerData[column]; i2++) {
                                    int shifted = value << 8;
                                    int part = levelData2[d++];
                                    if (i2 > 0) {
                                        part &= 255;
                                    }
                                    value = shifted | part;
                                }
                                item[out++] = value;
                            }
                        }
                        layoutCache[headers] = item;
                        enemyStates[headers] = columns;
                    } else {
                        int stateCount = 0;
                        for (int j = 0; j < columns; j++) {
                            stateCount += headerData[j];
                        }
                        // Bytes to skip are the sum of the widths times the rows. For example,
                        // widths 1 and 2 with 10 rows skip 30 bytes.
                        d += stateCount * width;
                    }
                }
                openStringStream(true);
                loadNextString();
                // Writes fixed values into single bytes of chosen tileData2 rows after the strings
                // are read. Every row indexed here must already exist and be long enough.
                byte[] tile1;
                (tile1 = tileData2[1])[1] = 8;
                tile1[2] = 16;
                byte[] tile3;
                (tile3 = tileData2[3])[0] = 1;
                byte[] tile4;
                (tile4 = tileData2[4])[0] = 24;
                byte[] tile5;
                (tile5 = tileData2[5])[0] = 1;
                byte[] tile6;
                (tile6 = tileData2[6])[1] = 64;
                byte[] tile7;
                (tile7 = tileData2[7])[1] = 9;
                tile7[4] = -56;
                tile7[5] = 64;
                byte[] tile8;
                (tile8 = tileData2[8])[1] = 9;
                tile8[5] = -128;
                tile8[6] = 1;
                byte[] tile10;
                (tile10 = tileData2[10])[1] = 8;
                byte[] tile12;
                (tile12 = tileData2[12])[1] = 8;
                byte[] tile13;
                (tile13 = tileData2[13])[1] = 9;
                byte[] tile14;
                (tile14 = tileData2[14])[1] = 9;
                byte[] tile15;
                (tile15 = tileData2[15])[7] = -128;
                tile15[8] = 1;
                byte[] tile16;
                (tile16 = tileData2[16])[1] = 65;
                tile16[3] = -36;
                tile16[4] = 1;
                tile16[6] = 18;
                byte[] tile18;
                (tile18 = tileData2[18])[0] = 1;
                byte[] tile20;
                (tile20 = tileData2[20])[1] = 9;
                byte[] tile21;
                (tile21 = tileData2[21])[0] = 24;
                byte[] tile23;
                (tile23 = tileData2[23])[1] = 9;
                byte[] tile26;
                (tile26 = tileData2[26])[0] = 1;
                byte[] tile28;
                (tile28 = tileData2[28])[1] = 9;
                byte[] tile30;
                (tile30 = tileData2[30])[1] = 8;
                byte[] tile31;
                (tile31 = tileData2[31])[1] = 9;
                byte[] tile33;
                (tile33 = tileData2[33])[1] = 8;
                byte[] tile35;
                (tile35 = tileData2[35])[0] = 24;
                byte[] tile36;
                (tile36 = tileData2[36])[1] = 25;
                tile36[3] = 96;
                tile36[4] = -64;
                tile36[5] = 28;
                byte[] tile38;
                (tile38 = tileData2[38])[0] = 1;
                byte[] tile40;
                (tile40 = tileData2[40])[2] = 64;
                byte[] tile41;
                (tile41 = tileData2[41])[0] = 1;
                tile41[2] = 1;
                byte[] tile42;
                (tile42 = tileData2[42])[0] = 64;
                tile42[1] = 1;
                byte[] tile43;
                (tile43 = tileData2[43])[1] = 9;
                tile43[4] = 6;
                byte[] tile47;
                (tile47 = tileData2[47])[1] = 9;
                byte[] tile48;
                (tile48 = tileData2[48])[0] = 24;
                byte[] tile51;
                (tile51 = tileData2[51])[1] = 9;
                byte[] tile53;
                (tile53 = tileData2[53])[0] = 24;
                byte[] tile54;
                (tile54 = tileData2[54])[0] = 24;
                byte[] tile55;
                (tile55 = tileData2[55])[0] = 24;
                byte[] tile57;
                (tile57 = tileData2[57])[0] = 1;
                byte[] tile58;
                (tile58 = tileData2[58])[0] = 1;
                byte[] tile59;
                (tile59 = tileData2[59])[0] = 1;
                byte[] tile60;
                (tile60 = tileData2[60])[0] = 64;
                tile60[2] = 4;
                byte[] tile62;
                (tile62 = tileData2[62])[0] = 1;
                byte[] tile69;
                (tile69 = tileData2[69])[1] = 8;
                byte[] tile70;
                (tile70 = tileData2[70])[0] = 24;
                // Sound stays disabled after the first screen is chosen.
                setScreen(39, false);
                soundEnabled = false;
            }
        }
        // Runs on every call, outside the one-time guard, so the three font entries are rebuilt
        // each time.
        for (int i = 0; i < 3; i++) {
            int color = 16777215;
            byte[] data8 = new byte[7];
            data8[0] = 0;
            data8[1] = 0;
            // Bytes 2 to 4 hold the colour as big-endian RGB. For example, 0xFFFFFF gives 0xFF
            // 0xFF 0xFF.
            data8[2] = (byte) (color >> 16);
            data8[3] = (byte) (color >> 8);
            data8[4] = (byte) color;
            data8[5] = 0;
            data8[6] = 0;
            fontData[i] = data8;
            fonts[i] = Font.getFont(0, 0, 0);
            // Size 8 is the small system font.
            fonts[i] = Font.getFont(0, 0, 8);
        }
    }

    public void temp() {
        // Runs the full start sequence. Repeat calls skip the guarded part but still rebuild the
        // fonts.
        newStartApp();
    }
}
