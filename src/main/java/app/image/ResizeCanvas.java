package app.image;

import Main.AppState;
import Main.KeyCodes;
import Main.PPM;
import Main.ScreenLayout;

import imaging.EditorCanvas;
import imaging.ImageCache;
import imaging.ImageOps;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Image resize dialog canvas for PPM
public final class ResizeCanvas extends Canvas {
    // Font used for all text in the resize dialog
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    // Canvas dimensions
    private int canvasWidth, canvasHeight;
    // Widths of UI input fields
    private int widthFieldWidth, heightFieldWidth, modeFieldWidth;
    // Target dimensions for resized image
    private int newWidth, newHeight;
    // Dimensions of the original image
    private int originalWidth, originalHeight;
    // Status code; toggling and resizing only happen while it is 0
    private int status;

    // Text fields containing user input for width and height
    private String widthText, heightText;
    // Currently selected row index (0 = width, 1 = height, 2 = aspect ratio, 3 = scaling mode)
    private byte selectedRow = 0;
    // Index for the selected interpolation mode
    private byte interpolationIndex = 0;

    // Flags indicating if the next digit will be the first digit of respective field
    private boolean expectingFirstWidthDigit = true;
    private boolean expectingFirstHeightDigit = true;

    // Toggle: whether the interpolation mode field is focused for editing
    private boolean interpolationFocused = false;
    // Toggle: whether to maintain aspect ratio when typing dimensions
    private boolean keepAspect = false;

    // Displayable to return to after canceling the resize dialog
    private Displayable returnDisplayable;
    // Title displayed in the resize screen header
    private String title;

    // List of available scaling/interpolation methods
    private String[] interpolationNames = {"Nearest Neighbour", "Bilinear"};

    // Constructs the resize canvas and initializes UI fields and dimensions
    public ResizeCanvas(Displayable returnDisplay, String title, int unused) {

        setFullScreenMode(true);

        newWidth = originalWidth = EditorCanvas.canvasImage.getWidth();
        newHeight = originalHeight = EditorCanvas.canvasImage.getHeight();

        status = 0;

        canvasWidth = getWidth();
        canvasHeight = getHeight();

        this.title = title;

        widthText = String.valueOf(newWidth);
        heightText = String.valueOf(newHeight);

        widthFieldWidth = font.stringWidth(widthText) + 2;
        heightFieldWidth = font.stringWidth(heightText) + 2;

        modeFieldWidth = font.stringWidth(interpolationNames[0]) + 2;

        for (int i = 0; i < interpolationNames.length; i++) {

            int nameWidth = font.stringWidth(interpolationNames[i]) + 2;

            if (nameWidth > modeFieldWidth) modeFieldWidth = nameWidth;
        }

        returnDisplayable = returnDisplay;
    }

