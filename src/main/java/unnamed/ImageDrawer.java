/*
 * Draws a w-by-h region of an image, starting at (srcX, srcY), under one of the Sprite transforms.
 * It uses Nokia DirectGraphics, which can only flip or rotate a whole image. So the method clips
 * to the destination rectangle and draws the whole transformed image shifted, so that the wanted
 * region falls inside the clip. Afterwards the caller's clip and translation are put back.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageDrawer {


    /**
     * anchor uses Graphics anchor bits and applies to the on-screen size after the transform; 0 is
     * treated like TOP|LEFT.
     */
    public static void drawTransformed(Graphics graphics, Image image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
        // The translation is folded into x and y and then removed, so the clip values and the draw
        // position are all in untranslated coordinates.
        int translateX = graphics.getTranslateX();
        int translateY = graphics.getTranslateY();
        x += translateX;
        y += translateY;
        graphics.translate(-translateX, -translateY);
        boolean swap = false;
        // Quarter-turn transforms swap width and height on screen.
        if (transform == Sprite.TRANS_ROT90 || transform == Sprite.TRANS_ROT270 || transform == Sprite.TRANS_MIRROR_ROT90 || transform == Sprite.TRANS_MIRROR_ROT270) {
            swap = true;
        }
        // Without LEFT, x moves back by the whole on-screen width for RIGHT, otherwise by half of
        // it; y is handled the same way with TOP and BOTTOM. Example: ROT90 with w=20, h=10 and
        // HCENTER|VCENTER appears 10 wide and 20 high, so x -= 5 and y -= 10.
        if (anchor != Graphics.TOP + Graphics.LEFT && anchor != 0) {
            if ((anchor & Graphics.LEFT) == 0) {
                if ((anchor & Graphics.RIGHT) != 0) {
                    x -= (swap ? h : w);
                } else {
                    x -= (swap ? h : w) >> 1;
                }
            }
            if ((anchor & Graphics.TOP) == 0) {
                if ((anchor & Graphics.BOTTOM) != 0) {
                    y -= (swap ? w : h);
                } else {
                    y -= (swap ? w : h) >> 1;
                }
            }
        }
        // The caller's clip is saved because setClipRect replaces it.
        int oldX = graphics.getClipX();
        int oldY = graphics.getClipY();
        int oldWidth = graphics.getClipWidth();
        int oldHeight = graphics.getClipHeight();
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (transform != Sprite.TRANS_NONE) {
            if (transform == Sprite.TRANS_ROT90) {
                // Quarter turns clip to the swapped size, h by w.
                setClipRect(graphics, oldX, oldY, oldWidth, oldHeight, x, y, h, w);
                directGraphics.drawImage(image, x - (image.getHeight() - srcY - h), y - srcX, 0, DirectGraphics.ROTATE_270);
            } else if (transform == Sprite.TRANS_ROT180) {
                setClipRect(graphics, oldX, oldY, oldWidth, oldHeight, x, y, w, h);
                // Example: for a 100x50 image and region (10, 5, 20, 10), the region's columns
                // 10..29 land at 70..89 after the half turn, and its rows 5..14 land at 35..44.
                // The image is therefore drawn at (x-70, y-35), which puts the region at (x, y).
                directGraphics.drawImage(image, x - (image.getWidth() - srcX - w), y - (image.getHeight() - srcY - h), 0, DirectGraphics.ROTATE_180);
            } else if (transform == Sprite.TRANS_ROT270) {
                setClipRect(graphics, oldX, oldY, oldWidth, oldHeight, x, y, h, w);
                directGraphics.drawImage(image, x - srcY, y - (image.getWidth() - srcX - w), 0, DirectGraphics.ROTATE_90);
            } else if (transform == Sprite.TRANS_MIRROR) {
                setClipRect(graphics, oldX, oldY, oldWidth, oldHeight, x, y, w, h);
                directGraphics.drawImage(image, x - (image.getWidth() - srcX - w), y - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
            } else if (transform == Sprite.TRANS_MIRROR_ROT90) {
                setClipRect(graphics, oldX, oldY, oldWidth, oldHeight, x, y, h, w);
                directGraphics.drawImage(image, x - (image.getHeight() - srcY - h), y - (image.getWidth() - srcX - w), 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90);
            } else if (transform == Sprite.TRANS_MIRROR_ROT180) {
                setClipRect(graphics, oldX, oldY, oldWidth, oldHeight, x, y, w, h);
                directGraphics.drawImage(image, x - srcX, y - (image.getHeight() - srcY - h), 0, DirectGraphics.FLIP_VERTICAL);
            } else if (transform == Sprite.TRANS_MIRROR_ROT270) {
                setClipRect(graphics, oldX, oldY, oldWidth, oldHeight, x, y, h, w);
                directGraphics.drawImage(image, x - srcY, y - srcX, 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270);
            } else {
                setClipRect(graphics, oldX, oldY, oldWidth, oldHeight, x, y, w, h);
                directGraphics.drawImage(image, x - srcX, y - srcY, 0, 0);
            }
        } else {
            setClipRect(graphics, oldX, oldY, oldWidth, oldHeight, x, y, w, h);
            directGraphics.drawImage(image, x - srcX, y - srcY, 0, 0);
        }
        graphics.setClip(oldX, oldY, oldWidth, oldHeight);
        graphics.translate(translateX, translateY);
    }

    /**
     * Sets the clip to the intersection of the old clip (clipX, clipY, clipW, clipH) and the
     * target rectangle (x, y, w, h).
     */
    private static void setClipRect(Graphics graphics, int clipX, int clipY, int clipW, int clipH, int x, int y, int w, int h) {
        int left = clipX > x ? clipX : x;
        int top = clipY > y ? clipY : y;
        int clipRight = clipX + clipW;
        int rightEdge = x + w;
        int clipBottom = clipY + clipH;
        int bottomEdge = y + h;
        int right = clipRight < rightEdge ? clipRight : rightEdge;
        int bottom = clipBottom < bottomEdge ? clipBottom : bottomEdge;
        int width = right - left;
        int height = bottom - top;
        // Disjoint rectangles give a negative span, which is clamped to zero so nothing is drawn.
        // Example: a clip spanning 0..100 with a target at x=120, w=30 gives left 120 and right
        // 100, so width -20 becomes 0.
        if (width < 0) {
            width = 0;
        }
        if (height < 0) {
            height = 0;
        }
        graphics.setClip(left, top, width, height);
    }
}
