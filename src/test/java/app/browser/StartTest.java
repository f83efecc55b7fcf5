package app.browser;

import static org.junit.Assert.*;

import Main.PPM;
import app.Phone;
import imaging.EditorCanvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsTheStartMenu() {
        assertTrue(Phone.firstScreen instanceof MenuCanvas);
    }

    @Test
    public void newImageOpensTheEditor() throws Exception {
        Phone.show(new MenuCanvas((byte) 0));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.current() instanceof NewImageScreen);
        Phone.command("OK");
        assertSame(PPM.instance.editorCanvas, Phone.current());
        assertEquals(64, EditorCanvas.canvasWidth);
    }
}
