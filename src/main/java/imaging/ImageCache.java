package imaging;

import Main.AppState;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas, the selection, the clipboard slots, the undo ring and the editor's display settings.
 */
public final class ImageCache {
    // Clipboard
    public static Image[] images = new Image[5];
    public static byte currentIndex = 0;
    public static boolean hasClipboard = false;
    // 1 pastes opaque, 2 leaves transparent pixels out
    public static int pasteMode = 1;
    public static boolean pasting = false;

    // Camera: 0 until a snapshot was taken
    public static int cameraState = 0;
    public static String cameraSource = "capture://video";

    // Undo ring, AppState.imageCount long
    public static Image[] cache = new Image[AppState.imageCount];
    public static int cacheIndex = 0;

    // Settings
    public static byte layoutMode = 1;
    public static int thumbWidth = AppState.thumbWidth;
    public static boolean smoothScaling = false;
    public static int previewSize = 60;
    public static boolean useAccentColor = false;
    public static int frameColor = 0x000000;
    public static int infoColorA = 0xA01E4682;
    public static int infoColorB = 0xA05A8CD2;
    // 3 while ZoomCanvas edits a clipboard slot
    public static byte editorMode = 0;
    public static boolean editorActive = false;

    /**
     * Makes a mutable copy of img the canvas.
     */
    public static void set(Image img) {
        Image canvas = Image.createImage(img.getWidth(), img.getHeight());
        Graphics g = canvas.getGraphics();
        g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
        EditorCanvas.canvasImage = canvas;
        EditorCanvas.canvasGraphics = g;
        EditorCanvas.canvasWidth = canvas.getWidth();
        EditorCanvas.canvasHeight = canvas.getHeight();
        EditorCanvas.layers = null;
        EditorCanvas.selectionActive = false;
    }

    /**
     * Puts img into the clipboard and starts pasting it.
     */
    public static void setPreview(Image img) {
        putClip(img);
        pasting = true;
    }

    public static void selectAll() {
        AppState.selectionX = 0;
        AppState.selectionY = 0;
        EditorCanvas.selectionWidth = EditorCanvas.canvasWidth;
        EditorCanvas.selectionHeight = EditorCanvas.canvasHeight;
        EditorCanvas.selectionActive = true;
    }

    public static void clearSelection() {
        EditorCanvas.selectionActive = false;
    }

    /**
     * Copies the selected part of the canvas into the next clipboard slot.
     */
    public static void copySelection() {
        if (EditorCanvas.selectionActive) {
            putClip(Image.createImage(EditorCanvas.canvasImage, AppState.selectionX, AppState.selectionY,
                    EditorCanvas.selectionWidth, EditorCanvas.selectionHeight, 0));
        }
    }

    public static void clearClipboard() {
        images = new Image[images.length];
        currentIndex = 0;
        hasClipboard = false;
        pasting = false;
    }

    private static void putClip(Image img) {
        if (hasClipboard) {
            currentIndex = (byte) ((currentIndex + 1) % images.length);
        }
        images[currentIndex] = img;
        hasClipboard = true;
    }
}
