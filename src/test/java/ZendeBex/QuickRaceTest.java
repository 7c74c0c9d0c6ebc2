/*
 * Rides a one-lap quick race with the keys held down and checks the results: screen 50, the best
 * lap stored in SessionState.bestTimes[0], the player's rider on the table row of its finishing
 * position, column 1 rising through all eight rows, and record MTGP07_ST saved. A second race
 * shows that a slower lap keeps a stored best of 1. The second test checks the path that
 * TrackRenderer.computePath traces for a square layout.
 */
package ZendeBex;

import BrateVex.GameData;
import BrateVex.SessionState;
import Coral.Display;
import Coral.Phone;
import Coral.Util.Resources;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class QuickRaceTest {
    @Test
    public void raceIsRiddenLapsAreCountedAndTheResultsShow() {
        Phone.startToMenu(0);
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(1, GameData.session.laps);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(51, GameData.menu.currentScreen());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(9, 5000);
        for (int i = 1; i < 8; i++) {
            assertEquals(1, GameCanvas.types[i]);
        }
        // Sound is switched on while no sounds are loaded, so the race runs with that setting and
        // GameData.sounds null.
        GameData.settings[0] = 1;
        GameData.sounds = null;
        Phone.hold(Phone.UP);
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return GameCanvas.velocities[0] > 220;
            }
        }, 5000);
        Phone.hold(Phone.RIGHT);
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return GameCanvas.velocities[0] == 0;
            }
        }, 5000);
        Phone.release(Phone.RIGHT);
        TrackRenderer track = GameData.canvas.track;
        // Moves track.eventPos and the player's animation frame to the second-to-last slot of
        // eventSequence, with the timer at 0.
        GameCanvas.animTimers[0] = 0;
        GameCanvas.animFrames[0] = track.eventSequence[track.eventSequence.length - 2];
        track.eventPos = track.eventSequence.length - 2;
        Phone.pause(500);
        Phone.toLapEnd();
        Phone.waitFor(new Phone.Check() {
            public boolean holds() {
                return Display.state == 8;
            }
        }, 20000);
        Phone.release(Phone.UP);
        assertEquals(50, GameData.menu.currentScreen());
        assertEquals(0, GameData.session.tableMode);
        assertTrue(GameData.bestLap > 0);
        assertEquals(GameData.bestLap, SessionState.bestTimes[0]);
        // position is counted from 1, table rows from 0.
        int player = SessionState.position - 1;
        assertEquals(GameData.session.riderId, GameData.session.table[player][0]);
        for (int i = 1; i < 8; i++) {
            assertTrue(GameData.session.table[i][1] > GameData.session.table[i - 1][1]);
        }
        assertTrue(Resources.hasRecord("MTGP07_ST"));
        Phone.press(Phone.FIRE);
        assertEquals(20, GameData.menu.currentScreen());

        SessionState.bestTimes[0] = 1L;
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT_SOFT);
        Phone.waitState(9, 5000);
        Phone.hold(Phone.UP);
        Phone.pause(2000);
        Phone.toLapEnd();
        Phone.waitState(8, 20000);
        Phone.release(Phone.UP);
        assertTrue(GameData.bestLap > 1L);
        assertEquals(1L, SessionState.bestTimes[0]);
    }

    @Test
    public void aLayoutIsTracedThroughEachCorner() {
        // The square's four sides are 20 units each, 80 in all, which writeIndex must equal, and
        // xPath[20] is the x of its second corner, 30.
        TrackRenderer track = new TrackRenderer();
        track.controlPoints = new int[]{10, 10, 30, 10, 30, 30, 10, 30, 10, 10};
        track.computePath();
        assertEquals(30, TrackRenderer.xPath[20]);
        assertEquals(80, track.writeIndex);
    }
}
