/*
 * Drives saving from the editor through the phone emulator: most tests load a 40x40 image of
 * colour blocks into ImageCache, walk the editor menu to the save screen, choose format and
 * quality, and go on into the pixel editor or the folder picker. Private fields of the shown
 * screens, such as list contents and highlight indexes, are read by reflection so the helpers can
 * move to a wanted label. The last test calls ImageOps directly.
 */
package app.zoom;

import static app.Phone.*;
import static Main.ScreenLayout.texts;
import static org.junit.Assert.*;

import Main.AppState;
import Main.PPM;
import app.browser.*;
import app.image.*;
import imaging.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** Saving from the editor: save screen, pixel editor, folder picker, "save here". */
public class SaveTest {
    static final int W = 40;
    static String OK;

    @BeforeClass
    public static void boot() throws Exception {
        app.Phone.start();
        OK = texts[5];
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** 64 colours in 5x5 blocks. */
    static int[] blocks() {
        int[] p = new int[W * W];
        for (int i = 0; i < p.length; i++) {
            // With x = i % W and y = i / W, red is (x/5)*32, green (y/5)*32 and blue 0x80, all
            // opaque; for i = 47, x 7 and y 1 give 0xFF200080.
            p[i] = 0xFF000080 | (i % W / 5 * 32) << 16 | (i / W / 5 * 32) << 8;
        }
        return p;
    }

    /** Editor menu, File, Save, format, quality, OK. */
    static void toPixelEditor(int format, int quality) throws Exception {
        ImageCache.set(Image.createRGBImage(blocks(), W, W, false));
        AppState.currentPath = "/";
        show(PPM.instance.editorCanvas);
        press(LEFT_SOFT, FIRE, DOWN, DOWN, FIRE);
        // The format choice index is (format + 1) / 2, so formats 1 and 2 share one entry, as do 3
        // and 4; format 5 selects index 3.
        Form form = (Form) current();
        ((ChoiceGroup) form.get(0)).setSelectedIndex((format + 1) / 2, true);
        ((Gauge) form.get(1)).setValue(quality);
        command(OK);
    }

    static void pick(String list, String index, String value) throws Exception {
        // Presses DOWN until the entry of the named private list at the named private index equals
        // value, rereading both every time; more than 20 presses fails the test.
        for (int i = 0; !((String[]) field(current(), list))[(Integer) field(current(), index)].equals(value); i++) {
            assertTrue(value, i < 20);
            press(DOWN);
        }
    }

    static void select(String name) throws Exception {
        pick("fileNames", "selectedIndex", name);
    }

    static void enter(String... folders) throws Exception {
        for (String f : folders) {
            select(f);
            press(FIRE);
        }
    }

    static void menu(int label) throws Exception {
        press(LEFT_SOFT);
        pick("menuItems", "menuIndex", texts[label]);
        press(FIRE);
    }

    /**
     * Each of the four 8-bit channels must be within tolerance; a pixel wanted fully transparent
     * passes anyway when tolerance is above 0, or with tolerance 0 when the result is transparent
     * too.
     */
    static void assertNear(String what, int[] want, int[] got, int tolerance) {
        for (int i = 0; i < want.length; i++) {
            for (int shift = 0; shift < 32; shift += 8) {
                assertTrue(what + " pixel " + i, Math.abs((want[i] >>> shift & 255) - (got[i] >>> shift & 255)) <= tolerance
                        || want[i] >>> 24 == 0 && (tolerance > 0 || got[i] >>> 24 == 0));
            }
        }
    }

    @Test
    public void savesEachFormatAndOpensItAgain() throws Exception {
        String[] ext = ".jpg .png .png .gif .gif .aps".split(" ");
        for (int[] c : new int[][]{{0, 90}, {1, 10}, {1, 50}, {3, 80}, {5, 80}}) {
            toPixelEditor(c[0], c[1]);
            press(LEFT_SOFT);
            enter("c/");
            menu(126);
            String name = "pic" + c[0] + "q" + c[1];
            ((TextBox) current()).setString(name);
            command(OK);
            // Selecting the new name also proves the file is now listed, since select fails after
            // 20 presses.
            select(name + ext[c[0]]);
            // Open it again through the start menu.
            show(new MenuCanvas((byte) 0));
            press(DOWN, FIRE);
            select(name + ext[c[0]]);
            // A .aps file opens with FIRE into EditorCanvas.canvasImage; the others open through
            // menu item texts[46] into the current ImageCache slot.
            if (c[0] == 5) {
                press(FIRE);
            } else {
                menu(46);
            }
            Image image = c[0] == 5 ? EditorCanvas.canvasImage : ImageCache.images[ImageCache.currentIndex];
            // JPEG gets a channel tolerance of 40; every other format must give back the exact
            // pixels.
            assertNear(name, blocks(), ImageOps.pixels(image), c[0] == 0 ? 40 : 0);
        }
    }

    @Test
    public void pixelEditorBeforeThePicker() throws Exception {
        toPixelEditor(1, 80);
        press(RIGHT_SOFT);
        assertTrue(current() instanceof SaveImageScreen);
        command(OK);
        ZoomCanvas zoom = (ZoomCanvas) current();
        press(RIGHT, DOWN);
        hold(RIGHT, 2);
        // Only the sum is checked here; the loop below takes the cursor as x 22, y 11.
        assertEquals(22 + 11, (Integer) field(zoom, "cursorX") + (Integer) field(zoom, "cursorY"));
        int width = zoom.getWidth(), bar = BarRenderer.getBarHeight();
        for (int z = 2; z <= 9; z++) {
            press(50);
            // A 60-pixel view at the right, under the bar, shows 60/z source pixels, scrolled to
            // centre the cursor and clamped to 0..W-window; at z = 2, window 30 and n 7 give x =
            // width-60+(15*60+30)/30 = width-29, and n2 0 gives y = bar+23.
            int window = 60 / z, n = Math.min(Math.max(22 - 30 / z, 0), W - window), n2 = Math.min(Math.max(11 - 30 / z, 0), W - window);
            int x = width - 60 + ((22 - n) * 60 + 30) / window, y = bar + ((11 - n2) * 60 + 30) / window;
            assertEquals("marker at zoom " + z, 0xFF0000, screen()[y * width + x] & 0xFFFFFF);
        }
        press(50);
        int[] before = screen();
        press('7');
        assertFalse("header shows the alpha", Arrays.equals(before, screen()));
        // Alpha 254, 255, 0 (wraps); FIRE gives it to the colour under the cursor: the backdrop shows.
        press('9', '9', FIRE);
        assertEquals(0xCCCCCC, screen()[11 * width + 22] & 0xFFFFFF);
        press('*');
        assertEquals(0xFF00FF, screen()[11 * width + 22] & 0xFFFFFF);
        // A tap acts the same way and is shown at once, with no key after it
        zoom.pointerReleased(32, 32);
        settle();
        BufferedImage shown = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        assertEquals(0xFF00FF, shown.getRGB(32, 32) & 0xFFFFFF);
        press('1', LEFT_SOFT);
        assertTrue(current() instanceof FileBrowser);
        // Reads back the exported pixels after leaving: pixel 0 and the alpha at x 24, y 11.
        int[] saved = ImageOps.pixels(AppState.exportImage);
        assertArrayEquals(new int[]{0xFF00007F, 0}, new int[]{saved[0], saved[11 * W + 24] >>> 24});
    }

    @Test
    public void pickerMenuAndFolders() throws Exception {
        new File(root, "sub").mkdir();
        toPixelEditor(1, 80);
        // The first LEFT_SOFT opens the picker, the second its menu, whose four labels are checked
        // in order.
        press(LEFT_SOFT, LEFT_SOFT);
        String[] t = texts;
        assertArrayEquals(new String[]{t[48], t[153], t[126], t[47]}, (String[]) field(current(), "menuItems"));
        press(LEFT_SOFT);
        enter("c/", "sub/");
        FileBrowser picker = (FileBrowser) current();
        assertEquals("/c/sub/", field(picker, "currentPath"));
        press(RIGHT_SOFT);
        assertEquals("/c/", field(picker, "currentPath"));
        menu(153);
        assertTrue(current() instanceof UploadForm);
        command(t[4]);
        assertSame(picker, current());
        menu(48);
        press(LEFT_SOFT);
        menu(47);
        assertTrue(current() instanceof ZoomCanvas);
    }

    /**
     * Confirms a name, expects an Alert, dismisses it and returns the screen shown next, so
     * callers can tell where each refusal leads.
     */
    static Displayable refused(TextBox nameBox, String name) throws Exception {
        nameBox.setString(name);
        command(OK);
        assertTrue(current() instanceof Alert);
        command(Alert.DISMISS_COMMAND.getLabel());
        return current();
    }

    @Test
    public void emptyNameOrUnwritableFolderIsSaid() throws Exception {
        File gone = new File(root, "gone");
        gone.mkdir();
        toPixelEditor(1, 80);
        press(LEFT_SOFT);
        FileBrowser picker = (FileBrowser) current();
        enter("c/", "gone/");
        menu(126);
        TextBox nameBox = (TextBox) current();
        assertSame(nameBox, refused(nameBox, " "));
        // The folder went away (a card taken out): it cannot be written.
        gone.delete();
        // A name for a folder that no longer exists is refused and leads back to the picker, not
        // the name box.
        assertSame(picker, refused(nameBox, "x"));
        press(RIGHT_SOFT);
        assertEquals("/c/", field(picker, "currentPath"));
    }

    @Test
    public void pixelRules() {
        int[] p = {0xFF102030, 0x80102030, 0xFF102030, 0xFFFFFFFF};
        // replaceColor works in place and returns the same array; only exact ARGB matches get
        // alpha 7, so the 0x80 pixel stays.
        assertSame(p, ImageOps.replaceColor(p, 0xFF102030, 7));
        assertArrayEquals(new int[]{0x07102030, 0x80102030, 0x07102030, 0xFFFFFFFF}, p);
        // Brightness 255 keeps 0xFF804020, 0 gives black and 128 gives 0xFF402010.
        for (int[] b : new int[][]{{255, 0xFF804020}, {0, 0xFF000000}, {128, 0xFF402010}}) {
            assertEquals(b[1], ImageOps.adjustBrightness(new int[]{0xFF804020}, b[0])[0]);
        }
        // x back from the right edge, y counted from 1, as ZoomCanvas passes them
        Image blank = Image.createRGBImage(new int[12], 4, 3, true);
        assertEquals(0xFFFF0000, ImageOps.pixels(ImageOps.drawMarker(blank, 1 - 4, 2 + 1, 0xFFFF0000))[2 * 4 + 1]);
        assertEquals(0x7F123456, ImageOps.pixels(ImageOps.adjustAlpha(Image.createRGBImage(new int[]{0xFF123456}, 1, 1, true), 0, -128))[0]);
        Image two = Image.createRGBImage(new int[]{0xFF000000, 0xFF0000FE}, 2, 1, false);
        for (int smooth = 1; smooth >= 0; smooth--) {
            ImageCache.smoothScaling = smooth == 1;
            // bilinear blends the two, nearest copies one
            assertEquals(smooth == 1, (ImageOps.pixels(ImageOps.scale(two, 4, 1))[1] & 255) % 0xFE != 0);
        }
    }
}
