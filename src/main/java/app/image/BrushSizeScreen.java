package app.image;

import Main.AppState;
import Main.KeyCodes;
import Main.PPM;
import Main.ScreenLayout;
import imaging.EditorCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Picks the brush size (1 to 50) with the arrows, showing the brush; FIRE or the left soft key
 * keeps it, the right soft key drops it. Both return to the screen that opened this one, the
 * tool grid.
 */
public final class BrushSizeScreen extends Canvas {
    private Displayable back = PPM.display.getCurrent();
    private int size = EditorCanvas.brushSize;

    public BrushSizeScreen() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        g.setColor(AppState.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(AppState.textColor);
        g.fillArc(getWidth() / 2 - size / 2, getHeight() / 2 - size / 2, size, size, 0, 360);
        BarRenderer.drawHint(g, "<,>", String.valueOf(size), "");
        BarRenderer.drawHeader(g, ScreenLayout.texts[13] + " " + ScreenLayout.texts[32]);
        BarRenderer.drawFooter(g, ScreenLayout.texts[5], ScreenLayout.texts[4]);
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (keyCode == KeyCodes.leftSoftKey || keyCode == KeyCodes.rightSoftKey || action == FIRE) {
            if (keyCode != KeyCodes.rightSoftKey) {
                EditorCanvas.brushSize = size;
            }
            PPM.display.setCurrent(back);
        } else if (action == RIGHT || action == UP) {
            size = Math.min(50, size + 1);
        } else if (action == LEFT || action == DOWN) {
            size = Math.max(1, size - 1);
        }
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }
}
