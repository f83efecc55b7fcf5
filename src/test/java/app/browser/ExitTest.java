/*
 * Checks that the start menu's last item, reached by UP's wrap from the first, ends the MIDlet, so
 * the host no longer reports PPM.instance as current.
 */
package app.browser;

import static org.junit.Assert.*;

import Main.PPM;
import app.Phone;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.show(new MenuCanvas((byte) 0));
        Phone.press(Phone.UP);
        // Pressed directly: the ended MIDlet's event thread no longer answers Phone.settle.
        ((MenuCanvas) Phone.current()).keyPressed(Phone.FIRE);
        // Polls up to 40 times 50 ms, two seconds.
        for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() == PPM.instance; i++) {
            Thread.sleep(50);
        }
        assertNotSame(PPM.instance, MIDletBridge.getCurrentMIDlet());
    }
}
