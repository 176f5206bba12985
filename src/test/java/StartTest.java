/*
 * Checks the first screens: the splash, then after key -5 the MainMenu List with the title from
 * the manifest and four entries, whose first is the one Phone.startRace picks and whose last is
 * the one MenuTest exits with.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenAKeyShowsTheMainMenuTitledFromTheManifest() throws Exception {
        Phone phone = Phone.launch();
        assertTrue(phone.screen() instanceof SplashCanvas);

        phone.tap(-5);

        List menu = (List) phone.screen();
        assertTrue(menu instanceof MainMenu);
        assertEquals("Fast Furious", menu.getTitle());
        assertEquals(4, menu.size());
        assertEquals("\u65b0\u6e38\u620f", menu.getString(0));
        assertEquals("\u9000\u51fa", menu.getString(3));
    }
}
