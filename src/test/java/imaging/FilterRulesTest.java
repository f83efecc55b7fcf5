/*
 * These tests check the filters pixel by pixel, without any screen. Each test builds a tiny image
 * whose result can be worked out by hand, runs a family of filters on it and compares the output
 * pixels with fixed expected values. Point operations use one pixel, convolutions a 3x3 grey ramp,
 * and geometry uses 2-pixel images to check the size of the result and where each pixel lands.
 */
package imaging;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pixel rules of the filters, one table per family. */
public class FilterRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        app.Phone.start();
    }

    /**
     * Height is derived as pixels.length / w, so callers pass whole rows; true keeps the alpha
     * byte, which several expected values depend on (0x80 here).
     */
    static Image image(int w, int... pixels) {
        return Image.createRGBImage(pixels, w, pixels.length / w, true);
    }

    @Test
    public void pointOperations() {
        // a = 0x80, r = 100, g = 200, b = 50, grey 153
        Image source = image(1, 0x8064C832);
        ImageFilter f = new ImageFilter(source);
        // Each row pairs a filter's output array with the ARGB value expected for its only pixel.
        // All of them run on the same 1x1 source. The threshold pair shows the rule: operation 4
        // with 153 (the pixel's grey) gives white, and with 154 gives black.
        Object[][] rows = {
                {f.applyEffect(0), 0x80999999}, {f.applyEffect(1), 0x809B37CD}, {f.applyEffect(2), 0x80CAB48C},
                {f.applyEffect(3), 0x80643732}, {f.applyEffect(4), 0x8044C852}, {f.applyEffect(6), 0x8084C812},
                {f.applyEffect(9), 0x8032C864}, {f.applyEffect(12), 0x80C83264},
                {f.applyOperation(0, 60), 0x80288C00}, {f.applyOperation(1, 255), 0x809B37CD},
                {f.applyOperation(2, 15), 0x806FCF3F}, {f.applyOperation(3, 100), 0x80C8FF96},
                {f.applyOperation(4, 153), 0x80FFFFFF}, {f.applyOperation(4, 154), 0x80000000},
                {f.maskChannels(false, true, false, true), 0x8000C800},
                {f.linearTransform(2, -10, 1, 0, 0.5, 5), 0x80BEC81E}, {f.posterize(), 0x8055FF00},
                {f.shiftComponent(120, 'H'), 0x803264C8}, {f.adjust(100), 0x8096FF4B},
                {f.adjustLevel(25), 0x80A0E271}, {f.applyMode((byte) 1), 0x8000FF00},
                {ImageOps.pixels(ImageOps.reduceLevels(source, 2)), 0x8000FF00},
                {ImageOps.pixels(ImageEffects.process(source)), 0x80FFFFFF}};
        for (int i = 0; i < rows.length; i++) {
            // Comparing hex strings makes a failure message show both pixels as readable ARGB.
            assertEquals("row " + i, Integer.toHexString((Integer) rows[i][1]), Integer.toHexString(((int[]) rows[i][0])[0]));
        }
        // Four wide and 64 zeros gives a 4x16 transparent black image. Noise of amount 10 may only
        // raise blue up to 10 and must leave alpha at 0. The OR over all pixels proves that at
        // least one pixel changed.
        int[] noisy = new ImageFilter(image(4, new int[64])).applyOperation(5, 10);
        int changed = 0;
        for (int p : noisy) {
            assertTrue((p & 255) <= 10 && p >>> 24 == 0);
            changed |= p;
        }
        assertTrue(changed != 0);
        // Greys 100 and 150 are stretched to the full range, giving black and white.
        assertArrayEquals(new int[]{0xFF000000, 0xFFFFFFFF}, new ImageFilter(image(2, 0xFF646464, 0xFF969696)).equalize());
    }

    @Test
    public void convolutions() {
        int[] grey = {96, 98, 100, 98, 102, 104, 100, 104, 110};
        for (int i = 0; i < 9; i++) {
            // Multiplying by 0x010101 copies the grey into red, green and blue; for example, 96
            // becomes 0x606060.
            grey[i] = 0xFF000000 | grey[i] * 0x010101;
        }
        ImageFilter f = new ImageFilter(image(3, grey));
        Object[][] rows = {
                {f.convolve((byte) 0), 101}, {f.convolve((byte) 1), 106}, {f.convolve((byte) 2), 142},
                {f.convolve((byte) 3), 6}, {f.convolve((byte) 20), 134}, {f.convolve((byte) 21), 142},
                {f.convolve((byte) 22), 134}, {f.convolve((byte) 23), 128}, {f.convolve((byte) 24), 122},
                {f.applyEffect(5), 101}, {f.boxBlur(1), 101},
                {f.detectEdges(), 36}, {f.applyEffect(11), 219}};
        for (int i = 0; i < rows.length; i++) {
            // Only index 4, the centre, is checked, since it is the one pixel whose whole 3x3
            // neighbourhood lies inside. Kernel 0 expects 101, the truncated mean: 912 / 9 =
            // 101.33.
            assertEquals("row " + i, 0xFF000000 | (Integer) rows[i][1] * 0x010101, ((int[]) rows[i][0])[4]);
        }
        // Red comes from the pixel to the left and blue from the pixel to the right, both wrapping
        // at the ends, while green stays. Pixel 0 gets red 07 from the last pixel and blue 06 from
        // pixel 1.
        assertArrayEquals(new int[]{0xFF070206, 0xFF010509, 0xFF040803},
                new ImageFilter(image(3, 0xFF010203, 0xFF040506, 0xFF070809)).shiftRgb(1, 0, -1));
        int b = 0xFF000000, w = 0xFFFFFFFF, g = 0xFF808080;
        // Mid grey dithers to a checkerboard in mode 0 and to white then black in mode 1.
        assertArrayEquals(new int[]{w, b, b, w}, new ImageFilter(image(2, g, g, g, g)).applyMode((byte) 0));
        assertArrayEquals(new int[]{w, b}, new ImageFilter(image(2, g, g)).applyMode((byte) 1));
        assertEquals(0x800000FF, new ImageFilter(image(3, 0x80123456, 0, 0, 0, 0, 0, 0, 0, 0)).fractalJulia()[0]);
        int[] tiles = new int[16];
        for (int i = 0; i < 16; i++) {
            tiles[i] = 0xFF000000 | (i + 1) * 0x010101;
        }
        // The ramp holds index + 1 in every channel. After tiling, pixels 5 and 15 keep their own
        // values (6 and 16), while 0 and 6 turn black.
        tiles = new ImageFilter(image(4, tiles)).tile(0, 2, 1);
        assertEquals(b, tiles[0]);
        assertEquals(0xFF060606, tiles[5]);
        assertEquals(b, tiles[6]);
        assertEquals(0xFF101010, tiles[15]);
    }

    @Test
    public void geometry() {
        // Four distinct colours, with b half transparent, so the test shows both placement and
        // whether alpha is carried.
        int a = 0xFF0000FF, b = 0x80FF0000, c = 0xFF00FF00, d = 0xFF000000;
        Image row = image(2, a, b);
        Image square = image(2, a, b, c, d);
        // Skewing by 45 degrees widens a 2x2 image by one column: +45 shifts the lower row right,
        // and -45 shifts the upper row. A vertical skew moves the right column down. Mosaic
        // averages 0x0A and 0x14 to 0x0F but keeps each pixel's alpha. Resize mode 0 repeats
        // pixels, while mode 1 interpolates black to white as 0x40 and 0xBF with exact ends.
        Object[][] rows = {
                {ImageOps.rotate(row, Math.PI / 2), 1, new int[]{a, b}},
                {ImageOps.skewHorizontal(square, 45), 3, new int[]{a, b, 0, 0, c, d}},
                {ImageOps.skewHorizontal(square, -45), 3, new int[]{0, a, b, c, d, 0}},
                {ImageOps.skewVertical(square, 45), 2, new int[]{a, 0, c, b, 0, d}},
                {new ImageFilter(row).flip(row, 2), 2, new int[]{b, a}},
                {new ImageFilter(square).flip(square, 1), 2, new int[]{c, d, a, b}},
                {ImageOps.mosaic(image(2, 0xFF0A0A0A, 0x80141414), 2), 2, new int[]{0xFF0F0F0F, 0x800F0F0F}},
                {ImageOps.resize(row, 4, 1, 0), 4, new int[]{a, a, b, b}},
                {ImageOps.resize(image(2, d, -1), 4, 1, 1), 4, new int[]{d, 0xFF404040, 0xFFBFBFBF, -1}}};
        for (int i = 0; i < rows.length; i++) {
            assertEquals("row " + i, rows[i][1], ((Image) rows[i][0]).getWidth());
            assertArrayEquals("row " + i, (int[]) rows[i][2], ImageOps.pixels((Image) rows[i][0]));
        }
    }
}
