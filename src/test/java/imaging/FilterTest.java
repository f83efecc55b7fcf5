package imaging;

import static org.junit.Assert.*;

import Main.AppState;
import Main.PPM;
import app.Phone;
import app.browser.MenuCanvas;
import app.image.BarRenderer;
import app.image.FilterCanvas;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Filters and Resize screens, reached from the editor's menu as a user does. */
public class FilterTest {
    static final int STAR = 42, FIVE = 53, ZERO = 48, ONE = 49, POUND = 35;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    static int[] picture(int w, int h) {
        int[] p = new int[w * h];
        for (int i = 0; i < p.length; i++) {
            p[i] = 0xFF000000 | (40 + 2 * (i % w) & 255) << 16 | (40 + 2 * (i / w) + i % w / 8 & 255) << 8 | 100 + i % w + i / w & 255;
        }
        return p;
    }

    /** Makes the picture the canvas, then editor menu, Image, and item (3 Filters, 5 Resize). */
    static Canvas open(int[] picture, int w, int item, int filter) {
        ImageCache.set(Image.createRGBImage(picture, w, picture.length / w, true));
        AppState.livePreview = false;
        Phone.show(PPM.instance.editorCanvas);
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
        for (int i = 0; i < item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        right(filter);
        return (Canvas) Phone.current();
    }

    static void right(int n) {
        for (int i = 0; i < n; i++) {
            Phone.press(Phone.RIGHT);
        }
    }

    static int[] canvas() {
        return ImageOps.pixels(EditorCanvas.canvasImage);
    }

    static int centre() throws Exception {
        Thread.sleep(1100);
        return Phone.screen()[110 * 176 + 88];
    }

    @Test
    public void everyFilterChangesThePictureAndFireAppliesIt() {
        int[] before = picture(64, 64);
        Canvas filters = open(before, 64, 3, 0);
        for (int i = 0; i < 44; i++) {
            Phone.show(filters);
            Phone.press(Phone.UP, Phone.FIRE);
            assertSame(PPM.instance.editorCanvas, Phone.current());
            int[] after = canvas();
            assertTrue("filter " + i, after.length != before.length || !java.util.Arrays.equals(before, after));
            Phone.press(STAR);
            assertArrayEquals(before, canvas());
            Phone.show(filters);
            Phone.press(Phone.RIGHT);
        }
    }

    @Test
    public void keysSliderFiveZeroAndStar() throws Exception {
        Canvas filters = open(picture(64, 64), 64, 3, 0);
        Phone.press(ZERO);
        assertTrue(AppState.livePreview);
        right(7);
        assertEquals(0xFF000000, centre());
        Phone.hold(Phone.DOWN, 4);
        assertEquals(-1, centre());
        Method drag = FilterCanvas.class.getDeclaredMethod("pointerDragged", int.class, int.class);
        drag.setAccessible(true);
        drag.invoke(filters, 162, BarRenderer.getBarHeight() + 8);
        ((FilterCanvas) filters).pointerReleased(162, 0);
        assertEquals(0xFF000000, centre());
        Phone.press(ZERO);
        assertEquals(AppState.backgroundColor, centre() & 0xFFFFFF);
        Phone.press(ZERO);
        right(14);
        int plain = centre();
        Phone.press(ONE, ONE);
        assertEquals(plain + 0x20000, centre());
        int before = canvas()[0];
        Phone.press(FIVE, FIVE);
        assertSame(filters, Phone.current());
        assertEquals(before + 0x40000, canvas()[0]);
        int[] big = picture(240, 300);
        open(big, 240, 3, 1);
        Phone.press(ZERO, STAR, Phone.LEFT);
        assertEquals(0xFF000000 | ~big[150 * 240 + 88], centre());
    }

    @Test
    public void rotateAndSkewResizeTheCanvasOrLandAtTheSelection() {
        open(picture(64, 64), 64, 3, 16);
        Phone.hold(Phone.UP, 8);
        Phone.press(Phone.FIRE);
        assertEquals("73x73", EditorCanvas.canvasWidth + "x" + EditorCanvas.canvasHeight);
        assertEquals(73, EditorCanvas.canvasImage.getWidth());
        int[] before = picture(64, 64);
        ImageCache.set(Image.createRGBImage(before, 64, 64, true));
        AppState.selectionX = AppState.selectionY = 8;
        EditorCanvas.selectionWidth = EditorCanvas.selectionHeight = 16;
        EditorCanvas.selectionActive = true;
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        right(35);
        Phone.hold(Phone.UP, 5);
        Phone.press(Phone.FIRE);
        int[] after = canvas();
        assertEquals(64 * 64, after.length);
        assertEquals(before[0], after[0]);
        assertEquals(before[8 * 64 + 30], after[8 * 64 + 30]);
        assertNotEquals(before[23 * 64 + 20], after[23 * 64 + 20]);
    }

    @Test
    public void undoAfterAFilter() {
        int[] before = picture(64, 64);
        open(before, 64, 3, 1);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0xFF000000 | ~before[0], canvas()[0]);
        Phone.press(STAR);
        assertArrayEquals(before, canvas());
    }

