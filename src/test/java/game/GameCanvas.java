package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** A Canvas for the suite build tests to merge. */
public class GameCanvas extends Canvas {

    protected void paint(Graphics g) {
    }

    protected void keyPressed(int keyCode) {
        keyReleased(keyCode);
    }
}
