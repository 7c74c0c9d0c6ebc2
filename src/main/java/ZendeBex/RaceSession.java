package ZendeBex;

import BrateVex.GameData;
import BrateVex.SessionState;
import Coral.Display;

public class RaceSession extends SessionState {
    public static int[] bikeStats = new int[4];
    public static long[] raceImageKeys = {381170041602882L, 369398226935538L, 367965419893530L, 157605302388587L,
        370938590373841L, 371806000201793L, 365285887224944L, RiderSprites.groups[0], RiderSprites.groups[1],
        RiderSprites.groups[2], RiderSprites.groups[3], RiderSprites.groups[4], RiderSprites.groups[5],
        RiderSprites.groups[6], RiderSprites.groups[7], RiderSprites.groups[8]};

    public static void tick() {
    }

    // Leaving the menus for a race: the last race's images go, this race's images load.
    public static void loadRaceImages() {
        GameData.canvas.releaseResources();
        Display.images.load(raceImageKeys);
    }

    // The race images are loaded: set up the chosen track, the bike and the clocks.
    public void startRace() {
        GameCanvas.trackIndex = (byte) trackId;
        for (int i = 0; i < 4; i++) {
            // Mode 1 takes the career's upgraded stats. Other modes take the chosen rider's fixed
            // stats.
            bikeStats[i] = mode == 1 ? stats[i] : GameData.riderStats[riderId][i];
        }
        weather = GameCanvas.randomInt(3);
        Resources.loadTrack(GameCanvas.trackIndex);
        GameData.canvas.loadResources();
        GameData.canvas.resetRace();
        // Must follow resetRace, which fills the track. 1500 track units per control point;
        // Phone.toLapEnd divides by the same factor.
        Resources.trackLengths[GameCanvas.trackIndex] = GameData.canvas.track.writeIndex * 1500;
        // The clocks are reset last, so loading time is not counted.
        GameData.clockStart = System.currentTimeMillis();
        GameData.raceTime = 0L;
        GameData.qualifyingBest = 0L;
        GameData.timeLeft = GameData.timeLimit;
    }

    // The race is over (or left): the session's results and the next menu.
    public void finishRace() {
        // A career qualifying best becomes lastTime, from which computeTier picks the grid slot.
        if (mode == 1 && raceMode == 3) {
            GameData.lastTime = GameData.qualifyingBest;
        }
        advance();
    }
}
