package Main;

import javax.microedition.lcdui.Image;

import lib.gfx.font.BitmapFont;

/**
 * The program's settings and shared state: one colour theme, the paths, the image being saved and
 * the values that SettingsForm writes.
 */
public final class AppState {
    // Theme 0 adds translucent gradient passes to bars and highlights; 6 is the holiday theme.
    public static int theme = 0;
    public static boolean flatStyle = false;
    public static int backgroundColor = 0xF0F0F0;
    public static int gradientStart = 0x5A8CD2;
    public static int gradientEnd = 0x1E4682;
    public static int selectionColor = 0xA0C4EC;
    public static int selectionGradientStart = 0xFFFFFF;
    public static int selectionGradientEnd = 0x3C6EB4;
    public static int selectionBorderColor = 0x1E4682;
    public static int menuTextColor = 0x000000;
    public static int itemTextColor = 0x202020;
    public static int selectedTextColor = 0x000000;
    public static int selectedShadowColor = 0xFFFFFF;
    public static int fillColor = 0xFFFFFF;
    public static int borderColor = 0x5A8CD2;
    public static int highlightColor = 0x1E4682;
    public static int textColor = 0x000000;
    public static int labelColor = 0xFFFFFF;
    public static int menuSelectedTextColor = 0xFFFFFF;
    public static int percentColor = 0xFFFFFF;
    public static int percentShadowColor = 0x000000;
    public static int accentColor = 0xFF8000;
    public static int frameColor = 0x000000;
    public static int previewOpacity = 100;

    public static String currentPath = "/";
    public static Image exportImage;
    // 0 JPEG, 1 and 2 PNG, 3 and 4 GIF, 5 the program's own raw format
    public static int exportFormat = 1;
    public static int exportQuality = 80;
    public static int pendingAction = 0;

    // Settings
    public static int imageCount = 5;
    public static int thumbWidth = 64;
    public static int thumbHeight = 64;
    public static int tintColor = 0xFFFFFF;
    public static boolean showHeaders = true;
    public static boolean livePreview = true;
    public static boolean cameraEnabled = true;

    public static int selectionX;
    public static int selectionY;

    // Fonts: the one text is drawn with, and the three slots that font files open into
    public static int fontIndex = 1;
    public static BitmapFont loadedFont;
    public static boolean fontPreviewActive;
    public static BitmapFont imageBuffer;
    public static BitmapFont secondaryBuffer;
    public static BitmapFont tertiaryBuffer;
}
