package app.image;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BrushSizeScreen extends Canvas {
    public BrushSizeScreen() {
    }

    protected void paint(Graphics g) {
    }
}
