package app.browser;

import static org.junit.Assert.*;

import Main.AppState;
import Main.PPM;
import Main.ScreenLayout;
import app.Phone;
import imaging.EditorCanvas;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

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
        Phone.press(Phone.FIRE);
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
}
