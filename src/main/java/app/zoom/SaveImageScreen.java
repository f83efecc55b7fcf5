package app.zoom;

import Main.AppState;
import Main.PPM;
import Main.ScreenLayout;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * Asks the format and quality the image is saved in, then opens the pixel editor on
 * AppState.exportImage; its left soft key goes on to the folder picker.
 */
public final class SaveImageScreen extends Form implements CommandListener {
    private Command okCommand = new Command(ScreenLayout.texts[5], Command.OK, 1);
    private Command backCommand = new Command(ScreenLayout.texts[4], Command.BACK, 2);
    // Entries stand for AppState.exportFormat 0, 1, 3 and 5; formats 2 and 4 save as 1 and 3 do.
    private ChoiceGroup formatGroup = new ChoiceGroup("Format", Choice.EXCLUSIVE, new String[]{"JPEG", "PNG", "GIF", "APS"}, null);
    private Gauge qualityGauge = new Gauge("Quality", true, 100, AppState.exportQuality);
    private Displayable previousScreen;

    public SaveImageScreen(Displayable back) {
        super(ScreenLayout.texts[56]);
        previousScreen = back;
        formatGroup.setSelectedIndex((AppState.exportFormat + 1) / 2, true);
        append(formatGroup);
        append(qualityGauge);
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable screen) {
        if (command == okCommand) {
            int index = formatGroup.getSelectedIndex();
            AppState.exportFormat = index == 0 ? 0 : 2 * index - 1;
            AppState.exportQuality = qualityGauge.getValue();
            PPM.display.setCurrent(new ZoomCanvas(this));
        } else {
            PPM.display.setCurrent(previousScreen);
        }
    }
}
