package imaging;

import Main.AppState;
import Main.KeyCodes;
import Main.PPM;
import Main.ScreenLayout;
import app.browser.FileUtil;
import app.browser.MenuCanvas;
import app.image.BarRenderer;
import app.image.FilterCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The editor: shows the canvas with its layers, the selection frame and a cursor moved by the
 * arrows. FIRE places a pending paste or text at the cursor, else draws with the tool chosen in
 * the tool grid; * undoes, # steps the current layer, 0 ends a polyline or polygon and the left
 * soft key opens the editor menu.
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
    // The first point of a two-point tool, or Clone's source point
    private int anchorX;
    private int anchorY;
    // The previous point of a freehand stroke
    private int lastX;
    private int lastY;
    // The points of a curve, polyline or polygon
    private int points;
    private int[] pointX = new int[8];
    private int[] pointY = new int[8];
    // Clone: the offset from the painted point to the copied one, set by its first painted point
    private int cloneDx;
    private int cloneDy;
    private boolean cloneOffsetSet;
    // Move: the lifted part's pixels, where it was lifted from and its size
    private int[] lifted;
    private int liftX;
    private int liftY;
    private int liftWidth;
    private int liftHeight;
    private Random random = new Random();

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
            if (isMoving && toolIndex == 17) {
                g.setColor(0xFFFFFF);
                g.fillRect(x + liftX, y + liftY, liftWidth, liftHeight);
                g.drawImage(Image.createRGBImage(lifted, liftWidth, liftHeight, false), x + AppState.selectionX, y + AppState.selectionY, Graphics.TOP | Graphics.LEFT);
            }
            if (isDrawing && !freehand()) {
                // The figure being drawn: a line from its last point, or the anchor-cursor frame
                g.setColor(AppState.accentColor);
                if (toolIndex == 2 || toolIndex >= 8 && toolIndex <= 10) {
                    int fromX = toolIndex == 2 ? anchorX : pointX[points - 1];
                    int fromY = toolIndex == 2 ? anchorY : pointY[points - 1];
                    g.drawLine(x + fromX, y + fromY, x + cursorX, y + cursorY);
                } else {
                    g.drawRect(x + Math.min(anchorX, cursorX), y + Math.min(anchorY, cursorY), Math.abs(cursorX - anchorX), Math.abs(cursorY - anchorY));
                }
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
        int oldX = cursorX;
        int oldY = cursorY;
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
        } else if (keyCode == KEY_NUM0 && isDrawing && (toolIndex == 9 || toolIndex == 10)) {
            endFigure();
        }
        if (isDrawing && freehand() && (cursorX != oldX || cursorY != oldY)) {
            strokeTo(cursorX, cursorY);
        }
        if (isMoving && toolIndex == 17) {
            // The lifted part follows the cursor and stays on the canvas
            AppState.selectionX = Math.max(0, Math.min(canvasWidth - selectionWidth, AppState.selectionX + cursorX - oldX));
            AppState.selectionY = Math.max(0, Math.min(canvasHeight - selectionHeight, AppState.selectionY + cursorY - oldY));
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
     * pending text, at the cursor; else uses the tool.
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
        } else {
            useTool();
        }
    }

    /** Freehand tools paint while the pen is down. */
    private boolean freehand() {
        int t = toolIndex;
        return t == 0 || t == 3 || t == 11 || t == 15 || t == 16 || t >= 18 && t <= 21;
    }

    /**
     * FIRE with the tool chosen in the tool grid. Each stroke or figure saves the canvas for undo
     * once, before it changes it.
     */
    private void useTool() {
        // The canvas may have shrunk (resize, undo) since the cursor last moved
        cursorX = Math.min(cursorX, canvasWidth - 1);
        cursorY = Math.min(cursorY, canvasHeight - 1);
        int t = toolIndex;
        int color = AppState.tintColor;
        canvasGraphics.setColor(color);
        if (t == 1) {
            int[] pixel = new int[1];
            canvasImage.getRGB(pixel, 0, 1, cursorX, cursorY, 1, 1);
            AppState.tintColor = pixel[0] & 0xFFFFFF;
        } else if (t == 16 && !isMoving) {
            // Clone's first FIRE after choosing it sets the source point; choosing it again
            // clears isMoving
            anchorX = cursorX;
            anchorY = cursorY;
            isMoving = true;
            cloneOffsetSet = false;
        } else if (freehand()) {
            isDrawing = !isDrawing;
            if (isDrawing) {
                if (t == 16 && !cloneOffsetSet) {
                    cloneDx = anchorX - cursorX;
                    cloneDy = anchorY - cursorY;
                    cloneOffsetSet = true;
                }
                saveUndo();
                lastX = cursorX;
                lastY = cursorY;
                strokeTo(cursorX, cursorY);
            }
        } else if (t >= 8 && t <= 10) {
            addPoint();
        } else if (t == 14) {
            colour();
        } else if (t == 17) {
            move();
        } else if (t == 22) {
            pattern();
        } else if (t == 23) {
            fill();
        } else if (!isDrawing) {
            anchorX = cursorX;
            anchorY = cursorY;
            isDrawing = true;
        } else {
            isDrawing = false;
            int x = Math.min(anchorX, cursorX);
            int y = Math.min(anchorY, cursorY);
            int w = Math.abs(cursorX - anchorX) + 1;
            int h = Math.abs(cursorY - anchorY) + 1;
            if (t == 12) {
                AppState.selectionX = x;
                AppState.selectionY = y;
                selectionWidth = w;
                selectionHeight = h;
                selectionActive = true;
                return;
            }
            // Arc and Sector go counterclockwise from startAngle to endAngle, through 0 when the start is above the end
            int sweep = endAngle < startAngle ? endAngle - startAngle + 360 : endAngle - startAngle;
            saveUndo();
            if (t == 2) {
                canvasGraphics.drawLine(anchorX, anchorY, cursorX, cursorY);
            } else if (t == 4 || t == 5) {
                // The inside in the colour at shapeAmount percent, then the outline
                int[] p = pixels();
                for (int j = 0; j < h; j++) {
                    for (int i = 0; i < w; i++) {
                        if (t == 4 || inShape(2, w, h, i, j)) {
                            int k = (y + j) * canvasWidth + x + i;
                            p[k] = mix(p[k], color, shapeAmount);
                        }
                    }
                }
                store(p);
                if (t == 4) {
                    canvasGraphics.drawRect(x, y, w - 1, h - 1);
                } else {
                    canvasGraphics.drawArc(x, y, w - 1, h - 1, 0, 360);
                }
            } else if (t == 6) {
                canvasGraphics.drawArc(x, y, w - 1, h - 1, startAngle, sweep);
            } else if (t == 7) {
                canvasGraphics.fillArc(x, y, w, h, startAngle, sweep);
            } else {
                // Gradient: from the colour at the anchor to white at the cursor, in stepSize steps
                int dx = cursorX - anchorX;
                int dy = cursorY - anchorY;
                int length = dx * dx + dy * dy;
                int[] p = pixels();
                for (int j = y; j < y + h; j++) {
                    for (int i = x; i < x + w; i++) {
                        int level = length == 0 ? 0 : Math.min(stepSize - 1, ((i - anchorX) * dx + (j - anchorY) * dy) * stepSize / length);
                        p[j * canvasWidth + i] = mix(color, 0xFFFFFF, level, stepSize - 1);
                    }
                }
                store(p);
            }
        }
    }

    /**
     * Paints from the previous point to x, y, a tip at every pixel of the way (at x, y alone when
     * the pen just went down).
     */
    private void strokeTo(int x, int y) {
        int t = toolIndex;
        int[] p = t == 3 || t == 15 || t == 16 || t == 19 || t == 20 ? pixels() : null;
        int fromX = lastX;
        int fromY = lastY;
        int n = Math.max(Math.abs(x - fromX), Math.abs(y - fromY));
        canvasGraphics.setColor(AppState.tintColor);
        for (int i = n == 0 ? 0 : 1; i <= n; i++) {
            int px = n == 0 ? x : fromX + (x - fromX) * i / n;
            int py = n == 0 ? y : fromY + (y - fromY) * i / n;
            if (p != null) {
                tip(p, px, py);
            } else if (t == 0) {
                canvasGraphics.fillRect(px - brushSize / 2, py - brushSize / 2, brushSize, brushSize);
            } else if (t == 18) {
                // A calligraphy pen: a stroke from lower left to upper right
                canvasGraphics.drawLine(px - penSize / 2, py + penSize / 2, px - penSize / 2 + penSize - 1, py + penSize / 2 - penSize + 1);
            } else if (t == 21) {
                for (int k = 0; k < 2 * sprayLevel; k++) {
                    int dx;
                    int dy;
                    do {
                        dx = random.nextInt(2 * sprayLevel + 1) - sprayLevel;
                        dy = random.nextInt(2 * sprayLevel + 1) - sprayLevel;
                    } while (dx * dx + dy * dy > sprayLevel * sprayLevel);
                    canvasGraphics.fillRect(px + dx, py + dy, 1, 1);
                }
            } else {
                filterStamp(px, py);
            }
            lastX = px;
            lastY = py;
        }
        if (p != null) {
            store(p);
        }
    }

    /**
     * Brush's disc, or Smudge, Clone, Blur or Lighten inside the shape grid's tip, at x, y. The
     * new pixels are all worked out from the old ones before any is written.
     */
    private void tip(int[] p, int x, int y) {
        int shape = toolIndex == 3 ? 2 : shapeIndex;
        int size = toolIndex == 3 ? brushSize : shape == 1 ? 1 : shapeSize;
        int left = x - size / 2;
        int top = y - size / 2;
        int[] result = new int[size * size];
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                int tx = left + i;
                int ty = top + j;
                if (inShape(shape, size, size, i, j) && inside(tx, ty)) {
                    result[j * size + i] = tipPixel(p, tx, ty, x, y);
                }
            }
        }
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                if (result[j * size + i] != 0) {
                    p[(top + j) * canvasWidth + left + i] = result[j * size + i];
                }
            }
        }
    }

    /** The new colour of the canvas pixel tx, ty under the tip at x, y; 0 leaves it. */
    private int tipPixel(int[] p, int tx, int ty, int x, int y) {
        int c = p[ty * canvasWidth + tx];
        if (toolIndex == 3) {
            return 0xFF000000 | AppState.tintColor;
        }
        if (toolIndex == 20) {
            return 0xFF000000 | ImageOps.clamp((c >> 16 & 255) + 16) << 16 | ImageOps.clamp((c >> 8 & 255) + 16) << 8 | ImageOps.clamp((c & 255) + 16);
        }
        if (toolIndex == 19) {
            int r = 0;
            int g = 0;
            int b = 0;
            int n = 0;
            for (int j = ty - 1; j <= ty + 1; j++) {
                for (int i = tx - 1; i <= tx + 1; i++) {
                    if (inside(i, j)) {
                        int q = p[j * canvasWidth + i];
                        r += q >> 16 & 255;
                        g += q >> 8 & 255;
                        b += q & 255;
                        n++;
                    }
                }
            }
            return 0xFF000000 | r / n << 16 | g / n << 8 | b / n;
        }
        // Clone copies from its fixed offset; Smudge mixes in the previous point's tip
        int sx = tx + (toolIndex == 16 ? cloneDx : lastX - x);
        int sy = ty + (toolIndex == 16 ? cloneDy : lastY - y);
        if (!inside(sx, sy)) {
            return 0;
        }
        return toolIndex == 16 ? p[sy * canvasWidth + sx] : mix(c, p[sy * canvasWidth + sx], 50);
    }

    /**
     * Whether cell i, j of a w x h box lies in the shape: 0 square, 1 pixel, 2 circle (ellipse),
     * 3 diamond.
     */
    private static boolean inShape(int shape, int w, int h, int i, int j) {
        long dx = 2 * i + 1 - w;
        long dy = 2 * j + 1 - h;
        if (shape == 2) {
            return dx * dx * h * h + dy * dy * w * w <= (long) w * w * h * h;
        }
        return shape != 3 || Math.abs(dx) * h + Math.abs(dy) * w <= (long) w * h;
    }

    private static boolean inside(int x, int y) {
        return x >= 0 && y >= 0 && x < canvasWidth && y < canvasHeight;
    }

    /** Filter brush: the filter screen's filter brushFilters[filterBrushIndex] on the stampSize square at x, y. */
    private static void filterStamp(int x, int y) {
        int left = Math.max(0, x - stampSize / 2);
        int top = Math.max(0, y - stampSize / 2);
        int w = Math.min(canvasWidth, x - stampSize / 2 + stampSize) - left;
        int h = Math.min(canvasHeight, y - stampSize / 2 + stampSize) - top;
        if (w > 0 && h > 0) {
            int[] area = new int[w * h];
            canvasImage.getRGB(area, 0, w, left, top, w, h);
            canvasGraphics.setClip(left, top, w, h);
            canvasGraphics.drawImage(FilterCanvas.brush(Image.createRGBImage(area, w, h, false)), left, top, Graphics.TOP | Graphics.LEFT);
            canvasGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        }
    }

    /**
     * Curve, Polyline and Polygon: FIRE adds a point. The curve ends with its third point, the
     * bend; the others draw a segment from the last point and end with key 0.
     */
    private void addPoint() {
        if (!isDrawing) {
            points = 0;
            isDrawing = true;
        }
        if (points == pointX.length) {
            pointX = grow(pointX);
            pointY = grow(pointY);
        }
        if (toolIndex == 8 && points == 2) {
            saveUndo();
            int n = 32;
            int fromX = pointX[0];
            int fromY = pointY[0];
            for (int i = 1; i <= n; i++) {
                int a = (n - i) * (n - i);
                int b = 2 * (n - i) * i;
                int c = i * i;
                int x = (a * pointX[0] + b * cursorX + c * pointX[1] + n * n / 2) / (n * n);
                int y = (a * pointY[0] + b * cursorY + c * pointY[1] + n * n / 2) / (n * n);
                canvasGraphics.drawLine(fromX, fromY, x, y);
                fromX = x;
                fromY = y;
            }
            isDrawing = false;
            return;
        }
        if (toolIndex != 8 && points > 0) {
            if (points == 1) {
                saveUndo();
            }
            canvasGraphics.drawLine(pointX[points - 1], pointY[points - 1], cursorX, cursorY);
        }
        pointX[points] = cursorX;
        pointY[points] = cursorY;
        points++;
    }

    private static int[] grow(int[] values) {
        int[] longer = new int[values.length * 2];
        System.arraycopy(values, 0, longer, 0, values.length);
        return longer;
    }

    /** Key 0: ends the polyline, or closes the polygon and fills it when shapeFilled. */
    private void endFigure() {
        isDrawing = false;
        if (toolIndex == 10 && points > 2) {
            canvasGraphics.setColor(AppState.tintColor);
            canvasGraphics.drawLine(pointX[points - 1], pointY[points - 1], pointX[0], pointY[0]);
            if (shapeFilled) {
                // Even-odd rule at each pixel's centre
                int[] p = pixels();
                for (int y = 0; y < canvasHeight; y++) {
                    for (int x = 0; x < canvasWidth; x++) {
                        boolean in = false;
                        for (int i = 0, j = points - 1; i < points; j = i++) {
                            if ((pointY[i] > y) != (pointY[j] > y)
                                    && x < pointX[i] + (double) (pointX[j] - pointX[i]) * (y - pointY[i]) / (pointY[j] - pointY[i])) {
                                in = !in;
                            }
                        }
                        if (in) {
                            p[y * canvasWidth + x] = 0xFF000000 | AppState.tintColor;
                        }
                    }
                }
                store(p);
            }
        }
    }

    /**
     * Colour: fills the selection, or the canvas, by colorMode: 0 horizontal, 1 vertical, 2
     * diagonal gradient to white; 3 to 8 the four multiColors, colorMode - 2 times across.
     */
    private void colour() {
        int x0 = selectionActive ? AppState.selectionX : 0;
        int y0 = selectionActive ? AppState.selectionY : 0;
        int w = selectionActive ? selectionWidth : canvasWidth;
        int h = selectionActive ? selectionHeight : canvasHeight;
        int repeats = colorMode - 2;
        int length = Math.max(1, colorMode == 1 ? h - 1 : colorMode == 2 ? w + h - 2 : w - 1);
        saveUndo();
        int[] p = pixels();
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int along = colorMode == 1 ? j : colorMode == 2 ? i + j : i;
                int c;
                if (colorMode < 3) {
                    c = mix(AppState.tintColor, 0xFFFFFF, along * 100 / length);
                } else {
                    // In hundredths of the three steps between the four colours
                    int position = Math.min(along * 300 * repeats / length, 300 * repeats - 1) % 300;
                    c = mix(multiColors[position / 100], multiColors[position / 100 + 1], position % 100);
                }
                p[(y0 + j) * canvasWidth + x0 + i] = c;
            }
        }
        store(p);
    }

    /** Move: FIRE lifts the selection; the next FIRE puts it down where the arrows took it. */
    private void move() {
        if (isMoving) {
            saveUndo();
            canvasGraphics.setColor(0xFFFFFF);
            canvasGraphics.fillRect(liftX, liftY, liftWidth, liftHeight);
            canvasGraphics.drawImage(Image.createRGBImage(lifted, liftWidth, liftHeight, false), AppState.selectionX, AppState.selectionY, Graphics.TOP | Graphics.LEFT);
            isMoving = false;
        } else if (selectionActive) {
            lifted = new int[selectionWidth * selectionHeight];
            canvasImage.getRGB(lifted, 0, selectionWidth, AppState.selectionX, AppState.selectionY, selectionWidth, selectionHeight);
            liftX = AppState.selectionX;
            liftY = AppState.selectionY;
            liftWidth = selectionWidth;
            liftHeight = selectionHeight;
            isMoving = true;
        }
    }

    /**
     * Pattern: the brush opened last, each set cell a square of patternCount px, at the cursor;
     * with patternEnabled tiled over the selection, or the canvas.
     */
    private void pattern() {
        byte[][] brush = FileUtil.brush;
        if (brush == null) {
            return;
        }
        saveUndo();
        int n = patternCount;
        if (!patternEnabled) {
            stamp(brush, cursorX, cursorY, n);
            return;
        }
        int x0 = selectionActive ? AppState.selectionX : 0;
        int y0 = selectionActive ? AppState.selectionY : 0;
        int w = selectionActive ? selectionWidth : canvasWidth;
        int h = selectionActive ? selectionHeight : canvasHeight;
        int stepX = Math.max(1, brush.length * n);
        int stepY = Math.max(1, brush.length == 0 ? 0 : brush[0].length * n);
        canvasGraphics.setClip(x0, y0, w, h);
        for (int y = y0; y < y0 + h; y += stepY) {
            for (int x = x0; x < x0 + w; x += stepX) {
                stamp(brush, x, y, n);
            }
        }
        canvasGraphics.setClip(0, 0, canvasWidth, canvasHeight);
    }

    private static void stamp(byte[][] brush, int x, int y, int n) {
        for (int i = 0; i < brush.length; i++) {
            for (int j = 0; j < brush[i].length; j++) {
                if (brush[i][j] == 1) {
                    canvasGraphics.fillRect(x + i * n, y + j * n, n, n);
                }
            }
        }
    }

    /**
     * Fill: the 4-connected area of the colour under the cursor (fillMode 1: every pixel of that
     * colour) in the colour (0, 1), a radial gradient from the cursor (2), or a horizontal (3) or
     * vertical (4) gradient across the area, each to white.
     */
    private void fill() {
        int[] p = pixels();
        int w = canvasWidth;
        int start = cursorY * w + cursorX;
        int target = p[start];
        boolean[] area = new boolean[p.length];
        if (fillMode == 1) {
            for (int i = 0; i < p.length; i++) {
                area[i] = p[i] == target;
            }
        } else {
            int[] stack = new int[p.length];
            int n = 0;
            area[start] = true;
            stack[n++] = start;
            while (n > 0) {
                int i = stack[--n];
                int[] next = {i % w > 0 ? i - 1 : -1, i % w < w - 1 ? i + 1 : -1, i - w, i + w};
                for (int k = 0; k < 4; k++) {
                    if (next[k] >= 0 && next[k] < p.length && !area[next[k]] && p[next[k]] == target) {
                        area[next[k]] = true;
                        stack[n++] = next[k];
                    }
                }
            }
        }
        // The area's bounding box and its farthest distance from the cursor
        int minX = w;
        int minY = canvasHeight;
        int maxX = 0;
        int maxY = 0;
        double farthest = 0;
        for (int i = 0; i < p.length; i++) {
            if (area[i]) {
                minX = Math.min(minX, i % w);
                maxX = Math.max(maxX, i % w);
                minY = Math.min(minY, i / w);
                maxY = Math.max(maxY, i / w);
                farthest = Math.max(farthest, distance(i % w, i / w));
            }
        }
        saveUndo();
        for (int i = 0; i < p.length; i++) {
            if (area[i]) {
                int amount = 0;
                if (fillMode == 2 && farthest > 0) {
                    amount = (int) (distance(i % w, i / w) * 100 / farthest);
                } else if (fillMode == 3) {
                    amount = (i % w - minX) * 100 / Math.max(1, maxX - minX);
                } else if (fillMode == 4) {
                    amount = (i / w - minY) * 100 / Math.max(1, maxY - minY);
                }
                p[i] = mix(AppState.tintColor, 0xFFFFFF, amount);
            }
        }
        store(p);
    }

    private double distance(int x, int y) {
        return Math.sqrt((double) ((x - cursorX) * (x - cursorX) + (y - cursorY) * (y - cursorY)));
    }

    /** Mixes b into a by amount out of 100, channel by channel; the result is opaque. */
    private static int mix(int a, int b, int amount) {
        return mix(a, b, amount, 100);
    }

    /** Mixes b into a by amount out of total, channel by channel; the result is opaque. */
    private static int mix(int a, int b, int amount, int total) {
        int result = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            result |= ((a >> shift & 255) * (total - amount) + (b >> shift & 255) * amount) / total << shift;
        }
        return result;
    }

    private static int[] pixels() {
        return ImageOps.pixels(canvasImage);
    }

    private static void store(int[] pixels) {
        canvasGraphics.drawImage(Image.createRGBImage(pixels, canvasWidth, canvasHeight, false), 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
