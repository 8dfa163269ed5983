// A small stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project: no registry
// serves that API. It holds only what unnamed.ImageDrawer uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws images flipped and turned. A manipulation is one rotation (counter-clockwise) optionally
 * combined with flips; the image is turned first and the flips are applied to the turned image.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws the whole image with the manipulation applied, placed by the anchor (0 = TOP|LEFT). */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), toSpriteTransform(manipulation), x, y, anchor);
    }

    /** Maps a manipulation to the Sprite transform that gives the same picture. */
    static int toSpriteTransform(int manipulation) {
        int rotation = manipulation & 0x1ff;
        if (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
            throw new IllegalArgumentException("manipulation " + manipulation);
        }
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        // A vertical flip is a horizontal flip after a half turn.
        if (flipV) {
            rotation = (rotation + 180) % 360;
            flipH = !flipH;
        }
        if (flipH) {
            // Sprite mirrors first and then turns clockwise; here the turn is counter-clockwise
            // and the mirror comes last, which gives the same picture for the same angle.
            switch (rotation) {
                case 0: return Sprite.TRANS_MIRROR;
                case 90: return Sprite.TRANS_MIRROR_ROT90;
                case 180: return Sprite.TRANS_MIRROR_ROT180;
                default: return Sprite.TRANS_MIRROR_ROT270;
            }
        }
        // Sprite turns clockwise, so a counter-clockwise quarter turn is its ROT270.
        switch (rotation) {
            case 0: return Sprite.TRANS_NONE;
            case 90: return Sprite.TRANS_ROT270;
            case 180: return Sprite.TRANS_ROT180;
            default: return Sprite.TRANS_ROT90;
        }
    }
}
