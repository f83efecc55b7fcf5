/*
 * Shows a scrollable, double-buffered listing of one directory, with folders placed ahead of files
 * and an icon per file type, and hands a chosen entry to an editor, viewer, converter or text
 * viewer. paint re-lists the directory when needsReload is set. It then draws rows from topIndex
 * with a highlight bar at selectionY, an optional pop-up menu, a header and a footer, and copies
 * the back buffer to the screen. keyPressed and pointerPressed move the selection, enter or leave
 * folders through openEntry and goUp, and open a menu that buildMenu derives from the selected
 * file's extension. The first menu label also serves as the mode: the constructor that takes a
 * parent screen starts it with texts[48], giving a picker in which openEntry ignores image, font,
 * ppb, aps and media files and texts[47] returns to that parent.
 */
package app.browser;

import Main.AppState;
import Main.KeyCodes;
import Main.PPM;
import Main.ScreenLayout;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import imaging.EditorCanvas;
import imaging.ImageCache;
import editor.ImageDecoder;
import imaging.ImageOps;
import app.core.TextViewer;
import app.image.BarRenderer;
import app.image.ImageViewCanvas;
import app.image.UploadForm;
import app.zoom.PngConverter;
import app.zoom.ZoomCanvas;

/**
 * All state lives in fields that the key and pointer handlers change and paint reads, so each
 * handler ends with a repaint to show its result.
 */
public final class FileBrowser extends Canvas {

    /**
     * Screen shown again by texts[47] in picker mode; it stays null when the one-argument
     * constructor is used.
     */
    private Displayable parentDisplayable;
    /**
     * Treated as ending in '/': openEntry appends folder names directly to it, and goUp searches
     * for a '/' before its last character.
     */
    private String currentPath;
    /**
     * Y cursor that paint advances by rowHeight per row; a row is drawn as selected when it equals
     * selectionY.
     */
    private int rowY;
    /**
     * Pixel offset of the highlight inside the list area below topMargin; the key handlers only
     * ever change it in whole multiples of rowHeight.
     */
    private int selectionY;
    /**
     * Index in fileNames of the first row drawn.
     */
    private int topIndex;
    private int selectedIndex;
    private int screenHeight;
    private int screenWidth;
    /**
     * Space left above the list for the header; the scrolling code subtracts it twice from the
     * screen height to get the usable list height.
     */
    private int topMargin;
    private int rowHeight;
    private int menuIndex;
    /**
     * Raw names returned by FileUtil.listDirectory, before sorting.
     */
    private Vector entries;
    /**
     * Sorted names, folders first; buildMenu, openEntry and the handlers index it with
     * selectedIndex.
     */
    private String[] fileNames;
    /**
     * When true, the next loadEntries re-reads the directory; only the end of paint clears it.
     */
    private boolean needsReload;
    /**
     * Menu geometry is recomputed on every paint from the current labels.
     */
    private int menuWidth;
    private int menuHeight;
    private int menuX;
    private int menuY;
    private Image iconSheet;
    private Image folderIcon;
    private Image imageIcon;
    private Image fileIcon;
    private Image fontIcon;
    private Image mediaIcon;
    private boolean menuVisible;
    /**
     * Extensions are lowercase and have no dot, because hasExtension lowercases the name and adds
     * the dot itself.
     */
    private String[] imageExtensions = {"gif", "jpeg", "jpg", "bmp", "png", "ico", "wbmp", "bmx", "tga", "psd", "ppm", "pbm", "pgm", "swf"};
    private String[] mediaExtensions = {"3gp", "mp4", "mpeg", "wmv"};
    private String[] fontExtensions = {"fnt"};
    private String[] ppbExtensions = {"ppb"};
    private String[] apsExtensions = {"aps"};
    /**
     * Current menu labels; the first entry also tells picker mode apart from full browsing.
     */
    private String[] menuItems;
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Height of one menu row; rows overlap by a pixel, so they step by one less than this.
     */
    private int menuFontHeight;
    private boolean fullScreen;
    /**
     * Off-screen image the size of the screen; paint draws everything here first, then copies it
     * out in one call.
     */
    private Image backBuffer;
    private Graphics backGraphics;

