package app.browser;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MediaScreen extends Canvas {
    public MediaScreen(Displayable back, String path) {
    }

    protected void paint(Graphics g) {
    }
}
