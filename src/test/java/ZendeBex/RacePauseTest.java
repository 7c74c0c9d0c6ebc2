/*
 * Pauses a race with the right soft key, checks screen 13 in state 10, toggles settings[1] to 0,
 * resumes to state 9 and then quits through screen 11 to screen 20 in state 8.
 */
package ZendeBex;

import BrateVex.GameData;
import Coral.Display;
import Coral.Phone;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RacePauseTest {
    @Test
    public void pauseStopsTheClockTogglesAutoAccelerateAndQuits() {
        Phone.startToMenu(0);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT);
        Phone.waitState(9, 5000);
        Phone.pause(2000);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(10, Display.state);
        assertEquals(13, GameData.menu.currentScreen());
        long before = GameData.raceTime;
        Phone.pause(2000);
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(0, GameData.settings[1]);
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(9, Display.state);
        // Phone.pause(2000) ran while paused, so a gain under 1500 shows the race clock stood
        // still there.
        assertTrue(GameData.raceTime - before < 1500);
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(11, GameData.menu.currentScreen());
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(8, Display.state);
        assertEquals(20, GameData.menu.currentScreen());
    }
}
