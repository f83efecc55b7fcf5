package app.zoom;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SaveImageScreen extends Canvas {
    public SaveImageScreen(Displayable back) {
    }

    protected void paint(Graphics g) {
    }
}
