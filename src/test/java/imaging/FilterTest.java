/*
 * These tests drive the Filters and Resize screens through simulated key presses and a few direct
 * calls, as a user would reach them from the editor's menu. Each check then reads the resulting
 * canvas pixels, the canvas size or a sampled screen pixel. The helpers put a picture into
 * ImageCache, open the editor, walk the menu to an item and step right to a filter index. Static
 * editor and application state is shared between tests, so a test that changes it (layers,
 * selection) sets it up itself and resets it at the end.
 */
package imaging;

import static app.Phone.*;
import static org.junit.Assert.*;

import Main.AppState;
import Main.PPM;
import app.browser.MenuCanvas;
import app.image.BarRenderer;
import app.image.FilterCanvas;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Filters and Resize, reached from the editor's menu. */
public class FilterTest {
    /**
     * Shared 64x64 picture that the tests compare against, so it must stay unchanged.
     */
    static final int[] P = picture(64, 64);

    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    static int[] picture(int w, int h) {
        int[] p = new int[w * h];
        for (int i = 0; i < p.length; i++) {
            // Precedence applies + before &, so each channel wraps into 0..255. Red is 40 + 2x,
            // green is 40 + 2y + x/8 and blue is 100 + x + y. For example, x=1, y=2 gives
            // 0xFF2A2C67.
            p[i] = 0xFF000000 | (40 + 2 * (i % w) & 255) << 16 | (40 + 2 * (i / w) + i % w / 8 & 255) << 8 | 100 + i % w + i / w & 255;
        }
        return p;
    }

    /** The picture as canvas, then menu, Image, item 3 Filters or 5 Resize. */
    static Canvas open(int[] picture, int w, int item, int filter) {
        ImageCache.set(Image.createRGBImage(picture, w, picture.length / w, true));
        // Reset at every open, so a value left by an earlier test does not carry over.
        AppState.livePreview = false;
        show(PPM.instance.editorCanvas);
        // LEFT_SOFT, UP and FIRE open the Image entry of the menu, then item DOWN presses choose
        // the entry.
        press(LEFT_SOFT, UP, FIRE);
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
        right(filter);
        return (Canvas) current();
    }

    static void right(int n) {
        for (int i = 0; i < n; i++) {
            press(RIGHT);
        }
    }

    static int[] canvas() {
        return ImageOps.pixels(EditorCanvas.canvasImage);
    }

    static int centre() throws Exception {
        Thread.sleep(1500);
        // Samples x=88, y=110 of a 176-wide screen after a pause that leaves time for the preview
        // to be drawn.
        return screen()[110 * 176 + 88];
    }

    @Test
    public void everyFilterChangesThePictureFireAppliesItUndoBringsItBack() {
        Canvas filters = open(P, 64, 3, 0);
        // Each round raises the value, applies it, checks the picture changed, undoes with '*',
        // and then moves to the next of the 44 filters. show(filters) is needed because applying
        // returns to the editor.
        for (int i = 0; i < 44; i++) {
            show(filters);
            press(UP, FIRE);
            assertFalse("filter " + i, java.util.Arrays.equals(P, canvas()));
            press('*');
            assertArrayEquals(P, canvas());
            show(filters);
            press(RIGHT);
        }
    }

    @Test
    public void keysSliderFiveZeroAndStar() throws Exception {
        Canvas filters = open(P, 64, 3, 0);
        press('0');
        right(7);
        assertEquals(0xFF000000, centre());
        hold(DOWN, 4);
        // -1 is opaque white, 0xFFFFFFFF.
        assertEquals(-1, centre());
        Method drag = FilterCanvas.class.getDeclaredMethod("pointerDragged", int.class, int.class);
        drag.setAccessible(true);
        // pointerDragged is not public, so it is reached by reflection; x=162 lies just below the
        // top bar.
        drag.invoke(filters, 162, BarRenderer.getBarHeight() + 8);
        ((FilterCanvas) filters).pointerReleased(162, 0);
        assertEquals(0xFF000000, centre());
        press('0');
        // Only RGB is compared, since the background colour carries no alpha byte.
        assertEquals(AppState.backgroundColor, centre() & 0xFFFFFF);
        press('0');
        right(14);
        int plain = centre();
        press('1', '1');
        // 0x20000 is +2 in the red byte, the step these key presses are expected to add.
        assertEquals(plain + 0x20000, centre());
        press('5', '5');
        assertEquals(P[0] + 0x40000, canvas()[0]);
        // Applied at once after a key, with live preview on: the value just set
        press('1', '5');
        assertEquals(P[0] + 0x70000, canvas()[0]);
        press('1', FIRE);
        assertEquals(P[0] + 0xB0000, canvas()[0]);
        int[] big = picture(240, 300);
        open(big, 240, 3, 1);
        press('0', '*', LEFT);
        // ~ also flips alpha, so OR 0xFF000000 makes the expected pixel opaque again; row 150,
        // column 88 of the 240x300 picture lands at the sampled point.
        assertEquals(0xFF000000 | ~big[150 * 240 + 88], centre());
    }

