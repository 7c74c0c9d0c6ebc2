/*
 * Calls pause on the canvas while options screen 2 has its second row selected, and checks that
 * state 11 shows screen 14 and that FIRE returns to state 8 with that screen and selection kept.
 */
import BrateVex.GameData;
import Coral.Display;
import Coral.Phone;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PauseTest {
    @Test
    public void interruptionShowsPausedAndResumeReturns() {
        Phone.startToMenu(0);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN);
        GameData.canvas.pause();
        Phone.waitState(11, 2000);
        assertEquals(14, GameData.menu.currentScreen());
        Phone.press(Phone.FIRE);
        assertEquals(8, Display.state);
        assertEquals(2, GameData.menu.currentScreen());
        assertEquals(1, GameData.menu.selectedIndex);
    }
}
