package app.extra;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTransformScreen extends Canvas {
    public ImageTransformScreen(Displayable back) {
    }

    protected void paint(Graphics g) {
    }
}