    @Test
    public void rotateAndSkewResizeTheCanvasOrLandAtTheSelection() {
        open(P, 64, 3, 16);
        hold(UP, 8);
        press(FIRE);
        assertEquals("73x73", EditorCanvas.canvasWidth + "x" + EditorCanvas.canvasHeight);
        ImageCache.set(Image.createRGBImage(P, 64, 64, true));
        // A 16x16 selection at (8,8) covers rows and columns 8 to 23.
        AppState.selectionX = AppState.selectionY = 8;
        EditorCanvas.selectionWidth = EditorCanvas.selectionHeight = 16;
        EditorCanvas.selectionActive = true;
        press(LEFT_SOFT, UP, FIRE, DOWN, DOWN, DOWN, FIRE);
        right(35);
        hold(UP, 5);
        press(FIRE);
        int[] after = canvas();
        // With a selection the canvas keeps its 64x64 size. Pixel 0 and column 30 lie outside and
        // stay, while (20,23) lies inside and must change.
        assertEquals(64 * 64, after.length);
        assertEquals(P[0], after[0]);
        assertEquals(P[8 * 64 + 30], after[8 * 64 + 30]);
        assertNotEquals(P[23 * 64 + 20], after[23 * 64 + 20]);
    }

    @Test
    public void resize() {
        open(P, 64, 5, 0);
        press('3', '2', UP, '1', '6', LEFT_SOFT);
        assertEquals("32x16", EditorCanvas.canvasWidth + "x" + EditorCanvas.canvasHeight);
        // The first pixel of the 32x16 result is expected to be the picture's pixel at column 1,
        // row 2.
        assertEquals(P[2 * 64 + 1], canvas()[0]);
        Image small = EditorCanvas.canvasImage;
        press(LEFT_SOFT, UP, FIRE, UP, FIRE);
        press(UP, UP, FIRE, DOWN, DOWN, '1', '6');
        press(DOWN, FIRE, UP, FIRE, LEFT_SOFT);
        assertArrayEquals(ImageOps.pixels(ImageOps.resize(small, 16, 8, 1)), canvas());
        Image kept = EditorCanvas.canvasImage;
        // Typing 9 and then RIGHT_SOFT cancels: the menu returns and the canvas image is the very
        // same object.
        press(LEFT_SOFT, UP, FIRE, UP, FIRE, '9', RIGHT_SOFT);
        assertTrue(current() instanceof MenuCanvas);
        assertSame(kept, EditorCanvas.canvasImage);
    }

    @Test
    public void rangeEndsWrapAndA1x1ImageFilters() {
        // A 1x1 picture; each filter is pushed to both ends of its range (80 presses), and '5'
        // must still produce a new image.
        open(new int[]{0xFF336699}, 1, 3, 0);
        for (int i = 0; i < 44; i++) {
            for (int key : new int[]{DOWN, UP}) {
                Image before = EditorCanvas.canvasImage;
                hold(key, 80);
                press('5');
                assertNotSame("filter " + i, before, EditorCanvas.canvasImage);
            }
            press(RIGHT);
        }
        open(P, 64, 3, 37);
        hold(UP, 40);
        press(FIRE);
        // Filter 37 at its top value is expected to turn the first pixel black.
        assertEquals(0xFF000000, canvas()[0]);
    }

    @Test
    public void poundFiltersTheCurrentLayer() {
        EditorCanvas.layersEnabled = true;
        open(P, 64, 3, 1);
        press(RIGHT_SOFT, '#', LEFT_SOFT, UP, FIRE, DOWN, DOWN, DOWN, FIRE, RIGHT, '#', FIRE);
        assertArrayEquals(P, canvas());
        int[] band = ImageOps.pixels(EditorCanvas.layers[1]);
        assertEquals(0, band[0] >>> 24);
        // The filter went only into layer 1: its pixel 0 is transparent, while row 32 holds the
        // inverted picture and the base canvas stays equal to P.
        assertEquals(0xFF000000 | ~P[32 * 64], band[32 * 64]);
        Canvas e = PPM.instance.editorCanvas;
        int bar = AppState.showHeaders ? BarRenderer.getBarHeight() : 0;
        // The sampled point is the middle of the area between the top and bottom bars, which
        // should show the layer's centre pixel.
        assertEquals(band[32 * 64 + 32], screen()[(bar + (e.getHeight() - 2 * bar) / 2) * e.getWidth() + e.getWidth() / 2]);
        EditorCanvas.layersEnabled = false;
        // Static layer state is restored so that later tests see a single-layer editor.
        EditorCanvas.currentLayer = 0;
    }
}
