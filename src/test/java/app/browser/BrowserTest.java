/*
 * Tests the file browser end to end on the emulated phone. Each test writes files under the c
 * root, opens the browser through the start menu, moves the selection with key presses and picks
 * an entry from the browser's own menu. Results are read from shared static state, namely the
 * editor canvas pixels, currentPath and PPM's imageName, and from private fields of the current
 * screen read by reflection. Every test uses its own folder, t1 to t8, because the root and all
 * the app's statics persist across tests in one JVM. Most test images are encoded in memory with
 * ImageIO, and a few formats are built byte by byte.
 */
package app.browser;

import static Main.AppState.*;
import static Main.ScreenLayout.texts;
import static app.Phone.*;
import static imaging.EditorCanvas.canvasHeight;
import static imaging.EditorCanvas.canvasImage;
import static imaging.EditorCanvas.canvasWidth;
import static org.junit.Assert.*;

import Main.PPM;
import app.Phone;
import app.core.TextViewer;
import imaging.ImageCache;
import imaging.ImageOps;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowserTest {
    /**
     * Colours are opaque ARGB, so W is -1 and they compare directly with canvas pixels; RGB and
     * BIN are the BufferedImage types TYPE_INT_RGB and TYPE_BYTE_BINARY handed to io.
     */
    static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, W = -1, K = 0xFF000000, Y = 0xFF808080, RGB = 1, BIN = 12;
    /**
     * Both are 3x2 pictures in row order, as io(..., 3, PIC) lays them out; BW uses only black and
     * white so it survives one-bit formats.
     */
    static final int[] PIC = {R, G, B, W, K, Y}, BW = {W, K, W, K, W, K};

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    /**
     * Writes name and byte array pairs into root/name, creating folders as needed. A trailing
     * unpaired element is ignored, so opensImages can pass a whole sample row {name, bytes,
     * pixels} and only the file is written.
     */
    static File dir(String name, Object... files) throws Exception {
        File dir = new File(root, name);
        dir.mkdirs();
        for (int i = 0; i + 1 < files.length; i += 2) {
            Files.write(new File(dir, (String) files[i]).toPath(), (byte[]) files[i + 1]);
        }
        return dir;
    }

    /**
     * Finds only fields declared on the current screen's own class, not inherited ones; current()
     * settles the event thread first, so the value reflects every handled key.
     */
    static Object field(String name) throws Exception {
        Field f = current().getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(current());
    }

    /**
     * The listing in display order, folders ending in a slash.
     */
    static List<String> names() throws Exception {
        return Arrays.asList((String[]) field("fileNames"));
    }

    /** Presses keys and waits until they were handled. */
    static void press(int... keys) throws Exception {
        Phone.press(keys);
        // One more queued no-op after Phone.press has settled, awaited without a timeout, so work
        // queued while the last key was handled has also run.
        CountDownLatch done = new CountDownLatch(1);
        PPM.display.callSerially(done::countDown);
        done.await();
    }

    /**
     * Sets the shared start path, then takes the fresh start menu's second item, which the tests
     * rely on to open the browser at currentPath.
     */
    static void browse(String path) throws Exception {
        currentPath = path;
        show(new MenuCanvas((byte) 0));
        press(DOWN, FIRE);
    }

    /**
     * Presses DOWN as often as name's index, assuming the selection starts on the first entry; if
     * name is absent, indexOf gives -1 and no key is pressed.
     */
    static void select(List<String> list, String name) throws Exception {
        for (int i = list.indexOf(name); i > 0; i--) {
            press(DOWN);
        }
    }

    /** Opens the browser from the start menu in /c/folder/ and picks label for name. */
    static void pick(String folder, String name, String label) throws Exception {
        browse("/c/" + folder + "/");
        select(names(), name);
        // The left soft key opens the menu for the selected file; its labels come from menuItems,
        // so a label's index decides how many DOWN presses reach it.
        press(LEFT_SOFT);
        select(Arrays.asList((String[]) field("menuItems")), label);
        press(FIRE);
    }

    /**
     * An Integer becomes its low eight bits, so 255 and -1 both give 0xFF; a String becomes its
     * bytes in the platform charset; any other part must be a byte array.
     */
    static byte[] bytes(Object... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            out.write(part instanceof Integer ? new byte[]{((Integer) part).byteValue()} : part instanceof String ? ((String) part).getBytes() : (byte[]) part);
        }
        return out.toByteArray();
    }

    static int[] fill(int color, int n) {
        int[] px = new int[n];
        Arrays.fill(px, color);
        return px;
    }

    /**
     * The height is px.length / w, so px should hold whole rows; the pixels are set row by row, w
     * wide, then encoded with ImageIO.
     */
    static byte[] io(String format, int type, int w, int... px) throws Exception {
        BufferedImage img = new BufferedImage(w, px.length / w, type);
        img.setRGB(0, 0, w, px.length / w, px, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /**
     * Compares alpha too, so 0xFF0000 would not match an opaque red.
     */
    static int count(int color) {
        return (int) Arrays.stream(ImageOps.pixels(canvasImage)).filter(p -> p == color).count();
    }

    /** An RGB PSD w wide: the layers (raw), then the first as the composite (PackBits literals). */
    static byte[] psd(int w, int[]... layers) throws Exception {
        // n pixels per layer make h rows; the layer part goes to info first because the file needs
        // info's length before it.
        int n = layers[0].length, h = n / w;
        ByteArrayOutputStream info = new ByteArrayOutputStream(), file = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(info);
        o.writeShort(layers.length);
        for (int[] layer : layers) {
            o.write(bytes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, h, 0, 0, 0, w, 0, 3, 0, 0, 0, 0, 0, 2 + n, 0, 1, 0, 0, 0, 2 + n, 0, 2, 0, 0, 0, 2 + n, "8BIMnorm", 255, 0, 0, 0, 0, 0, 0, 0));
        }
        for (int[] layer : layers) {
            // Each layer's channels go out one after another, each preceded by a zero compression
            // short. The shift 16 - i / n * 8 is 16, 8 or 0 for channels 0, 1, 2 and write keeps
            // the low byte: for R, channel 0 gives 0xFF and channel 1 gives 0x00.
            for (int i = 0; i < 3 * n; i++) {
                if (i % n == 0) {
                    o.writeShort(0);
                }
                o.write(layer[i % n] >> 16 - i / n * 8);
            }
        }
        o = new DataOutputStream(file);
        o.write(bytes("8BPS", 0, 1, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, h, 0, 0, 0, w, 0, 8, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0));
        // The outer length covers the inner length int as well as info, hence info.size() + 4.
        o.writeInt(info.size() + 4);
        o.writeInt(info.size());
        info.writeTo(o);
        // Composite compression 1, then one byte count per row of each channel, 3 * h rows of w +
        // 1 bytes each: a literal header and w values. For psd(3, PIC) that is 6 counts of 4.
        o.writeShort(1);
        for (int i = 0; i < 3 * h; i++) {
            o.writeShort(w + 1);
        }
        // Each row starts with w - 1, the PackBits header for a literal run of w bytes. Since n is
        // a multiple of w, i % w finds every row start across channels.
        for (int i = 0; i < 3 * n; i++) {
            if (i % w == 0) {
                o.write(w - 1);
            }
            o.write(layers[0][i % n] >> 16 - i / n * 8);
        }
        return file.toByteArray();
    }

    /** Name, bytes, pixels (null: not an image). */
    static Object[][] samples() throws Exception {
        byte[] bmp = io("bmp", RGB, 3, PIC);
        // The BMP without its 14-byte file header.
        byte[] dib = Arrays.copyOfRange(bmp, 14, bmp.length);
        dib[8] = 4;
        // Each expected array is the canvas after opening, in row order. The JPEG is one black
        // colour throughout, which the test expects back exactly despite lossy coding; p.bmp, cut
        // to 40 bytes, must fail to open.
        return new Object[][]{
            {"a.bmp", bmp, PIC},
            {"b.bmp", io("bmp", BIN, 3, BW), BW},
            {"c.wbmp", io("wbmp", BIN, 3, BW), BW},
            // 24-bit icon, the top left pixel masked: transparent, white on the canvas
            {"d.ico", bytes(0, 0, 1, 0, 1, 0, 3, 2, 0, 0, 1, 0, 24, 0, 72, 0, 0, 0, 22, 0, 0, 0, dib, 0, 0, 0, 0, 128, 0, 0, 0), new int[]{W, G, B, W, K, Y}},
            {"e.tga", bytes(0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 2, 0, 24, 0, 255, 0, 0, 0, 0, 255), new int[]{R, B}},
            // run-length, top-down, colour-mapped: a run of 2 then one raw pixel
            {"f.tga", bytes(0, 1, 9, 0, 0, 2, 0, 24, 0, 0, 0, 0, 3, 0, 1, 0, 8, 32, 0, 0, 255, 255, 0, 0, 129, 0, 0, 1), new int[]{R, R, B}},
            {"g.ppm", bytes("P3\n# comment\n2 1\n255\n255 0 0\n128 128 128\n"), new int[]{R, Y}},
            {"h.ppm", bytes("P6 2 1 255\n", 255, 0, 0, 128, 128, 128), new int[]{R, Y}},
            {"j.pgm", bytes("P5 2 1 65535\n", 255, 255, 0, 0), new int[]{W, K}},
            {"l.pbm", bytes("P4 3 1\n", 0xA0), new int[]{K, W, K}},
            {"m.psd", psd(3, PIC), PIC},
            {"o.png", io("png", RGB, 3, PIC), PIC},
            {"y.jpg", io("jpg", RGB, 3, fill(K, 6)), fill(K, 6)},
            {"p.bmp", Arrays.copyOf(bmp, 40), null},
        };
    }

    @Test
    public void browses() throws Exception {
        // An empty folder z and one file; z/ is expected before a.txt although it sorts after it,
        // so folders come first.
        dir("t1/z");
        dir("t1", "a.txt", new byte[1]);
        browse("/");
        select(names(), "c/");
        press(FIRE);
        select(names(), "t1/");
        press(FIRE);
        assertEquals(Arrays.asList("z/", "a.txt"), names());
        // up from the first entry wraps to the last, down from the last to the first
        press(UP, DOWN, FIRE);
        assertEquals("/c/t1/z/", currentPath);
        // LEFT goes up one level; the right soft key below does the same from /c/t1/.
        press(LEFT);
        assertEquals("/c/t1/", currentPath);
        press(RIGHT_SOFT);
        assertEquals("/c/", currentPath);
        int height = current().getHeight();
        // The '#' key must change the screen height; only the difference is checked.
        press('#');
        assertNotEquals(height, current().getHeight());
    }

    @Test
    public void opensImages() throws Exception {
        for (Object[] s : samples()) {
            String name = (String) s[0];
            dir("t2/" + name, s);
            // A fresh 1x1 mutable image, white as MIDP creates it, and an empty name, so a failed
            // open shows as both unchanged.
            ImageCache.set(Image.createImage(1, 1));
            PPM.instance.imageName = "";
            pick("t2/" + name, name, texts[1]);
            // a file that cannot be decoded leaves the canvas and the browser
            assertArrayEquals(name, s[2] == null ? new int[]{W} : (int[]) s[2], ImageOps.pixels(canvasImage));
            // Sample names are one letter and an extension, so the expected name is the letter
            // before the dot.
            assertEquals(s[2] == null ? "" : name.substring(0, 1), PPM.instance.imageName);
            // Success leaves the browser, failure keeps it.
            assertTrue(current() instanceof FileBrowser == (s[2] == null));
        }
    }

    @Test
    public void viewsFitsAndInserts() throws Exception {
        // A 400x300 JPEG of zero pixels, black in RGB, and a 2x2 red PNG.
        dir("t3", "big.jpg", io("jpg", RGB, 400, new int[400 * 300]), "r.png", io("png", RGB, 2, fill(R, 4)));
        pick("t3", "big.jpg", texts[117]);
        assertTrue(current() instanceof ImageScreen);
        press(RIGHT, RIGHT_SOFT);
        assertTrue(current() instanceof FileBrowser);
        // The assertions expect the picture scaled to the editor's width with its 4:3 ratio kept:
        // at width 240 the height is 240 * 3 / 4 = 180, integer division.
        pick("t3", "big.jpg", texts[146]);
        int w = PPM.instance.editorCanvas.getWidth();
        assertEquals(w, canvasWidth);
        assertEquals(w * 3 / 4, canvasHeight);
        // After FIRE the canvas must hold exactly r.png's 4 red pixels.
        pick("t3", "r.png", texts[46]);
        press(FIRE);
        assertEquals(4, count(R));
    }

    @Test
    public void makesStepsConvertsAndPlaysGifs() throws Exception {
        // 4x4 one-colour images, red and green, and a two-layer PSD, red then green.
        File dir = dir("t4", "1.png", io("png", RGB, 4, fill(R, 16)), "2.png", io("png", RGB, 4, fill(G, 16)), "l.psd", psd(4, fill(R, 16), fill(G, 16)));
        pick("t4", "1.png", texts[124]);
        pick("t4", "1.png.gif", texts[1]);
        // texts[124] made 1.png.gif; after RIGHT and FIRE all 16 canvas pixels must be 2.png's
        // green.
        press(RIGHT, FIRE);
        assertEquals(16, count(G));
        pick("t4", "1.png.gif", "AniGif->Png");
        assertTrue(names().contains("1.png.gif.png"));
        // Frames are 4 pixels wide, so x = 4 is the first column of the second frame.
        assertEquals(G, ImageIO.read(new File(dir, "1.png.gif.png")).getRGB(4, 0));
        for (String name : new String[]{"1.png.gif", "l.psd"}) {
            pick("t4", name, texts[130]);
            Set<Integer> shown = new HashSet<>();
            // Samples the middle pixel every 50 ms, up to 100 times, until red and green have both
            // shown. For even heights width * (height + 1) / 2 is row height / 2, column width /
            // 2: 240 * 321 / 2 = 38520, row 160, column 120.
            for (int i = 0; i < 100 && !shown.containsAll(Arrays.asList(R, G)); i++, Thread.sleep(50)) {
                shown.add(screen()[current().getWidth() * (current().getHeight() + 1) / 2]);
            }
            assertTrue(name + shown, shown.containsAll(Arrays.asList(R, G)));
        }
    }

    @Test
    public void opensSwf() throws Exception {
        // a 100x50 stage, blue background
        dir("t6", "s.swf", bytes("FWS", 6, 0, 0, 0, 0, 96, 0, 62, 128, 0, 31, 64, 0, 12, 1, 0, 0x43, 2, 0, 0, 255, 0, 0));
        // A 64x64 canvas first; afterwards its height stays 64 and the stage, scaled to 64 wide,
        // fills 64 * 50 / 100 = 32 rows, 64 * 32 = 2048 blue pixels.
        ImageCache.set(Image.createImage(64, 64));
        pick("t6", "s.swf", texts[1]);
        press(FIRE);
        assertEquals(64, canvasHeight);
        assertEquals(64 * 32, count(B));
    }

    @Test
    public void opensOtherFiles() throws Exception {
        byte[] aps = bytes(0, 0, 0, 1, 0, 0, 0, 2, 255, 255, 0, 0, 255, 0, 255, 0);
        byte[] ppb = bytes(0, 1, "b", 0, 2, 0, 3, 1, 0, 0, 1, 1, 0);
        // v.3gp and n.txt hold the same bytes as b.ppb, yet open different screens, so here the
        // extension decides.
        dir("t7", "f.fnt", Files.readAllBytes(new File("src/main/resources/fonts/1.fnt").toPath()), "b.ppb", ppb, "i.aps", aps, "v.3gp", ppb, "n.txt", ppb);
        pick("t7", "f.fnt", texts[117]);
        // The font screen's image field must contain black glyph pixels.
        Image glyphs = (Image) field("image");
        assertTrue(Arrays.stream(ImageOps.pixels(glyphs)).anyMatch(p -> p == K));
        // All three buffers are cleared so the next open shows which one it fills: imageBuffer
        // only.
        imageBuffer = secondaryBuffer = tertiaryBuffer = null;
        ImageCache.set(glyphs);
        pick("t7", "f.fnt", texts[1]);
        assertTrue(imageBuffer != null && secondaryBuffer == null);
        pick("t7", "b.ppb", texts[1]);
        assertArrayEquals(new byte[][]{{1, 0, 0}, {1, 1, 0}}, FileUtil.brush);
        pick("t7", "i.aps", texts[1]);
        assertEquals(2, canvasHeight);
        assertEquals(1, count(G));
        pick("t7", "v.3gp", texts[1]);
        assertTrue(current() instanceof MediaScreen);
        pick("t7", "n.txt", texts[1]);
        assertTrue(current() instanceof TextViewer);
    }

    @Test
    public void survivesOddFiles() throws Exception {
        // An empty subfolder: the keys pressed inside it must not fail, and the right soft key
        // must still leave it for /c/t8/.
        dir("t8/e");
        dir("t8", "noext", new byte[9], "bad.gif", new byte[9], "bad.swf", new byte[9], "text.gif", "hello world, not a gif".getBytes());
        browse("/c/t8/e/");
        press(FIRE, UP, LEFT_SOFT, LEFT_SOFT, RIGHT_SOFT);
        assertEquals("/c/t8/", currentPath);
        // A file without an extension opens as text.
        pick("t8", "noext", texts[1]);
        assertTrue(current() instanceof TextViewer);
        // a damaged GIF or SWF opens no viewer
        for (String bad : new String[]{"bad.gif", "text.gif", "bad.swf"}) {
            pick("t8", bad, texts[1]);
            assertTrue(bad, current() instanceof FileBrowser);
        }
        // After the failed opens the browser is still in /c/t8/ and goes up as usual.
        press(RIGHT_SOFT);
        assertEquals("/c/", currentPath);
    }
}
