package app;

import Main.PPM;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once per JVM in MicroEmulator's headless host, with the JSR-75
 * roots c/ and e/ in a fresh folder, and drives the current screen as the phone's keys do.
 */
public final class Phone {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /** The JSR-75 root "c:/" on disk. */
    public static File root;
    /** The screen the MIDlet showed first. */
    public static Displayable firstScreen;

    public static synchronized void start() throws Exception {
        if (PPM.display != null) {
            return;
        }
        File home = new File("target/phone-" + System.nanoTime());
        root = new File(home, ".microemulator/filesystem/c");
        root.mkdirs();
        new File(home, ".microemulator/filesystem/e").mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--appclassloader", "system", "Main.PPM"});
        for (int i = 0; i < 600 && (PPM.display == null || PPM.display.getCurrent() == null); i++) {
            Thread.sleep(50);
        }
        firstScreen = PPM.display.getCurrent();
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(PPM.instance).getDisplayAccess();
    }

    /**
     * Waits until the event thread has handled what is queued: keys, then the screen changes they
     * queue in turn, then paints.
     */
    public static void settle() {
        try {
            for (int round = 0; round < 2; round++) {
                CountDownLatch done = new CountDownLatch(1);
                PPM.display.callSerially(done::countDown);
                if (!done.await(10, TimeUnit.SECONDS)) {
                    throw new AssertionError("the event thread is stuck");
                }
            }
            access().serviceRepaints();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static Displayable current() {
        settle();
        return PPM.display.getCurrent();
    }

    public static void show(Displayable screen) {
        PPM.display.setCurrent(screen);
        settle();
    }

    /** Presses and releases each key on the current screen. */
    public static void press(int... keys) {
        for (int key : keys) {
            access().keyPressed(key);
            access().keyReleased(key);
            settle();
        }
    }

    /** Holds a key: one press, count repeats, one release. */
    public static void hold(int key, int count) {
        access().keyPressed(key);
        for (int i = 0; i < count; i++) {
            access().keyRepeated(key);
        }
        access().keyReleased(key);
        settle();
    }

    /** Fires the current screen's command with this label. */
    public static void command(String label) throws Exception {
        Displayable screen = current();
        Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
        getCommands.setAccessible(true);
        Vector commands = (Vector) getCommands.invoke(screen);
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                access().commandAction(command, screen);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    /** Paints the current screen into an image and returns its pixels. */
    public static int[] screen() {
        Displayable screen = current();
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        access().paint(image.getGraphics());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }
}