    /**
     * Per-character widths for menuFont, summed to size the menu without asking the font.
     */
    private CharWidths charWidths;

    /**
     * Creates the full browser. Its starting labels matter only through the first one, texts[1]
     * rather than texts[48], which selects full-browsing mode; buildMenu replaces the list each
     * time the menu opens.
     */
    public FileBrowser(String path) {
        rowY = 0;
        selectionY = 0;
        menuItems = new String[]{ScreenLayout.texts[1], ScreenLayout.texts[117], "AniGif->Png", ScreenLayout.texts[130], ScreenLayout.texts[46], ScreenLayout.texts[47]};
        topIndex = 0;
        selectedIndex = 0;
        entries = new Vector();
        needsReload = true;
        menuVisible = false;
        fullScreen = true;
        menuFontHeight = menuFont.getHeight();
        charWidths = CharWidths.forFont(menuFont);
        currentPath = path;

        // Full-screen mode is set before getWidth and getHeight so the back buffer matches the
        // full-screen size.
        setFullScreenMode(true);

        screenHeight = getHeight();
        screenWidth = getWidth();

        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();

        loadIcons();

        // Rows are two pixels taller than the small font, and the header strip three pixels taller
        // than the label font.
        rowHeight = smallFont.getHeight() + 2;
        topMargin = labelFont.getHeight() + 3;
    }

    /**
     * Creates the picker variant; texts[48] as the first label is what every mode check looks for.
     */
    public FileBrowser(String path, Displayable parent) {
        rowY = 0;
        parentDisplayable = parent;
        selectionY = 0;
        menuItems = new String[]{ScreenLayout.texts[48], ScreenLayout.texts[153], ScreenLayout.texts[126], ScreenLayout.texts[47]};
        topIndex = 0;
        selectedIndex = 0;
        entries = new Vector();
        needsReload = true;
        menuVisible = false;
        fullScreen = true;
        menuFontHeight = menuFont.getHeight();
        charWidths = CharWidths.forFont(menuFont);
        currentPath = path;

        setFullScreenMode(true);

        screenHeight = getHeight();
        screenWidth = getWidth();

        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();

        loadIcons();

        rowHeight = smallFont.getHeight() + 2;
        topMargin = labelFont.getHeight() + 3;
    }

