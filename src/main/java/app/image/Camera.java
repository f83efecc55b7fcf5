package app.image;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Camera extends Canvas {
    public Camera(String source, int mode) {
    }

    protected void paint(Graphics g) {
    }
}
