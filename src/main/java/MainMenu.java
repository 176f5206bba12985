/*
 * Main menu list that passes each pick to the game, matched by the text of the chosen entry. It
 * starts with four fixed entries. addContinueItem and removeContinueItem add or drop one extra
 * entry at the top, and the continueAdded flag keeps it from being inserted twice or a fixed entry
 * from being deleted.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class MainMenu extends List implements CommandListener {

   private boolean continueAdded = false;
   private final FastFuriousMIDlet game;
   private Command spaceCommand;
   private Command okCommand;

   MainMenu(FastFuriousMIDlet game) {
      // The title comes from the MIDlet-Name application property.
      super(game.getAppProperty("MIDlet-Name"), List.IMPLICIT);

      this.game = game;
      // This command has no branch in commandAction, so pressing it triggers nothing.
      spaceCommand = new Command(" ", Command.OK, 2);
      okCommand = new Command("\u786e\u5b9a", Command.OK, 1);

      this.append("\u65b0\u6e38\u620f", null);
      this.append("\u8bbe\u7f6e", null);
      this.append("\u5e2e\u52a9", null);
      this.append("\u9000\u51fa", null);
      this.addCommand(spaceCommand);
      this.addCommand(okCommand);
      this.setCommandListener(this);
   }

   void addContinueItem() {
      if (!continueAdded) {
         this.insert(0, "\u7ee7\u7eed", null);
         continueAdded = true;
      }

   }

   void removeContinueItem() {
      if (continueAdded) {
         this.delete(0);
         continueAdded = false;
      }

   }

   /**
    * The highlight moves only when the extra entry is present, since otherwise index 0 holds a
    * fixed entry.
    */
   void selectContinueItem() {
      if (continueAdded) {
         this.setSelectedIndex(0, true);
      }

   }

   public void commandAction(Command cmd, Displayable displayable) {
      if (cmd == List.SELECT_COMMAND || cmd == okCommand) {
         String selText = this.getString(this.getSelectedIndex());
         // Because entries are matched by text, each literal here must equal a label appended or
         // inserted above, or the pick is ignored.
         if (selText.equals("\u7ee7\u7eed")) {
            game.resumeGame();
         } else if (selText.equals("\u65b0\u6e38\u620f")) {
            game.startGame();
         } else if (selText.equals("\u8bbe\u7f6e")) {
            game.showLevelSelect();
         } else if (selText.equals("\u5e2e\u52a9")) {
            game.showHelp();
         } else if (selText.equals("\u9000\u51fa")) {
            game.quitApp();
         }
      }

   }
}
