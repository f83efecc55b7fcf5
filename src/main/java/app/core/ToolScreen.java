package app.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ToolScreen extends Canvas {
    public ToolScreen() {
    }

    protected void paint(Graphics g) {
    }
}