    /**
     * Rebuilds menuItems for the current mode and the selected file, reading
     * fileNames[selectedIndex], so it relies on paint having loaded the listing. Example: in full
     * mode "1.jpg" gives texts[1], texts[117], texts[124], texts[146], texts[46], texts[47], and
     * an empty folder gives only texts[47].
     */
    private void buildMenu() {
        Vector items = new Vector();
        // The browser's mode is read from the first menu label. The picker constructor seeds
        // texts[48] there, and this branch keeps it first, so every later rebuild and every
        // `menuItems[0]` check still sees picker mode.
        if (menuItems[0].equals(ScreenLayout.texts[48])) {
            // Menu for a browser opened from another screen
            items.addElement(ScreenLayout.texts[48]);
            items.addElement(ScreenLayout.texts[153]);
            items.addElement(ScreenLayout.texts[126]);
        } else if (fileNames.length > 0) {
            // Menu for the selected file
            items.addElement(ScreenLayout.texts[1]);
            if (hasExtension(imageExtensions, fileNames[selectedIndex])) {
                items.addElement(ScreenLayout.texts[117]);
                // The texts[124] conversion entry is offered only for image names beginning with
                // "1.".
                if (fileNames[selectedIndex].startsWith("1.")) {
                    items.addElement(ScreenLayout.texts[124]);
                }
                // GIFs get both the conversion entry and the texts[130] animation entry. PSDs get
                // only texts[130].
                if (fileNames[selectedIndex].toLowerCase().endsWith(".gif")) {
                    items.addElement("AniGif->Png");
                    items.addElement(ScreenLayout.texts[130]);
                }
                if (fileNames[selectedIndex].toLowerCase().endsWith(".psd")) {
                    items.addElement(ScreenLayout.texts[130]);
                }
                if (fileNames[selectedIndex].toLowerCase().endsWith(".jpg") || fileNames[selectedIndex].toLowerCase().endsWith(".jpeg")) {
                    items.addElement(ScreenLayout.texts[146]);
                }
                items.addElement(ScreenLayout.texts[46]);
            }
            // Font files get the texts[117] view entry; files that are neither images nor fonts
            // get only texts[1] before the final entry.
            if (hasExtension(fontExtensions, fileNames[selectedIndex])) {
                items.addElement(ScreenLayout.texts[117]);
            }
        }
        // The texts[47] entry is always added, and always last.
        items.addElement(ScreenLayout.texts[47]);
        menuItems = new String[items.size()];
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = (String) items.elementAt(i);
        }
    }

    /**
     * Reloads the listing first only when needsReload is set, and clears the flag at the end, so
     * later repaints reuse the same fileNames.
     */
    public final void paint(Graphics g) {
        setFullScreenMode(fullScreen);
        Graphics gfx = backGraphics;
        loadEntries();
        gfx.setColor(AppState.backgroundColor);
        gfx.fillRect(0, 0, screenWidth, screenHeight);
        gfx.setFont(smallFont);
        gfx.setColor(AppState.fillColor);
        // After this translate, row 0 and selectionY are measured from the top of the list area;
        // the matching translate after the rows restores the origin for the menu and bars.
        gfx.translate(0, topMargin);

        // The highlight bar is drawn only when there is at least one entry.
        if (fileNames.length > 0) {
            gfx.setColor(AppState.borderColor);
            gfx.fillRect(-1, selectionY, screenWidth, rowHeight - 1);

            if (AppState.theme == 0 && !AppState.flatStyle) {
                // Each colour ORs a fixed top byte onto a theme RGB value, and the two gradient
                // passes are layered over the solid bar.
                int[] colors = new int[]{0x28000000 | AppState.gradientStart, 0x50000000 | AppState.gradientEnd};
                ImageOps.drawGradient(gfx, colors, -1, selectionY, screenWidth, rowHeight);
                int[] colors2 = new int[]{0x50000000 | AppState.gradientStart, 0x1e000000 | AppState.gradientEnd};
                ImageOps.drawGradient(gfx, colors2, -1, selectionY, screenWidth, rowHeight);
            }

            gfx.setColor(AppState.highlightColor);
            gfx.drawRect(-1, selectionY - 1, screenWidth, rowHeight);
        }

        rowY = 0;
        // Draws every entry from topIndex to the end; rows past the bottom fall outside the
        // buffer.
        for (int i = topIndex; i < fileNames.length; i++) {
            gfx.setColor(AppState.textColor);
            // The selected name is drawn once a pixel right and down in selectedTextColor, then
            // again by the shared drawString in labelColor, giving offset two-tone text. Other
            // rows use textColor only.
            if (rowY == selectionY) {
                gfx.setColor(AppState.selectedTextColor);
                gfx.drawString(fileNames[i], 19, rowY + 1, 0);
                gfx.setColor(AppState.labelColor);
            }
            // Any name containing '/' counts as a folder, and this is checked before the extension
            // lists.
            if (fileNames[i].indexOf("/") != -1) {
                gfx.drawImage(folderIcon, 1, rowY + 1, 0);
            } else if (hasExtension(imageExtensions, fileNames[i])) {
                gfx.drawImage(imageIcon, 1, rowY + 1, 0);
            } else if (hasExtension(fontExtensions, fileNames[i])) {
                gfx.drawImage(fontIcon, 1, rowY + 1, 0);
            } else if (hasExtension(mediaExtensions, fileNames[i])) {
                gfx.drawImage(mediaIcon, 1, rowY + 1, 0);
            } else {
                gfx.drawImage(fileIcon, 1, rowY + 1, 0);
            }
            gfx.drawString(fileNames[i], 18, rowY, 0);
            rowY += rowHeight;
        }

        gfx.translate(0, -topMargin);

        if (menuVisible) {
            gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // Menu width is the widest label, summed character by character from charWidths, plus
            // 4 pixels of padding.
            menuWidth = 0;
            for (int i = 0; i < menuItems.length; i++) {
                String text = menuItems[i];
                int textWidth = 0;
                for (int idx = 0; idx < text.length(); idx++) {
                    textWidth += charWidths.widthOf(text.charAt(idx));
                }
                if (textWidth > menuWidth) {
                    menuWidth = textWidth;
                }
            }
            menuWidth += 4;
            menuX = 2;
            menuHeight = menuFontHeight * menuItems.length;
            // Puts the menu above the footer. Example: screenHeight 320, menuFontHeight 16 and 6
            // labels give 320 - 96 - 24 - 6 + 1 = 195.
            menuY = screenHeight - menuHeight - screenHeight / 13 - menuItems.length + 1;
            for (int i = 0; i < menuItems.length; i++) {
                gfx.setColor(AppState.fillColor);
                // Rows step by menuFontHeight - 1, so neighbouring boxes share one border line.
                gfx.fillRect(menuX + 1, menuY + 1 + i * (menuFontHeight - 1), menuWidth - 1, menuFontHeight - 1);
                gfx.setColor(AppState.borderColor);
                gfx.drawRect(menuX + 1, menuY + 1 + i * (menuFontHeight - 1), menuWidth - 1, menuFontHeight - 1);
                gfx.setColor(AppState.menuTextColor);
                // The label is shifted by screenHeight/31 minus half the font height. Example:
                // height 320 and font 16 give 10-8 = +2 pixels.
                int textY = (menuY + i * (menuFontHeight - 1)) + (screenHeight / 31) - (menuFontHeight / 2);
                gfx.drawString(menuItems[i], menuX + 4, textY, Graphics.TOP | Graphics.LEFT);
            }
            // The selected row is painted again over the normal rows in highlight colours.
            gfx.setColor(AppState.highlightColor);
            gfx.fillRect(menuX + 1, menuY + 1 + menuIndex * (menuFontHeight - 1), menuWidth - 1, menuFontHeight - 1);
            gfx.setColor(AppState.menuTextColor);
            gfx.drawRect(menuX + 1, menuY + 1 + menuIndex * (menuFontHeight - 1), menuWidth - 1, menuFontHeight - 1);
            gfx.setColor(AppState.menuSelectedTextColor);
            gfx.drawString(menuItems[menuIndex], menuX + 4, (menuY + menuIndex * (menuFontHeight - 1)) + (screenHeight / 31) - (menuFontHeight / 2), Graphics.TOP | Graphics.LEFT);
        }

        // Header and footer are drawn last so they cover any list rows or menu under them.
        BarRenderer.drawHeader(gfx, currentPath);
        BarRenderer.drawFooter(gfx, ScreenLayout.texts[29], ScreenLayout.texts[4]);
        needsReload = false;
        // The buffer is the screen's size, so centring it puts it at the origin.
        g.drawImage(backBuffer, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Cuts five 15-pixel-high icons from one sheet at fixed x offsets. If a crop throws, that icon
     * and any after it stay null.
     */
    private void loadIcons() {
        iconSheet = new ResourceLoader().loadBytes(0, 763);
        try {
            imageIcon = Image.createImage(iconSheet, 0, 0, 16, 15, 0);
            folderIcon = Image.createImage(iconSheet, 16, 0, 14, 15, 0);
            fileIcon = Image.createImage(iconSheet, 30, 0, 13, 15, 0);
            mediaIcon = Image.createImage(iconSheet, 43, 0, 13, 15, 0);
            fontIcon = Image.createImage(iconSheet, 57, 0, 13, 15, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Lists the directory, then does a stable partition with folders first. Example: ["a.png",
     * "dir/", "b.txt", "x/"] becomes ["dir/", "x/", "a.png", "b.txt"].
     */
    private void loadEntries() {
        if (needsReload) {
            entries = FileUtil.listDirectory(currentPath);
            String[] arr = new String[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                arr[i] = (String) entries.elementAt(i);
            }
            fileNames = arr;
            String[] sorted = new String[fileNames.length];
            int idx = 0;
            for (int i = 0; i < fileNames.length; i++) {
                if (fileNames[i].indexOf("/") != -1) {
                    sorted[idx] = fileNames[i];
                    idx++;
                }
            }
            for (int i = 0; i < fileNames.length; i++) {
                if (fileNames[i].indexOf("/") == -1) {
                    sorted[idx] = fileNames[i];
                    idx++;
                }
            }
            fileNames = sorted;
        }
    }

    /**
     * Starts searching at length - 2 to skip the trailing '/'. Example: "/e:/pics/" finds the '/'
     * at index 3 and becomes "/e:/", and "/e:/" finds index 0 and becomes "/".
     */
    private void goUp() {
        int sep = currentPath.lastIndexOf('/', currentPath.length() - 2);
        if (sep != -1) {
            currentPath = currentPath.substring(0, sep + 1);
            AppState.currentPath = currentPath;
            needsReload = true;
            selectionY = 0;
            selectedIndex = 0;
            topIndex = 0;
        } else {
            currentPath = "/";
            selectionY = 0;
            selectedIndex = 0;
            topIndex = 0;
        }
    }

    /**
     * Dispatches on the kind of entry. Folders are entered in every mode, and any name that no
     * branch takes is opened as text.
     */
    private void openEntry(String name) {
        if (name.indexOf("/") != -1) {
            // The name is appended as is, so a folder name ending in '/' keeps currentPath ending
            // in '/'.
            currentPath += name;
            AppState.currentPath = currentPath;
            needsReload = true;
            selectedIndex = 0;
            topIndex = 0;
            selectionY = 0;
        } else if (hasExtension(imageExtensions, name)) {
            if (menuItems[0].equals(ScreenLayout.texts[48])) return;
            // Stays true when an ImageViewCanvas constructor throws, so the image then falls back
            // to loading into the editor.
            boolean useImageCache = true;
            if (name.toLowerCase().endsWith(".swf")) {
                try {
                    ImageViewCanvas viewer = new ImageViewCanvas(this, currentPath + name, true);
                    PPM.display.setCurrent(viewer);
                    useImageCache = false;
                } catch (Exception e) {
                }
            } else if (name.toLowerCase().endsWith(".gif")) {
                try {
                    ImageViewCanvas viewer = new ImageViewCanvas(this, currentPath + name, false);
                    PPM.display.setCurrent(viewer);
                    useImageCache = false;
                } catch (Exception e) {
                }
            }
            if (useImageCache) {
                Image img = FileUtil.loadImage(currentPath, name);
                if (img == null) return;
                // A '.' is always present here, because hasExtension matched "." plus an
                // extension.
                PPM.instance.imageName = name.substring(0, name.lastIndexOf('.'));
                ImageCache.set(img);
                PPM.display.setCurrent(PPM.instance.editorCanvas);
            }
        } else if (hasExtension(fontExtensions, name) && EditorCanvas.canvasImage != null) {
            if (menuItems[0].equals(ScreenLayout.texts[48])) return;
            // Loads into the first empty buffer slot out of 1, 2 and 3, and overwrites slot 1 when
            // all three are full.
            if (AppState.imageBuffer == null) {
                FileUtil.convertFile(currentPath, name, 1);
            } else if (AppState.secondaryBuffer == null) {
                FileUtil.convertFile(currentPath, name, 2);
            } else if (AppState.tertiaryBuffer == null) {
                FileUtil.convertFile(currentPath, name, 3);
            } else {
                FileUtil.convertFile(currentPath, name, 1);
            }
            PPM.display.setCurrent(PPM.instance.editorCanvas);
        } else if (hasExtension(ppbExtensions, name) && EditorCanvas.canvasImage != null) {
            if (menuItems[0].equals(ScreenLayout.texts[48])) return;
            FileUtil.loadPpb(currentPath, name);
            PPM.display.setCurrent(PPM.instance.editorCanvas);
        } else if (hasExtension(apsExtensions, name) && EditorCanvas.canvasImage != null) {
            if (menuItems[0].equals(ScreenLayout.texts[48])) return;
            byte[] data = FileUtil.readBytes(currentPath + name);
            ImageDecoder decoder = new ImageDecoder(data);
            ImageCache.set(decoder.getImage());
            PPM.display.setCurrent(PPM.instance.editorCanvas);
        } else if (hasExtension(mediaExtensions, name)) {
            if (menuItems[0].equals(ScreenLayout.texts[48])) return;
            PPM.display.setCurrent(new MediaScreen(this, currentPath + name));
        } else {
            TextViewer viewer = new TextViewer();
            viewer.load("file://" + currentPath + name, this, "null");
            PPM.display.setCurrent(viewer);
        }
    }

    /**
     * With the menu open, UP and DOWN move menuIndex and RIGHT or FIRE runs the item under it.
     * With the menu closed, keys move the selection, open entries, go up or toggle full screen.
     * Both paths end in repaint.
     */
    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);

        if (menuVisible) {
            // Menu movement stops at the first and last items without wrapping.
            if (action == UP && menuIndex > 0) {
                menuIndex--;
            }
            if (action == DOWN && menuIndex < menuItems.length - 1) {
                menuIndex++;
            }
            // The label lets the texts[146] branch leave the whole chain of item checks early in
            // picker mode.
            selection:
            if (action == RIGHT || action == FIRE) {
                // The index is read once, and each later check compares that same label, so an
                // item that leaves the menu open or changes the screen does not shift which label
                // is tested.
                int idx = menuIndex;
                // openEntry may change currentPath, so the copy into AppState comes after it.
                if (menuItems[idx].equals(ScreenLayout.texts[1])) {
                    menuIndex = 0;
                    menuVisible = false;
                    openEntry(fileNames[selectedIndex]);
                    AppState.currentPath = currentPath;
                }
                if (menuItems[idx].equals(ScreenLayout.texts[117])) {
                    menuIndex = 0;
                    menuVisible = false;
                    Image img;
                    if (hasExtension(imageExtensions, fileNames[selectedIndex])) {
                        img = FileUtil.loadImage(currentPath, fileNames[selectedIndex]);
                        PPM.display.setCurrent(new ImageScreen(img, this));
                    }
                    if (hasExtension(fontExtensions, fileNames[selectedIndex])) {
                        img = FileUtil.loadFontImage(currentPath, fileNames[selectedIndex]);
                        PPM.display.setCurrent(new ImageScreen(img, this));
                    }
                    AppState.currentPath = currentPath;
                }
                if (menuItems[idx].equals(ScreenLayout.texts[146])) {
                    menuIndex = 0;
                    menuVisible = false;
                    if (hasExtension(imageExtensions, fileNames[selectedIndex])) {
                        if (menuItems[0].equals(ScreenLayout.texts[48])) break selection;
                        Image img;
                        if (fileNames[selectedIndex].toLowerCase().endsWith(".jpg") || fileNames[selectedIndex].toLowerCase().endsWith(".jpeg")) {
                            img = FileUtil.loadJpeg(currentPath, fileNames[selectedIndex]);
                            PPM.instance.imageName = fileNames[selectedIndex].substring(0, fileNames[selectedIndex].lastIndexOf('.'));
                            ImageCache.set(img);
                            PPM.display.setCurrent(PPM.instance.editorCanvas);
                        }
                    }
                    AppState.currentPath = currentPath;
                }
                // Example: for "anim.gif" the existence check looks for "anim.gif.png" under
                // AppState.currentPath. Decoding stores the result in AppState.exportImage and
                // sets pendingAction to 2 before the PngConverter is constructed.
                if (menuItems[idx].equals("AniGif->Png")) {
                    menuIndex = 0;
                    menuVisible = false;
                    String dir = currentPath;
                    String file = fileNames[selectedIndex];
                    FileConnection fc = null;
                    InputStream is = null;
                    try {
                        fc = (FileConnection) Connector.open("file://" + dir + file, Connector.READ);
                        is = fc.openInputStream();
                        if (!FileUtil.exists(AppState.currentPath + file + ".png")) {
                            AppState.exportImage = ConvertScreen.decodeStream(is);
                            AppState.pendingAction = 2;
                            new PngConverter(this, file);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Closed after a failure too
                    try {
                        if (is != null) is.close();
                        if (fc != null) fc.close();
                    } catch (Exception e) {
                    }
                    // The listing is re-read so that a newly written PNG shows up.
                    AppState.currentPath = currentPath;
                    needsReload = true;
                    loadEntries();
                }
                if (menuItems[idx].equals(ScreenLayout.texts[130])) {
                    menuIndex = 0;
                    menuVisible = false;
                    // GIFs pass false and every other file passes true; buildMenu offers this
                    // entry only for .gif and .psd names.
                    if (fileNames[selectedIndex].toLowerCase().endsWith(".gif")) {
                        AnimScreen anim = new AnimScreen(this, currentPath, fileNames[selectedIndex], false);
                        PPM.display.setCurrent(anim);
                    } else {
                        AnimScreen anim = new AnimScreen(this, currentPath, fileNames[selectedIndex], true);
                        PPM.display.setCurrent(anim);
                    }
                    loadEntries();
                }
                // The ConvertScreen is only constructed here, and the listing is then reloaded at
                // once.
                if (menuItems[idx].equals(ScreenLayout.texts[124])) {
                    menuIndex = 0;
                    menuVisible = false;
                    new ConvertScreen(this, currentPath, fileNames[selectedIndex]);
                    needsReload = true;
                    loadEntries();
                }
                if (menuItems[idx].equals(ScreenLayout.texts[46])) {
                    menuIndex = 0;
                    menuVisible = false;
                    // The image becomes the editor's preview only when an editor canvas exists;
                    // otherwise only the path is stored.
                    if (hasExtension(imageExtensions, fileNames[selectedIndex]) && EditorCanvas.canvasImage != null) {
                        Image img = FileUtil.loadImage(currentPath, fileNames[selectedIndex]);
                        ImageCache.setPreview(img);
                        PPM.display.setCurrent(PPM.instance.editorCanvas);
                    }
                    AppState.currentPath = currentPath;
                }
                if (menuItems[idx].equals(ScreenLayout.texts[47])) {
                    menuIndex = 0;
                    menuVisible = false;
                    AppState.currentPath = currentPath;
                    // Picker mode returns to the parent screen. Full mode returns to the editor
                    // when it has an image, and otherwise to a new menu canvas.
                    if (menuItems[0].equals(ScreenLayout.texts[48])) {
                        PPM.display.setCurrent(parentDisplayable);
                    } else if (EditorCanvas.canvasImage != null) {
                        PPM.display.setCurrent(PPM.instance.editorCanvas);
                    } else {
                        PPM.display.setCurrent(new MenuCanvas((byte) 0));
                    }
                }
                if (menuItems[idx].equals(ScreenLayout.texts[48])) {
                    menuIndex = 0;
                    menuVisible = false;
                    AppState.currentPath = currentPath;
                    if (AppState.flatStyle) {
                        PPM.display.setCurrent(new ZoomCanvas(this));
                    } else {
                        PPM.display.setCurrent(new ZoomCanvas(this));
                    }
                }
                if (menuItems[idx].equals(ScreenLayout.texts[153])) {
                    menuIndex = 0;
                    menuVisible = false;
                    AppState.currentPath = currentPath;
                    PPM.display.setCurrent(new UploadForm(this));
                }
                if (menuItems[idx].equals(ScreenLayout.texts[126])) {
                    menuIndex = 0;
                    menuVisible = false;
                    new ActionScreen(ScreenLayout.texts[126], this, currentPath);
                    // After ActionScreen is built, currentPath is read back from
                    // AppState.currentPath and the listing is reloaded from there.
                    currentPath = AppState.currentPath;
                    needsReload = true;
                    loadEntries();
                }
            }

            // Checked after item handling, so the left soft key closes an open menu, or reopens
            // one that an item just closed.
            if (keyCode == KeyCodes.leftSoftKey) {
                menuVisible = !menuVisible;
            }
        } else {
            // Opening the menu always starts at the first item with labels rebuilt for the current
            // selection.
            if (keyCode == KeyCodes.leftSoftKey) {
                menuVisible = true;
                menuIndex = 0;
                buildMenu();
            }
            // LEFT and the right soft key both leave the folder before the switch below runs.
            if (action == LEFT || keyCode == KeyCodes.rightSoftKey) {
                goUp();
            }
            switch (action) {
                // UP wraps from the first entry to the last. Let V = (screenHeight - 2 *
                // topMargin) / rowHeight. Example: screenHeight 320, topMargin 19 and rowHeight 18
                // give V = 15, so 20 entries give topIndex 6 and selectionY 234, the 14th visible
                // row.
                case UP:
                    if (fileNames.length > 0) {
                        if (selectedIndex == 0) {
                            selectedIndex = fileNames.length - 1;
                            if (fileNames.length > (screenHeight - 2 * topMargin) / rowHeight) {
                                topIndex = (fileNames.length - (screenHeight - 2 * topMargin) / rowHeight + 1);
                                selectionY = ( (fileNames.length - 1) - topIndex) * rowHeight;
                            } else {
                                selectionY = (fileNames.length - 1) * rowHeight;
                            }
                        } else if (selectionY == 0 & selectedIndex > 0) {
                            topIndex--;
                            selectedIndex--;
                        } else if (selectionY > 0) {
                            selectionY -= rowHeight;
                            selectedIndex--;
                        }
                    }
                    break;
                // DOWN wraps from the last entry to the first. With the example above, the
                // highlight moves down to selectionY 252; the next press meets the threshold of
                // 246, so topIndex advances while the highlight stays put.
                case DOWN:
                    if (fileNames.length > 0) {
                        if (selectedIndex == fileNames.length - 1) {
                            selectionY = 0;
                            selectedIndex = 0;
                            topIndex = 0;
                        } else if (selectedIndex > (screenHeight - 2 * topMargin) / rowHeight - 3) {
                            if (selectionY >= screenHeight - 2 * topMargin - 2 * rowHeight) {
                                topIndex++;
                                selectedIndex++;
                            } else {
                                selectedIndex++;
                                selectionY += rowHeight;
                            }
                        } else {
                            selectionY += rowHeight;
                            selectedIndex++;
                        }
                    }
                    break;
                case RIGHT:
                case FIRE:
                    if (fileNames.length > 0) {
                        openEntry(fileNames[selectedIndex]);
                    }
                    break;
            }
            // Toggling full screen changes the canvas size, so the sizes are re-read and the back
            // buffer is reallocated; rowHeight and topMargin keep their values.
            switch (keyCode) {
                case KEY_POUND:
                    fullScreen = !fullScreen;
                    setFullScreenMode(fullScreen);
                    screenWidth = getWidth();
                    screenHeight = getHeight();
                    backBuffer = Image.createImage(screenWidth, screenHeight);
                    backGraphics = backBuffer.getGraphics();
                    break;
            }
        }
        repaint();
    }

    protected final void pointerPressed(int x, int y) {
        // The footer strip's height comes from BarRenderer and defines both tap zones below.
        int barHeight = BarRenderer.getBarHeight();
        // A tap in the left footer zone, two bar heights wide, closes an open menu and otherwise
        // opens a freshly built one. A tap in the right zone goes up one folder.
        if (menuVisible && x < barHeight * 2 && y > screenHeight - barHeight) {
            menuVisible = !menuVisible;
        } else if (x < barHeight * 2 && y > screenHeight - barHeight) {
            menuVisible = true;
            menuIndex = 0;
            buildMenu();
        } else if (x > screenWidth - barHeight * 2 && y > screenHeight - barHeight) {
            goUp();
        }
        repaint();
    }

    /**
     * Holding a key repeats the same handling, so scrolling, wrapping and menu toggles all repeat
     * too.
     */
    public final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Matches the dot and extension case-insensitively at the end of the name. Example:
     * "Photo.PNG" matches "png", but "png" alone or "a.pngx" does not.
     */
    private static boolean hasExtension(String[] extensions, String name) {
        for (int i = 0; i < extensions.length; i++) {
            if (name.toLowerCase().endsWith("." + extensions[i])) {
                return true;
            }
        }
        return false;
    }
}
