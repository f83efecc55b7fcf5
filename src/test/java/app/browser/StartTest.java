/*
 * Drives the start menu and the editor menu through key presses and checks the screens they lead
 * to, the editor canvas statics and private screen fields read by reflection. Screens are reached
 * either from a fresh start menu, whose items are found by their label in ScreenLayout.texts, or
 * by showing the editor canvas over an image set with ImageCache.set. All tests share one running
 * MIDlet, so each sets up the screen and canvas it needs.
 */
package app.browser;

import static org.junit.Assert.*;

import Main.AppState;
import Main.PPM;
import Main.ScreenLayout;
import app.Phone;
import app.core.TextViewer;
import imaging.EditorCanvas;
import imaging.ImageCache;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start menu's jobs and the editor menu, from the MIDlet's own start.
 */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Finds only fields declared on owner's own class; inherited fields are not found.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Selects the start menu's item with this label and opens it. */
    static void openFromStart(int label) throws Exception {
        Phone.show(new MenuCanvas((byte) 0));
        String[] items = (String[]) field(Phone.current(), "itemLabels");
        // One DOWN per item before the wanted one, relying on a fresh menu starting at index 0; a
        // label not on the menu runs past the array's end and throws.
        for (int i = 0; !items[i].equals(ScreenLayout.texts[label]); i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void startShowsTheStartMenuWithItsBars() {
        assertTrue(Phone.firstScreen instanceof MenuCanvas);
        Phone.show(Phone.firstScreen);
        int[] pixels = Phone.screen();
        int width = Phone.current().getWidth();
        // Header and footer are the theme's gradient, not the background.
        assertNotEquals(AppState.backgroundColor, pixels[width * 2 + 2] & 0xFFFFFF);
        assertNotEquals(AppState.backgroundColor, pixels[pixels.length - width * 2 + 2] & 0xFFFFFF);
    }

    @Test
    public void newMakesAnImageOfTheTypedSizeAndColour() throws Exception {
        openFromStart(0);
        NewImageScreen form = (NewImageScreen) Phone.current();
        ((javax.microedition.lcdui.TextField) form.get(0)).setString("30");
        ((javax.microedition.lcdui.TextField) form.get(1)).setString("20");
        ((javax.microedition.lcdui.TextField) form.get(2)).setString("FF0000");
        // Fields 0 to 2 hold width, height and hex colour; texts[5] labels the command that
        // creates the image.
        Phone.command(ScreenLayout.texts[5]);
        assertSame(PPM.instance.editorCanvas, Phone.current());
        assertEquals(30, EditorCanvas.canvasWidth);
        assertEquals(20, EditorCanvas.canvasHeight);
        int[] pixel = new int[1];
        // The bottom-right pixel, (29, 19) of 30x20, so the colour must cover the whole image.
        EditorCanvas.canvasImage.getRGB(pixel, 0, 1, 29, 19, 1, 1);
        assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
    }

    @Test
    public void newRefusesAnEmptyOrZeroSize() throws Exception {
        // An empty and a zero width are each refused: the form stays current.
        for (String width : new String[]{"", "0"}) {
            openFromStart(0);
            NewImageScreen form = (NewImageScreen) Phone.current();
            ((javax.microedition.lcdui.TextField) form.get(0)).setString(width);
            Phone.command(ScreenLayout.texts[5]);
            assertSame(form, Phone.current());
        }
    }

    @Test
    public void openShowsTheFileRoots() throws Exception {
        openFromStart(1);
        FileBrowser browser = (FileBrowser) Phone.current();
        // The browser is painted once, which must not fail, before its fields are read.
        Phone.screen();
        assertEquals("/", field(browser, "currentPath"));
        assertEquals("c/", ((String[]) field(browser, "fileNames"))[0]);
    }

    @Test
    public void helpScrollsAndGoesBack() throws Exception {
        openFromStart(129);
        TextViewer viewer = (TextViewer) Phone.current();
        // Help starts at the first line and DOWN scrolls by one.
        assertEquals(0, field(viewer, "topLine"));
        Phone.press(Phone.DOWN);
        assertEquals(1, field(viewer, "topLine"));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.current() instanceof MenuCanvas);
    }

    @Test
    public void aboutGoesBackWhereItWasOpened() throws Exception {
        openFromStart(2);
        assertTrue(Phone.current() instanceof InfoScreen);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.current() instanceof MenuCanvas);
        ImageCache.set(Image.createImage(10, 10));
        // Built directly with an image in the editor; its back key must return to the editor, not
        // the start menu.
        Phone.show(new InfoScreen(1));
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(PPM.instance.editorCanvas, Phone.current());
    }

    @Test
    public void editorMenuOpensEachSubmenuAndComesBack() throws Exception {
        ImageCache.set(Image.createImage(10, 10));
        Phone.show(PPM.instance.editorCanvas);
        Phone.press(Phone.LEFT_SOFT);
        // Item k of the editor menu, from 0, opens menuMode k + 2, so mode m needs m - 2 DOWN
        // presses; the loop relies on the menu it returns to starting at its first item again.
        for (int mode = 2; mode <= 5; mode++) {
            MenuCanvas menu = (MenuCanvas) Phone.current();
            assertEquals((byte) 1, field(menu, "menuMode"));
            for (int i = 2; i < mode; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.LEFT_SOFT);
            assertEquals((byte) mode, field(Phone.current(), "menuMode"));
            Phone.press(Phone.RIGHT_SOFT);
        }
        // The right soft key on the editor menu itself returns to the editor.
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(PPM.instance.editorCanvas, Phone.current());
    }

    @Test
    public void menuSelectionWrapsAtBothEnds() throws Exception {
        Phone.show(new MenuCanvas((byte) 0));
        Phone.press(Phone.UP);
        // UP from index 0 wraps to 4, the last of the start menu's five items.
        assertEquals(4, field(Phone.current(), "selectedIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, field(Phone.current(), "selectedIndex"));
    }

    @Test
    public void editorCursorStaysOnTheImageAndTheMenuGetsTheSelection() throws Exception {
        ImageCache.set(Image.createImage(8, 6));
        Phone.show(PPM.instance.editorCanvas);
        // Each hold is one press and five repeats, more moves than the image allows, and the
        // cursor must stop at the last column 7 and row 5 of the 8x6 image.
        Phone.hold(Phone.RIGHT, 5);
        Phone.hold(Phone.DOWN, 5);
        assertEquals(7, field(PPM.instance.editorCanvas, "cursorX"));
        assertEquals(5, field(PPM.instance.editorCanvas, "cursorY"));
        ImageCache.selectAll();
        EditorCanvas.selectionWidth = 3;
        // With a selection 3 wide, the editor menu's preview must be 3 wide too.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, ((Image) field(Phone.current(), "previewImage")).getWidth());
        // Clears the selection so later tests work on the whole canvas.
        ImageCache.clearSelection();
    }
}
