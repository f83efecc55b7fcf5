package app.browser;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageScreen extends Canvas {
    public ImageScreen(Image image, Displayable back) {
    }

    protected void paint(Graphics g) {
    }
}
