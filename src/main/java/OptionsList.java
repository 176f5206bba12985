/*
 * Offers an on/off choice for one setting, with the current state preselected. Choosing an entry
 * passes the list title and the choice to showToggleAlert, and the back command returns to the
 * settings menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/*
 * List view for options
 */
class OptionsList extends List implements CommandListener {
    private final FastFuriousMIDlet midlet;
    OptionsList(FastFuriousMIDlet midlet, String title, boolean enable) {
        super(title, List.IMPLICIT);
        this.midlet = midlet;
        append("开", null);
        append("关", null);
        if (enable) {
            setSelectedIndex(0, true);
        } else {
            setSelectedIndex(1, true);
        }
        addCommand(new Command("返回", Command.BACK, 1));
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable a) {
        if (c == List.SELECT_COMMAND) {
            // Index 0 is the first entry, so it means on.
            midlet.showToggleAlert(getTitle(), getSelectedIndex() == 0);
        } else {
            midlet.restorePreviousScreen();
        }
    }
}
