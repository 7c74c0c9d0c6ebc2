/*
 * Keeps one player's race and championship state: the eight-rider line-up, per-rider points,
 * finishing places, a two-column result table, unlock bitmasks and career counters. initialize
 * allocates the arrays, resets counters, applies default unlocks and then loads saved data. Before
 * a race assignSlots builds the line-up and computeTier turns a qualifying lap into a grid place.
 * After it, setTimes fills the time column and advance calls pickSlots, then endRound for
 * championship races, updates unlocks and saves. Records named by GameData.storeNames hold unlocks
 * (index 0), career (1) and settings with best times (2).
 */
package BrateVex;

import Coral.Engine;
import Coral.Util.ByteString;
import Coral.Util.Component;
import Coral.Util.Memory;
import Coral.Util.ObjectList;
import Coral.Util.Resources;
import Coral.Util.TextTable;
import ZendeBex.GameCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class SessionState extends Component {
    public byte mode;
    public byte difficulty;
    public int weather;
    public int handicap;
    public int trackId;
    public int riderId;
    public int[] riders;
    public int[] positions;
    public byte raceMode;
    public int round;
    public int[] points;
    public boolean finished;
    public boolean loaded;
    public boolean qualified;
    public int unlockedTrack;
    public int unlockedRider;
    /**
     * Player's place, 1-based; 8 stands both for last place and for no qualifying lap, and the
     * field is static so every instance shares it.
     */
    public static int position;
    public static int gridPosition;
    public int[] savedRiders;
    /**
     * Type drawn at random by assignSlots when riderId is -1 and read back by
     * GameData.findPartner(-1); resetState sets it to -1.
     */
    public static byte pendingSlot;
    /**
     * Best lap per track, indexed by trackId, persisted with the settings record rather than the
     * career record.
     */
    public static long[] bestTimes;
    public ByteString riderName;
    public ByteString riderNumber;
    public int aiLevel = 7;
    /**
     * Four values whose total shortfall from 100 caps the credits endRound awards.
     */
    public int[] stats = {0, 0, 0, 0};
    public int credits;
    public int earned;
    public int lapRecords;
    public int wins;
    public int poles;
    public boolean lapRecord;
    // Championship points by finishing position
    public static final int[] POINTS = {25, 20, 16, 13, 11, 10, 9, 8, 7, 6, 5, 4};
    /**
     * Bit n set means track n is unlocked; riderMask works the same way for riders, and -1 sets
     * every bit.
     */
    public int trackMask;
    public int riderMask;
    /**
     * Tells what column 1 of table holds: 0 after pickSlots (times), 1 after setFixedSlots or
     * sortByScore (points).
     */
    public int tableMode;
    public long[][] table;
    public long[] times;
    public boolean completed = false;
    public int laps;

    public abstract void finishRace();

    /**
     * The arrays must exist before resetState writes points, and setDefaults runs before loadState
     * so the default unlocks stand when no unlock record is read. Returns 0 even when loading
     * fails.
     */
    public int initialize() {
        table = new long[8][2];
        times = new long[8];
        points = new int[8];
        riders = new int[8];
        savedRiders = new int[8];
        positions = new int[8];
        bestTimes = new long[18];
        loaded = false;
        GameData.settings = new int[17];
        resetState(true);
        setDefaults();
        loadState();
        // Cleared so only unlocks made by a later advance are held here.
        unlockedTrack = -1;
        unlockedRider = -1;
        return 0;
    }

    public final void resetState(boolean initial) {
        pendingSlot = -1;
        round = 0;
        handicap = 0;
        position = 8;
        gridPosition = 8;
        qualified = false;
        for (int i = 0; i < 8; i++) {
            points[i] = 0;
        }
        lapRecords = 0;
        wins = 0;
        poles = 0;
        lapRecord = false;
        finished = false;
        // With initial true only championship counters are cleared. Otherwise stats and credits
        // get starting values, and when no career was loaded the player also gets a default name,
        // the number 55 if none is set, and a fresh line-up copied into savedRiders for
        // applySlotValues.
        if (!initial) {
            if (!loaded) {
                riderName = TextTable.entries[93];
                if (riderNumber == null)
                    riderNumber = new ByteString("55".getBytes(), 0, 2);

                assignSlots();
                for (int i = 0; i < riders.length; i++)
                    savedRiders[i] = riders[i];
            }
            for (int i = 0; i < 4; i++)
                stats[i] = 0;
            credits = 18;
            earned = 18;
        }
    }

    /**
     * Restores riders from the copy taken when the line-up was built or read from the career
     * record.
     */
    public final void applySlotValues() {
        for (int i = 0; i < riders.length; i++) {
            riders[i] = savedRiders[i];
        }
    }

    /**
     * Builds the eight-entry line-up from four distinct types out of 0 to 8: the player's type
     * plus three random ones. riders[0] is riderId and riders[1] its same-type partner; each other
     * type, in ascending order, adds both its rows. Example: riderId 0 (type 8) with types 0, 2
     * and 4 drawn gives 0, 1, 10, 17, 8, 14, 11, 12.
     */
    public final void assignSlots() {
        boolean slotUsed[] = new boolean[9];

        // Initialize all slots to unused
        for (int i = 0; i < 9; i++)
            slotUsed[i] = false;

        // Reserve primary slot type
        byte primaryType;
        if (riderId == -1) {
            // With no fixed rider the primary type is random and is stored so findPartner(-1) can
            // find a rider of that type.
            SessionState.pendingSlot = (byte) GameCanvas.randomInt(9);
            primaryType = SessionState.pendingSlot;
        } else {
            primaryType = GameData.slotTable[riderId][2];
        }
        slotUsed[primaryType] = true;

        // Randomly select and reserve three other slot types
        int retryCount = 0;
        for (int i = 0; i < 3; i++) {
            int typeIndex = GameCanvas.randomInt(9);
            // A clash repeats the same pick, but retryCount is only reset after a fallback, so
            // clashes add up across picks. The third clash takes the highest unused type from the
            // scan, which always exists because at most three of nine types are reserved at that
            // point.
            if (slotUsed[typeIndex]) {
                if (++retryCount < 3) {
                    i--;
                    continue;
                }
                for (int j = 0; j < 9; j++) {
                    if (!slotUsed[j]) {
                        typeIndex = j;
                    }
                }
                retryCount = 0;
            }
            slotUsed[typeIndex] = true;
        }

        // Assign slots to the rider line-up
        riders[0] = riderId;
        riders[1] = GameData.findPartner(riderId);

        int[] matchedSlots = new int[3];
        int assignedCount = 2;

        for (int i = 0; i < 9; i++) {
            if (i == primaryType || !slotUsed[i])
                continue;

            // With the current table every type has exactly two rows, so count is 2 and both rows
            // are added; three types of two rows each fill indices 2 to 7.
            int count = GameData.collectSlots(i, matchedSlots);
            if (count == 2) {
                riders[assignedCount++] = matchedSlots[0];
                riders[assignedCount++] = matchedSlots[1];
            } else {
                int chosenIndex = 1 + GameCanvas.randomInt(count - 1);
                riders[assignedCount++] = matchedSlots[0];
                riders[assignedCount++] = matchedSlots[chosenIndex];
            }
        }
    }

    /**
     * pickSlots runs first so positions and the result table are ready for endRound. Mode 0 only
     * shows a message; mode 1 branches on raceMode, where 4 unlocks the track for a top-three
     * finish and the next locked rider for a win, saves unlocks and ends the round. IOExceptions
     * are printed and do not stop later saves; settings are written in every mode.
     */
    public final void advance() {
        pickSlots();

        if (mode == 0) {
            completed = false;
            if (GameData.offline) {
                GameData.menu.showMessage(true, 22, 58);
            } else {
                GameData.menu.showMessage(true, 22, 20);
            }
        } else if (mode == 1) {
            if (raceMode == 4) {
                if (position <= 3) {
                    if (isTrackLocked(trackId)) {
                        unlockTrack(trackId);
                        unlockedTrack = trackId;
                    }
                    if (position == 1) {
                        unlockedRider = unlockNextRider();
                    }
                    try {
                        saveUnlocks();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                endRound();
                completed = true;
                GameData.menu.showMessage(true, 22, -26);
            } else if (raceMode == 3) {
                completed = false;
                GameData.menu.simulateRace();
            } else {
                completed = false;
                GameData.menu.showMessage(true, 22, 40);
            }
            try {
                saveCareer();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            saveSettings();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Spaces the eight times around the player's place: index position - 1 gets baseTime and each
     * index away adds or subtracts 238 times ((step & 3) + 1). For position 3 and step 1 the
     * spacing is 476, so index 0 gets baseTime - 952 and index 7 baseTime + 2380.
     */
    public final void setTimes(long baseTime, int step) {
        for (int i = 0; i < 8; i++) {
            int offset = i - (position - 1);
            times[i] = baseTime + offset * (238 * ((step & 3) + 1));
        }
    }

    /**
     * Draws finishing places: index 0, the player's rider, takes position - 1, and riders 1 to 7
     * take the remaining places in a random order that favours the front of the shrinking list.
     */
    public final void pickSlots() {
        tableMode = 0;
        positions[0] = position - 1;
        ObjectList others = new ObjectList();
        for (int i = 0; i < 8; i++) {
            if (positions[0] != i) {
                others.add(new Integer(i));
            }
        }
        // 6 / (difficulty + 1) limits how far into the remaining places each draw can reach, e.g.
        // 6 for difficulty 0 and 2 for difficulty 2; mode 4 narrows it by twice the handicap, and
        // it never drops below 2.
        int spread = (others.size - 1) / (difficulty + 1);
        if (mode == 4) {
            spread -= handicap << 1;
        }
        if (spread < 2) {
            spread = 2;
        }
        for (int i = 1; i < 8; i++) {
            int range = spread;
            if (spread > others.size - 1) {
                range = others.size - 1;
            }
            // The mask keeps the index within range and so within the list, but only yields values
            // whose bits are set in range: range 2 gives 0 or 2, range 3 gives 0 to 3. The last
            // draw has range 0 and takes the single remaining place.
            int index = Engine.random.nextInt() & range;
            int value = (Integer) others.get(index);
            others.removeAt(index);
            positions[i] = value;
        }
        others.clear();
        // Column 0 is indexed by place, so row p holds the rider finishing p + 1, while column 1
        // is indexed by row, pairing times[i] with place i + 1.
        for (int i = 0; i < 8; i++) {
            table[positions[i]][0] = riders[i];
            table[i][1] = times[i];
        }
    }

    public final void setFixedSlots() {
        tableMode = 1;
        for (int i = 0; i < 8; i++) {
            table[positions[i]][0] = riders[i];
            table[i][1] = POINTS[i];
        }
    }

    /**
     * Orders riders by points, highest first, by bubbling indices for eight passes. Swaps happen
     * only on strictly fewer points, so ties keep the lower rider index ahead.
     */
    public final void sortByScore() {
        int[] idx = new int[8];
        tableMode = 1;

        for (int i = 0; i < 8; i++)
            idx[i] = i;

        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 7; j++) {
                if (points[idx[j]] < points[idx[j + 1]]) {
                    int tmp = idx[j];
                    idx[j] = idx[j + 1];
                    idx[j + 1] = tmp;
                }
            }
        }

        for (int i = 0; i < 8; i++) {
            table[i][0] = riders[idx[i]];
            table[i][1] = points[idx[i]];
        }
    }

    private void endRound() {
        // Awards run only until the championship is closed: each rider i gains POINTS for its
        // place, and the player earns 7, 5 or 3 credits for places 1 to 3.
        if (!finished) {
            for (int i = 0; i < 8; i++) {
                points[i] += POINTS[positions[i]];
            }

            earned = 0;
            if (position < 4) {
                earned = (new byte[]{7, 5, 3})[position - 1];
            }

            int totalPenalty = 0;
            for (int i = 0; i < stats.length; i++) {
                totalPenalty += 100 - stats[i];
            }

            // Credits are capped by the room left in stats, the sum of 100 minus each value; with
            // all four stats at 99 the cap is 4, so a win earns 4 instead of 7.
            if (totalPenalty < earned) {
                earned = totalPenalty;
            }

            credits += earned;

            if (position == 1) {
                wins++;
            }

            if (gridPosition == 1) {
                poles++;
            }

            if (lapRecord) {
                lapRecords++;
            }
        }

        // Round 17, the last levelTable row, closes the championship once by setting finished and
        // adding wins, poles and lap records as a bonus; later calls award nothing more. Other
        // rounds advance and clear qualifying so the next race starts from place 8.
        if (round == GameData.levelTable.length - 1) {
            if (finished) {
                return;
            }
            finished = true;
            earned += wins + poles + lapRecords;
            credits += wins + poles + lapRecords;
            return;
        }
        round++;
        qualified = false;
        position = 8;
        gridPosition = position;
        GameData.lastTime = 0L;
    }

    /**
     * Turns the last qualifying lap into a grid place: 4 minus the whole 2000-unit steps by which
     * it beat the track's best time, clamped to 1..8; no lap (lastTime 0) gives 8. With best
     * 60000, lap 56000 gives gap 4000 and place 2; lap 63000 gives gap -3000, which truncates to
     * -1 step, so place 5.
     */
    public final void computeTier() {
        position = 0;
        if (GameData.lastTime == 0L) {
            position = 8;
        } else {
            long best = bestTimes[trackId];
            long gap = best - GameData.lastTime;
            position = 4 - (int) gap / 2000;

            if (position < 1) position = 1;
            if (position > 8) position = 8;
        }
        qualified = true;
        gridPosition = position;
    }

    /**
     * Numbers 18 and above are ignored, so only bits 0 to 17 are set here.
     */
    private void unlockTrack(int n) {
        if (n < 18) {
            trackMask |= 1 << n;
        }
    }

    private void unlockRider(int n) {
        if (n < 18) {
            riderMask |= 1 << n;
        }
    }

    /**
     * Scans slotTable in row order and unlocks the first rider whose column 0 value is still
     * locked, returning it, or -1 when all are unlocked.
     */
    private int unlockNextRider() {
        for (int i = 0; i < GameData.slotTable.length; i++) {
            byte slot = GameData.slotTable[i][0];
            if (isRiderLocked(slot)) {
                unlockRider(slot);
                return slot;
            }
        }
        return -1;
    }

    public final boolean isTrackLocked(int n) {
        return (trackMask & 1 << n) == 0;
    }

    public final boolean isRiderLocked(int n) {
        return (riderMask & 1 << n) == 0;
    }

    public final void unlockAll() {
        unlockAllTracks();
        unlockAllRiders();
    }

    public final void unlockAllTracks() {
        // -1 has all 32 bits set, so every track tests as unlocked.
        trackMask = -1;
    }

    public final void unlockAllRiders() {
        riderMask = -1;
    }

    /**
     * A fresh profile starts with tracks 0 and 1 and riders 0 to 5.
     */
    public final void setDefaults() {
        trackMask = 0;
        riderMask = 0;

        unlockTrack(0);
        unlockTrack(1);

        unlockRider(0);
        unlockRider(1);
        unlockRider(2);
        unlockRider(3);
        unlockRider(4);
        unlockRider(5);
    }


    public final int loadState() {
        // The && chain stops at the first failing load, so later records are not read after an
        // error.
        if (loadUnlocks() == 0 && loadCareer() == 0 && loadSettings() == 0) {
            return 0;
        }
        return -1;
    }

    /**
     * Offline writes nothing and reports success; the career record is written only once round is
     * above 0, and the first IOException stops the remaining writes and returns -1.
     */
    public final int saveAll() {
        if (GameData.offline)
            return 0;

        try {
            if (round > 0)
                saveCareer();
            saveUnlocks();
            saveSettings();
            Memory.collect();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Reads 17 settings ints and then one long per track, the order saveSettings writes; offline
     * or without a record, fixed defaults are used and every best time becomes 0.
     */
    private static int loadSettings() {
        try {
            byte[] buffer = null;
            if (!GameData.offline) {
                buffer = Resources.readRecord(GameData.storeNames[2]);
            }

            if (buffer == null) {
                GameData.settings[0] = 0;
                GameData.settings[1] = 1;
                GameData.settings[2] = 1;
                GameData.settings[3] = 1;
                GameData.settings[4] = 1;
                GameData.settings[5] = 0;
                GameData.settings[6] = 0;
                GameData.settings[7] = 0;
                GameData.settings[8] = 1;
                GameData.settings[9] = 1;
                GameData.settings[10] = 0;
                GameData.settings[11] = 1;
                GameData.settings[12] = 1;
                GameData.settings[13] = 0;
                GameData.settings[14] = 1;
                GameData.settings[15] = 1;
                GameData.settings[16] = 0;

                for (int i = 0; i < bestTimes.length; i++)
                    bestTimes[i] = 0L;

            } else {
                ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(bis);

                for (int i = 0; i < 17; i++)
                    GameData.settings[i] = dis.readInt();

                for (int i = 0; i < bestTimes.length; i++)
                    bestTimes[i] = dis.readLong();

                dis.close();
                Memory.collect();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }


    /**
     * The record holds trackMask then riderMask as two ints; without it the default unlocks apply.
     */
    private int loadUnlocks() {
        try {
            byte[] buffer = null;
            if (!GameData.offline) {
                buffer = Resources.readRecord(GameData.storeNames[0]);
            }

            if (buffer != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(bis);

                trackMask = dis.readInt();
                riderMask = dis.readInt();

                dis.close();
                Memory.collect();
            } else {
                setDefaults();
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Reads fields in exactly the order saveCareer writes them, so a change to one must be
     * mirrored in the other. loaded becomes true only after a full read, which makes resetState
     * keep the saved name and line-up.
     */
    public final int loadCareer() {
        try {
            byte[] buffer = null;
            if (!GameData.offline) {
                buffer = Resources.readRecord(GameData.storeNames[1]);
            }

            if (buffer != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(bis);

                for (int i = 0; i < 8; i++) {
                    points[i] = dis.readInt();
                    savedRiders[i] = dis.readInt();
                }

                pendingSlot = dis.readByte();

                round = dis.readInt();
                aiLevel = dis.readInt();
                handicap = dis.readInt();

                lapRecords = dis.readInt();
                wins = dis.readInt();
                poles = dis.readInt();
                credits = dis.readInt();
                earned = dis.readInt();

                for (int i = 0; i < stats.length; i++) {
                    stats[i] = dis.readInt();
                }

                GameData.lastTime = dis.readLong();
                qualified = dis.readBoolean();
                gridPosition = dis.readInt();
                finished = dis.readBoolean();

                int len1 = dis.readInt();
                int len2 = dis.readInt();

                byte[] a = new byte[len1];
                byte[] b = new byte[len2];

                dis.read(a, 0, len1);
                dis.read(b, 0, len2);

                riderName = new ByteString(a, 0, len1 - 1);
                riderNumber = new ByteString(b, 0, len2 - 1);

                dis.close();
                loaded = true;
                Memory.collect();
            } else {
                loaded = false;
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }


    /**
     * Layout is 17 settings ints followed by one long per track; the stream grows past its initial
     * capacity as needed.
     */
    public static void saveSettings() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(68);
        DataOutputStream dos = new DataOutputStream(bos);

        for (int i = 0; i < 17; i++)
            dos.writeInt(GameData.settings[i]);

        for (int i = 0; i < bestTimes.length; i++)
            dos.writeLong(bestTimes[i]);

        byte[] data = bos.toByteArray();
        dos.close();
        Engine.store.writeRecord(GameData.storeNames[2], data);
    }

    public final void saveUnlocks() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(4);
        DataOutputStream dos = new DataOutputStream(bos);

        dos.writeInt(trackMask);
        dos.writeInt(riderMask);

        byte[] data = bos.toByteArray();
        dos.close();
        Engine.store.writeRecord(GameData.storeNames[0], data);
    }

    /**
     * savedRiders is stored rather than riders, so the saved line-up is the one applySlotValues
     * restores.
     */
    public final void saveCareer() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(150);

        DataOutputStream dos = new DataOutputStream(bos);

        for (int i = 0; i < 8; i++) {
            dos.writeInt(points[i]);
            dos.writeInt(savedRiders[i]);
        }

        dos.writeByte(pendingSlot);
        dos.writeInt(round);
        dos.writeInt(aiLevel);
        dos.writeInt(handicap);
        dos.writeInt(lapRecords);
        dos.writeInt(wins);
        dos.writeInt(poles);
        dos.writeInt(credits);
        dos.writeInt(earned);

        for (int i = 0; i < stats.length; i++) {
            dos.writeInt(stats[i]);
        }

        dos.writeLong(GameData.lastTime);
        dos.writeBoolean(qualified);
        dos.writeInt(gridPosition);
        dos.writeBoolean(finished);

        byte[] aData = riderName.bytes;
        byte[] bData = riderNumber.bytes;

        // Both lengths are written before the data
        dos.writeInt(aData.length);
        dos.writeInt(bData.length);

        dos.write(aData);
        dos.write(bData);

        byte[] data = bos.toByteArray();
        dos.close();

        Engine.store.writeRecord(GameData.storeNames[1], data);
    }

    /**
     * A true result is cached; until then each call checks whether the career record exists,
     * without reading it.
     */
    public final boolean isLoaded() {
        if (!loaded)
            loaded = Resources.hasRecord(GameData.storeNames[1]);
        return loaded;
    }
}
