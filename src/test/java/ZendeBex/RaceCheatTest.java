/*
 * Starts from cheat.jad, enters a race and types '#', '7', '3', '0' and '1': the race goes on
 * after the first four keys, and the last one ends it on screen 50 in state 8.
 */
package ZendeBex;

import BrateVex.GameData;
import Coral.Display;
import Coral.Phone;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class RaceCheatTest {
    @Test
    public void typingTheCodeFinishesTheRace() {
        Phone.startToMenu(0, "src/test/resources/cheat.jad");
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT);
        Phone.waitState(9, 5000);
        Phone.press('#', '7', '3', '0');
        assertEquals(9, Display.state);
        Phone.press('1');
        assertEquals(8, Display.state);
        assertEquals(50, GameData.menu.currentScreen());
    }
}
