/*
 * Starts from gmg.jad and opens the entry five rows below the top of the main menu three times.
 * Twice it shows a page that the right soft key leaves for the main menu again. With
 * gameLinkBrowser "TRUE", the left soft key on it ends in display state 1. The main menu id
 * changes along the way, 59 at first and 62 after "FALSE".
 */
import BrateVex.GameData;
import Coral.Display;
import Coral.Phone;
import ZendeBex.GameCanvas;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MoreGamesTest {
    private static void backToMainMenu() {
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT);
    }

    @Test
    public void adGoesBackAndPromoLeavesForTheBrowser() {
        Phone.startToMenu(0, "src/test/resources/gmg.jad");
        assertEquals(59, GameData.menu.currentScreen());
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(57, GameData.menu.currentScreen());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(59, GameData.menu.currentScreen());
        GameCanvas.gameLinkBrowser = "FALSE";
        backToMainMenu();
        assertEquals(62, GameData.menu.currentScreen());
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(61, GameData.menu.currentScreen());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(62, GameData.menu.currentScreen());
        GameCanvas.gameLinkBrowser = "TRUE";
        backToMainMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT);
        assertEquals(1, Display.state);
    }
}