    protected final void paint(Graphics g) {

        setFullScreenMode(true);

        g.setColor(AppState.backgroundColor);
        g.fillRect(0, 0, canvasWidth, canvasHeight);

        BarRenderer.drawHeader(g, title);
        BarRenderer.drawFooter(g, ScreenLayout.texts[5], ScreenLayout.texts[4]);

        int s = BarRenderer.getBarHeight() - 2;

        g.setColor(AppState.selectionColor);

        if (selectedRow == 0) g.fillRect(canvasWidth / 2 - canvasWidth / 4 - widthFieldWidth / 2 - 1, canvasHeight / 2 - s / 2, widthFieldWidth + 1, s);

        if (selectedRow == 1) g.fillRect(canvasWidth / 2 + canvasWidth / 4 - heightFieldWidth / 2 - 1, canvasHeight / 2 - s / 2, heightFieldWidth + 1, s);

        if (selectedRow == 2) g.fillRect(canvasWidth / 2 - heightFieldWidth / 2 - 1, canvasHeight / 2 + s * 2, heightFieldWidth + 1, s);

        if (selectedRow == 3) g.fillRect(canvasWidth / 2 - modeFieldWidth / 2 - 1, canvasHeight / 2 - s * 3, modeFieldWidth + 1, s);

        g.setColor(AppState.frameColor);
        g.drawRect(canvasWidth / 2 - canvasWidth / 4 - widthFieldWidth / 2 - 1, canvasHeight / 2 - s / 2, widthFieldWidth + 1, s);
        g.drawRect(canvasWidth / 2 + canvasWidth / 4 - heightFieldWidth / 2 - 1, canvasHeight / 2 - s / 2, heightFieldWidth + 1, s);

        if (keepAspect) g.fillRect(canvasWidth / 2 - heightFieldWidth / 2 - 1, canvasHeight / 2 + s * 2, heightFieldWidth + 1, s);
        else g.drawRect(canvasWidth / 2 - heightFieldWidth / 2 - 1, canvasHeight / 2 + s * 2, heightFieldWidth + 1, s);

        if (interpolationFocused) g.fillRect(canvasWidth / 2 - modeFieldWidth / 2 - 1, canvasHeight / 2 - s * 3, modeFieldWidth + 1, s);
        else g.drawRect(canvasWidth / 2 - modeFieldWidth / 2 - 1, canvasHeight / 2 - s * 3, modeFieldWidth + 1, s);

        g.setFont(font);
        g.drawString(widthText, canvasWidth / 2 - canvasWidth / 4 - widthFieldWidth / 2 + 1, canvasHeight / 2 - s / 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(heightText, canvasWidth / 2 + canvasWidth / 4 - heightFieldWidth / 2 + 1, canvasHeight / 2 - s / 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(interpolationNames[interpolationIndex], canvasWidth / 2 - modeFieldWidth / 2 + 1, canvasHeight / 2 - s * 3, Graphics.TOP | Graphics.LEFT);

        g.setColor(0);
        g.drawString(ScreenLayout.texts[54], canvasWidth / 2 - canvasWidth / 4, canvasHeight / 2 - s * 2, Graphics.TOP | Graphics.HCENTER);
        g.drawString(ScreenLayout.texts[55], canvasWidth / 2 + canvasWidth / 4, canvasHeight / 2 - s * 2, Graphics.TOP | Graphics.HCENTER);

        // Draws the label above the aspect ratio toggle
        g.drawString(ScreenLayout.texts[109], canvasWidth / 2, canvasHeight / 2 + s - 4, Graphics.TOP | Graphics.HCENTER);
        // Draws the label above the interpolation mode field
        g.drawString(ScreenLayout.texts[158], canvasWidth / 2, canvasHeight / 2 - s * 4 - 4, Graphics.TOP | Graphics.HCENTER);
    }

    public final void keyPressed(int key) {

        repaint();

        int action = getGameAction(key);

        if (action == LEFT && key != 0x34 || action == DOWN && key != 0x38) // LEFT or DOWN, not from digit keys
        {
            if (interpolationFocused) // If interpolation mode is focused, change it
            {
                interpolationIndex--;

                if (interpolationIndex < 0) interpolationIndex = (byte)(interpolationNames.length - 1);
            } else // Otherwise, move to the previous row
            {
                selectedRow--;

                if (selectedRow < 0) selectedRow = 3;
            }
        }

        // UP or RIGHT, not from digit keys
        if (action == UP && key != 0x32 || action == RIGHT && key != 0x36) {
            if (interpolationFocused) // If interpolation mode is focused, change it
            {
                interpolationIndex++;

                if (interpolationIndex >= interpolationNames.length) interpolationIndex = 0;
            } else // Otherwise, move to the next row
            {
                selectedRow++;

                if (selectedRow > 3) selectedRow = 0;
            }
        }

        if (key == KeyCodes.rightSoftKey) // "Cancel"
            PPM.display.setCurrent(returnDisplayable); // Go back to the previous screen

        if (key == KeyCodes.leftSoftKey) // "OK" button
            applyResize();

        if (action == FIRE && key != 0x35) {
            // Row 2: toggle the "keep aspect" checkbox
            if (selectedRow == 2 && status == 0) {
                keepAspect = !keepAspect;
                return;
            }
            // Row 3: toggle editing of the interpolation mode
            if (selectedRow == 3 && status == 0) {
                interpolationFocused = !interpolationFocused;
                return;
            }
            applyResize(); // Otherwise start resize
        }

        if (key >= 0x30 && key <= 0x39) // 0...9
        {
            if (selectedRow == 0) {
                if (expectingFirstWidthDigit) {
                    widthText = String.valueOf(key - 0x30);
                    expectingFirstWidthDigit = false;
                } else widthText += String.valueOf(key - 0x30);

                if (keepAspect) {
                    newHeight = Integer.parseInt(widthText) * originalHeight / originalWidth;

                    heightText = String.valueOf(newHeight);
                }
            } else if (selectedRow == 1) {
                if (expectingFirstHeightDigit) {
                    heightText = String.valueOf(key - 0x30);
                    expectingFirstHeightDigit = false;
                } else heightText += String.valueOf(key - 0x30);

                if (keepAspect) {
                    newWidth = Integer.parseInt(heightText) * originalWidth / originalHeight;

                    widthText = String.valueOf(newWidth);
                }
            }

            if (widthText.length() == 3) expectingFirstWidthDigit = true;

            if (heightText.length() == 3) expectingFirstHeightDigit = true;
        }
    }

    protected final void pointerPressed(int x, int y) {

        int s = BarRenderer.getBarHeight();

        if (x < s * 2 && y > canvasHeight - s) {

            applyResize();

            return;
        }

        if (x > canvasWidth - s * 2 && y > canvasHeight - s) {

            PPM.display.setCurrent(returnDisplayable);

            return;
        }
    }

    // Applies the new dimensions and interpolation mode to the image
    private void applyResize() {

        newWidth = Integer.parseInt(widthText);
        newHeight = Integer.parseInt(heightText);

        if (newWidth > 0 && newHeight > 0 && status == 0) {

            ImageCache.set(ImageOps.resize(EditorCanvas.canvasImage, newWidth, newHeight, interpolationIndex));

            PPM.display.setCurrent(PPM.instance.editorCanvas); // Back to the canvas screen
        }
    }
}
