/*
 * Builds a choice list from the resource /quitwap.bin and makes the list current as soon as it is
 * constructed. Picking an entry whose URL begins with EXIT, in any letter case, ends the MIDlet.
 * Any other URL goes to platformRequest, and the MIDlet ends afterwards.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class QuitList extends List implements CommandListener {
    private MIDlet midlet;
    private Command confirm;
    private String title;
    private String command;
    private int optionNum;
    private String [] strOption;
    private String [] strUrl;

    public QuitList(MIDlet mid) {
        super("", List.IMPLICIT);
        midlet = mid;
        initForm();
        setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(this);        
    }
    
    private void initForm() {
        try {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/quitwap.bin"));
            title = getStr(dis);
            command = getStr(dis);
            // The count is a signed byte, so a value above 127 is negative; the array allocation
            // then throws and the catch below ends the MIDlet.
            optionNum = dis.readByte();
            strOption = new String[optionNum];
            strUrl = new String[optionNum];
            for(int i=0;i<optionNum;i++) {
                strOption[i] = getStr(dis);
                strUrl[i] = getStr(dis);            
                append(strOption[i], null);
            }
            dis.close();
        } catch (Exception e) {
            midlet.notifyDestroyed();
            return;
        } 

        setTitle(title);
        confirm = new Command(command, Command.OK, 0);
        addCommand(confirm);
    }
    
    private String getStr(DataInputStream in) throws IOException {
        // Each string is a signed 16-bit length followed by that many bit-inverted bytes;
        // inverting them again gives the UTF-8 bytes.
        int length = in.readShort();
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte)~in.readByte();
        }
        return new String(data, "UTF-8");
    }
    
    public void commandAction(Command cmd, Displayable displayable) {
        // Only the OK command is handled; the implicit list's own select command is ignored.
        if (cmd == confirm) {
            int index = getSelectedIndex();
            if(strUrl[index].regionMatches(true, 0, "EXIT", 0, 4))
            {
                midlet.notifyDestroyed();
            } else {
                try {
                    midlet.platformRequest(strUrl[index]); //连接某一个增值站点
                    midlet.notifyDestroyed();
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
