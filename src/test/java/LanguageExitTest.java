/*
 * Starts the game, waits for display state 4 and presses the right soft key there, which must end
 * in display state 1 with no menu left.
 */
import Coral.Display;
import Coral.Phone;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LanguageExitTest {
    @Test
    public void exitOnTheLanguageListLeavesTheGame() {
        Phone.start();
        Phone.waitState(4, 10000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return Display.state == 1 && BrateVex.GameData.menu == null;
            }
        }, 3000);
        assertEquals(1, Display.state);
    }
}
