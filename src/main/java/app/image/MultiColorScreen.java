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
 * Picks the colours of colour mode 3: left and right choose a swatch, up and down step its colour
 * through the 27 colours whose channels are 0, 127 or 255. FIRE or the left soft key keeps them
 * and sets colour mode 3, the right soft key drops them; both return to the tool grid.
 */
public final class MultiColorScreen extends Canvas {
    private Displayable back = PPM.display.getCurrent();
    private int[] colors = new int[EditorCanvas.multiColors.length];
    private int selected;

    public MultiColorScreen() {
        setFullScreenMode(true);
        System.arraycopy(EditorCanvas.multiColors, 0, colors, 0, colors.length);
    }

    protected void paint(Graphics g) {
        int size = getWidth() / (colors.length + 1);
        g.setColor(AppState.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        for (int i = 0; i < colors.length; i++) {
            int x = size / 2 + i * size;
            g.setColor(colors[i]);
            g.fillRect(x + 2, getHeight() / 2 - size / 2 + 2, size - 4, size - 4);
            g.setColor(i == selected ? AppState.selectionBorderColor : AppState.frameColor);
            g.drawRect(x, getHeight() / 2 - size / 2, size - 1, size - 1);
        }
        BarRenderer.drawHeader(g, ScreenLayout.texts[24] + " 3");
        BarRenderer.drawFooter(g, ScreenLayout.texts[5], ScreenLayout.texts[4]);
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (keyCode == KeyCodes.leftSoftKey || keyCode == KeyCodes.rightSoftKey || action == FIRE) {
            if (keyCode != KeyCodes.rightSoftKey) {
                EditorCanvas.multiColors = colors;
                EditorCanvas.colorMode = 3;
            }
            PPM.display.setCurrent(back);
        } else if (action == LEFT || action == RIGHT) {
            selected = (selected + (action == LEFT ? colors.length - 1 : 1)) % colors.length;
        } else if (action == UP || action == DOWN) {
            int c = colors[selected];
            int index = (level(c >> 16) * 9 + level(c >> 8) * 3 + level(c) + (action == UP ? 1 : 26)) % 27;
            colors[selected] = index / 9 * 255 / 2 << 16 | index / 3 % 3 * 255 / 2 << 8 | index % 3 * 255 / 2;
        }
        repaint();
    }

    /**
     * The nearest of the levels 0, 127 and 255 to a channel, as 0, 1 or 2.
     */
    private static int level(int channel) {
        return ((channel & 255) * 2 + 127) / 255;
    }
}
