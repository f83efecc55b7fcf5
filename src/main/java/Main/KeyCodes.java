package Main;

/**
 * Key codes of the phone: the soft keys and the keys that zoom the pixel editor.
 */
public final class KeyCodes {
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    /**
     * Keys 2 and 8: the emulated phone gives them no game action, so no earlier branch of
     * ZoomCanvas takes them.
     */
    public static int zoomInKey = 50;
    public static int zoomOutKey = 56;
    public static String version = "1.0";
}
