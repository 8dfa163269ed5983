// A small stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project: no registry
// serves that API. It holds only what unnamed.ImageDrawer uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    /** Returns a DirectGraphics that draws through the given Graphics. */
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
