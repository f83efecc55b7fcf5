package app.image;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageAdjustScreen extends Canvas {
    public ImageAdjustScreen(int mode) {
    }

    protected void paint(Graphics g) {
    }
}
