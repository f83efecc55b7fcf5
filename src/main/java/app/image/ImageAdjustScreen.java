package app.image;

import Main.AppState;
import Main.KeyCodes;
import Main.PPM;
import Main.ScreenLayout;
import imaging.EditorCanvas;
import imaging.ImageOps;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Brightness and contrast of the canvas, each -100 to 100, previewed as they change: up and down
 * choose the value, left and right change it by 5. FIRE or the left soft key applies them to the
 * canvas, the right soft key leaves it as it was; both return to the editor.
 */
public final class ImageAdjustScreen extends Canvas {
    private int[] source = ImageOps.pixels(EditorCanvas.canvasImage);
    private int[] values = new int[2];
    private int row;
    private Image preview = Image.createRGBImage(source, EditorCanvas.canvasWidth, EditorCanvas.canvasHeight, true);

    /**
     * row is the value chosen first: 0 brightness, 1 contrast.
     */
    public ImageAdjustScreen(int row) {
        setFullScreenMode(true);
        this.row = row;
    }

    /**
     * Each channel c becomes (c - 128) * (100 + contrast) / 100 + 128 + brightness * 255 / 100.
     */
    static int[] adjust(int[] pixels, int brightness, int contrast) {
        int[] result = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            result[i] = pixels[i] & 0xFF000000;
            for (int shift = 0; shift < 24; shift += 8) {
                int c = pixels[i] >> shift & 255;
                result[i] |= ImageOps.clamp((c - 128) * (100 + contrast) / 100 + 128 + brightness * 255 / 100) << shift;
            }
        }
        return result;
    }

    protected void paint(Graphics g) {
        g.setColor(AppState.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(preview, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        BarRenderer.drawHint(g, (row == 0 ? ">" : "") + ScreenLayout.texts[78] + " " + values[0],
                (row == 1 ? " >" : " ") + ScreenLayout.texts[116] + " " + values[1], "");
        BarRenderer.drawHeader(g, ScreenLayout.texts[91]);
        BarRenderer.drawFooter(g, ScreenLayout.texts[5], ScreenLayout.texts[4]);
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (keyCode == KeyCodes.leftSoftKey || action == FIRE) {
            EditorCanvas.saveUndo();
            EditorCanvas.canvasGraphics.drawImage(preview, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (keyCode == KeyCodes.leftSoftKey || keyCode == KeyCodes.rightSoftKey || action == FIRE) {
            PPM.display.setCurrent(PPM.instance.editorCanvas);
        } else if (action == UP || action == DOWN) {
            row = 1 - row;
        } else if (action == LEFT || action == RIGHT) {
            values[row] = Math.max(-100, Math.min(100, values[row] + (action == LEFT ? -5 : 5)));
            preview = Image.createRGBImage(adjust(source, values[0], values[1]), EditorCanvas.canvasWidth, EditorCanvas.canvasHeight, true);
        }
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }
}
