/*
 * Provides a form for editing thumbnail size, image count, tint colour, preview size and a set of
 * on/off flags, all stored in static fields of AppState, ImageCache and EditorCanvas. The fields
 * start from the current values. OK writes every setting back in one pass and replaces the image
 * cache. Back opens a MenuCanvas without saving. Numbers go through Integer.parseInt, so an empty
 * or non-numeric entry throws out of commandAction and leaves every setting after it unwritten.
 */
package app.image;

import Main.AppState;
import Main.PPM;
import Main.ScreenLayout;
import imaging.EditorCanvas;
import imaging.ImageCache;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends Form implements CommandListener {

    private Command backCommand = new Command(ScreenLayout.texts[4], Command.BACK, 3);
    private Command okCommand = new Command(ScreenLayout.texts[5], Command.OK, 1);
    /**
     * The third argument caps the length.
     */
    private TextField widthField = new TextField(ScreenLayout.texts[60] + ":", String.valueOf(AppState.thumbWidth), 3, TextField.NUMERIC);
    private TextField heightField = new TextField(ScreenLayout.texts[61] + ":", String.valueOf(AppState.thumbHeight), 2, TextField.NUMERIC);
    private TextField imageCountField = new TextField(ScreenLayout.texts[62] + ":", String.valueOf(AppState.imageCount), 2, TextField.NUMERIC);
    /**
     * OR-ing in 0x1000000 and dropping the first hex digit keeps leading zeros: 0x00FF00 becomes
     * "100ff00" and then "00ff00".
     */
    private TextField colorField = new TextField(ScreenLayout.texts[63] + ":", Integer.toHexString(0x1000000 | AppState.tintColor).substring(1), 6, TextField.ANY);
    /**
     * This field accepts any characters, but OK parses it as a decimal integer.
     */
    private TextField sizeField = new TextField(ScreenLayout.texts[122], String.valueOf(ImageCache.previewSize), 2, TextField.ANY);
    /**
     * Each entry is an independent on/off switch.
     */
    private ChoiceGroup optionsGroup = new ChoiceGroup("", Choice.MULTIPLE);
    private ChoiceGroup featuresGroup = new ChoiceGroup("", Choice.MULTIPLE);
    private Image icon;
    private Displayable previousScreen;

    public SettingsForm(Displayable previousScreen, Image icon) {
        super(ScreenLayout.texts[65]);
        this.icon = icon;
        this.previousScreen = previousScreen;
        
        // Append order fixes the indices that commandAction reads: 0 is the layout mode and 1 is
        // showHeaders.
        this.optionsGroup.append(ScreenLayout.texts[64], null);
        this.optionsGroup.append(ScreenLayout.texts[163], null);
        
        this.optionsGroup.setSelectedIndex(0, ImageCache.layoutMode == 1);
        this.optionsGroup.setSelectedIndex(1, AppState.showHeaders);
        
        // Indices 0 to 5 here map to the same fields in commandAction, so adding or reordering
        // entries must change both places.
        this.featuresGroup.append(ScreenLayout.texts[97], null);
        this.featuresGroup.append(ScreenLayout.texts[98], null);
        this.featuresGroup.append(ScreenLayout.texts[100], null);
        this.featuresGroup.append(ScreenLayout.texts[101], null);
        this.featuresGroup.append(ScreenLayout.texts[120], null);
        this.featuresGroup.append(ScreenLayout.texts[123], null);
        
        this.featuresGroup.setSelectedIndex(0, ImageCache.smoothScaling);
        this.featuresGroup.setSelectedIndex(1, AppState.livePreview);
        this.featuresGroup.setSelectedIndex(2, EditorCanvas.layersEnabled);
        this.featuresGroup.setSelectedIndex(3, ImageCache.useAccentColor);
        this.featuresGroup.setSelectedIndex(4, AppState.flatStyle);
        this.featuresGroup.setSelectedIndex(5, AppState.cameraEnabled);
        
        // The on-screen order differs from the field declaration order: the colour and size fields
        // come before the features, and the image count comes last.
        this.append(this.optionsGroup);
        this.append(this.widthField);
        this.append(this.heightField);
        this.append(this.colorField);
        this.append(this.sizeField);
        this.append(this.featuresGroup);
        this.append(this.imageCountField);
        this.addCommand(this.okCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command cmd, Displayable source) {
        if (cmd == this.backCommand && source == this) {
            // Back returns through a new MenuCanvas with mode byte 4, passing this form and the
            // icon, and saves nothing.
            PPM.display.setCurrent(new app.browser.MenuCanvas((byte) 4, this, this.icon));
        }
        
        if ((cmd == this.okCommand || cmd == List.SELECT_COMMAND) && source == this) {
            // The layout mode is 1 when the first option is ticked and 0 otherwise.
            ImageCache.layoutMode = this.optionsGroup.isSelected(0) ? (byte) 1 : 0;
            AppState.showHeaders = this.optionsGroup.isSelected(1);
            AppState.thumbWidth = Integer.parseInt(this.widthField.getString());
            // The width is written to both AppState and ImageCache; the height goes only to
            // AppState.
            ImageCache.thumbWidth = AppState.thumbWidth;
            AppState.thumbHeight = Integer.parseInt(this.heightField.getString());
            
            String hexColor = this.colorField.getString().trim();
            // Six digits are read as RRGGBB, so "1A2B3C" gives 0x1A2B3C.
            if (hexColor.length() == 6) {
                int r = Integer.parseInt(hexColor.substring(0, 2), 16);
                int g = Integer.parseInt(hexColor.substring(2, 4), 16);
                int b = Integer.parseInt(hexColor.substring(4, 6), 16);
                AppState.tintColor = (r << 16) | (g << 8) | b;
            } else if (hexColor.length() < 6) {
                // Fewer digits are the same number without its leading zeros: "FF" gives 0x0000FF.
                AppState.tintColor = Integer.parseInt(hexColor, 16);
            } else {
                // Longer input is read as AARRGGBB from its first eight digits.
                int a = Integer.parseInt(hexColor.substring(0, 2), 16);
                int r = Integer.parseInt(hexColor.substring(2, 4), 16);
                int g = Integer.parseInt(hexColor.substring(4, 6), 16);
                int b = Integer.parseInt(hexColor.substring(6, 8), 16);
                AppState.tintColor = (a << 24) | (r << 16) | (g << 8) | b;
            }
            
            ImageCache.previewSize = Integer.parseInt(this.sizeField.getString());
            ImageCache.smoothScaling = this.featuresGroup.isSelected(0);
            AppState.livePreview = this.featuresGroup.isSelected(1);
            EditorCanvas.layersEnabled = this.featuresGroup.isSelected(2);
            ImageCache.useAccentColor = this.featuresGroup.isSelected(3);
            AppState.flatStyle = this.featuresGroup.isSelected(4);
            AppState.cameraEnabled = this.featuresGroup.isSelected(5);
            AppState.imageCount = Integer.parseInt(this.imageCountField.getString());
            // A new empty array sized by the new count replaces the cache and the index restarts
            // at 0, so earlier cached images are no longer reachable through ImageCache.
            ImageCache.cache = new Image[AppState.imageCount];
            ImageCache.cacheIndex = 0;
            // Saving returns to previousScreen rather than the menu that Back opens.
            PPM.display.setCurrent(this.previousScreen);
        }
    }
}
