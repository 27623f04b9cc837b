/*
 * A MIDlet whose compiled class the suite build tests put into jars and then inspect. startApp
 * opens a record store, loads an image and a resource stream, prints them and shows a GameCanvas,
 * while commandAction ends the MIDlet. These are the calls the build is checked to route through
 * its manager.
 */
package game;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** A MIDlet for the suite build tests to merge. */
public class GameMidlet extends MIDlet implements CommandListener {

    /**
     * A static int field, so the cleaning routine that the build adds to this class names it;
     * SuiteTest expects game.b.scoreI there.
     */
    static int score;

    protected void startApp() {
        try {
            String[] names = {"scores"};
            // clone() is called on an array, not on a class
            RecordStore store = RecordStore.openRecordStore(((String[]) names.clone())[0], true);
            Image icon = Image.createImage("/icon.png");
            InputStream level = getClass().getResourceAsStream("/level.txt");
            // Printing the three values makes startApp read System.out, which the tests expect to
            // be replaced by a field of the manager.
            System.out.println(store + " " + icon + " " + level);
        } catch (Exception e) {
        }
        Display.getDisplay(this).setCurrent(new GameCanvas());
    }

    public void commandAction(Command c, Displayable d) {
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
