package imaging;

import static org.junit.Assert.*;

import Main.AppState;
import Main.PPM;
import Main.ScreenLayout;
import app.Phone;
import app.browser.MenuCanvas;
import app.image.Camera;
import app.zoom.ZoomCanvas;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class EditTest {
    static final int BLACK = 0, WHITE = 0xFFFFFF, RED = 0xFF0000, GREEN = 0x00FF00;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** A new white 64x64 image with a black pixel at 1,2; no selection, no clipboard, cursor at 0,0. */
    @Before
    public void newImage() throws Exception {
        AppState.tintColor = WHITE;
        Phone.show(new MenuCanvas((byte) 0));
        Phone.press(Phone.FIRE);
        Phone.command("OK");
        ImageCache.clearClipboard();
        ImageCache.cameraState = 0;
        EditorCanvas.canvasGraphics.setColor(BLACK);
        EditorCanvas.canvasGraphics.fillRect(1, 2, 1, 1);
        Phone.hold(Phone.LEFT, 20);
        Phone.hold(Phone.UP, 20);
    }

    static Object field(String name) throws Exception {
        Field f = MenuCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Phone.current());
    }

    static List labels() throws Exception {
        return Arrays.asList((String[]) field("itemLabels"));
    }

    /** Picks the item with label texts[text] in the current menu. */
    static void pick(int text) throws Exception {
        int i = labels().indexOf(ScreenLayout.texts[text]);
        assertTrue(ScreenLayout.texts[text], i >= 0);
        while (i-- > 0) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    /** From the editor: menu, Edit, then the item. */
    static void edit(int text) throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        pick(81);
        pick(text);
    }

    static int px(Image image, int x, int y) {
        int[] p = new int[1];
        image.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    static int px(int x, int y) {
        return px(EditorCanvas.canvasImage, x, y);
    }

    @Test
    public void selectAllThenCopyFillCutAndDeselect() throws Exception {
        edit(142);
        assertTrue(EditorCanvas.selectionActive);
        assertEquals(64, EditorCanvas.selectionWidth);
        Phone.press(Phone.LEFT_SOFT);
        pick(81);
        assertTrue(labels().containsAll(Arrays.asList(new String[]{ScreenLayout.texts[82], ScreenLayout.texts[88], ScreenLayout.texts[89], ScreenLayout.texts[87]})));
        pick(82);
        assertEquals(BLACK, px(ImageCache.images[0], 1, 2));
        AppState.tintColor = RED;
        edit(89);
        assertEquals(RED, px(1, 2));
        edit(88);
        assertEquals(RED, px(ImageCache.images[1], 1, 2));
        assertEquals(WHITE, px(1, 2));
        edit(87);
        assertFalse(EditorCanvas.selectionActive);
        assertSame(PPM.instance.editorCanvas, Phone.current());
    }

    @Test
    public void copyTwiceCutPasteAndClearClipboard() throws Exception {
        edit(142);
        edit(82);
        edit(82);
        edit(88);
        assertEquals(2, ImageCache.currentIndex);
        assertNotNull(ImageCache.images[1]);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        edit(83);
        assertEquals(WHITE, px(4, 5));
        Phone.press(Phone.FIRE);
        assertEquals(BLACK, px(4, 5));
        ImageCache.setPreview(Image.createRGBImage(new int[]{0x00FF0000, 0xFF00FF00}, 2, 1, true));
        edit(84);
        Phone.press(Phone.FIRE);
        assertEquals(WHITE, px(3, 3));
        assertEquals(GREEN, px(4, 3));
        assertFalse(ImageCache.pasting);
        edit(90);
        assertFalse(ImageCache.hasClipboard);
        Phone.press(Phone.LEFT_SOFT);
        pick(81);
        assertFalse(labels().contains(ScreenLayout.texts[83]));
    }

    @Test
    public void editClipboardStepsZoomsAndSaves() throws Exception {
        edit(142);
        edit(82);
        edit(82);
        Image first = ImageCache.images[0];
        edit(85);
        assertTrue(Phone.current() instanceof ZoomCanvas);
        Phone.press('#');
        assertEquals(0, ImageCache.currentIndex);
        int[] before = Phone.screen();
        Phone.press('0');
        assertFalse(Arrays.equals(before, Phone.screen()));
        Phone.press(Phone.LEFT_SOFT);
        assertSame(PPM.instance.editorCanvas, Phone.current());
        assertNotSame(first, ImageCache.images[0]);
        assertEquals(BLACK, px(ImageCache.images[0], 1, 2));
        // FIRE off a small clip changes nothing, and keys still work
        ImageCache.images[0] = Image.createImage(8, 8);
        edit(85);
        Phone.press(Phone.FIRE, Phone.LEFT_SOFT);
        assertSame(PPM.instance.editorCanvas, Phone.current());
    }

    @Test
    public void clearWithAndWithoutSelection() throws Exception {
        EditorCanvas.canvasGraphics.fillRect(0, 0, 64, 64);
        AppState.selectionX = 10;
        AppState.selectionY = 10;
        EditorCanvas.selectionWidth = 5;
        EditorCanvas.selectionHeight = 5;
        EditorCanvas.selectionActive = true;
        edit(86);
        assertEquals(WHITE, px(14, 14));
        assertEquals(BLACK, px(15, 14));
        Phone.press('*');
        assertEquals(BLACK, px(14, 14));
        assertFalse(EditorCanvas.selectionActive);
        edit(86);
        assertEquals(WHITE, px(63, 63));
    }

    @Test
    public void cameraSnapshotIntoTheEditorAndBack() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        pick(28);
        pick(6);
        assertTrue(Phone.current() instanceof Camera);
        Phone.press(Phone.FIRE);
        assertSame(PPM.instance.editorCanvas, Phone.current());
        assertEquals(1, ImageCache.cameraState);
        assertNotEquals(64, EditorCanvas.canvasWidth);
        edit(47);
        assertTrue(Phone.current() instanceof Camera);
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(PPM.instance.editorCanvas, Phone.current());
        assertEquals(1, ImageCache.cameraState);
    }

    @Test
    public void emptyEditMenuAndBackKeys() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        pick(81);
        assertEquals(Arrays.asList(new String[]{ScreenLayout.texts[86], ScreenLayout.texts[142]}), labels());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(new Byte((byte) 1), field("menuMode"));
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(PPM.instance.editorCanvas, Phone.current());
    }

    @Test
    public void selectionAndClipboardRules() throws Exception {
        // No selection: copy does nothing
        ImageCache.copySelection();
        assertFalse(ImageCache.hasClipboard);
        // Each copy takes the next slot, wrapping after the last
        ImageCache.selectAll();
        for (int i = 0; i < 6; i++) {
            ImageCache.copySelection();
            assertEquals((i % 5), ImageCache.currentIndex);
        }
        // The editor menu gets the selected part
        AppState.selectionX = 1;
        AppState.selectionY = 2;
        EditorCanvas.selectionWidth = 3;
        EditorCanvas.selectionHeight = 4;
        Phone.press(Phone.LEFT_SOFT);
        Image part = (Image) field("previewImage");
        assertEquals(3, part.getWidth());
        assertEquals(BLACK, px(part, 0, 0));
        // The frame is drawn around it
        Phone.press(Phone.RIGHT_SOFT);
        int framed = count(Phone.screen(), AppState.selectionBorderColor);
        ImageCache.clearSelection();
        assertEquals(framed - 10, count(Phone.screen(), AppState.selectionBorderColor));
        // Mode 1 pastes transparent pixels opaque, mode 2 leaves them out
        int[][] modes = {{2, WHITE}, {1, RED}};
        for (int i = 0; i < modes.length; i++) {
            ImageCache.setPreview(Image.createRGBImage(new int[]{0x00FF0000}, 1, 1, true));
            ImageCache.pasteMode = modes[i][0];
            Phone.press(Phone.FIRE);
            assertEquals(modes[i][1], px(0, 0));
        }
    }

    /** From the editor: menu, Image, Tools, then tool t in the grid. */
    static void tool(int t) throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        pick(28);
        pick(45);
        for (int i = EditorCanvas.toolIndex; i != t; i += i < t ? 1 : -1) {
            Phone.press(i < t ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void pencilRectangleSelectCopyAndFill() throws Exception {
        AppState.tintColor = RED;
        // Pencil: FIRE puts the pen down at 2,4, a held key draws without gaps, FIRE lifts it
        tool(0);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.hold(Phone.RIGHT, 1);
        Phone.press(Phone.FIRE, Phone.DOWN);
        for (int x = 2; x <= 8; x++) {
            assertEquals(RED, px(x, 4));
        }
        assertEquals(WHITE, px(9, 4));
        assertEquals(WHITE, px(8, 5));
        // Rectangle from 8,5 to 19,16: the outline, the inside at 50 percent
        tool(4);
        Phone.press(Phone.FIRE);
        Phone.hold(Phone.RIGHT, 2);
        Phone.hold(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        int pink = 0xFF7F7F;
        assertEquals(RED, px(19, 16));
        assertEquals(pink, px(12, 10));
        assertEquals(WHITE, px(20, 10));
        // Select it back to 8,5, then Edit > Copy
        tool(12);
        Phone.press(Phone.FIRE);
        Phone.hold(Phone.LEFT, 2);
        Phone.hold(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        edit(82);
        Image clip = ImageCache.images[ImageCache.currentIndex];
        assertEquals(12, clip.getWidth());
        assertEquals(RED, px(clip, 0, 0));
        assertEquals(pink, px(clip, 4, 5));
        // Fill the inside; * undoes it; the copy keeps its pixels
        tool(23);
        Phone.press(Phone.RIGHT, Phone.DOWN, Phone.FIRE);
        assertEquals(RED, px(12, 10));
        assertEquals(WHITE, px(20, 10));
        assertEquals(pink, px(clip, 4, 5));
        Phone.press('*');
        assertEquals(pink, px(12, 10));
    }

    /** Moves the editor's cursor to x, y. */
    static void to(int x, int y) {
        Phone.hold(Phone.LEFT, 20);
        Phone.hold(Phone.UP, 20);
        for (int i = 0; i < x; i++) {
            Phone.press(Phone.RIGHT);
        }
        for (int i = 0; i < y; i++) {
            Phone.press(Phone.DOWN);
        }
    }

    /** Takes the tool as the tool grid does, then FIRE at each point. */
    static void draw(int tool, int... points) {
        EditorCanvas.toolIndex = (byte) tool;
        PPM.instance.editorCanvas.isDrawing = false;
        PPM.instance.editorCanvas.isMoving = false;
        for (int i = 0; i < points.length; i += 2) {
            to(points[i], points[i + 1]);
            Phone.press(Phone.FIRE);
        }
    }

    @Test
    public void toolRules() throws Exception {
        AppState.tintColor = RED;
        EditorCanvas.shapeIndex = 1;
        // Clone: the first FIRE sets the source, the next paints from that offset
        draw(16, 1, 2, 5, 5);
        Phone.press(Phone.FIRE);
        assertEquals(BLACK, px(5, 5));
        // Move lifts the selection, the arrows carry it, FIRE puts it down
        AppState.selectionX = 1;
        AppState.selectionY = 2;
        EditorCanvas.selectionWidth = EditorCanvas.selectionHeight = 1;
        EditorCanvas.selectionActive = true;
        draw(17, 0, 0);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(BLACK, px(3, 2));
        assertEquals(WHITE, px(1, 2));
        // Pipette, then Lighten in a one-pixel tip
        draw(1, 3, 2);
        assertEquals(BLACK, AppState.tintColor);
        draw(20, 3, 2);
        Phone.press(Phone.FIRE);
        assertEquals(0x101010, px(3, 2));
        // Polygon: 0 closes and fills it; the filter brush greys a stampSize square
        AppState.tintColor = RED;
        draw(10, 10, 10, 20, 10, 10, 20);
        Phone.press('0');
        assertEquals(RED, px(12, 12));
        assertEquals(WHITE, px(19, 19));
        EditorCanvas.stampSize = 3;
        draw(11, 12, 12);
        Phone.press(Phone.FIRE);
        int grey = px(12, 12);
        assertTrue(grey != RED && grey >> 16 == (grey & 255));
        assertEquals(RED, px(14, 12));
        // One undo for the stroke, one for the whole polygon
        Phone.press('*', '*');
        assertEquals(WHITE, px(12, 12));
        assertEquals(WHITE, px(10, 10));
        // Curve: start, end, then the bend
        draw(8, 0, 50, 20, 50, 10, 60);
        assertEquals(RED, px(0, 50));
        assertEquals(RED, px(20, 50));
        assertEquals(WHITE, px(10, 60));
        // Gradient from the colour to white; Colour through the four colours
        draw(13, 0, 40, 9, 40);
        assertEquals(RED, px(0, 40));
        assertEquals(WHITE, px(9, 40));
        AppState.selectionX = 60;
        AppState.selectionY = 0;
        EditorCanvas.selectionWidth = 4;
        EditorCanvas.selectionActive = true;
        EditorCanvas.colorMode = 3;
        draw(14, 0, 0);
        assertEquals(GREEN, px(61, 0));
        ImageCache.clearSelection();
        // Sector from 300 to 60 degrees passes through 0 (3 o'clock), not 180
        EditorCanvas.startAngle = 300;
        EditorCanvas.endAngle = 60;
        draw(7, 20, 0, 40, 20);
        assertEquals(RED, px(38, 10));
        assertEquals(WHITE, px(22, 10));
        // Fill: Replace reaches the inside of an outline, a plain fill does not get out of it
        EditorCanvas.shapeAmount = 0;
        draw(4, 30, 30, 40, 40);
        AppState.tintColor = GREEN;
        EditorCanvas.fillMode = 1;
        draw(23, 50, 50);
        assertEquals(GREEN, px(35, 35));
        AppState.tintColor = RED;
        EditorCanvas.fillMode = 4;
        draw(23, 35, 35);
        assertEquals(RED, px(35, 31));
        assertEquals(WHITE, px(35, 39));
        assertEquals(GREEN, px(50, 50));
        // Pattern: nothing before a brush is opened, then the brush's cells
        app.browser.FileUtil.brush = null;
        draw(22, 50, 0);
        assertEquals(GREEN, px(50, 0));
        app.browser.FileUtil.brush = new byte[][]{{1, 0}, {0, 1}};
        draw(22, 50, 0);
        assertEquals(RED, px(50, 0));
        assertEquals(GREEN, px(51, 0));
        assertEquals(RED, px(51, 1));
        // Gradient with 200 steps along the diagonal: one colour for each of its 127 levels
        EditorCanvas.stepSize = 200;
        draw(13, 0, 0, 63, 63);
        Set<Integer> colours = new HashSet<>();
        int[] p = ImageOps.pixels(EditorCanvas.canvasImage);
        for (int i = 0; i < p.length; i++) {
            colours.add(p[i]);
        }
        assertEquals(127, colours.size());
    }

    static int count(int[] pixels, int color) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            n += (pixels[i] & 0xFFFFFF) == color ? 1 : 0;
        }
        return n;
    }
}
