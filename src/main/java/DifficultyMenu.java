/*
 * Shows the three difficulty levels as an implicit list, marks the current one with an image, and
 * reports a changed choice to the game. The start level comes from game.levelIndex, which must be
 * 0 to 2 since it indexes both the names and the list entries. Picking an entry calls
 * game.selectLevel, and the Back command returns to the screen that opened the menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

class DifficultyMenu extends List implements CommandListener {

   private short currentDifficulty;
   private short chosenIndex;
   private final String[] difficultyNames = {"\u5bb9\u6613", "\u666e\u901a", "\u56f0\u96be"};
   private final FastFuriousMIDlet game;
   private final Displayable previousScreen;
   private Image selectionImage;

   DifficultyMenu(FastFuriousMIDlet game, Displayable previousScreen) {
      super("\u8bbe\u7f6e", List.IMPLICIT);

      this.game = game;
      this.previousScreen = previousScreen;
      this.currentDifficulty = (short) game.levelIndex;

      try {
         // If the image fails to load it stays null, so entries show no marker but the text still
         // appears.
         this.selectionImage = Image.createImage("/i/va/sp.png");
      } catch (Exception ex) {
         ;
      }

      for (int i = 0; i < 3; ++i) {
         this.append(difficultyNames[i], null);
      }

      // Only the active difficulty carries the marker image
      this.set(currentDifficulty, difficultyNames[currentDifficulty], selectionImage);
      this.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
      this.setCommandListener(this);
   }
   
   public void commandAction(Command cmd, Displayable displayable) {
      if (cmd == List.SELECT_COMMAND) {
         chosenIndex = (short) this.getSelectedIndex();
         // Choosing the level that is already marked does nothing, and currentDifficulty is not
         // changed here, so the marker moves only through setDifficulty.
         if (chosenIndex != currentDifficulty) {
            game.selectLevel(difficultyNames[chosenIndex], chosenIndex);
         }
      } else {
         // The marker image is kept: the menu is shown again until the next race drops it.
         game.returnToScreen(previousScreen);
      }
   }
   
   void setDifficulty(int difficulty) {
      this.currentDifficulty = (short) difficulty;

      // All three images are cleared first, so exactly one entry ends up marked.
      for (int idx = 0; idx < 3; ++idx) {
         this.set(idx, difficultyNames[idx], null);
      }

      this.set(currentDifficulty, difficultyNames[currentDifficulty], selectionImage);
   }
}
