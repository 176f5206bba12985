/*
 * Shows the given text on a titled form with one back command that leads to the main menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

///
/// Help screen
///
 class HelpForm extends Form implements CommandListener {
  private final FastFuriousMIDlet midlet;
 HelpForm(FastFuriousMIDlet midlet, String title, String text, String label) {
     super(title);
     this.midlet  = midlet;
     append(text);
     // Any command on this form returns to the main menu.
     addCommand(new Command(label, Command.BACK, 1));
     setCommandListener(this);
     // The help text is also printed to standard output.
     System.out.println("text:" + text);
 }

    public void commandAction(Command c, Displayable d) {
        midlet.showMainMenu();
    }
    
}