    @Test
    public void resize() {
        int[] before = picture(64, 64);
        open(before, 64, 5, 0);
        Phone.press('3', '2', Phone.UP, '1', '6', Phone.LEFT_SOFT);
        assertEquals("32x16", EditorCanvas.canvasWidth + "x" + EditorCanvas.canvasHeight);
        assertEquals(before[2 * 64 + 1], canvas()[0]);
        Image small = EditorCanvas.canvasImage;
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE, Phone.UP, Phone.FIRE);
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, '1', '6');
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE, Phone.LEFT_SOFT);
        assertArrayEquals(ImageOps.pixels(ImageOps.resize(small, 16, 8, 1)), canvas());
        Image kept = EditorCanvas.canvasImage;
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE, Phone.UP, Phone.FIRE, '9', Phone.RIGHT_SOFT);
        assertTrue(Phone.current() instanceof MenuCanvas);
        assertSame(kept, EditorCanvas.canvasImage);
    }

    @Test
    public void rangeEndsWrapAndA1x1ImageFilters() {
        Canvas filters = open(new int[]{0xFF336699}, 1, 3, 0);
        for (int i = 0; i < 44; i++) {
            for (int key : new int[]{Phone.DOWN, Phone.UP}) {
                Image before = EditorCanvas.canvasImage;
                Phone.hold(key, 80);
                Phone.press(FIVE);
                assertNotSame("filter " + i, before, EditorCanvas.canvasImage);
            }
            Phone.press(Phone.RIGHT);
        }
        assertSame(filters, Phone.current());
        open(picture(64, 64), 64, 3, 37);
        Phone.hold(Phone.UP, 40);
        Phone.press(Phone.FIRE);
        assertEquals(0xFF000000, canvas()[0]);
    }

    @Test
    public void poundFiltersTheCurrentLayer() {
        EditorCanvas.layersEnabled = true;
        int[] before = picture(64, 64);
        open(before, 64, 3, 1);
        Phone.press(Phone.RIGHT_SOFT, POUND, Phone.LEFT_SOFT, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN,
                Phone.FIRE, Phone.RIGHT, POUND, Phone.FIRE);
        assertArrayEquals(before, canvas());
        int[] band = ImageOps.pixels(EditorCanvas.layers[1]);
        assertEquals(0, band[0] >>> 24);
        assertEquals(0xFF000000 | ~before[32 * 64], band[32 * 64]);
        Canvas editor = PPM.instance.editorCanvas;
        int bar = AppState.showHeaders ? BarRenderer.getBarHeight() : 0;
        int y = bar + (editor.getHeight() - 2 * bar - 64) / 2 + 32;
        assertEquals(band[32 * 64 + 32] | 0xFF000000, Phone.screen()[y * editor.getWidth() + editor.getWidth() / 2]);
    }

    @After
    public void layersOff() {
        EditorCanvas.layersEnabled = false;
        EditorCanvas.currentLayer = 0;
    }
}
