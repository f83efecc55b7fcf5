package app.image;

import static org.junit.Assert.*;

import Main.AppState;
import Main.PPM;
import app.Phone;
import app.browser.ImageScreen;
import app.browser.MenuCanvas;
import app.core.ToolScreen;
import app.extra.ImageEditScreen;
import imaging.EditorCanvas;
import imaging.ImageCache;

import java.util.Arrays;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class ToolsTest {
    static final int OPTIONS = 2, IMAGE = 3;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Makes a canvas of one colour and shows the editor. */
    static void canvas(int w, int h, int color) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        ImageCache.set(image);
        Phone.show(PPM.instance.editorCanvas);
    }

    /** From the editor opens the editor menu, its submenu and that submenu's item. */
    static void menu(int submenu, int item) {
        Phone.show(PPM.instance.editorCanvas);
        Phone.press(Phone.LEFT_SOFT);
        for (int i = 0; i < submenu; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < item; i++) Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
    }

    static int[] pixels() {
        int[] p = new int[EditorCanvas.canvasWidth * EditorCanvas.canvasHeight];
        EditorCanvas.canvasImage.getRGB(p, 0, EditorCanvas.canvasWidth, 0, 0, EditorCanvas.canvasWidth, EditorCanvas.canvasHeight);
        return p;
    }

    @Test
    public void toolGridSetsBrushSizeAndSelectsTheTool() {
        canvas(40, 30, 0xFFFFFF);
        EditorCanvas.toolIndex = 0;
        int size = EditorCanvas.brushSize;
        menu(IMAGE, 2);
        assertTrue(Phone.current() instanceof FilterCanvas);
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
        assertTrue(Phone.current() instanceof FontPreviewCanvas);
        Phone.press(Phone.RIGHT, Phone.LEFT_SOFT);
        assertEquals(2, AppState.fontIndex);
        assertSame(PPM.instance.editorCanvas, Phone.current());
        assertEquals(0, count(pixels(), 0xFF000000));
        Phone.press(Phone.FIRE);
        assertTrue(count(pixels(), 0xFF000000) > 10);
    }

    static int count(int[] pixels, int color) {
        int n = 0;
        for (int p : pixels) if (p == color) n++;
        return n;
    }

    @Test
    public void adjustCanvasSizeAndTransformChangeTheCanvasAndBackDoesNot() throws Exception {
        canvas(4, 2, 0x808080);
        EditorCanvas.canvasGraphics.setColor(0xFF0000);
        EditorCanvas.canvasGraphics.fillRect(0, 0, 1, 1);
        int[] before = pixels();
        menu(OPTIONS, 4);
        Phone.press(Phone.RIGHT, Phone.RIGHT_SOFT);
        menu(OPTIONS, 1);
        ((TextField) ((Form) Phone.current()).get(0)).setString("9");
        Phone.command("Back");
        menu(OPTIONS, 2);
        Phone.press(Phone.RIGHT, Phone.UP, Phone.RIGHT_SOFT);
        assertTrue(Phone.current() instanceof MenuCanvas);
        assertArrayEquals(before, pixels());

        menu(OPTIONS, 4);
        Phone.press(Phone.UP, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(0xFFB3B3B3, pixels()[1]);
        menu(OPTIONS, 1);
        assertTrue(Phone.current() instanceof ImageEditScreen);
        ((TextField) ((Form) Phone.current()).get(0)).setString("5");
        ((TextField) ((Form) Phone.current()).get(1)).setString("1");
        Phone.command("OK");
        assertArrayEquals(new int[]{0xFFFF3333, 0xFFB3B3B3, 0xFFB3B3B3, 0xFFB3B3B3, 0xFFFFFFFF}, pixels());
        menu(OPTIONS, 2);
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertSame(PPM.instance.editorCanvas, Phone.current());
        assertEquals(1, EditorCanvas.canvasWidth);
        assertEquals(0xFFFF3333, pixels()[0]);
        assertEquals(0xFFFFFFFF, pixels()[4]);
    }

    @Test
    public void viewPansOverALargeImage() {
        canvas(600, 600, 0xFFFFFF);
        for (int i = 0; i < 600; i += 20) {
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
        Object[][] table = {
                {4, '9', (IntSupplier) () -> EditorCanvas.shapeAmount, 1},
                {6, '9', (IntSupplier) () -> EditorCanvas.startAngle, 1},
                {6, '1', (IntSupplier) () -> EditorCanvas.endAngle, -1},
                {11, '3', (IntSupplier) () -> EditorCanvas.filterBrushIndex, 1},
                {14, '9', (IntSupplier) () -> EditorCanvas.colorMode, 1},
                {22, '1', (IntSupplier) () -> EditorCanvas.patternEnabled ? 1 : 0, 1},
                {23, '9', (IntSupplier) () -> EditorCanvas.fillMode, 1},
        };
        EditorCanvas.colorMode = 0;
        EditorCanvas.patternEnabled = false;
        for (Object[] row : table) {
            EditorCanvas.toolIndex = (byte) (int) (Integer) row[0];
            Phone.show(new FilterCanvas(PPM.instance.toolIcons, PPM.instance.editorCanvas.toolNames, 1));
            IntSupplier value = (IntSupplier) row[2];
            int old = value.getAsInt();
            Phone.press((Character) row[1]);
            assertEquals("tool " + row[0], old + (Integer) row[3], value.getAsInt());
            Phone.screen();
        }
    }

    @Test
    public void multiColourScreenKeepsColoursOnlyOnOk() {
        EditorCanvas.toolIndex = 14;
        EditorCanvas.colorMode = 0;
        EditorCanvas.multiColors = new int[]{0xFF0000, 0x00FF00};
        Phone.show(new FilterCanvas(PPM.instance.toolIcons, PPM.instance.editorCanvas.toolNames, 1));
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
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(3, AppState.fontIndex);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.current() instanceof ToolScreen);
        assertEquals(2, AppState.fontIndex);
        assertEquals(height, AppState.loadedFont.lineHeight);
        assertTrue(AppState.fontPreviewActive);
    }

    @Test
    public void adjustChangesEachChannel() {
        int[][] table = {
                // brightness, contrast, channel in, channel out
                {0, 0, 77, 77}, {20, 0, 128, 179}, {-100, 0, 200, 0}, {0, 50, 64, 32}, {0, -100, 10, 128}, {0, 100, 250, 255},
        };
        for (int[] row : table) {
            int in = 0xFF000000 | row[2] * 0x010101;
            assertEquals(Arrays.toString(row), 0xFF000000 | row[3] * 0x010101, ImageAdjustScreen.adjust(new int[]{in}, row[0], row[1])[0]);
        }
    }
}
