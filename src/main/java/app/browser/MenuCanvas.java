/*
 * Draws a full-screen vertical menu whose entries, header and footer are chosen by a mode byte
 * from 0 to 5, and turns key presses and taps into moves between screens or into editing actions.
 * The constructor builds the label array for the mode. Paint draws the list with the row at
 * selectedIndex highlighted. keyPressed and pointerPressed move selectedIndex and call
 * activateItem, which dispatches by comparing the chosen label with entries of ScreenLayout.texts.
 * Unless AppState.flatStyle is set, a back buffer of random pale strokes sits behind the list, and
 * each key press adds a stroke. Modes 2 to 5 are opened from mode 1, and their back action builds
 * a new mode 1 menu.
 */
package app.browser;

import Main.AppState;
import Main.KeyCodes;
import Main.PPM;
import Main.ScreenLayout;
import imaging.EditorCanvas;
import imaging.ImageCache;
import imaging.ImageOps;
import app.core.TextViewer;
import app.core.ToolLauncher;
import app.core.ToolScreen;
import app.extra.ImageEditScreen;
import app.extra.ImageTransformScreen;
import app.image.BarRenderer;
import app.image.Camera;
import app.image.ImageAdjustScreen;
import app.image.FilterCanvas;
import app.image.ResizeCanvas;
import app.image.SettingsForm;
import app.zoom.SaveImageScreen;
import app.zoom.ZoomCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas {
    /**
     * The plain font sets the row height and the header offset, which is two plain font heights.
     * Paint and pointerPressed both work from that offset, so they agree on where row 0 starts.
     */
    private Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Paint switches to this font when the mode 3 list is long.
     */
    private Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Read once, after full-screen mode is switched on, so these hold the full-screen size.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Stays null when flatStyle is on. Paint and drawRandomStroke both check for null before using
     * it.
     */
    private Image backBuffer = null;
    private Image previewImage;
    private Graphics backBufferGraphics;
    private Random random;
    private Image iconSheet;
    /**
     * Only the three-argument constructor sets this. It is the back target for NewImageScreen and
     * SaveImageScreen in mode 2 and for ResizeCanvas in mode 5.
     */
    private Displayable parentDisplayable;
    /**
     * The two stops of the gradient band drawn behind the list. The first toArgb argument is 50 to
     * 169 and the other three are 166 to 255.
     */
    private int noiseColorA;
    private int noiseColorB;
    /**
     * Paint and activateItem pick icons and actions by the label text, not by position.
     */
    private String[] itemLabels;
    /**
     * Always between 0 and itemLabels.length - 1. Key moves wrap at both ends.
     */
    private int selectedIndex = 0;
    private byte menuMode;
    /**
     * Paint sets this to the total list height. The next paint uses it as the height of the
     * gradient band, so the first paint draws that band with height 0.
     */
    private int itemY;
    /**
     * Starts as the plain font height plus 2. Paint lowers it to the small bold font height for
     * long mode 3 lists, and pointerPressed then uses the lowered value.
     */
    private int itemHeight;
    private String[] subItemLabels;
    /**
     * Starts at 0, so the first tap is far more than 700 ms later and never counts as a double
     * tap.
     */
    private long lastPointerTime;
    private String[] paintItemLabels;

    /**
     * The mode 3 list reflects camera, selection and clipboard state at construction time. It is
     * not rebuilt while the menu is shown.
     */
    public MenuCanvas(byte mode, Displayable displayable, Image image) {
        this.setFullScreenMode(true);
        this.canvasWidth = this.getWidth();
        this.canvasHeight = this.getHeight();
        this.parentDisplayable = displayable;
        this.previewImage = image;
        this.menuMode = mode;

        // A failed load is only printed, and iconSheet stays null.
        try {
            this.iconSheet = Image.createImage("/res/icons.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        switch(mode) {
        case 0:
            this.itemLabels = new String[]{ScreenLayout.texts[0], ScreenLayout.texts[1], ScreenLayout.texts[129], ScreenLayout.texts[2], ScreenLayout.texts[3]};
            break;
        case 1:
            this.itemLabels = new String[]{ScreenLayout.texts[80], ScreenLayout.texts[81], ScreenLayout.texts[65], ScreenLayout.texts[28]};
            break;
        case 2:
            this.itemLabels = new String[]{ScreenLayout.texts[0], ScreenLayout.texts[1], ScreenLayout.texts[56], ScreenLayout.texts[129], ScreenLayout.texts[2], ScreenLayout.texts[3]};
            break;
        case 3:
            // Mode 3 always holds the first two entries. The camera entry is added only when both
            // camera conditions hold, four selection entries when a selection is active, and four
            // clipboard entries when the clipboard has data. That gives 2 to 11 entries. For
            // example, a selection plus a clipboard without camera gives 10, which is more than 8,
            // so paint switches to the small font.
            Vector<String> labels = new Vector<>();
            labels.addElement(ScreenLayout.texts[86]);
            labels.addElement(ScreenLayout.texts[142]);
            if (ImageCache.cameraState != 0 && AppState.cameraEnabled) {
                labels.addElement(ScreenLayout.texts[47]);
            }

            if (EditorCanvas.selectionActive) {
                labels.addElement(ScreenLayout.texts[82]);
                labels.addElement(ScreenLayout.texts[88]);
                labels.addElement(ScreenLayout.texts[89]);
                labels.addElement(ScreenLayout.texts[87]);
            }

            if (ImageCache.hasClipboard) {
                labels.addElement(ScreenLayout.texts[83]);
                labels.addElement(ScreenLayout.texts[84]);
                labels.addElement(ScreenLayout.texts[85]);
                labels.addElement(ScreenLayout.texts[90]);
            }

            // The Vector is copied into an array because paint, the key handling and activateItem
            // all index itemLabels as an array.
            this.itemLabels = new String[labels.size()];

            for(int i = 0; i < this.itemLabels.length; ++i) {
                this.itemLabels[i] = labels.elementAt(i);
            }
            break;
        case 4:
            this.itemLabels = new String[]{ScreenLayout.texts[65], ScreenLayout.texts[110], ScreenLayout.texts[152], ScreenLayout.texts[92], ScreenLayout.texts[91]};
            // These labels are handed to FilterCanvas when the texts[92] entry is chosen.
            this.subItemLabels = new String[]{ScreenLayout.texts[66], ScreenLayout.texts[10], ScreenLayout.texts[67], ScreenLayout.texts[14]};
            break;
        case 5:
            this.itemLabels = new String[]{ScreenLayout.texts[117], ScreenLayout.texts[9], ScreenLayout.texts[45], ScreenLayout.texts[93], ScreenLayout.texts[6], ScreenLayout.texts[94]};
            // Used only when the texts[93] entry of mode 5 is chosen. They become the list shown
            // by FilterCanvas type 3.
            this.paintItemLabels = new String[]{ScreenLayout.texts[68], ScreenLayout.texts[69], ScreenLayout.texts[70], ScreenLayout.texts[71], ScreenLayout.texts[72], ScreenLayout.texts[21], ScreenLayout.texts[73], ScreenLayout.texts[74], ScreenLayout.texts[75], ScreenLayout.texts[76], ScreenLayout.texts[77], ScreenLayout.texts[78] + "-", "XOR", "OR", ScreenLayout.texts[78] + "+", ScreenLayout.texts[79] + " RGB", ScreenLayout.texts[111], ScreenLayout.texts[112], ScreenLayout.texts[76] + " 2", ScreenLayout.texts[113] + " 1",
                ScreenLayout.texts[114], ScreenLayout.texts[115], ScreenLayout.texts[116], ScreenLayout.texts[118] + " 1",
                    ScreenLayout.texts[118] + " 2", ScreenLayout.texts[119], ScreenLayout.texts[74], ScreenLayout.texts[21] + " 1", ScreenLayout.texts[21] + " 2", ScreenLayout.texts[134], ScreenLayout.texts[135], ScreenLayout.texts[113] + " 2", ScreenLayout.texts[99], ScreenLayout.texts[136],
                    ScreenLayout.texts[141] + " " + ScreenLayout.texts[102], ScreenLayout.texts[141] + " " + ScreenLayout.texts[103], ScreenLayout.texts[143], ScreenLayout.texts[147], "Fractal Julia", "Box Blur", ScreenLayout.texts[96], ScreenLayout.texts[95], ScreenLayout.texts[164], "Tile"};
            break;
        default:
            break;
        }

        this.itemHeight = this.plainFont.getHeight() + 2;
        if (!AppState.flatStyle) {
            this.random = new Random();
            // Each component takes the top bit off nextInt with >>> 1, so the modulo is never
            // negative. For example, 50 + (x % 120) lies in 50..169 and 255 - (x % 90) lies in
            // 166..255.
            this.noiseColorA = ImageOps.toArgb(50 + (this.random.nextInt() >>> 1) % 120, 255 - (this.random.nextInt() >>> 1) % 90, 255 - (this.random.nextInt() >>> 1) % 90, 255 - (this.random.nextInt() >>> 1) % 90);
            this.noiseColorB = ImageOps.toArgb(50 + (this.random.nextInt() >>> 1) % 120, 255 - (this.random.nextInt() >>> 1) % 90, 255 - (this.random.nextInt() >>> 1) % 90, 255 - (this.random.nextInt() >>> 1) % 90);
            // The buffer is shorter than the canvas by two plain font heights. Paint centres it on
            // the canvas.
            this.backBuffer = Image.createImage(this.canvasWidth, this.canvasHeight - 2 * this.plainFont.getHeight());
            this.backBufferGraphics = this.backBuffer.getGraphics();

            // The bound is drawn anew on every pass
            for(int i = 0; i < (this.random.nextInt() >>> 1) % 50; ++i) {
                this.drawRandomStroke();
            }
        }
    }

    /**
     * The mode argument is not read: this always builds the mode 0 entry list, with menuMode 0 and
     * no parent or preview image. The rest matches the decorated setup of the other constructor.
     */
    public MenuCanvas(byte mode) {
        this.setFullScreenMode(true);
        this.canvasWidth = this.getWidth();
        this.canvasHeight = this.getHeight();
        this.menuMode = 0;

        try {
            this.iconSheet = Image.createImage("/res/icons.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.itemLabels = new String[]{ScreenLayout.texts[0], ScreenLayout.texts[1], ScreenLayout.texts[129], ScreenLayout.texts[2], ScreenLayout.texts[3]};
        this.itemHeight = this.plainFont.getHeight() + 2;
        if (!AppState.flatStyle) {
            this.random = new Random();
            this.noiseColorA = ImageOps.toArgb(50 + (this.random.nextInt() >>> 1) % 120, 255 - (this.random.nextInt() >>> 1) % 90, 255 - (this.random.nextInt() >>> 1) % 90, 255 - (this.random.nextInt() >>> 1) % 90);
            this.noiseColorB = ImageOps.toArgb(50 + (this.random.nextInt() >>> 1) % 120, 255 - (this.random.nextInt() >>> 1) % 90, 255 - (this.random.nextInt() >>> 1) % 90, 255 - (this.random.nextInt() >>> 1) % 90);
            this.backBuffer = Image.createImage(this.canvasWidth, this.canvasHeight - 2 * this.plainFont.getHeight());
            this.backBufferGraphics = this.backBuffer.getGraphics();

            for(int i = 0; i < (this.random.nextInt() >>> 1) % 50; ++i) {
                this.drawRandomStroke();
            }
        }

    }

    /**
     * First picks the block for menuMode, then runs one unchained if per label of that mode. Only
     * the branch whose text equals the chosen label acts. index must be a valid position in
     * itemLabels; both callers pass selectedIndex.
     */
    private void activateItem(int index) {
        String selectedItem;
        if (this.menuMode == 0) {
            selectedItem = this.itemLabels[index];
            if (selectedItem.equals(ScreenLayout.texts[0])) {
                // Mode 0 makes this menu the back target. The mode 2 branch below passes
                // parentDisplayable instead.
                NewImageScreen newImageScreen = new NewImageScreen(this);
                PPM.display.setCurrent(newImageScreen);
            }

            if (selectedItem.equals(ScreenLayout.texts[1])) {
                PPM.display.setCurrent(new FileBrowser(AppState.currentPath));
            }

            if (selectedItem.equals(ScreenLayout.texts[129])) {
                TextViewer helpViewer = new TextViewer();
                helpViewer.load("/lang/help", this, ScreenLayout.texts[129]);
                PPM.display.setCurrent(helpViewer);
            }

            if (selectedItem.equals(ScreenLayout.texts[2])) {
                PPM.display.setCurrent(new InfoScreen(2));
            }

            if (selectedItem.equals(ScreenLayout.texts[3])) {
                // Chosen from the main menu, this exits the application through the MIDlet.
                PPM.instance.destroyApp(true);
            }
        }

        // Each entry opens a nested MenuCanvas for modes 2 to 5, with this menu as its parent and
        // the same preview image.
        if (this.menuMode == 1) {
            selectedItem = this.itemLabels[index];
            if (selectedItem.equals(ScreenLayout.texts[80])) {
                PPM.display.setCurrent(new MenuCanvas((byte)2, this, this.previewImage));
            }

            if (selectedItem.equals(ScreenLayout.texts[81])) {
                PPM.display.setCurrent(new MenuCanvas((byte)3, this, this.previewImage));
            }

            if (selectedItem.equals(ScreenLayout.texts[65])) {
                PPM.display.setCurrent(new MenuCanvas((byte)4, this, this.previewImage));
            }

            if (selectedItem.equals(ScreenLayout.texts[28])) {
                PPM.display.setCurrent(new MenuCanvas((byte)5, this, this.previewImage));
            }
        }

        if (this.menuMode == 2) {
            selectedItem = this.itemLabels[index];
            if (selectedItem.equals(ScreenLayout.texts[0])) {
                NewImageScreen newImageScreen = new NewImageScreen(this.parentDisplayable);
                PPM.display.setCurrent(newImageScreen);
            }

            if (selectedItem.equals(ScreenLayout.texts[1])) {
                PPM.display.setCurrent(new FileBrowser(AppState.currentPath));
            }

            if (selectedItem.equals(ScreenLayout.texts[56])) {
                // The image is placed in AppState.exportImage before the save screen is built.
                AppState.exportImage = this.previewImage;
                PPM.display.setCurrent(new SaveImageScreen(this.parentDisplayable));
            }

            if (selectedItem.equals(ScreenLayout.texts[129])) {
                TextViewer helpViewer = new TextViewer();
                helpViewer.load("/lang/help", this, ScreenLayout.texts[129]);
                PPM.display.setCurrent(helpViewer);
            }

            if (selectedItem.equals(ScreenLayout.texts[2])) {
                // Mode 0 builds InfoScreen with 2 and this submenu builds it with 1.
                PPM.display.setCurrent(new InfoScreen(1));
            }

            if (selectedItem.equals(ScreenLayout.texts[3])) {
                PPM.instance.destroyApp(true);
            }
        }

        if (this.menuMode == 3) {
            selectedItem = this.itemLabels[index];
            // The camera conditions are checked again because they may have changed since the list
            // was built. When they fail, the editor canvas is shown instead.
            if (selectedItem.equals(ScreenLayout.texts[47])) {
                if (ImageCache.cameraState != 0 && AppState.cameraEnabled) {
                    Camera camera = new Camera(ImageCache.cameraSource, 1);
                    PPM.display.setCurrent(camera);
                } else {
                    PPM.display.setCurrent(PPM.instance.editorCanvas);
                }
            }

            if (selectedItem.equals(ScreenLayout.texts[142])) {
                ImageCache.selectAll();
                PPM.display.setCurrent(PPM.instance.editorCanvas);
            }

            if (selectedItem.equals(ScreenLayout.texts[82])) {
                ImageCache.copySelection();
                PPM.display.setCurrent(PPM.instance.editorCanvas);
            }

            if (selectedItem.equals(ScreenLayout.texts[83])) {
                // Only pasteMode (1 here, 2 for texts[84]) and the pasting flag are set before
                // control goes back to the editor canvas. No pixels change in this method.
                ImageCache.pasteMode = 1;
                ImageCache.pasting = true;
                PPM.display.setCurrent(PPM.instance.editorCanvas);
            }

            if (selectedItem.equals(ScreenLayout.texts[84])) {
                ImageCache.pasteMode = 2;
                ImageCache.pasting = true;
                PPM.display.setCurrent(PPM.instance.editorCanvas);
            }

            if (selectedItem.equals(ScreenLayout.texts[85])) {
                // Opens ZoomCanvas type 1 with this menu as its back target.
                PPM.display.setCurrent(new ZoomCanvas(this, (byte)1));
            }

            if (selectedItem.equals(ScreenLayout.texts[86])) {
                PPM.instance.editorCanvas.eraseSelection();
                PPM.display.setCurrent(PPM.instance.editorCanvas);
            }

            if (selectedItem.equals(ScreenLayout.texts[87])) {
                ImageCache.clearSelection();
                PPM.display.setCurrent(PPM.instance.editorCanvas);
            }

            // The copy runs before the erase so the clipboard receives the selection's content
            // before it is removed.
            if (selectedItem.equals(ScreenLayout.texts[88])) {
                ImageCache.copySelection();
                PPM.instance.editorCanvas.eraseSelection();
                PPM.display.setCurrent(PPM.instance.editorCanvas);
            }

            if (selectedItem.equals(ScreenLayout.texts[89])) {
                PPM.instance.editorCanvas.fillSelection();
                PPM.display.setCurrent(PPM.instance.editorCanvas);
            }

            if (selectedItem.equals(ScreenLayout.texts[90])) {
                ImageCache.clearClipboard();
                PPM.display.setCurrent(PPM.instance.editorCanvas);
            }
        }

        if (this.menuMode == 4) {
            selectedItem = this.itemLabels[index];
            if (selectedItem.equals(ScreenLayout.texts[65])) {
                PPM.display.setCurrent(new SettingsForm(this, this.previewImage));
            }

            if (selectedItem.equals(ScreenLayout.texts[91])) {
                PPM.display.setCurrent(new ImageAdjustScreen(1));
            }

            if (selectedItem.equals(ScreenLayout.texts[92])) {
                // FilterCanvas type 2 pairs the shared image icons with the mode 4 sub-labels.
                FilterCanvas list = new FilterCanvas(PPM.instance.imageIcons, this.subItemLabels, 2);
                PPM.display.setCurrent(list);
            }

            if (selectedItem.equals(ScreenLayout.texts[110])) {
                PPM.display.setCurrent(new ImageEditScreen(this));
            }

            if (selectedItem.equals(ScreenLayout.texts[152])) {
                PPM.display.setCurrent(new ImageTransformScreen(this));
            }
        }

        if (this.menuMode == 5) {
            selectedItem = this.itemLabels[index];
            if (selectedItem.equals(ScreenLayout.texts[117])) {
                PPM.display.setCurrent(new ImageScreen(this.previewImage, this));
            }

            if (selectedItem.equals(ScreenLayout.texts[9])) {
                PPM.display.setCurrent(new ToolScreen());
            }

            if (selectedItem.equals(ScreenLayout.texts[45])) {
                PPM.display.setCurrent(new FilterCanvas(PPM.instance.toolIcons, PPM.instance.editorCanvas.toolNames, 1));
            }

            if (selectedItem.equals(ScreenLayout.texts[93])) {
                // Only slot 0 holds an image, the preview. Every other slot of the array is null.
                Image[] images = new Image[this.paintItemLabels.length];
                images[0] = this.previewImage;
                FilterCanvas list = new FilterCanvas(images, this.paintItemLabels, 3);
                PPM.display.setCurrent(list);
            }

            if (selectedItem.equals(ScreenLayout.texts[6])) {
                // The ToolLauncher is built but not kept or passed to the display here.
                new ToolLauncher();
            }

            if (selectedItem.equals(ScreenLayout.texts[94])) {
                // ResizeCanvas returns to this menu's parent, not to the menu itself.
                PPM.display.setCurrent(new ResizeCanvas(this.parentDisplayable, ScreenLayout.texts[94], 0));
            }
        }

    }

    protected final void paint(Graphics graphics) {
        // Full-screen mode is applied again on each paint, before the fill uses the stored canvas
        // size.
        this.setFullScreenMode(true);
        graphics.setFont(this.plainFont);
        graphics.setColor(AppState.backgroundColor);
        graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        // Despite the name, this is the header offset: two plain font heights. The list is
        // translated down by it, and pointerPressed subtracts the same amount.
        int fontHeight = 2 * this.plainFont.getHeight();
        if (!AppState.flatStyle && this.backBuffer != null) {
            // The decorated background layers a fixed two-colour gradient, the centred stroke
            // buffer, and a band from the header down with the previous paint's list height.
            BarRenderer.fillGradient(graphics, -7030807, -2234379, 0, 0, this.canvasWidth, this.canvasHeight);
            graphics.drawImage(this.backBuffer, this.canvasWidth / 2, this.canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            ImageOps.drawGradient(graphics, new int[]{this.noiseColorB, this.noiseColorA}, 0, fontHeight, this.canvasWidth, this.itemY);
        }

        // All modes share the texts[5] left footer label. Only mode 0 shows texts[3] on the right,
        // matching its exit on the right soft key. In mode 0 the header text also depends on theme
        // 6.
        switch(this.menuMode) {
        case 0:
            if (AppState.theme == 6) {
                BarRenderer.drawHeader(graphics, "С Днём Святого Валентина");
            } else {
                BarRenderer.drawHeader(graphics, "ProPaintMobile. " + KeyCodes.version);
            }

            BarRenderer.drawFooter(graphics, ScreenLayout.texts[5], ScreenLayout.texts[3]);
            break;
        case 1:
            BarRenderer.drawHeader(graphics, ScreenLayout.texts[29]);
            BarRenderer.drawFooter(graphics, ScreenLayout.texts[5], ScreenLayout.texts[4]);
            break;
        case 2:
            BarRenderer.drawHeader(graphics, ScreenLayout.texts[80]);
            BarRenderer.drawFooter(graphics, ScreenLayout.texts[5], ScreenLayout.texts[4]);
            break;
        case 3:
            BarRenderer.drawHeader(graphics, ScreenLayout.texts[81]);
            BarRenderer.drawFooter(graphics, ScreenLayout.texts[5], ScreenLayout.texts[4]);
            break;
        case 4:
            BarRenderer.drawHeader(graphics, ScreenLayout.texts[65]);
            BarRenderer.drawFooter(graphics, ScreenLayout.texts[5], ScreenLayout.texts[4]);
            break;
        case 5:
            BarRenderer.drawHeader(graphics, ScreenLayout.texts[28]);
            BarRenderer.drawFooter(graphics, ScreenLayout.texts[5], ScreenLayout.texts[4]);
        }

        // Example: a mode 3 list of 10 entries uses the small bold font, and itemHeight drops to
        // that font's height without the +2. The new value stays for later key and pointer
        // handling.
        if (this.menuMode == 3 && this.itemLabels.length > 8) {
            graphics.setFont(this.smallBoldFont);
            this.itemHeight = this.smallBoldFont.getHeight();
        } else {
            graphics.setFont(this.boldFont);
        }

        graphics.setColor(AppState.menuTextColor);
        // Row 0 now starts at y 0 just below the header. The translation is undone at the end so
        // the next paint starts at the origin.
        graphics.translate(0, fontHeight);
        if (this.itemLabels.length > 0) {
            graphics.setColor(AppState.selectionColor);
            // The highlight starts at x -1 so no left edge shows, and it is one pixel shorter than
            // a row.
            graphics.fillRect(-1, this.selectedIndex * this.itemHeight, this.canvasWidth, this.itemHeight - 1);
            if (AppState.theme == 0 && !AppState.flatStyle) {
                // With theme 0 and decoration on, two translucent gradients are laid over the
                // highlight. Each ORs an alpha byte onto the start and end colours.
                ImageOps.drawGradient(graphics, new int[]{0x28000000 | AppState.selectionGradientStart, 0x50000000 | AppState.selectionGradientEnd}, -1, this.selectedIndex * this.itemHeight, this.canvasWidth, this.itemHeight - 1);
                ImageOps.drawGradient(graphics, new int[]{0x50000000 | AppState.selectionGradientStart, 0x1e000000 | AppState.selectionGradientEnd}, -1, this.selectedIndex * this.itemHeight, this.canvasWidth, this.itemHeight - 1);
            }

            graphics.setColor(AppState.selectionBorderColor);
            graphics.drawRect(-1, this.selectedIndex * this.itemHeight - 1, this.canvasWidth, this.itemHeight);
        }

        // Advances by itemHeight per row. After the loop it equals itemLabels.length * itemHeight,
        // which the next paint uses as the band height.
        this.itemY = 0;

        for(int i = 0; i < this.itemLabels.length; ++i) {
            graphics.setColor(AppState.itemTextColor);
            // The selected row is found by its y. For example, with selectedIndex 2 and itemHeight
            // 20, that is the row at itemY 40. A shadow copy is drawn one pixel right and down
            // before the colour switches for the main text.
            if (this.itemY == this.selectedIndex * this.itemHeight) {
                graphics.setColor(AppState.selectedShadowColor);
                graphics.drawString(this.itemLabels[i], 19, this.itemY + 1, 0);
                graphics.setColor(AppState.selectedTextColor);
            }

            // Sheet icons are 16x16 cells from the top row, taken at x offsets that are multiples
            // of 16 and drawn at x 1. texts[2] and texts[129] use the same cell at 48.
            if (this.itemLabels[i].equals(ScreenLayout.texts[0]) || this.itemLabels[i].equals(ScreenLayout.texts[80]) || this.itemLabels[i].equals(ScreenLayout.texts[93]) || this.itemLabels[i].equals(ScreenLayout.texts[117]) || this.itemLabels[i].equals(ScreenLayout.texts[152])) {
                graphics.drawRegion(this.iconSheet, 0, 0, 16, 16, 0, 1, this.itemY + 1, 0);
            }

            if (this.itemLabels[i].equals(ScreenLayout.texts[1])) {
                graphics.drawRegion(this.iconSheet, 16, 0, 16, 16, 0, 1, this.itemY + 1, 0);
            }

            if (this.itemLabels[i].equals(ScreenLayout.texts[56])) {
                graphics.drawRegion(this.iconSheet, 32, 0, 16, 16, 0, 1, this.itemY + 1, 0);
            }

            if (this.itemLabels[i].equals(ScreenLayout.texts[2])) {
                graphics.drawRegion(this.iconSheet, 48, 0, 16, 16, 0, 1, this.itemY + 1, 0);
            }

            if (this.itemLabels[i].equals(ScreenLayout.texts[129])) {
                graphics.drawRegion(this.iconSheet, 48, 0, 16, 16, 0, 1, this.itemY + 1, 0);
            }

            if (this.itemLabels[i].equals(ScreenLayout.texts[3])) {
                graphics.drawRegion(this.iconSheet, 64, 0, 16, 16, 0, 1, this.itemY + 1, 0);
            }

            if (this.itemLabels[i].equals(ScreenLayout.texts[28])) {
                graphics.drawRegion(this.iconSheet, 80, 0, 16, 16, 0, 1, this.itemY + 1, 0);
            }

            if (this.itemLabels[i].equals(ScreenLayout.texts[81])) {
                graphics.drawRegion(this.iconSheet, 96, 0, 16, 16, 0, 1, this.itemY + 1, 0);
            }

            if (this.itemLabels[i].equals(ScreenLayout.texts[65]) || this.itemLabels[i].equals(ScreenLayout.texts[110])) {
                graphics.drawRegion(this.iconSheet, 112, 0, 16, 16, 0, 1, this.itemY + 1, 0);
            }

            if (this.itemLabels[i].equals(ScreenLayout.texts[6])) {
                graphics.drawRegion(this.iconSheet, 128, 0, 16, 16, 0, 1, this.itemY + 1, 0);
            }

            if (this.itemLabels[i].equals(ScreenLayout.texts[9]) || this.itemLabels[i].equals(ScreenLayout.texts[45])) {
                // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so these icons end at x 18, where
                // the label begins.
                graphics.drawImage(PPM.instance.toolIcons[3], 18, this.itemY + 1, 24);
            }

            if (this.itemLabels[i].equals(ScreenLayout.texts[94])) {
                graphics.drawImage(PPM.instance.toolIcons[17], 18, this.itemY + 1, 24);
            }

            if (this.itemLabels[i].equals(ScreenLayout.texts[91])) {
                graphics.drawImage(PPM.instance.toolIcons[1], 18, this.itemY + 1, 24);
            }

            if (this.itemLabels[i].equals(ScreenLayout.texts[92])) {
                graphics.drawImage(PPM.instance.imageIcons[0], 18, this.itemY + 1, 24);
            }

            // Anchor 0 acts as top-left in MIDP. The text is drawn after any icon, so it lies on
            // top.
            graphics.drawString(this.itemLabels[i], 18, this.itemY, 0);
            this.itemY += this.itemHeight;
        }

        // Two black lines sit under the last row and two just above row 0, which frame the list.
        graphics.setColor(0);
        graphics.drawLine(-1, this.itemY + 1, this.canvasWidth + 1, this.itemY + 1);
        graphics.drawLine(-1, this.itemY + 2, this.canvasWidth + 1, this.itemY + 2);
        graphics.drawLine(-1, -1, this.canvasWidth + 1, -1);
        graphics.drawLine(-1, -2, this.canvasWidth + 1, -2);
        graphics.translate(0, -fontHeight);
    }

    /**
     * A stroke is added to the back buffer on every key, even one that does nothing. repaint only
     * queues a request, so the selection change below still shows in that paint.
     */
    public final void keyPressed(int keyCode) {
        int action = this.getGameAction(keyCode);
        if (!AppState.flatStyle) {
            this.drawRandomStroke();
        }

        this.repaint();
        // UP and LEFT move up, and DOWN and RIGHT move down. Both ends wrap around.
        if (action == UP || action == LEFT) {
            // Example: with 5 items and selectedIndex 0, UP gives -1, which wraps to 4.
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.itemLabels.length - 1;
            }
        }

        if (action == DOWN || action == RIGHT) {
            ++this.selectedIndex;
            if (this.selectedIndex > this.itemLabels.length - 1) {
                this.selectedIndex = 0;
            }
        }

        // FIRE or the left soft key opens the highlighted item.
        if (action == FIRE || keyCode == KeyCodes.leftSoftKey) {
            // The left soft key is compared to the raw key code, not to a game action.
            this.activateItem(this.selectedIndex);
        }

        // This is the back action. Mode 0 exits, mode 1 returns to the editor, and modes 2 to 5
        // build a fresh mode 1 menu whose parent is this submenu, so the earlier mode 1 instance
        // and its selection are not reused.
        if (keyCode == KeyCodes.rightSoftKey) {
            switch(this.menuMode) {
            case 0:
                PPM.instance.destroyApp(true);
                break;
            case 1:
                PPM.display.setCurrent(PPM.instance.editorCanvas);
                break;
            case 2:
                PPM.display.setCurrent(new MenuCanvas((byte)1, this, this.previewImage));
                break;
            case 3:
                PPM.display.setCurrent(new MenuCanvas((byte)1, this, this.previewImage));
                break;
            case 4:
                PPM.display.setCurrent(new MenuCanvas((byte)1, this, this.previewImage));
                break;
            case 5:
                PPM.display.setCurrent(new MenuCanvas((byte)1, this, this.previewImage));
            }
        }

    }

    /**
     * The bottom strip, one bar high, holds two zones each two bars wide. The left one activates
     * the current item and the right one does what the right soft key does. Example: with
     * barHeight 20 and canvasHeight 320, a tap at (30, 310) activates.
     */
    protected final void pointerPressed(int x, int y) {
        int barHeight = BarRenderer.getBarHeight();
        if (x < barHeight * 2 && y > this.canvasHeight - barHeight) {
            this.activateItem(this.selectedIndex);
        } else if (x > this.canvasWidth - barHeight * 2 && y > this.canvasHeight - barHeight) {
            switch(this.menuMode) {
            case 0:
                PPM.instance.destroyApp(true);
                break;
            case 1:
                PPM.display.setCurrent(PPM.instance.editorCanvas);
                break;
            case 2:
                PPM.display.setCurrent(new MenuCanvas((byte)1, this, this.previewImage));
                break;
            case 3:
                PPM.display.setCurrent(new MenuCanvas((byte)1, this, this.previewImage));
                break;
            case 4:
                PPM.display.setCurrent(new MenuCanvas((byte)1, this, this.previewImage));
                break;
            case 5:
                PPM.display.setCurrent(new MenuCanvas((byte)1, this, this.previewImage));
            }
        } else {
            int previousIndex = this.selectedIndex;
            // Subtracts the header offset used in paint. Example: with an offset of 36 and
            // itemHeight 20, a tap at y 100 gives relativeY 64 and row 3. Only taps strictly
            // inside the rows change the selection.
            int relativeY = y - 2 * this.plainFont.getHeight();
            if (relativeY > 0 && relativeY < this.itemLabels.length * this.itemHeight) {
                this.selectedIndex = relativeY / this.itemHeight;
            }

            // A second tap on the same item within 700 ms activates it
            if (System.currentTimeMillis() - this.lastPointerTime < 700L && previousIndex == this.selectedIndex) {
                this.activateItem(this.selectedIndex);
            }

            // The time is stored after the check, so each tap is measured against the one before
            // it.
            this.lastPointerTime = System.currentTimeMillis();
            this.repaint();
        }
    }
    
    /**
     * Adds one random shape to the back buffer and does nothing without a buffer. Each colour
     * channel is 150 to 229. Coordinates are drawn from the full canvas size, so parts past the
     * shorter buffer are clipped.
     */
    private void drawRandomStroke() {
        if (this.backBuffer == null) {
            return;
        }

        if (AppState.theme == 6) {
            this.backBufferGraphics.setColor(150 + (this.random.nextInt() >>> 1) % 80, 150 + (this.random.nextInt() >>> 1) % 80, 150 + (this.random.nextInt() >>> 1) % 80);
            // Theme 6 stamps one of the brush files 45 to 51 with a cell size of 0 to 2. The x and
            // y come from the canvas size minus 20, so x ranges from -20 to canvasWidth - 21.
            drawBrush(this.backBufferGraphics, (this.random.nextInt() >>> 1) % 7, (this.random.nextInt() >>> 1) % 3, (this.random.nextInt() >>> 1) % this.canvasWidth - 20, (this.random.nextInt() >>> 1) % this.canvasHeight - 20);
        } else {
            // Out of the values 0 to 7, five give a line, two give a rectangle and one gives an
            // arc. The value 8 never comes up.
            switch((this.random.nextInt() >>> 1) % 8) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 6:
                    this.backBufferGraphics.setColor(150 + (this.random.nextInt() >>> 1) % 80, 150 + (this.random.nextInt() >>> 1) % 80, 150 + (this.random.nextInt() >>> 1) % 80);
                    this.backBufferGraphics.drawLine((this.random.nextInt() >>> 1) % this.canvasWidth, (this.random.nextInt() >>> 1) % this.canvasHeight, (this.random.nextInt() >>> 1) % this.canvasWidth, (this.random.nextInt() >>> 1) % this.canvasHeight);
                    break;
                case 4:
                case 5:
                    this.backBufferGraphics.setColor(150 + (this.random.nextInt() >>> 1) % 80, 150 + (this.random.nextInt() >>> 1) % 80, 150 + (this.random.nextInt() >>> 1) % 80);
                    this.backBufferGraphics.drawRect((this.random.nextInt() >>> 1) % this.canvasWidth, (this.random.nextInt() >>> 1) % this.canvasHeight, (this.random.nextInt() >>> 1) % this.canvasWidth, (this.random.nextInt() >>> 1) % this.canvasHeight);
                    break;
                case 7:
                case 8:
                    this.backBufferGraphics.setColor(150 + (this.random.nextInt() >>> 1) % 80, 150 + (this.random.nextInt() >>> 1) % 80, 150 + (this.random.nextInt() >>> 1) % 80);
                    this.backBufferGraphics.drawArc((this.random.nextInt() >>> 1) % this.canvasWidth, (this.random.nextInt() >>> 1) % this.canvasHeight, (this.random.nextInt() >>> 1) % this.canvasWidth, (this.random.nextInt() >>> 1) % this.canvasHeight, (this.random.nextInt() >>> 1) % 360, (this.random.nextInt() >>> 1) % 360);
            }
        }

    }

    // Draws a brush pattern from /brushes/<index + 45>.ppb, one filled cell per set byte
    private static void drawBrush(Graphics graphics, int brushIndex, int cellSize, int x, int y) {
        // Any exception, including a missing resource, ends the method quietly. Cells already
        // filled before the failure stay drawn.
        try {
            // The absolute path is resolved against the application's resources.
            DataInputStream stream = new DataInputStream(Class.class.getResourceAsStream("/brushes/" + (brushIndex + 45) + ".ppb"));
            // Layout: a UTF string that is skipped, then the column and row counts as shorts, then
            // one byte per cell, column by column.
            stream.readUTF();
            short columns = stream.readShort();
            short rows = stream.readShort();
            byte[][] pattern = new byte[columns][rows];

            for(int column = 0; column < pattern.length; ++column) {
                for(int row = 0; row < pattern[0].length; ++row) {
                    // Only the value 1 fills a cell. Example: column 2, row 3, cellSize 2 and
                    // origin (10, 10) fill a 2x2 square at (14, 16).
                    if ((pattern[column][row] = stream.readByte()) == 1) {
                        graphics.fillRect(x + column * cellSize, y + row * cellSize, cellSize, cellSize);
                    }
                }
            }

            stream.close();
        } catch (Exception e) {
            return;
        }
    }
}
