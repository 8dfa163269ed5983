// A stand-in for the advert service's canvas, written for this project: the service itself is not
// available. It shows a plain screen and starts the game on any key.
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class AddCanvas extends Canvas {

    private final Seed seed;

    public AddCanvas(Seed seed) {
        this.seed = seed;
        setFullScreenMode(true);
    }

    /** There is no advert music, so there is nothing to stop. */
    public void stopMusic() {
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.drawString("Advert", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    protected void keyPressed(int keyCode) {
        seed.entryGame();
    }
}
