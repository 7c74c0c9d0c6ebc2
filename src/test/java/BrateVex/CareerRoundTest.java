/*
 * Rides each of the three hub items in turn. Item 0 gives raceMode 2 with 9999 laps. Item 1, with
 * a 4-second time limit, gives raceMode 3 and a qualifying result. Item 2 gives raceMode 4 and
 * starts from the grid slot that qualifying produced. quitRace returns from a race to screen 40
 * through the RIGHT_SOFT menu.
 */
package BrateVex;

import Coral.Display;
import Coral.Phone;
import ZendeBex.GameCanvas;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CareerRoundTest {
    private static void quitRace() {
        // UP is released first, because ride left it held to keep the bike moving.
        Phone.release(Phone.UP);
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
    }

    @Test
    public void practiceQualifyingAndRaceFromTheGridSlot() {
        Phone.startToMenu(0);
        Phone.newCareer();
        assertEquals(40, GameData.menu.currentScreen());
        Phone.ride(0);
        assertEquals(2, GameData.session.raceMode);
        assertEquals(9999, GameData.session.laps);
        assertEquals(-1, GameCanvas.types[1]);
        quitRace();
        assertEquals(40, GameData.menu.currentScreen());

        // A short time limit ends the qualifying session soon after the lap is completed.
        GameData.timeLimit = 4000L;
        Phone.ride(1);
        assertEquals(3, GameData.session.raceMode);
        Phone.pause(1500);
        Phone.toLapEnd();
        Phone.waitState(8, 20000);
        Phone.release(Phone.UP);
        assertEquals(128, GameData.menu.menus[GameData.menu.currentMenu][2]);
        assertTrue(GameData.lastTime > 0);
        assertTrue(GameData.session.qualified);
        // Four, minus one slot for every 2000 ms faster than bestTimes[0], clamped to 1 through 8.
        // For example, 6000 ms faster gives 1, and 2000 ms slower gives 4 - (-1) = 5.
        int slot = 4 - (int) (SessionState.bestTimes[0] - GameData.lastTime) / 2000;
        assertEquals(Math.max(1, Math.min(8, slot)), SessionState.gridPosition);
        Phone.press(Phone.FIRE);
        assertEquals(40, GameData.menu.currentScreen());

        Phone.ride(2);
        assertEquals(4, GameData.session.raceMode);
        assertEquals(SessionState.gridPosition, SessionState.position);
        assertEquals(1, GameCanvas.types[7]);
        quitRace();
        assertEquals(8, Display.state);
        assertEquals(40, GameData.menu.currentScreen());
    }
}
