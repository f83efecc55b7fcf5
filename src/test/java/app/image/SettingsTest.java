/*
 * Exercises the settings form opened from the editor menu. write fills its items from a
 * space-separated string and presses OK; read renders the form back in the same format, so the two
 * compare as strings. The tests then check that written values take effect on the image cache, the
 * editor's bars, layers and screen height, and the new-image defaults.
 */
package app.image;

import static org.junit.Assert.*;

import Main.AppState;
import Main.PPM;
import app.Phone;
import imaging.EditorCanvas;
import imaging.ImageCache;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** The form's items in its order: a field's text, or a check box group as x (on) and - (off). */
    static String read() {
        Form form = (Form) Phone.current();
        String s = "";
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof TextField) {
                // Text is upper-cased so hex colours compare regardless of case; every item ends
                // with a space, so the string has a trailing one.
                s += ((TextField) form.get(i)).getString().toUpperCase() + " ";
            } else {
                for (int j = 0; j < ((ChoiceGroup) form.get(i)).size(); j++) s += ((ChoiceGroup) form.get(i)).isSelected(j) ? "x" : "-";
                s += " ";
            }
        }
        return s;
    }

    static void write(String values) throws Exception {
        // split drops the trailing empty string, so there is one word per item; a check box word
        // shorter than its group leaves the remaining boxes as they are.
        String[] v = values.split(" ");
        for (int i = 0; i < v.length; i++) {
            Object item = ((Form) Phone.current()).get(i);
            for (int j = 0; item instanceof ChoiceGroup && j < v[i].length(); j++) ((ChoiceGroup) item).setSelectedIndex(j, v[i].charAt(j) == 'x');
            if (item instanceof TextField) ToolsTest.field(i, v[i]);
        }
        Phone.command("OK");
    }

    @Test
    public void settingsAreWrittenOnOkAndReadBack() throws Exception {
        ToolsTest.canvas(10, 10, 0xFFFFFF);
        ToolsTest.menu(ToolsTest.OPTIONS, 0);
        String next = "-x 100 50 FF0000 30 x-x-x- 3 ";
        write(next);
        ToolsTest.menu(ToolsTest.OPTIONS, 0);
        assertEquals(next, read());
        try {
            write("-x 100 50 0000GG 30 x-x-x- 3 "); // the phone's event thread drops what the listener throws
        } catch (NumberFormatException e) {
        }
        assertTrue(Phone.current() instanceof SettingsForm);
        write("-x 100 50 FF 30 x-x-x- 3 "); // fewer digits: the number without its leading zeros
        ToolsTest.menu(ToolsTest.OPTIONS, 0);
        // The colour is shown with six digits, so FF reads back as 0000FF.
        assertEquals("-x 100 50 0000FF 30 x-x-x- 3 ", read());
    }

    @Test
    public void eachSettingChangesWhatItsLabelSays() throws Exception {
        ToolsTest.canvas(10, 10, 0xFFFFFF);
        ToolsTest.menu(ToolsTest.OPTIONS, 0);
        write("-x 100 50 FF0000 30 --x-x- 3 ");
        // With these settings the image cache holds 3 entries.
        assertEquals(3, ImageCache.cache.length);
        ToolsTest.menu(1, 1); // Edit, Select all
        ToolsTest.menu(1, 4); // Edit, Fill
        assertEquals(0xFFFF0000, ToolsTest.pixels()[0]);
        Phone.show(PPM.instance.editorCanvas);
        int[] screen = Phone.screen();
        int width = PPM.instance.editorCanvas.getWidth();
        // The last row of the top bar must be the gradient's end colour.
        assertEquals(0xFF000000 | AppState.gradientEnd, screen[width * (BarRenderer.getBarHeight() - 1)]);
        assertTrue(PPM.instance.editorCanvas.getHeight() < 220);
        Phone.press('#');
        // Here '#' moves to layer 1.
        assertEquals(1, EditorCanvas.currentLayer);

        ToolsTest.menu(ToolsTest.OPTIONS, 0);
        write("x- 100 50 FF0000 30 ------ 0 ");
        Phone.show(PPM.instance.editorCanvas);
        Phone.press('*');
        // After the second write, '*' gives the editor the full 220-pixel height, and the corner
        // shows the plain background.
        assertEquals(220, PPM.instance.editorCanvas.getHeight());
        assertEquals(0xFF000000 | AppState.backgroundColor, Phone.screen()[0]);
        Phone.show(new app.browser.MenuCanvas((byte) 0));
        // The start menu's first item opens the new-image form; OK with its defaults must make a
        // 100x50 red image, the values written in the settings.
        Phone.press(Phone.FIRE);
        Phone.command("OK");
        assertEquals(100, EditorCanvas.canvasWidth);
        assertEquals(50, EditorCanvas.canvasHeight);
        assertEquals(0xFFFF0000, ToolsTest.pixels()[0]);
    }
}
