/*
 * Paints a read-only list under the header: the version, the screen size, the editor canvas size
 * (or "-" when there is no canvas), and free over total heap in kilobytes. Either soft key or FIRE
 * leaves this screen. It opens a new start menu when from is 2 and returns to the editor for any
 * other value.
 */
package app.browser;

import Main.AppState;
import Main.KeyCodes;
import Main.PPM;
import Main.ScreenLayout;
import app.image.BarRenderer;
import imaging.EditorCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * About page: version, screen and image size and memory. Back goes to the start menu (2) or to
 * the editor (1).
 */
public final class InfoScreen extends Canvas {
    private int from;

    public InfoScreen(int from) {
        this.from = from;
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
        g.setColor(AppState.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        String image = EditorCanvas.canvasImage == null ? "-" : EditorCanvas.canvasWidth + "x" + EditorCanvas.canvasHeight;
        Runtime runtime = Runtime.getRuntime();
        String[] lines = {"Version " + KeyCodes.version, "Screen " + getWidth() + "x" + getHeight(), "Image " + image,
                "Memory " + runtime.freeMemory() / 1024 + "/" + runtime.totalMemory() / 1024 + " KB"};
        g.setFont(font);
        g.setColor(AppState.textColor);
        for (int i = 0; i < lines.length; i++) {
            // Lines start 4 pixels below the header bar and are one small-font line apart.
            g.drawString(lines[i], 4, BarRenderer.getBarHeight() + 4 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        BarRenderer.drawHeader(g, ScreenLayout.texts[2]);
        BarRenderer.drawFooter(g, "", ScreenLayout.texts[4]);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == KeyCodes.rightSoftKey || keyCode == KeyCodes.leftSoftKey || getGameAction(keyCode) == FIRE) {
            if (from == 2) {
                PPM.display.setCurrent(new MenuCanvas((byte) 0));
            } else {
                PPM.display.setCurrent(PPM.instance.editorCanvas);
            }
        }
    }
}
