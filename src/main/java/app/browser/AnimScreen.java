package app.browser;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimScreen extends Canvas {
    public AnimScreen(Displayable back, String path, String name, boolean psd) {
    }

    protected void paint(Graphics g) {
    }
}
