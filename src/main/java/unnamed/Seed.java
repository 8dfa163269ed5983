package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class Seed extends AppTHQswcw {

    AddCanvas add = new AddCanvas(this);
    Displayable preDisplay ;
    
    /**
     * Shows AddCanvas first and remembers the previous screen, unless that is AddCanvas itself. The
     * game itself starts later, in entryGame.
     */
    public void newStartApp() {
        System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
        if (Display.getDisplay(this).getCurrent() != add) {
            preDisplay = Display.getDisplay(this).getCurrent();
        }
        Display.getDisplay(this).setCurrent(add);
    }
    
    public void entryGame() {
        // Music from the AddCanvas screen is stopped before the base start runs.
        add.stopMusic();
        super.newStartApp();
        if(preDisplay!=null) {
            Display.getDisplay(this).setCurrent(preDisplay);
        }
    }
    
}
