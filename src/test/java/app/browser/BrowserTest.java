package app.browser;

import static org.junit.Assert.*;

import Main.AppState;
import Main.PPM;
import Main.ScreenLayout;
import app.Phone;
import app.core.TextViewer;
import imaging.EditorCanvas;
import imaging.ImageCache;
import imaging.ImageOps;

import ext.media.gif.GifEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowserTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    static File dir(String name, Object... files) throws Exception {
        File dir = new File(Phone.root, name);
        dir.mkdirs();
        for (int i = 0; i < files.length; i += 2) {
            Files.write(new File(dir, (String) files[i]).toPath(), (byte[]) files[i + 1]);
        }
        return dir;
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static List<String> names() throws Exception {
        return Arrays.asList((String[]) field(Phone.current(), "fileNames"));
    }

    /** Presses the keys and waits until the events they queued have run. */
    static void press(int... keys) throws Exception {
        Phone.press(keys);
        CountDownLatch done = new CountDownLatch(1);
        PPM.display.callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    /** Opens the browser from the start menu in path. */
    static void browse(String path) {
        AppState.currentPath = path;
        Phone.show(new MenuCanvas((byte) 0));
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.current() instanceof FileBrowser);
    }

    /** Moves down from the first entry to name. */
    static void select(String name) throws Exception {
        for (int i = names().indexOf(name); i > 0; i--) {
            Phone.press(Phone.DOWN);
        }
    }

    /** Opens the browser in /c/folder/, selects name and picks the menu entry label. */
    static void pick(String folder, String name, String label) throws Exception {
        browse("/c/" + folder + "/");
        select(name);
        Phone.press(Phone.LEFT_SOFT);
        for (int i = Arrays.asList((String[]) field(Phone.current(), "menuItems")).indexOf(label); i > 0; i--) {
            Phone.press(Phone.DOWN);
        }
        press(Phone.FIRE);
    }

    @Test
    public void browsesRootsAndFolders() throws Exception {
        dir("t1/z");
        dir("t1", "a.txt", new byte[1]);
        browse("/");
        select("c/");
        Phone.press(Phone.FIRE);
        select("t1/");
        Phone.press(Phone.FIRE);
        assertEquals(Arrays.asList("z/", "a.txt"), names());
        Phone.press(Phone.UP);
        assertEquals(1, field(Phone.current(), "selectedIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, field(Phone.current(), "selectedIndex"));
        Phone.press(Phone.FIRE);
        assertEquals("/c/t1/z/", AppState.currentPath);
        Phone.press(Phone.LEFT);
        assertEquals("/c/t1/", AppState.currentPath);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("/c/", AppState.currentPath);
        int height = Phone.current().getHeight();
        Phone.press('#');
        assertNotEquals(height, Phone.current().getHeight());
    }

    @Test
    public void opensEachImageFormatIntoTheEditor() throws Exception {
        BufferedImage pic = DecodersTest.pic(BufferedImage.TYPE_INT_RGB);
        dir("t2", "x.jpg", DecodersTest.io(pic, "jpg"), "x.gif", DecodersTest.io(pic, "gif"));
        for (Object[] s : DecodersTest.samples()) {
            dir("t2", s[0], s[1]);
        }
        for (String name : "x.jpg x.gif o.png a.bmp e.tga g.ppm d.ico c.wbmp m.psd".split(" ")) {
            EditorCanvas.canvasWidth = 0;
            pick("t2", name, ScreenLayout.texts[1]);
            if (name.endsWith("gif")) {
                Phone.press(Phone.FIRE);
            }
            assertSame(name, PPM.instance.editorCanvas, Phone.current());
            assertEquals(name, 3, EditorCanvas.canvasWidth);
            assertEquals(name.substring(0, 1), PPM.instance.imageName);
        }
    }

    static byte[] png(int color, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, w, h, DecodersTest.fill(color, w * h), 0, w);
        return DecodersTest.io(img, "png");
    }

    static int count(int color) {
        int[] px = ImageOps.pixels(EditorCanvas.canvasImage);
        int n = 0;
        for (int p : px) {
            n += p == color ? 1 : 0;
        }
        return n;
    }

    @Test
    public void viewsFitsAndInsertsImages() throws Exception {
        BufferedImage big = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        dir("t3", "big.jpg", DecodersTest.io(big, "jpg"), "r.png", png(DecodersTest.R, 2, 2));
        pick("t3", "big.jpg", ScreenLayout.texts[117]);
        assertTrue(Phone.current() instanceof ImageScreen);
        press(Phone.RIGHT, Phone.RIGHT_SOFT);
        assertTrue(Phone.current() instanceof FileBrowser);
        pick("t3", "big.jpg", ScreenLayout.texts[146]);
        int w = PPM.instance.editorCanvas.getWidth();
        assertEquals(w, EditorCanvas.canvasWidth);
        assertEquals(w * 3 / 4, EditorCanvas.canvasHeight);
        pick("t3", "r.png", ScreenLayout.texts[46]);
        assertEquals(0, count(DecodersTest.R));
        press(Phone.FIRE);
        assertEquals(4, count(DecodersTest.R));
    }

    static byte[] gif(int... colors) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GifEncoder gif = new GifEncoder();
        gif.start(out);
        for (int c : colors) {
            gif.addFrame(Image.createRGBImage(DecodersTest.fill(c, 16), 4, 4, true));
        }
        gif.finish();
        return out.toByteArray();
    }

    @Test
    public void stepsConvertsAndPlaysAnimations() throws Exception {
        int[] red = DecodersTest.fill(DecodersTest.R, 16), green = DecodersTest.fill(DecodersTest.G, 16);
        File dir = dir("t4", "g.gif", gif(DecodersTest.R, DecodersTest.G), "l.psd", DecodersTest.psd(4, 4, red, false, red, green));
        pick("t4", "g.gif", ScreenLayout.texts[1]);
        press(Phone.RIGHT, Phone.FIRE);
        assertEquals(16, count(DecodersTest.G));
        pick("t4", "g.gif", "AniGif->Png");
        assertTrue(names().contains("g.gif.png"));
        assertEquals(8, ImageIO.read(new File(dir, "g.gif.png")).getWidth());
        for (String name : new String[]{"g.gif", "l.psd"}) {
            pick("t4", name, ScreenLayout.texts[130]);
            Set<Integer> shown = new HashSet<>();
            for (int i = 0; i < 10; i++, Thread.sleep(70)) {
                shown.add(Phone.screen()[Phone.current().getWidth() * (Phone.current().getHeight() + 1) / 2]);
            }
            assertTrue(name + shown, shown.containsAll(Arrays.asList(DecodersTest.R, DecodersTest.G)));
        }
    }

    @Test
    public void joinsNumberedImagesIntoAGif() throws Exception {
        File dir = dir("t5", "1.png", png(DecodersTest.R, 4, 4), "2.png", png(DecodersTest.G, 4, 4));
        pick("t5", "1.png", ScreenLayout.texts[124]);
        assertTrue(names().contains("anim.gif"));
        Image strip = ConvertScreen.decodeStream(new FileInputStream(new File(dir, "anim.gif")));
        int[] px = new int[8];
        strip.getRGB(px, 0, 8, 0, 0, 8, 1);
        assertEquals(DecodersTest.R, px[3]);
        assertEquals(DecodersTest.G, px[4]);
    }

    @Test
    public void opensSwfAtTheImageSize() throws Exception {
        // a 100x50 stage, blue background
        dir("t6", "s.swf", DecodersTest.bytes("FWS", DecodersTest.b(6, 0, 0, 0, 0, 96, 0, 62, 128, 0, 31, 64, 0, 12, 1, 0, 0x43, 2, 0, 0, 255, 0, 0)));
        ImageCache.set(Image.createImage(64, 64));
        pick("t6", "s.swf", ScreenLayout.texts[1]);
        press(Phone.FIRE);
        assertEquals(64, EditorCanvas.canvasHeight);
        assertEquals(64 * 32, count(DecodersTest.B));
    }

    @Test
    public void opensFontsBrushesRawImagesMediaAndText() throws Exception {
        ByteArrayOutputStream ppb = new ByteArrayOutputStream(), aps = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(ppb);
        o.writeUTF("b");
        o.writeInt(0x20003);
        o.write(DecodersTest.b(1, 0, 0, 1, 1, 0));
        o = new DataOutputStream(aps);
        for (int v : new int[]{1, 2, DecodersTest.R, DecodersTest.G}) {
            o.writeInt(v);
        }
        dir("t7", "f.fnt", Files.readAllBytes(new File("src/main/resources/fonts/1.fnt").toPath()), "b.ppb", ppb.toByteArray(), "i.aps", aps.toByteArray(), "v.3gp", new byte[9], "n.txt", new byte[9]);
        pick("t7", "f.fnt", ScreenLayout.texts[117]);
        Image glyphs = (Image) field(Phone.current(), "image");
        assertTrue(Arrays.stream(ImageOps.pixels(glyphs)).anyMatch(p -> p == DecodersTest.K));
        AppState.imageBuffer = AppState.secondaryBuffer = AppState.tertiaryBuffer = null;
        ImageCache.set(glyphs);
        pick("t7", "f.fnt", ScreenLayout.texts[1]);
        assertNotNull(AppState.imageBuffer);
        assertNull(AppState.secondaryBuffer);
        pick("t7", "b.ppb", ScreenLayout.texts[1]);
        assertArrayEquals(new byte[][]{{1, 0, 0}, {1, 1, 0}}, FileUtil.brush);
        pick("t7", "i.aps", ScreenLayout.texts[1]);
        assertEquals(2, EditorCanvas.canvasHeight);
        assertEquals(1, count(DecodersTest.G));
        pick("t7", "v.3gp", ScreenLayout.texts[1]);
        assertTrue(Phone.current() instanceof MediaScreen);
        press(Phone.RIGHT_SOFT);
        assertTrue(Phone.current() instanceof FileBrowser);
        pick("t7", "n.txt", ScreenLayout.texts[1]);
        assertTrue(Phone.current() instanceof TextViewer);
    }

    @Test
    public void survivesEmptyFoldersBareNamesAndDamagedFiles() throws Exception {
        dir("t8/e");
        dir("t8", "noext", new byte[9], "bad.png", new byte[9], "bad.gif", new byte[9]);
        browse("/c/t8/e/");
        press(Phone.FIRE, Phone.UP, Phone.LEFT_SOFT, Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        assertEquals("/c/t8/", AppState.currentPath);
        pick("t8", "noext", ScreenLayout.texts[1]);
        assertTrue(Phone.current() instanceof TextViewer);
        ImageCache.set(Image.createImage(5, 5));
        pick("t8", "bad.png", ScreenLayout.texts[1]);
        assertTrue(Phone.current() instanceof FileBrowser);
        pick("t8", "bad.gif", ScreenLayout.texts[1]);
        press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
        assertEquals("/c/", AppState.currentPath);
        assertEquals(5, EditorCanvas.canvasWidth);
    }
}
