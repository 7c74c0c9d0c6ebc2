package Coral;

import BrateVex.GameData;

// Test helper: runs the MIDlet in a headless MicroEmulator phone and presses its keys.
public final class Phone {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;

    public interface Check {
        boolean holds();
    }

    // Starts the MIDlet, with the properties of the JAD file when one is given.
    public static void start(final String... jad) {
        new Thread() {
            public void run() {
                // RMS in memory keeps saved records out of the disk. The device is 176 x 208.
                String[] args = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "176", "208",
                    "ZendeBex.ZendeBexMidlet",
                    "--propertiesjad", jad.length > 0 ? jad[0] : ""};
                // Without a JAD, the last two arguments are cut, so an empty path never reaches
                // the emulator.
                String[] used = new String[jad.length > 0 ? 10 : 8];
                System.arraycopy(args, 0, used, 0, used.length);
                // main does not return while the MIDlet runs, hence its own thread.
                org.microemu.app.Headless.main(used);
            }
        }.start();
        waitFor(new Check() {
            public boolean holds() {
                return GameData.canvas != null;
            }
        }, 10000);
    }

    public static void waitFor(Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                // Fails the test instead of hanging.
                throw new AssertionError("timed out");
            }
            pause(20);
        }
    }

    public static void waitState(final int state, long ms) {
        waitFor(new Check() {
            public boolean holds() {
                return Display.state == state;
            }
        }, ms);
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // Presses and releases a key, then lets the game run three frames.
    public static void press(int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            GameData.canvas.keyPressed(keyCodes[i]);
            GameData.canvas.keyReleased(keyCodes[i]);
            pause(200);
        }
    }

    public static void hold(int keyCode) {
        // The key stays down until release, and callers must release it themselves.
        GameData.canvas.keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        GameData.canvas.keyReleased(keyCode);
    }

    // From launch to the main menu in the given language, sound off.
    public static void startToMenu(int language, String... jad) {
        start(jad);
        // States 4, 3 and 8 are awaited in turn. Each step below needs its screen to be up.
        waitState(4, 10000);
        for (int i = 0; i < language; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitState(3, 5000);
        // RIGHT_SOFT declines sound.
        press(RIGHT_SOFT);
        waitState(8, 30000);
    }

    // From the main menu: a new career with 18 points on handling at season level 0, to the hub.
    public static void newCareer() {
        press(DOWN, FIRE, DOWN, DOWN, FIRE);
        for (int i = 0; i < 18; i++) {
            press(RIGHT);
        }
        press(LEFT_SOFT, FIRE);
    }

    // From the hub: the session of the hub item, ridden until the state leaves the race.
    public static void ride(int item) {
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE, LEFT_SOFT);
        // ride leaves UP held. Callers release it before using the menus.
        waitState(9, 5000);
        hold(UP);
    }

    // Puts the player at the end of the lap path: the start line is ahead again.
    public static void toLapEnd() {
        ZendeBex.GameCanvas.animTimers[0] = 0;
        // The last control point, using the same 1500 units per point as startRace.
        ZendeBex.GameCanvas.animFrames[0] = ZendeBex.Resources.trackLengths[ZendeBex.GameCanvas.trackIndex] / 1500 - 1;
    }

    // From the hub: the career race, one lap long, won with the rivals held back.
    public static void winRace() {
        ride(2);
        GameData.session.laps = 1;
        for (int i = 1; i < 8; i++) {
            // Rivals are placed far behind, so the player finishes first.
            ZendeBex.GameCanvas.trackPositions[i] = -100000;
        }
        pause(1500);
        toLapEnd();
        // State 8 means the race has handed back to the menus.
        waitState(8, 20000);
        release(UP);
    }
}
