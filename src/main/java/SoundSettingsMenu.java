/*
 * Lists the sound and vibration states from the game's flags. Selecting an entry asks the game to
 * show an options list for that setting with its current value, and Back returns to the given
 * screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class SoundSettingsMenu extends List implements CommandListener {

   private Displayable returnScreen;
   private FastFuriousMIDlet game;

   SoundSettingsMenu(FastFuriousMIDlet game, Displayable returnScreen) {
      super("Opzioni", List.IMPLICIT);

      this.game = game;
      this.returnScreen = returnScreen;
      // The labels are fixed here from the flags at construction and change later only through
      // refreshVibrationItem, which rewrites entry 1.
      this.append("Suono " + this.onOffText(game.soundOn), null);
      this.append("Vibrazione " + this.onOffText(game.vibrationOn), null);
      this.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
      this.setCommandListener(this);
   }

   public void commandAction(Command cmd, Displayable displayable) {
      if (cmd == List.SELECT_COMMAND) {
         switch (this.getSelectedIndex()) {
            case 0:
               game.showOptionsList("Suono", game.soundOn);
               break;
            case 1:
               game.showOptionsList("Vibrazione", game.vibrationOn);
         }
      } else {
         game.returnToScreen(this.returnScreen);
      }

   }
   
   void refreshVibrationItem(boolean on) {
      // The label follows game.vibrationOn at call time, not the argument.
      String onOff = this.onOffText(game.vibrationOn);
      this.set(1, "Vibrazione " + onOff, null);
   }
   
   String onOffText(boolean on) {
      return on ? "\u5f00" : "\u5173";
   }
}
