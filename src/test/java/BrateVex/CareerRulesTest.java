/*
 * Drives SessionState's career rules directly, without racing. finishRound fakes a finished career
 * race at a given place. Second place on track 4 with nearly maxed stats gives 20 points, 2
 * earned, track 4 unlocked and no rider. Fifth place on track 7 with stats[3] at 0 adds 11 points,
 * earns nothing and leaves track 7 locked. The standings must then sort by descending points, and
 * computeTier must turn lap times into grid slots.
 */
package BrateVex;

import Coral.Phone;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CareerRulesTest {
    private static void finishRound(int place) {
        SessionState s = GameData.session;
        s.mode = 1;
        s.raceMode = 4;
        SessionState.position = place;
        // setTimes with a fixed 90 s is enough here; finishRace then applies the place set just
        // above.
        s.setTimes(90000L, 0);
        s.finishRace();
    }

    @Test
    public void pointsUpgradeCapUnlocksAndGridSlot() {
        Phone.startToMenu(0);
        Phone.newCareer();
        SessionState s = GameData.session;
        s.trackId = 4;
        s.stats[0] = 100;
        s.stats[1] = 100;
        s.stats[2] = 100;
        s.stats[3] = 98;
        finishRound(2);
        assertEquals(20, s.points[0]);
        assertEquals(2, s.earned);
        assertEquals(4, s.unlockedTrack);
        assertEquals(-1, s.unlockedRider);
        assertFalse(s.isTrackLocked(4));
        assertEquals(0, s.wins);

        s.stats[3] = 0;
        s.trackId = 7;
        finishRound(5);
        assertEquals(31, s.points[0]);
        assertEquals(0, s.earned);
        assertTrue(s.isTrackLocked(7));

        s.sortByScore();
        for (int i = 1; i < 8; i++) {
            assertTrue(s.table[i][1] <= s.table[i - 1][1]);
        }

        SessionState.bestTimes[7] = 60000L;
        GameData.lastTime = 58000L;
        s.computeTier();
        // 60000 - 58000 = 2000 ms faster is one slot up from 4, giving 3.
        assertEquals(3, SessionState.gridPosition);
        GameData.lastTime = 50000L;
        s.computeTier();
        // 10000 ms faster would give 4 - 5 = -1, which is clamped to slot 1.
        assertEquals(1, SessionState.gridPosition);
        GameData.lastTime = 0L;
        s.computeTier();
        // With no time (0) the slot is 8, where the formula alone would give -26.
        assertEquals(8, SessionState.gridPosition);
    }
}
