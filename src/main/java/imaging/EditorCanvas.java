package imaging;

import Main.AppState;
import Main.KeyCodes;
import Main.PPM;
import Main.ScreenLayout;
import app.browser.MenuCanvas;
import app.image.BarRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The editor: shows the canvas with its layers, the selection frame and a cursor moved by the
 * arrows. FIRE places a pending paste or text at the cursor, * undoes, # steps the current layer
 * and the left soft key opens the editor menu.
 */
public final class EditorCanvas extends Canvas {
    public static Image canvasImage;
    public static Graphics canvasGraphics;
    public static int canvasWidth;
    public static int canvasHeight;
    public static Image[] layers;
    public static int currentLayer = 0;
    public static boolean layersEnabled = false;
    public static boolean selectionActive = false;
    public static int selectionWidth;
    public static int selectionHeight;
    public static boolean menuVisible = false;
    // The text that FIRE places with AppState.loadedFont
    public static String text;

    // Tool settings, chosen in the tool and shape grids
    public static byte toolIndex = 0;
    public static byte shapeIndex = 0;
    public static int brushSize = 1;
    public static int penSize = 2;
    public static byte colorMode = 0;
    // The colours of colour mode 3, picked in MultiColorScreen
    public static int[] multiColors = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};
    public static byte fillMode = 0;
    public static byte shapeSize = 10;
    public static int stepSize = 10;
    public static int startAngle = 0;
    public static int endAngle = 360;
    public static int stampSize = 10;
    public static int sprayLevel = 12;
    public static boolean shapeFilled = true;
    public static int shapeAmount = 50;
    public static int patternCount = 1;
    public static boolean patternEnabled = false;
    public static int filterBrushIndex = 0;

    public String[] toolNames = {"Pencil", "Pipette", "Line", "Brush", "Rectangle", "Ellipse", "Arc", "Sector",
            "Curve", "Polyline", "Polygon", "Filter brush", "Select", "Gradient", "Colour", "Smudge", "Clone",
            "Move", "Pen", "Blur", "Lighten", "Spray", "Pattern", "Fill"};
    public boolean isMoving;
    public boolean isDrawing;
    private int cursorX;
    private int cursorY;
    private int step = 1;

    public EditorCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Copies the canvas's pixels into the undo ring. Image.createImage(canvasImage) would not do:
     * MicroEmulator reads the mutable canvas only when that image is first drawn.
     */
    public static void saveUndo() {
        if (canvasImage == null || ImageCache.cache.length == 0) {
            return;
        }
        ImageCache.cache[ImageCache.cacheIndex] = Image.createRGBImage(ImageOps.pixels(canvasImage), canvasImage.getWidth(), canvasImage.getHeight(), false);
        ImageCache.cacheIndex = (ImageCache.cacheIndex + 1) % ImageCache.cache.length;
    }

    /**
     * The current layer. Fresh layers each hold their third of the canvas's rows, transparent
     * elsewhere, so together they show the canvas and a filter on one shows in its band.
     */
    public static Image layer() {
        if (layers == null) {
            layers = new Image[3];
            for (int i = 0; i < 3; i++) {
                int[] band = new int[canvasWidth * canvasHeight];
                int top = i * canvasHeight / 3;
                canvasImage.getRGB(band, top * canvasWidth, canvasWidth, 0, top, canvasWidth, (i + 1) * canvasHeight / 3 - top);
                layers[i] = Image.createRGBImage(band, canvasWidth, canvasHeight, true);
            }
        }
        return layers[currentLayer];
    }

    private static void undo() {
        if (ImageCache.cache.length == 0) {
            return;
        }
        int previous = (ImageCache.cacheIndex + ImageCache.cache.length - 1) % ImageCache.cache.length;
        if (ImageCache.cache[previous] != null) {
            ImageCache.set(ImageCache.cache[previous]);
            ImageCache.cache[previous] = null;
            ImageCache.cacheIndex = previous;
        }
    }

    /**
     * Clears the selection to white, or the whole canvas when nothing is selected.
     */
    public void eraseSelection() {
        fillArea(0xFFFFFF);
    }

    public void fillSelection() {
        fillArea(AppState.tintColor);
    }

    private void fillArea(int color) {
        saveUndo();
        canvasGraphics.setColor(color);
        if (selectionActive) {
            canvasGraphics.fillRect(AppState.selectionX, AppState.selectionY, selectionWidth, selectionHeight);
        } else {
            canvasGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
        }
    }

    protected void showNotify() {
        setFullScreenMode(ImageCache.layoutMode == 1);
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        int bar = AppState.showHeaders ? BarRenderer.getBarHeight() : 0;
        g.setColor(AppState.backgroundColor);
        g.fillRect(0, 0, width, height);
        int x = offset(width, canvasWidth, cursorX);
        int y = bar + offset(height - 2 * bar, canvasHeight, cursorY);
        if (canvasImage != null) {
            g.drawImage(canvasImage, x, y, Graphics.TOP | Graphics.LEFT);
            if (layersEnabled) {
                layer();
            }
            if (layersEnabled && layers != null) {
                for (int i = 0; i < layers.length; i++) {
                    if (layers[i] != null) {
                        g.drawImage(layers[i], x, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            if (ImageCache.pasting && ImageCache.images[ImageCache.currentIndex] != null) {
                g.drawImage(ImageCache.images[ImageCache.currentIndex], x + cursorX, y + cursorY, Graphics.TOP | Graphics.LEFT);
            }
            if (selectionActive) {
                g.setColor(AppState.selectionBorderColor);
                g.drawRect(x + AppState.selectionX, y + AppState.selectionY, selectionWidth - 1, selectionHeight - 1);
            }
        }
        g.setColor(AppState.accentColor);
        g.drawLine(x + cursorX - 4, y + cursorY, x + cursorX - 1, y + cursorY);
        g.drawLine(x + cursorX + 1, y + cursorY, x + cursorX + 4, y + cursorY);
        g.drawLine(x + cursorX, y + cursorY - 4, x + cursorX, y + cursorY - 1);
        g.drawLine(x + cursorX, y + cursorY + 1, x + cursorX, y + cursorY + 4);
        if (AppState.showHeaders) {
            String layer = layersEnabled ? " L" + (currentLayer + 1) : "";
            BarRenderer.drawHeader(g, PPM.instance.imageName + " " + cursorX + "," + cursorY + layer + " " + toolNames[toolIndex]);
            BarRenderer.drawFooter(g, ScreenLayout.texts[29], "");
        }
    }

    /**
     * Centres an image smaller than the view, else keeps the cursor in the middle without showing
     * space beyond the image.
     */
    private static int offset(int view, int size, int cursor) {
        if (size <= view) {
            return (view - size) / 2;
        }
        return Math.max(view - size, Math.min(0, view / 2 - cursor));
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (keyCode == KeyCodes.leftSoftKey) {
            Image image = canvasImage;
            if (selectionActive) {
                image = Image.createImage(canvasImage, AppState.selectionX, AppState.selectionY, selectionWidth, selectionHeight, 0);
            }
            PPM.display.setCurrent(new MenuCanvas((byte) 1, this, image));
            return;
        }
        if (action == UP) {
            cursorY = Math.max(0, cursorY - step);
        } else if (action == DOWN) {
            cursorY = Math.min(canvasHeight - 1, cursorY + step);
        } else if (action == LEFT) {
            cursorX = Math.max(0, cursorX - step);
        } else if (action == RIGHT) {
            cursorX = Math.min(canvasWidth - 1, cursorX + step);
        } else if (action == FIRE) {
            place();
        } else if (keyCode == KEY_STAR) {
            undo();
        } else if (keyCode == KEY_POUND && layersEnabled) {
            currentLayer = (currentLayer + 1) % 3;
        }
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        step = 5;
        keyPressed(keyCode);
        step = 1;
    }

    /**
     * Places the pending paste (mode 1 opaque, mode 2 leaving transparent pixels out), else the
     * pending text, at the cursor.
     */
    private void place() {
        if (ImageCache.pasting && ImageCache.images[ImageCache.currentIndex] != null) {
            Image clip = ImageCache.images[ImageCache.currentIndex];
            int w = clip.getWidth();
            int h = clip.getHeight();
            int[] pixels = new int[w * h];
            clip.getRGB(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; ImageCache.pasteMode == 1 && i < pixels.length; i++) {
                pixels[i] |= 0xFF000000;
            }
            saveUndo();
            canvasGraphics.drawImage(Image.createRGBImage(pixels, w, h, true), cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
            ImageCache.pasting = false;
        } else if (text != null && AppState.loadedFont != null && !AppState.fontPreviewActive) {
            saveUndo();
            AppState.loadedFont.drawText(canvasGraphics, cursorX, cursorY, text);
            text = null;
        }
    }
}
