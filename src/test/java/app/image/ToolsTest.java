/*
 * Tests the editor's tool screens and the rules behind them. Most tests start from a one-colour
 * canvas, walk the editor menu with menu(submenu, item) and then check EditorCanvas and AppState
 * statics or the canvas pixels. The later tests show tool screens directly or call static helpers
 * such as ImageAdjustScreen.adjust with fixed inputs. Statics are set at the start of each test
 * because they carry over between tests in the shared MIDlet.
 */
package app.image;

import static org.junit.Assert.*;

import Main.AppState;
import Main.PPM;
import app.Phone;
import app.browser.ImageScreen;
import app.browser.MenuCanvas;
import app.core.ToolScreen;
import imaging.EditorCanvas;
import imaging.ImageCache;
import imaging.ImageOps;

import java.util.Arrays;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class ToolsTest {
    /**
     * The OPTIONS and IMAGE submenus' positions in the editor menu, counted in DOWN presses from
     * its first entry.
     */
    static final int OPTIONS = 2, IMAGE = 3;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Makes a canvas of one colour. */
    static void canvas(int w, int h, int color) {
        // ImageCache.set comes first; the fill then draws through canvasGraphics onto the new
        // image.
        ImageCache.set(Image.createImage(w, h));
        EditorCanvas.canvasGraphics.setColor(color);
        EditorCanvas.canvasGraphics.fillRect(0, 0, w, h);
    }

    /** From the editor opens the editor menu, its submenu and that submenu's item. */
    static void menu(int submenu, int item) {
        // Starts from the editor each time; submenu and item are both counted from index 0 with
        // DOWN and opened with FIRE.
        Phone.show(PPM.instance.editorCanvas);
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < submenu; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < item; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
    }

    static int[] pixels() {
        return ImageOps.pixels(EditorCanvas.canvasImage);
    }

    static void field(int i, String text) {
        ((TextField) ((Form) Phone.current()).get(i)).setString(text);
    }

    @Test
    public void hintLabelsFollowTheLastOneDrawn() {
        int[][] shown = new int[2][];
        // A W on the left with a second W in either the middle or the right slot must draw
        // identical images.
        String[][] labels = {{"W", "", "W"}, {"W", "W", ""}};
        for (int i = 0; i < 2; i++) {
            Image image = Image.createImage(176, 60);
            BarRenderer.drawHint(image.getGraphics(), labels[i][0], labels[i][1], labels[i][2]);
            shown[i] = ImageOps.pixels(image);
        }
        assertArrayEquals(shown[1], shown[0]);
    }

    @Test
    public void toolGridSetsBrushSizeAndSelectsTheTool() {
        canvas(40, 30, 0xFFFFFF);
        EditorCanvas.toolIndex = 0;
        int size = EditorCanvas.brushSize;
        menu(IMAGE, 2);
        assertTrue(Phone.current() instanceof FilterCanvas);
        // Three RIGHTs from tool 0 reach tool 3, and '9' opens the brush size screen, where two
        // RIGHTs add 2 to the size.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, '9');
        assertTrue(Phone.current() instanceof BrushSizeScreen);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertTrue(Phone.current() instanceof FilterCanvas);
        Phone.press(Phone.FIRE);
        assertSame(PPM.instance.editorCanvas, Phone.current());
        assertEquals(3, EditorCanvas.toolIndex);
        assertEquals(size + 2, EditorCanvas.brushSize);
    }

    @Test
    public void shapeGridSetsSizeAndShape() {
        canvas(40, 30, 0xFFFFFF);
        EditorCanvas.shapeIndex = 0;
        EditorCanvas.shapeSize = 10;
        menu(OPTIONS, 3);
        assertTrue(Phone.current() instanceof FilterCanvas);
        // From size 10 these keys must end at 11, and RIGHT moves shape 0 to 1.
        Phone.press('9', '9', '7', Phone.RIGHT, Phone.FIRE);
        assertSame(PPM.instance.editorCanvas, Phone.current());
        assertEquals(1, EditorCanvas.shapeIndex);
        assertEquals(11, EditorCanvas.shapeSize);
    }

    @Test
    public void textIsPlacedWithTheChosenFont() throws Exception {
        canvas(80, 40, 0xFFFFFF);
        AppState.fontIndex = 1;
        menu(IMAGE, 1);
        ((TextBox) Phone.current()).setString("Hi");
        Phone.command("OK");
        // RIGHT then the left soft key must leave font index 2 chosen before FIRE draws the text.
        Phone.press(Phone.RIGHT, Phone.LEFT_SOFT);
        assertEquals(2, AppState.fontIndex);
        int[] before = pixels();
        Phone.press(Phone.FIRE);
        assertTrue(Arrays.stream(pixels()).filter(p -> p == 0xFF000000).count() > 10);
        // The canvas was white, so every black pixel after FIRE is text.
        assertEquals(0, Arrays.stream(before).filter(p -> p == 0xFF000000).count());
    }

    @Test
    public void adjustCanvasSizeAndTransformChangeTheCanvasAndBackDoesNot() throws Exception {
        canvas(4, 2, 0x808080);
        EditorCanvas.canvasGraphics.setColor(0xFF0000);
        EditorCanvas.canvasGraphics.fillRect(0, 0, 1, 1);
        int[] before = pixels();
        // First each dialog is left without OK, and the canvas must not change.
        menu(OPTIONS, 4);
        Phone.press(Phone.RIGHT, Phone.RIGHT_SOFT);
        menu(OPTIONS, 1);
        field(0, "9");
        Phone.command("Back");
        menu(OPTIONS, 2);
        Phone.press(Phone.RIGHT, Phone.UP, Phone.RIGHT_SOFT);
        assertTrue(Phone.current() instanceof MenuCanvas);
        assertArrayEquals(before, pixels());

        menu(OPTIONS, 4);
        Phone.press(Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        // 0x80 becomes 0xB3 per channel, as adjust's brightness 20 row gives: 128 to 179.
        assertEquals(0xFFB3B3B3, pixels()[1]);
        menu(OPTIONS, 1);
        field(0, "5");
        field(1, "1");
        Phone.command("OK");
        // Resized to 5x1: the top row's four pixels stay, the second row is gone and the new fifth
        // column is white; the red corner shows the same brightening, 0 to 0x33.
        assertArrayEquals(new int[]{0xFFFF3333, 0xFFB3B3B3, 0xFFB3B3B3, 0xFFB3B3B3, 0xFFFFFFFF}, pixels());
        menu(OPTIONS, 2);
        // Width becomes 1 with the pixel order unchanged, so the 5x1 row becomes a 1x5 column,
        // first pixel on top.
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(1, EditorCanvas.canvasWidth);
        assertArrayEquals(new int[]{0xFFFF3333, 0xFFB3B3B3, 0xFFB3B3B3, 0xFFB3B3B3, 0xFFFFFFFF}, pixels());
    }

    @Test
    public void viewPansOverALargeImage() {
        canvas(600, 600, 0xFFFFFF);
        for (int i = 0; i < 600; i += 20) {
            // Stripes 20 wide, each a different colour i * 400, so any sideways move changes the
            // screen.
            EditorCanvas.canvasGraphics.setColor(i * 400);
            EditorCanvas.canvasGraphics.fillRect(i, 0, 20, 600);
        }
        menu(IMAGE, 0);
        assertTrue(Phone.current() instanceof ImageScreen);
        int[] first = Phone.screen();
        Phone.hold(Phone.RIGHT, 5);
        assertFalse(Arrays.equals(first, Phone.screen()));
    }

    // ---- Rules the jobs rest on ----

    @Test
    public void toolInfoKeysChangeTheirSettings() {
        EditorCanvas.colorMode = 0;
        EditorCanvas.patternEnabled = false;
        // Each row holds a tool index, a key and the expected change of the value at the same
        // index in values; colorMode and patternEnabled are reset first so their rows start from
        // 0.
        int[][] table = {{4, '9', 1}, {6, '9', 1}, {6, '1', -1}, {11, '3', 1}, {14, '9', 1}, {22, '1', 1}, {23, '9', 1}}; // tool, key, change
        IntSupplier[] values = {() -> EditorCanvas.shapeAmount, () -> EditorCanvas.startAngle, () -> EditorCanvas.endAngle,
                () -> EditorCanvas.filterBrushIndex, () -> EditorCanvas.colorMode, () -> EditorCanvas.patternEnabled ? 1 : 0, () -> EditorCanvas.fillMode};
        for (int i = 0; i < table.length; i++) {
            EditorCanvas.toolIndex = (byte) table[i][0];
            Phone.show(new FilterCanvas(PPM.instance.toolIcons, PPM.instance.editorCanvas.toolNames, 1));
            int old = values[i].getAsInt();
            Phone.press(table[i][1]);
            assertEquals("tool " + table[i][0], old + table[i][2], values[i].getAsInt());
            // Paints once with the changed value, which must not fail.
            Phone.screen();
        }
    }

    @Test
    public void multiColourScreenKeepsColoursOnlyOnOk() {
        EditorCanvas.toolIndex = 14;
        EditorCanvas.colorMode = 0;
        EditorCanvas.multiColors = new int[]{0xFF0000, 0x00FF00};
        Phone.show(new FilterCanvas(PPM.instance.toolIcons, PPM.instance.editorCanvas.toolNames, 1));
        // The right soft key must leave the colours as they were; FIRE below must keep the edit,
        // the second colour's blue rising to 0x7F, and set colorMode 3.
        Phone.press('3', Phone.DOWN, Phone.RIGHT_SOFT);
        assertArrayEquals(new int[]{0xFF0000, 0x00FF00}, EditorCanvas.multiColors);
        Phone.press('3', Phone.RIGHT, Phone.UP, Phone.FIRE);
        assertTrue(Phone.current() instanceof FilterCanvas);
        assertArrayEquals(new int[]{0xFF0000, 0x00FF7F}, EditorCanvas.multiColors);
        assertEquals(3, EditorCanvas.colorMode);
    }

    @Test
    public void fontPreviewStopsAtTheLastFontAndBackRestoresTheFont() throws Exception {
        AppState.fontIndex = 2;
        Phone.show(new ToolScreen());
        ((TextBox) Phone.current()).setString("A");
        Phone.command("OK");
        int height = AppState.loadedFont.lineHeight;
        // Three RIGHTs stop at index 3, the last font.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(3, AppState.fontIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.current() instanceof ToolScreen);
        // Back restores index 2 and its font's line height, while the preview flag stays on.
        assertEquals(2, AppState.fontIndex);
        assertEquals(height, AppState.loadedFont.lineHeight);
        assertTrue(AppState.fontPreviewActive);
    }

    @Test
    public void adjustChangesEachChannel() {
        // Grey levels in and out per brightness and contrast pair: brightness 20 adds 51, 20% of
        // 255, so 128 gives 179; brightness -100 gives 0; contrast 50 doubles the distance from
        // 128, so 64 gives 32; contrast -100 flattens to 128.
        int[][] table = {{0, 0, 77, 77}, {20, 0, 128, 179}, {-100, 0, 200, 0}, {0, 50, 64, 32}, {0, -100, 10, 128}}; // brightness, contrast, in, out
        for (int[] row : table) {
            // Puts the level in all three channels, so 77 gives 0xFF4D4D4D.
            int in = 0xFF000000 | row[2] * 0x010101;
            assertEquals(Arrays.toString(row), 0xFF000000 | row[3] * 0x010101, ImageAdjustScreen.adjust(new int[]{in}, row[0], row[1])[0]);
        }
    }
}
