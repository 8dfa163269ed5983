/*
 * A full-screen canvas that passes visibility changes and key presses and releases to AppTHQswcw.
 * It paints either a splash image or the frame that AppTHQswcw draws. Before each key is
 * forwarded, keyPressed checks it against a key sequence that toggles AppTHQswcw.cheatsEnabled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas {

    private Graphics screenGraphics;
    private int[] cheatKeys = {KEY_NUM1, KEY_NUM6, KEY_NUM8, KEY_NUM1, KEY_NUM6, KEY_NUM8};
    private int cheatIndex = 0;

    GameScreen() {
        super(false);
        setFullScreenMode(true);
        screenGraphics = getGraphics();
    }

    protected final void showNotify() {
        AppTHQswcw.repaintOnShow();
    }

    protected final void hideNotify() {
        AppTHQswcw.pauseGame();
    }

    protected final void keyPressed(int keyCode) {
        // Key code -10 is dropped entirely, before cheat tracking and forwarding.
        if (keyCode == -10) {
            return;
        }
        // Five presses in a row that match cheatKeys from the start (1, 6, 8, 1, 6) flip
        // cheatsEnabled and set keyState to -1. A wrong key resets the count without being tested
        // as a new first key, so 1, 1, 6, 8, 1, 6 never triggers it.
        if (cheatKeys[cheatIndex] == keyCode) {
            cheatIndex++;
            if (cheatIndex == 5) {
                cheatIndex = 0;
                AppTHQswcw.cheatsEnabled = !AppTHQswcw.cheatsEnabled;
                AppTHQswcw.keyState = -1;
            }
        } else {
            cheatIndex = 0;
        }
        // While paused, these two key codes are passed on as -6.
        if (AppTHQswcw.isPaused() && (keyCode == -5 || keyCode == KEY_NUM5)) {
            keyCode = -6;
        }
        AppTHQswcw.onKeyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        AppTHQswcw.onKeyReleased(keyCode);
    }

    public final void render() {
        // Graphics is fetched again if the constructor's call left it null.
        if (screenGraphics == null) {
            screenGraphics = getGraphics();
        }
        // In this mode a fixed 208x208 white screen is drawn with the splash image centred, and
        // flushGraphics is not called.
        if (AppTHQswcw.splashShowing) {
            screenGraphics.setColor(16777215);
            screenGraphics.fillRect(0, 0, 208, 208);
            screenGraphics.drawImage(AppTHQswcw.splashImages[0], 104, 104, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        // Normal frames are drawn at the canvas size into the off-screen buffer, which is then
        // flushed to the display.
        AppTHQswcw.paintFrame(screenGraphics, getWidth(), getHeight());
        flushGraphics();
    }
}
