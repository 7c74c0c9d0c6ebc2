/*
 * Drives the front-end menus of a racing game on top of SineTable: a static table describes each
 * screen, handleAction turns negative action codes from those screens into session changes, screen
 * switches or Display state changes, and drawPage and drawLayoutItem render each page's content
 * every frame. Several draw methods also read Display.keys and clear it once they use a press, so
 * some input handling happens during drawing. Static fields (cursorPos, messageId, hintVisible,
 * the saved quick-race and stat snapshots) carry values between handleAction and the draw methods
 * across frames. loadResources fills the fonts, line heights and frame heights that every draw
 * method reads.
 */
package BrateVex;

import Coral.Display;
import Coral.Graphics2D.BitmapFont;
import Coral.UI.SineTable;
import Coral.Util.ByteString;
import Coral.Util.Resource;
import Coral.Util.TextTable;
import Coral.Util.Tools;
import ZendeBex.GameCanvas;
import ZendeBex.RaceSession;
import ZendeBex.SoundEffects;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses supply loadLayout, which returns the layout resource for a track id, and onFinish,
 * which handleAction(-70) calls after leaving a race for the menus.
 */
public abstract class CareerMenuCanvas extends SineTable {
    /**
     * Cursor in the character-entry grid. In full mode 0 to 35 are grid cells in rows of ten, 40
     * is the space button and 41 the delete button. In compact mode 0 to 9 are the single row of
     * characters and 10 is the delete button.
     */
    private static int cursorPos;
    /**
     * Action written into the continue command of the stat screen by drawLayoutItem case 10.
     * handleAction(-36) sets it to 24 when the stat screen is opened from screen 43, otherwise to
     * -7.
     */
    private static int nextAction = 0;
    /**
     * Screen that handleAction(-65) returns to when the stat screen is cancelled; set together
     * with the snapshots below in case -36.
     */
    private static int savedScreen = 0;
    /**
     * Credits and stat values copied when the stat screen opens, so that cancelling can undo the
     * points spent there. savedStats holds four entries, so the copy loops need session.stats to
     * have no more than four.
     */
    private static int savedCredits;
    private static int[] savedStats = {0, 0, 0, 0};
    /**
     * Menu rows, laid out as this class reads the rows of the active menu: [0] screen id given to
     * showMenu, [2] title text id, [3] and [4] left label and left action, [5] and [6] right label
     * and right action, [7] page number for drawPage, [8] item count, [9] item kind for
     * drawLayoutItem, then from index 11 one triple per item (text id, action, value). For
     * example, row 1 lists six items, the first being text 29 with action -2. handleAction(-60)
     * rewrites index 2 of a row at run time.
     */
    public static final int[][] menuTable = {
        {1, 0, 25, 8, 0, 0, 0, 0, 6, 6, 1, 29, -2, 0, 30, -3, 0, 26, 2, 0, 28, 4, 0, 138, 3, 0, 7, -23, 0},
        {60, 0, 25, 8, 0, 0, 0, 0, 5, 6, 1, 29, -2, 0, 26, 2, 0, 28, 4, 0, 138, 3, 0, 7, -23, 0},
        {59, 0, 25, 8, 0, 0, 0, 0, 7, 6, 1, 29, -2, 0, 30, -3, 0, 26, 2, 0, 28, 4, 0, 138, 3, 0, 1, 57, 0, 7, -23, 0},
        {62, 0, 25, 8, 0, 0, 0, 0, 7, 6, 1, 29, -2, 0, 30, -3, 0, 26, 2, 0, 28, 4, 0, 138, 3, 0, 1, 61, 0, 7, -23, 0},
        {57, 5, 1, 4, -71, 5, -72, 52, 1, 6, 1, 14},
        {61, 5, 0, 0, 0, 6, -72, 54, 0, 6, 1, 14},
        {58, 5, 0, 4, -73, 5, -72, 53, 0, 6, 1},
        {20, 0, 29, 8, 0, 6, -8, 10, 5, 9, 1, 72, 21, -1, 66, 22, -1, 32, -12, -1, 73, -14, -1, 129, -4, -1},
        {21, 0, 41, 8, -10, 6, 20, 20, 18, 5, 2, 75, -10, 0, 76, -10, 1, 77, -10, 2, 78, -10, 3, 79, -10, 4, 80,
            -10, 5, 81, -10, 6, 82, -10, 7, 83, -10, 8, 84, -10, 9, 85, -10, 10, 86, -10, 11, 87, -10, 12, 88, -10, 13,
            89, -10, 14, 90, -10, 15, 91, -10, 16, 92, -10, 17},
        {22, 1, 43, 8, -11, 6, 20, 21, 18, 8, 2, 94, -11, 0, 95, -11, 1, 96, -11, 2, 97, -11, 3, 98, -11, 4, 99,
            -11, 5, 100, -11, 6, 101, -11, 7, 102, -11, 8, 103, -11, 9, 104, -11, 10, 105, -11, 11, 106, -11, 12, 107,
            -11, 13, 108, -11, 14, 109, -11, 15, 110, -11, 16, 111, -11, 17},
        {50, 0, 22, 9, -7, 0, 0, 40, 0, 0, 1},
        {51, 0, 0, 129, -25, 6, -25, 41, 0, 0, 1},
        {52, 0, 0, 129, -25, 6, -25, 42, 0, 0, 1},
        {53, 0, 126, 0, -25, 6, -7, 42, 0, 0, 1},
        {42, 0, 30, 8, 0, 6, -72, 0, 2, 6, 1, 44, -7, -1, 45, 47, -1},
        {47, 5, 45, 8, 0, 6, 42, 51, 2, 6, 1, 5, 42, -1, 4, -42, -1},
        {48, 5, 46, 8, 0, 6, -7, 0, 2, 6, 1, 5, -7, -1, 4, -43, -1},
        {49, 5, 47, 8, 0, 6, -7, 0, 2, 6, 1, 5, -7, -1, 4, -72, -1},
        {40, 0, 30, 8, 0, 47, 49, 11, 6, 9, 1, 125, -40, -1, 126, -41, -1, 129, -5, -1, 57, -36, -1, 22, -19, -1,
            42, 48, -1},
        {43, 0, 51, 8, 0, 6, -72, 31, 3, 9, 1, 116, -17, -1, 52, -18, -1, 9, -36, -1},
        {44, 1, 116, 8, 44, 6, 43, 32, 0, 0, 1},
        {45, 1, 52, 8, 45, 6, -39, 33, 0, 0, 1},
        {41, 1, 57, 0, 0, 6, 0, 30, 4, 10, 3, 67, 41, -1, 68, 41, -1, 69, 41, -1, 70, 41, -1},
        {24, 1, 74, 8, -13, 6, 41, 0, 4, 6, 1, 53, -13, 0, 54, -13, 1, 55, -13, 2, 56, -13, 3},
        {25, 1, 74, 8, -13, 6, 48, 0, 4, 6, 1, 53, -13, 0, 54, -13, 1, 55, -13, 2, 56, -13, 3},
        {56, 1, 130, 9, -36, 0, 0, 36, 0, 0, 1},
        {54, 1, 60, 9, -37, 0, 0, 34, 0, 0, 1},
        {55, 1, 61, 9, -38, 0, 0, 35, 0, 0, 1},
        {2, 1, 26, 8, 0, 6, -72, 0, 2, 7, 1, 34, -30, 0, 71, -33, 1},
        {4, 0, 28, 8, 0, 6, -72, 0, 3, 6, 1, 148, -60, -1, 29, -60, -1, 30, -60, -1},
        {5, 0, 28, 0, 0, 6, 4, 3, 0, 0, 1},
        {3, 0, 138, 0, 0, 6, -72, 2, 0, 0, 1},
        {6, 1, 36, 0, 0, 6, 4, 43, 1, 4, 4, 0, 6, -1},
        {14, 5, 11, 8, 0, 0, 0, 0, 1, 6, 1, 12, -21, -1},
        {13, 5, 11, 8, 0, 0, 0, 0, 3, 7, 1, 12, -20, -1, 71, -33, 1, 13, 11, -1},
        {10, 5, 7, 8, 0, 6, -21, 50, 2, 6, 1, 5, -21, -1, 4, -22, -1},
        {11, 5, 13, 8, 0, 0, 0, 50, 2, 6, 1, 5, 13, -1, 4, -70, -1}
    };

    /**
     * Index chosen on the mode screen by action -60; page 3 shows text 149 plus this index.
     */
    private static int selectedMode;
    // Key codes of the cheat: "007860"
    private int[] cheatSequence = {48, 48, 55, 56, 54, 48};
    /**
     * Number of keys of cheatSequence matched so far in order; page 2 advances it on a matching
     * key event and resets it to zero on any other key.
     */
    private int cheatProgress = 0;
    /**
     * Once set, left and right keys change the track on page 10 and the round on page 11, each
     * kept between 0 and 17.
     */
    public static boolean cheatActivated = false;
    /**
     * Time of the last menu opened through onKey; action -20 adds the time since then to
     * GameData.pausedTime.
     */
    private long pauseStartTime;

    static {
        int[] columns = {43, 73, 103};
        int[] rows = {74, 99, 124, 149};
    }

    /**
     * Colors the palette slots used by drawMeter and the prompt screens, then limits wrapped text
     * to the band from y 48 to 16 pixels above the bottom of the content area before the first
     * menu is chosen.
     */
    public void init(Display display, int pointer, int[][] layout) {
        super.init(display, pointer, layout, 20);
        palette[0] = 0xFFFFFF;
        palette[1] = 0x000000;
        palette[2] = 0x000000;
        palette[8] = 0xDDDDDD;
        palette[9] = 0x5555FF;
        palette[3] = 0x000000;
        BitmapFont.top = 48;
        // drawWrappedText compares its end position with this bound to decide whether to show the
        // scroll-down arrow.
        BitmapFont.bottom = display.contentHeight() - 16;
        showStartMenu();
    }

    public final void tick() {
        super.tick();
    }

    /**
     * On screens 10, 11, 13 and 14 the key is ignored. On any other screen the key code is passed
     * to openMenu, and the press time is kept for pause accounting in action -20.
     */
    public final void onKey(int pressed) {
        switch (currentScreen()) {
            case 10:
            case 11:
            case 13:
            case 14:
                return;
            default:
                openMenu(pressed);
                pauseStartTime = System.currentTimeMillis();
                return;
        }
    }

    /**
     * Chooses the first screen: 60 when offline, 1 normally. In debug mode the link-browser string
     * chooses 59 for exactly "TRUE" and 62 for exactly "FALSE"; any other value leaves the current
     * screen as it is.
     */
    private void showStartMenu() {
        if (GameData.offline) {
            showMenu(60);
            return;
        }
        if (GameData.debugMode) {
            if (GameCanvas.gameLinkBrowser.equals("TRUE")) {
                showMenu(59);
                return;
            }
            if (GameCanvas.gameLinkBrowser.equals("FALSE")) {
                showMenu(62);
                return;
            }
        } else {
            showMenu(1);
        }
    }

    /**
     * Runs one action code. Codes come from menu rows and from showMessage and navigate; some
     * cases call handleAction again, for example -38 and -37 continue with -7. row is the
     * level-table row for the current round, read as track id [0], lap count [1] and difficulty
     * [2]. Cases that end in break, and unknown codes, change nothing further.
     */
    protected final void handleAction(int action) {
        SessionState session = GameData.session;
        int selected = selectedIndex;
        byte[] row = GameData.levelTable[session.round];
        switch (action) {
            case -73:
                try {
                    Display.state = 1;
                    return;
                } catch (Exception e) {
                    return;
                }
            case -72:
                showStartMenu();
                return;
            // Only when gameSelect and gameLinkBrowser both match their fixed strings: the display
            // state is set and the MIDlet is asked to end. With any other values this action does
            // nothing.
            case -71:
                if (GameCanvas.gameSelect.equals("gmgwo") && GameCanvas.gameLinkBrowser.equals("TRUE")) {
                    try {
                        Display.state = 1;
                        ((MIDlet) GameCanvas.midlet).notifyDestroyed();
                        return;
                    } catch (Exception e) {
                        Display.state = 1;
                        return;
                    }
                }
                break;
            // Leaves a race for the menus. A mode 0 session returns to screen 20. A mode 1 session
            // either finishes the race when raceMode is 3 or goes through -7. Settings are then
            // saved, with write errors ignored, the text panel is reset and the subclass's
            // onFinish runs.
            case -70:
                GameData.counter = 0;
                Display.state = 8;
                Display.pauseState = 3;
                if (GameData.session.mode == 0) {
                    showMenu(20);
                } else if (GameData.session.mode == 1) {
                    if (session.raceMode == 3) {
                        session.finishRace();
                    } else {
                        handleAction(-7);
                    }
                }
                try {
                    SessionState.saveSettings();
                } catch (IOException e) {
                }
                TextPanel.reset(true);
                onFinish();
                return;
            // Cancels the stat screen. When it was opened from screen 43 the values are kept; from
            // anywhere else credits and stats go back to the snapshot taken in -36 and the cursor
            // returns to the first stat.
            case -65:
                if (savedScreen != 43) {
                    GameData.session.credits = savedCredits;
                    for (int i = 0; i < GameData.session.stats.length; i++) {
                        GameData.session.stats[i] = savedStats[i];
                    }
                    selectedIndex = 0;
                }
                showMenu(savedScreen);
                return;
            // Keeps the chosen index, then shows screen 5 and replaces its title with the chosen
            // item's text id. showMenu must run first so that currentMenu points at screen 5's
            // row. For example, index 1 sets the title to 29. An index above 2 leaves the title as
            // it was.
            case -60:
                selectedMode = selected;
                showMenu(5);
                if (selected == 0) {
                    menuTable[currentMenu][2] = 148;
                    return;
                }
                if (selected == 1) {
                    menuTable[currentMenu][2] = 29;
                    return;
                }
                if (selected == 2) {
                    menuTable[currentMenu][2] = 30;
                    return;
                }
                break;
            // The two reset paths differ only in the flag given to resetState: -43 then asks for
            // screen 25, -42 returns to screen 43.
            case -43:
                session.resetState(true);
                showMenu(25);
                return;
            case -42:
                session.resetState(false);
                showMenu(43);
                return;
            // Starts the session race for the current round, or shows screen 48 once the session
            // is finished. A lap count of 9999 keeps the race going well past any normal count. If
            // already qualified, no race is run and simulateRace produces the result. Otherwise
            // grid position 1 and a cleared lastTime are set, and the confirmation screen 52 is
            // shown with -6 to start and -7 to go back.
            case -41:
                if (session.finished) {
                    showMenu(48);
                    return;
                }
                session.trackId = row[0];
                session.difficulty = row[2];
                session.laps = 9999;
                if (session.qualified) {
                    simulateRace();
                    return;
                } else {
                    session.raceMode = 3;
                    GameData.lastTime = 0L;
                    SessionState.position = 1;
                    navigate(52, 126, -6, -7);
                    return;
                }
            // Same entry as -41 but with raceMode 2, and the confirmation screen is always shown
            // (51, title 125).
            case -40:
                if (session.finished) {
                    showMenu(48);
                    return;
                }
                session.raceMode = 2;
                session.trackId = row[0];
                session.difficulty = row[2];
                session.laps = 9999;
                navigate(51, 125, -6, -7);
                return;
            // Checks the number typed on the number-entry screen before moving on. The byte array
            // carries one byte after the typed digits, so length 1 means nothing was typed and
            // message 145 is shown. Otherwise all but that last byte are parsed, so "27" stored
            // with its trailing byte (length 3) parses to 27. A number already held by any
            // slotTable row (column 1) shows message 146; a free number continues to screen 43.
            case -39: {
                byte[] stateBytes;
                if ((stateBytes = session.riderNumber.bytes).length == 1) {
                    messageId = 145;
                    return;
                }
                int parsed = Integer.parseInt(new String(stateBytes, 0, stateBytes.length - 1));
                boolean found = false;
                for (int i = 0; i < GameData.slotTable.length; i++) {
                    if (GameData.slotTable[i][1] == parsed) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    messageId = 146;
                    return;
                }
                showMenu(43);
                return;
            }
            // Each unlock screen clears its own flag and then runs -7 again, which shows the next
            // pending unlock. With both a track and a rider unlocked, -7 shows screen 54, its
            // action -37 clears the track, -7 then shows 55, its action -38 clears the rider, and
            // -7 finally reaches screen 40.
            case -38:
                session.unlockedRider = -1;
                handleAction(-7);
                return;
            case -37:
                session.unlockedTrack = -1;
                handleAction(-7);
                return;
            // Opens the stat screen 41 (title 57). Credits and stats are copied first so that -65
            // can restore them. The continue action is 24 when coming from screen 43 and -7
            // otherwise, and the cancel action is always -65.
            case -36: {
                int current = currentScreen();
                savedCredits = GameData.session.credits;
                for (int i = 0; i < GameData.session.stats.length; i++) {
                    savedStats[i] = GameData.session.stats[i];
                }
                if (current == 43) {
                    nextAction = 24;
                    savedScreen = current;
                    navigate(41, 57, nextAction, -65);
                } else {
                    nextAction = -7;
                    savedScreen = current;
                    navigate(41, 57, nextAction, -65);
                }
                return;
            }
            // Flips settings[1] between 0 and 1; any nonzero value becomes 0.
            case -33:
                GameData.settings[1] = GameData.settings[1] == 0 ? (byte) 1 : (byte) 0;
                break;
            // settings[0] is the flag that -6 checks before starting sound effects.
            case -30:
                GameData.settings[0] = GameData.settings[0] == 0 ? 1 : (byte) 0;
                return;
            case -26:
                session.setFixedSlots();
                GameData.menu.showMessage(true, 120, -19);
                return;
            // Suspends the game canvas before opening menu 10, so the race does not run under the
            // menu.
            case -23:
                GameData.canvas.suspend();
                openMenu(10);
                return;
            case -22:
                Display.state = 1;
                return;
            // Resumes the race: the same state pair used after -70, then the overlay menu closes.
            case -21:
                Display.state = 8;
                Display.pauseState = 3;
                closeMenu();
                return;
            case -20: {
                Display.state = 9;
                Display.pauseState = 3;
                // Shift the race clocks past the time spent in the pause menu
                long delta = System.currentTimeMillis() - (GameData.raceTime + GameData.clockStart);
                GameData.clockStart += delta;
                GameData.raceTime += delta;
                // Measured from the key press in onKey that opened the menu, not from the race
                // clock.
                long delta2 = System.currentTimeMillis() - pauseStartTime;
                GameData.pausedTime += delta2;
                applyVisibility();
                showStartMenu();
                return;
            }
            // Sorts the standings, then picks the result message. Finished session: text 24
            // continuing to 56. Completed race with credits left: text 23 continuing to the stat
            // screen (-36). Completed without credits: text 23 continuing to -7. Anything else
            // uses the two-command form with -7 on the right.
            case -19:
                session.sortByScore();
                if (session.finished) {
                    showMessage(true, 24, 56);
                } else if (session.completed) {
                    if (session.credits > 0) {
                        GameData.menu.showMessage(true, 23, -36);
                    } else {
                        GameData.menu.showMessage(true, 23, -7);
                    }
                } else {
                    GameData.menu.showMessage(false, 23, -7);
                }
                return;
            // Starts the compact number entry (screen 45) at the first digit. Display.keys is
            // cleared so the press that chose this item does not also enter a character on the
            // first frame of the new screen.
            case -18:
                cursorPos = 0;
                showMenu(45);
                Display.keys = 0;
                return;
            // Starts the full name entry (screen 44) with the cursor at index 10, the first cell
            // of the second row, and clears the key state for the same reason as -18.
            case -17:
                cursorPos = 10;
                showMenu(44);
                Display.keys = 0;
                return;
            // Takes column 2 of the selected item's triple, its value.
            case -16:
                session.pendingSlot = (byte) selectedValue(2);
                showMenu(43);
                return;
            // Cycles difficulty 0, 1, 2, 0; both branches end the action, the wrap simply returns
            // early.
            case -14:
                session.difficulty++;
                if (session.difficulty > 2) {
                    session.difficulty = 0;
                    return;
                }
                break;
            // Stores the chosen handicap and writes the career save; a failed write is ignored and
            // the flow continues to -7 anyway.
            case -13:
                session.handicap = (byte) selectedValue(2);
                try {
                    session.saveCareer();
                } catch (IOException e) {
                }
                handleAction(-7);
                return;
            // Cycles the lap count from 1 to 5, so 5 becomes 6 and wraps to 1.
            case -12:
                session.laps++;
                if (session.laps > 5) {
                    session.laps = 1;
                    return;
                }
                break;
            // A locked rider is not taken and the screen stays; page 21 shows the locked hint for
            // it. The track choice in -10 works the same way.
            case -11:
                if (!session.isRiderLocked(selectedValue(2))) {
                    session.riderId = (byte) selectedValue(2);
                    showMenu(20);
                    return;
                }
                break;
            case -10:
                if (!session.isTrackLocked(selectedValue(2))) {
                    session.trackId = selectedValue(2);
                    showMenu(20);
                    return;
                }
                break;
            // Keeps the quick-race choices in the static saved fields so that -2 restores them the
            // next time screen 20 is entered.
            case -8:
                savedX = session.trackId;
                savedY = session.riderId;
                savedLevel = session.laps;
                savedFlag = session.difficulty;
                showStartMenu();
                return;
            // Hub step after a race or message: pending track unlocks are shown before rider
            // unlocks, and only when neither is pending does screen 40 appear.
            case -7:
                session.completed = false;
                if (session.unlockedTrack != -1) {
                    showMenu(54);
                } else if (session.unlockedRider != -1) {
                    showMenu(55);
                } else {
                    showMenu(40);
                }
                return;
            // Starts the race itself: sound effects when settings[0] is 1, HUD flags for the
            // current mode, race images, then display state 13.
            case -6: {
                if (GameData.settings[0] == 1) {
                    SoundEffects.init();
                }
                applyVisibility();
                RaceSession.loadRaceImages();
                Display.state = 13;
                return;
            }
            // Round race with the level row's own lap count. The grid position comes from
            // SessionState.gridPosition and the lap-record flag is cleared before the confirmation
            // screen 51 (title 48).
            case -5:
                if (session.finished) {
                    showMenu(48);
                    return;
                } else {
                    session.raceMode = 4;
                    session.trackId = row[0];
                    session.difficulty = row[2];
                    session.laps = row[1];
                    SessionState.position = SessionState.gridPosition;
                    session.lapRecord = false;
                    navigate(51, 48, -6, -7);
                    return;
                }
            // Quick-race start: slots are assigned, the rider starts from position 8, and
            // confirmation screen 51 uses -6 to start.
            case -4:
                session.assignSlots();
                SessionState.position = 8;
                navigate(51, 48, -6, 20);
                return;
            // Enters mode 1. The rider id -1 is the value drawRaceList matches for the rider shown
            // with the typed name and number. A loaded save goes to screen 42; otherwise the state
            // is reset and screen 43 opens.
            case -3:
                if (GameData.offline) {
                    showMenu(60);
                    return;
                }
                session.mode = 1;
                session.riderId = -1;
                session.applySlotValues();
                if (session.isLoaded()) {
                    showMenu(42);
                    return;
                } else {
                    session.resetState(false);
                    showMenu(43);
                    return;
                }
            // Returns to quick-race setup (mode 0) with no handicap and the choices saved by -8.
            case -2:
                session.handicap = 0;
                session.mode = 0;
                session.trackId = savedX;
                session.riderId = savedY;
                session.laps = savedLevel;
                session.difficulty = savedFlag;
                showMenu(20);
                return;
            default:
                break;
        }
    }

    public abstract Resource loadLayout(byte id);

    public abstract void onFinish();

    /**
     * Produces a result without running a race. Times come from the last lap time, or from 75000
     * when none was recorded. When no time was recorded, the time column of the row at
     * SessionState.position (a 1-based index, hence -1) is zeroed after slots are picked. Message
     * 128 then continues to -7.
     */
    public final void simulateRace() {
        SessionState session;
        (session = GameData.session).computeTier();
        if (GameData.lastTime == 0L) {
            session.setTimes(75000L, 0);
        } else {
            session.setTimes(GameData.lastTime, 0);
        }
        session.pickSlots();
        if (GameData.lastTime == 0L) {
            session.table[SessionState.position - 1][1] = 0L;
        }
        showMessage(true, 128, -7);
    }

    /**
     * Reuses screen 50 as a message box by rewriting its title and commands. single puts the
     * action on the left command with label 9 and clears the right one; otherwise the right
     * command gets label 6 and the action, and the left is cleared. All four fields are written
     * each time because the row keeps the previous call's values.
     */
    public final void showMessage(boolean single, int icon, int action) {
        showMenu(50);
        int[] cfg;
        (cfg = menus[currentMenu])[2] = icon;
        if (single) {
            cfg[4] = action;
            cfg[3] = 9;
            cfg[6] = 0;
            cfg[5] = 0;
            return;
        }
        cfg[4] = 0;
        cfg[3] = 0;
        cfg[6] = action;
        cfg[5] = 6;
    }

    /**
     * A negative target is an action code and runs through handleAction, ignoring icon, left and
     * right. A screen target is shown and its title, left action and right action are overwritten,
     * while the command labels of that row stay as they are.
     */
    private void navigate(int target, int icon, int left, int right) {
        if (target >= 0) {
            showMenu(target);
            int[] cfg;
            (cfg = menus[currentMenu])[2] = icon;
            cfg[4] = left;
            cfg[6] = right;
        } else {
            handleAction(target);
        }
    }

    /**
     * Draws the content of one page. x ends up as the y position passed to drawHint. hintVisible
     * is cleared on every call so that only pages 20 and 21 can show the locked hint. The caller's
     * font is saved and restored around the page.
     */
    protected final void drawPage(Graphics graphics, int page) {
        int x = 0;
        hintVisible = false;
        SessionState session = GameData.session;
        pushFont();
        setFont(0);
        switch (page) {
            case 2:
                // Runs once: the marker byte in text 139 is replaced by the upper-cased player
                // name. Without the flag, the replacement would run again on already-edited text
                // each frame.
                if (!iconsLoaded) {
                    byte[] marker = {36};
                    TextTable.entries[139].replace(Display.playerName.toUpperCase().getBytes(), marker);
                    iconsLoaded = true;
                }
                x = BitmapFont.top + scrollOffset;
                drawWrappedText(graphics, TextTable.entries[139].bytes, x, 0);
                // Only frames with a key event count. A wrong key resets progress without being
                // checked as a new first key, so three presses of the first key leave progress at
                // zero on the third.
                if (Display.keyEvent) {
                    if (Display.lastKeyCode == cheatSequence[cheatProgress]) {
                        cheatProgress++;
                    } else {
                        cheatProgress = 0;
                    }
                }
                // When all keys are matched, everything is unlocked and cheatActivated is set only
                // when online, but progress resets in both cases so the sequence can be entered
                // again.
                if (cheatProgress == cheatSequence.length) {
                    if (!GameData.offline) {
                        session.unlockAll();
                        cheatActivated = true;
                    }
                    cheatProgress = 0;
                }
                break;
            case 3:
                x = BitmapFont.top + scrollOffset;
                drawWrappedText(graphics, TextTable.entries[149 + selectedMode].bytes, x, 0);
                break;
            case 10:
                drawLevelEntry(graphics);
                break;
            case 11:
                drawSettingsPanel(graphics);
                break;
            // Shows the track under the cursor and marks it with the locked hint when it cannot be
            // chosen; the hint is placed at centerY.
            case 20:
                drawLapRow(graphics, selectedValue(2));
                hintVisible = session.isTrackLocked(selectedValue(2));
                x = centerY;
                break;
            // selectedIndex is set to the item's value so that drawRiderCard and the lock check
            // use the rider id rather than the list position.
            case 21:
                selectedIndex = selectedValue(2);
                drawRiderCard(graphics);
                hintVisible = session.isRiderLocked(selectedIndex);
                x = frameHeights[0] + lineSpacing() + 9;
                break;
            case 30:
                drawAdjustableStats(graphics);
                break;
            case 31:
                drawNameRow(graphics, centerY + 25);
                break;
            case 32:
                drawRow(graphics, 60, TextTable.entries[117].bytes, session.riderName.bytes);
                drawNameEntry(graphics, false, 11, session.riderName);
                break;
            case 33:
                drawRow(graphics, 60, TextTable.entries[52].bytes, session.riderNumber.bytes);
                drawNameEntry(graphics, true, 3, session.riderNumber);
                if (messageId != 0) {
                    fonts[0].drawWrapped(graphics, screenWidth, screenHeight - (lineHeight << 3),
                            TextTable.entries[messageId].bytes, lineBreaks, 200, false);
                }
                break;
            // Text 75 plus a track id is read as that track's description, here for the newly
            // unlocked track.
            case 34: {
                drawLapRow(graphics, session.unlockedTrack);
                fonts[1].drawWrapped(graphics, screenWidth, screenHeight - (lineHeight << 3),
                        TextTable.entries[75 + session.unlockedTrack].bytes, lineBreaks, 200, false);
                break;
            }
            case 35:
                selectedIndex = session.unlockedRider;
                drawRiderCard(graphics);
                break;
            case 36:
                drawPilotStats(graphics);
                break;
            case 40:
                drawRaceList(graphics);
                break;
            case 41: {
                drawLapRow(graphics, session.trackId);
                fonts[1].drawWrapped(graphics, screenWidth, screenHeight - (lineHeight << 3),
                        TextTable.entries[75 + session.trackId].bytes, lineBreaks, 200, false);
                break;
            }
            // Same track view as page 41, plus text 127 one line lower when the current race is
            // already qualified.
            case 42: {
                drawLapRow(graphics, session.trackId);
                fonts[1].drawWrapped(graphics, screenWidth, screenHeight - (lineHeight << 3),
                        TextTable.entries[75 + session.trackId].bytes, lineBreaks, 200, false);
                x = frameHeights[0] + lineSpacing() + lineHeight + 3;
                if (GameData.session.qualified) {
                    fonts[0].drawText(graphics, 5, x + 1, TextTable.entries[127].bytes);
                }
                break;
            }
            // Four lines getting shorter toward the bottom form a small down-pointing marker: at i
            // 0 one pixel, at i 3 seven pixels wide, three rows higher.
            case 43:
                graphics.setColor(0xFFFFF0);
                for (int i = 0; i < 4; i++) {
                    graphics.drawLine(centerX - 10 + i, screenHeight - 15 + 4 - i, centerX - 10 - i,
                            screenHeight - 15 + 4 - i);
                }
                break;
            case 50:
                fonts[0].drawCentered(graphics, centerX, frameHeights[0] + lineSpacing() + lineHeight * 3,
                        TextTable.entries[14].bytes);
                break;
            // The y position where the wrapped text ends is kept so that drawLayoutItem can place
            // the list on screen 47 below it.
            case 51:
                lastDrawnY = fonts[0].drawWrapped(graphics, screenWidth, frameHeights[0] + lineSpacing() + lineHeight,
                        TextTable.entries[147].bytes, lineBreaks, 200, false);
                break;
            case 52: {
                Image image;
                if ((image = GameData.loadImage()) != null) {
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(image, centerX - image.getWidth() / 2, centerY - image.getHeight() / 2, 0);
                }
                drawLayoutIcons(graphics);
                break;
            }
            case 53: {
                fonts[0].drawCentered(graphics, centerX, centerY - 10, TextTable.entries[2].bytes);
                fonts[0].drawCentered(graphics, centerX, centerY + 10, TextTable.entries[3].bytes);
                drawLayoutIcons(graphics);
                break;
            }
            // Blacks out all but the bottom 20 pixels, used by the command labels. The logo image
            // is loaded on the first draw and kept in GameCanvas; a failed load is ignored.
            case 54:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight - 20);
                if (GameCanvas.splashLogo == null) {
                    try {
                        GameCanvas.splashLogo = Image.createImage("/res/splash_gmg_orange.png");
                    } catch (Exception e) {
                    }
                }
                graphics.drawImage(GameCanvas.splashLogo, 0, 0, 0);
                drawLayoutIcons(graphics);
                break;
            default:
                break;
        }
        // The hint uses font 1 at the y position left in x by the page.
        if (hintVisible) {
            setFont(1);
            if (hintVisible) {
                drawHint(graphics, TextTable.entries[118], x);
            } else {
                drawHint(graphics, TextTable.entries[121], x);
            }
        }
        popFont();
    }

    /**
     * Name and number rows under the top frame, then wins, poles and lap records from y 96, each
     * row lineHeight + 3 below the previous one.
     */
    private void drawPilotStats(Graphics graphics) {
        drawNameRow(graphics, frameHeights[0] + 7);
        int unused = 0;
        drawNumberRow(graphics, 96, TextTable.entries[131].bytes, GameData.session.wins);
        int y2 = 96 + (lineHeight + 3);
        drawNumberRow(graphics, y2, TextTable.entries[132].bytes, GameData.session.poles);
        drawNumberRow(graphics, y2 + (lineHeight + 3), TextTable.entries[133].bytes, GameData.session.lapRecords);
    }

    private void drawNameRow(Graphics graphics, int y) {
        drawRow(graphics, y, TextTable.entries[117].bytes, GameData.session.riderName.bytes);
        drawRow(graphics, y + (lineHeight + 3), TextTable.entries[52].bytes, GameData.session.riderNumber.bytes);
    }

    /**
     * Shows points earned and credits left, then moves points. Right (keys exactly 8) moves one
     * credit into the selected stat while it is below 100. Left (keys exactly 4) gives one back
     * while the stat is above 0. Combined key bits match neither. For example stat 99 with 3
     * credits becomes 100 with 2, and a further right press changes nothing.
     */
    private void drawAdjustableStats(Graphics graphics) {
        int y = frameHeights[0] + 7;
        drawRow(graphics, y, TextTable.entries[58].bytes, TextTable.entries[0].bytes);
        fonts[0].drawNumber(graphics, 20 + fonts[0].textWidth(TextTable.entries[58].bytes), y + 1,
                GameData.session.earned, 0);
        int y3 = y + (lineHeight + 3);
        drawRow(graphics, y3, TextTable.entries[59].bytes, TextTable.entries[0].bytes);
        fonts[0].drawNumber(graphics, 20 + fonts[0].textWidth(TextTable.entries[59].bytes), y3 + 1,
                GameData.session.credits, 0);
        if (Display.keys == 8 && GameData.session.credits > 0) {
            if (GameData.session.stats[selectedIndex] < 100) {
                GameData.session.stats[selectedIndex]++;
                GameData.session.credits--;
                return;
            }
        } else if (Display.keys == 4 && GameData.session.stats[selectedIndex] > 0) {
            GameData.session.stats[selectedIndex]--;
            GameData.session.credits++;
        }
    }

    /**
     * Rider card for selectedIndex. The portrait comes from a strip of 15-pixel frames, clipped to
     * one frame. Then come the flag, the name text 94 plus data[0], the number data[1], and four
     * bars from GameData.riderStats with labels 67 to 70.
     */
    private void drawRiderCard(Graphics graphics) {
        int lineH = lineSpacing();
        int margin = margin();
        byte[] data = GameData.slotTable[selectedIndex];
        int top = frameHeights[0] + lineSpacing();
        int left = centerX - 15 - margin;
        Image image = Display.images.get(356719232526347L);
        graphics.setClip(left, top + 4, 15, 15);
        // The clip shows a 15 by 15 window; shifting the strip left by 15 per index brings frame
        // selectedIndex into it.
        graphics.drawImage(image, left - 15 * selectedIndex, top + 4, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawFlag(graphics, centerX + margin, top + 5, data[4]);
        int y1 = top + (image.getHeight() + lineH + 8);
        drawTextRow(graphics, y1, 66, 94 + data[0]);
        int y2 = y1 + (lineHeight + 3);
        drawTextRow(graphics, y2, 52, 0);
        fonts[0].drawNumber(graphics, fonts[fontIndex].textWidth(TextTable.entries[52].bytes) + 20, y2 - 1,
                data[1], 0);
        int y3 = y2 + (lineHeight + 5);
        for (int i = 0; i < 4; i++) {
            int barW = screenWidth - (margin << 1);
            graphics.setColor(0x202020);
            graphics.fillRect(margin, y3, barW, lineHeight);
            // Fixed-point scale with 8 fractional bits so the bar keeps precision under integer
            // division: stat 50 with barW 200 gives 12800 / 100 = 128, times 200 = 25600, shifted
            // right by 8 = 100 pixels.
            int fillW = (GameData.riderStats[selectedIndex][i] << 8) / 100 * barW >> 8;
            graphics.setColor(0x404040);
            graphics.fillRect(margin, y3, fillW, lineHeight);
            byte[] label = TextTable.entries[67 + i].bytes;
            fonts[0].drawText(graphics, screenWidth - fonts[0].textWidth(label) >> 1, y3 + 1, label);
            y3 += lineHeight + 2;
        }
    }

    /**
     * Draws the character grid from text 142 (ten columns 16 pixels apart, rows starting at y 85)
     * and edits name from the keys. rowOffset is the length limit checked before each append. The
     * last byte of name is kept: deletion removes the byte before it, and length 1 counts as
     * empty, which matches the check in action -39.
     */
    private final void drawNameEntry(Graphics graphics, boolean compact, int rowOffset, ByteString name) {
        ((Canvas) GameData.canvas).getHeight();
        ((Canvas) GameData.canvas).getWidth();
        ByteString letters = TextTable.entries[142];
        pushFont();
        setFont(1);
        int rowH = iconHeight;
        graphics.setColor(0xB40238);
        // The highlight follows the cursor: the space button, the delete button, a grid cell, or
        // in compact mode the delete button on the second row.
        if (cursorPos == 40) {
            graphics.fillRect(10, 85 + 4 * (rowH + 3), fonts[fontIndex].textWidth(TextTable.entries[143].bytes) + 4,
                    rowH + 1);
        } else if (cursorPos == 41) {
            graphics.fillRect(16 + fonts[fontIndex].textWidth(TextTable.entries[143].bytes), 85 + 4 * (rowH + 3),
                    fonts[fontIndex].textWidth(TextTable.entries[144].bytes) + 4, rowH + 1);
        } else if (!compact) {
            // Column is cursorPos mod 10 and row is cursorPos / 10. For example, 23 gives column 3
            // and row 2, so the box starts at x 15 + 48 - 5 = 58 and y 85 + 2 * (rowH + 3).
            int selW = fonts[fontIndex].textWidth(letters.substring(cursorPos, cursorPos + 1).bytes) + 5;
            graphics.fillRect(15 + (cursorPos - cursorPos / 10 * 10) * 16 - 5, 85 + cursorPos / 10 * (rowH + 3),
                    selW, rowH + 1);
        } else if (cursorPos == 10) {
            graphics.fillRect(10, 85 + rowH + 3, fonts[fontIndex].textWidth(TextTable.entries[144].bytes) + 4,
                    rowH + 1);
        } else {
            graphics.fillRect(14 + (cursorPos - cursorPos / 10 * 10) * 16 - 5, 85 + cursorPos / 10 * (rowH + 3), 14,
                    rowH + 1);
        }
        // Compact mode draws only the first row of ten characters; full mode draws four rows,
        // indices 0 to 39 of text 142.
        for (int i = 0; i < 10; i++) {
            fonts[fontIndex].drawText(graphics, 12 + i * 16, 85 + 0 * (rowH + 3) + 1, letters.substring(i, i + 1).bytes);
            if (!compact) {
                fonts[fontIndex].drawText(graphics, 12 + i * 16, 85 + 1 * (rowH + 3) + 1,
                        letters.substring(i + 10, i + 11).bytes);
                fonts[fontIndex].drawText(graphics, 12 + i * 16, 85 + 2 * (rowH + 3) + 1,
                        letters.substring(i + 20, i + 21).bytes);
                fonts[fontIndex].drawText(graphics, 12 + i * 16, 85 + 3 * (rowH + 3) + 1,
                        letters.substring(i + 30, i + 31).bytes);
            }
        }
        if (compact) {
            fonts[fontIndex].drawText(graphics, 12, 85 + 1 * (rowH + 3) + 1, TextTable.entries[144].bytes);
        } else {
            fonts[fontIndex].drawText(graphics, 12, 85 + 4 * (rowH + 3) + 1, TextTable.entries[143].bytes);
            fonts[fontIndex].drawText(graphics, 12 + fonts[fontIndex].textWidth(TextTable.entries[143].bytes) + 6,
                    85 + 4 * (rowH + 3) + 1, TextTable.entries[144].bytes);
        }
        popFont();
        // Select keys (bit 0x10 or 0x100): the space button appends a space, a character cell
        // appends its character, and the delete buttons remove one character while more than the
        // kept last byte remains. Clearing messageId removes the number-validation message once
        // editing resumes.
        if ((Display.keys & 0x10) == 16 || (Display.keys & 0x100) == 256) {
            if (cursorPos == 40) {
                if (name.length() < rowOffset) {
                    name.append(new ByteString(" ".getBytes(), 0, 1));
                }
            } else if (cursorPos != 41 && (!compact || cursorPos != 10)) {
                if (name.length() < rowOffset && (!compact || cursorPos < 10)) {
                    name.append(letters.substring(cursorPos, cursorPos + 1));
                }
            } else if (name.length() > 1) {
                name.delete(name.length() - 2, name.length() - 1);
            }
            Display.keys = 0;
            messageId = 0;
        }
        // Right: compact mode stops at the delete slot 10. Full mode stops at 41 and jumps from 36
        // straight to 40, because cells 36 to 39 are not used, so 35 moves to 40.
        if ((Display.keys & 8) == 8) {
            if (compact) {
                if (cursorPos < 10) {
                    cursorPos++;
                }
            } else {
                if (cursorPos < 41) {
                    cursorPos++;
                }
                if (cursorPos == 36) {
                    cursorPos = 40;
                }
            }
            Display.keys = 0;
        }
        // Left mirrors right: in full mode 40 steps to 39 and is moved on to 35.
        if ((Display.keys & 4) == 4) {
            if (cursorPos > 0) {
                cursorPos--;
            }
            if (cursorPos == 39 && !compact) {
                cursorPos = 35;
            }
            Display.keys = 0;
        }
        // Down: compact mode goes straight to delete. Full mode adds a row below 40 and sends
        // anything past 35 to the space button, so 27 becomes 37 and then 40.
        if ((Display.keys & 2) == 2) {
            if (compact) {
                cursorPos = 10;
            } else {
                if (cursorPos < 40) {
                    cursorPos += 10;
                }
                if (cursorPos > 35) {
                    cursorPos = 40;
                }
            }
            Display.keys = 0;
        }
        // Up moves one row whenever the cursor is at 10 or more, so in full mode 40 goes to 30 and
        // 41 to 31, and in compact mode delete goes back to 0.
        if ((Display.keys & 1) == 1) {
            if (cursorPos >= 10) {
                cursorPos -= 10;
            }
            Display.keys = 0;
        }
    }

    /**
     * Eight standings rows from session.table, where column 0 is a slot id and column 1 a score or
     * a time. The row whose id equals riderId is highlighted. A row with id -1 shows the typed
     * number and name; others show the slotTable number and text 94 plus the id. tableMode 1 draws
     * column 1 as a score, any other value as a time.
     */
    private final void drawRaceList(Graphics graphics) {
        int rowH = lineHeight;
        int margin = margin();
        int y = frameHeights[2] + lineSpacing() + (iconHeight << 1);
        int colW = screenWidth / 10;
        int colW2 = screenWidth / 10;
        int midX = centerX;
        setFont(0);
        SessionState session = GameData.session;
        for (int i = 0; i < 8; i++) {
            if (GameData.session.table[i][0] == GameData.session.riderId) {
                graphics.setColor(0x404040);
                graphics.fillRect(margin, y, screenWidth, rowH + 1);
                TextPanel.fillBar(graphics, 0, y, colW2 + 22, rowH + 1, 0xff);
                TextPanel.fillBar(graphics, 0, y, colW2 + 2, rowH + 1, 0xff0000);
            } else {
                graphics.setColor(0x202020);
                graphics.fillRect(margin, y, screenWidth, rowH + 1);
                TextPanel.fillBar(graphics, 0, y, colW2 + 22, rowH + 1, 0x073990);
                TextPanel.fillBar(graphics, 0, y, colW2 + 2, rowH + 1, 0xC30700);
            }
            fonts[0].drawNumber(graphics, margin, y + 1, i + 1, 2);
            if (GameData.session.table[i][0] == -1L) {
                fonts[0].drawText(graphics, colW2 + margin + 5, y + 1, session.riderNumber.bytes);
                fonts[0].drawText(graphics, colW2 + margin + 27, y + 1, session.riderName.bytes);
            } else {
                fonts[0].drawPadded(graphics, colW2 + margin + 5, y + 1,
                        GameData.slotTable[(int) session.table[i][0]][1], 2, ' ');
                fonts[0].drawText(graphics, colW2 + margin + 27, y + 1,
                        TextTable.entries[94 + (int) session.table[i][0]].bytes);
            }
            if (GameData.session.tableMode == 1) {
                drawScore(graphics, (int) GameData.session.table[i][1], colW2 + colW + midX + colW, y + 1,
                        fontIndex);
            } else {
                drawTime(graphics, GameData.session.table[i][1], colW2 + colW + midX + colW - 3, y + 1, 0);
            }
            y += rowH + 4;
        }
    }

    /**
     * Draws a menu row's items according to its kind in item[9]; item texts are read from the
     * triples starting at index 11.
     */
    protected final void drawLayoutItem(Graphics graphics, int[] item) {
        int rowH = lineHeight;
        switch (item[9]) {
            // Kind 5 shows only the selected item's text, wrapped near the bottom, with arrows
            // placed from the measured width and line count so they sit beside the text block.
            case 5: {
                int id = item[0xb + selectedIndex * 3];
                int y = screenHeight - (frameHeights[2] + lineSpacing() + iconHeight * 3);
                fonts[1].drawWrapped(graphics, screenWidth, y, TextTable.entries[id].bytes, lineBreaks, 200, false);
                int w = fonts[1].lastWidth;
                drawArrows(graphics, centerX - (w >> 1), y + ((fonts[1].lastLines - 1) * rowH >> 1), w);
                return;
            }
            // Kind 6 is a vertical list centered in the middle frame, except on screen 47 where it
            // starts one icon line below the text drawn by page 51. For language 4 on screen 42
            // texts are wrapped, and the second item gets a second highlight row under it.
            case 6: {
                int total = (iconHeight + 1) * item[8];
                int y;
                if (currentScreen() == 47) {
                    y = lastDrawnY + iconHeight;
                } else {
                    y = frameHeights[0] + (frameHeights[1] - total) / 2;
                }
                for (int i = 0; i < item[8]; i++) {
                    if (i == selectedIndex) {
                        Image image = Display.images.get(368427664479972L);
                        graphics.drawImage(image, centerX - (image.getWidth() >> 1), y, 0);
                        if (language == 4 && currentScreen() == 42 && i == 1) {
                            graphics.drawImage(image, centerX - (image.getWidth() >> 1), y + iconHeight, 0);
                        }
                    }
                    if (language == 4 && currentScreen() == 42) {
                        fonts[1].drawWrapped(graphics, screenWidth, y, TextTable.entries[item[0xb + 3 * i]].bytes,
                                lineBreaks, 270, false);
                    } else {
                        fonts[1].drawCentered(graphics, screenWidth >> 1, y, TextTable.entries[item[0xb + 3 * i]].bytes);
                    }
                    y += iconHeight + 1;
                }
                return;
            }
            // Kind 7 is a settings list in which the third value of each triple is an index into
            // GameData.settings, or -1 for a plain label. Indices 10 and 16 take their value text
            // from 64 onward, the rest from 134 onward. For languages 3 and 4, index 1 uses two
            // lines and a two-row highlight, which is why y advances twice for it.
            case 7: {
                int total = (iconHeight + 1) * item[8];
                int y = frameHeights[0] + (frameHeights[1] - total) / 2;
                for (int i = 0; i < item[8]; i++) {
                    int kind = item[0xd + i * 3];
                    int rowY = y;
                    if (i == selectedIndex) {
                        Image image;
                        int width = (image = Display.images.get(368427664479972L)).getWidth();
                        int left = centerX - (width >> 1);
                        if (kind == 1 && (language == 3 || language == 4)) {
                            graphics.drawImage(image, left, rowY, 0);
                            graphics.drawImage(image, left, rowY + 13, 0);
                        } else {
                            graphics.drawImage(image, left, rowY, 0);
                        }
                    }
                    if (kind == -1) {
                        fonts[1].drawInWidth(graphics, screenWidth, y, TextTable.entries[item[0xb + 3 * i]].bytes);
                    } else if (kind != 10 && kind != 16) {
                        if (kind == 1 && (language == 3 || language == 4)) {
                            fonts[1].drawInWidth(graphics, screenWidth, y, TextTable.entries[item[0xb + 3 * i]].bytes);
                            y += iconHeight + 1;
                            fonts[1].drawInWidth(graphics, screenWidth, y,
                                    TextTable.entries[134 + GameData.settings[kind]].bytes);
                        } else {
                            fonts[1].drawPair(graphics, screenWidth + 2, y, TextTable.entries[item[0xb + 3 * i]].bytes,
                                    TextTable.entries[134 + GameData.settings[kind]].bytes);
                        }
                    } else {
                        fonts[1].drawPair(graphics, screenWidth + 2, y, TextTable.entries[item[0xb + 3 * i]].bytes,
                                TextTable.entries[64 + GameData.settings[kind]].bytes);
                    }
                    y += iconHeight + 1;
                }
                break;
            }
            // Kind 8 puts the arrows around a box half the screen wide, centered, at y 55.
            case 8: {
                int w = centerX;
                int x = centerX - (w >> 1);
                int unused = 0;
                drawArrows(graphics, x, 55, w);
                return;
            }
            // Kind 9 is a right-aligned list; the selected entry gets a filled box as wide as its
            // text.
            case 9: {
                int y = frameHeights[0] + 5;
                for (int i = 0; i < item[8]; i++) {
                    if (i == selectedIndex) {
                        graphics.setColor(0xB40238);
                        int selW = fonts[1].textWidth(TextTable.entries[item[0xb + 3 * i]].bytes);
                        graphics.fillRect(screenWidth - selW, y - 2, selW + 1, iconHeight + 2);
                    }
                    byte[] bs = TextTable.entries[item[0xb + 3 * i]].bytes;
                    int txtW = fonts[1].textWidth(bs);
                    int tx = screenWidth - txtW - 2;
                    fonts[1].drawText(graphics, tx, y, bs);
                    y += iconHeight + 1;
                }
                return;
            }
            // Kind 10 is the stat editor: each bar fills stats[i] / 100 of its width with the same
            // 8-bit fixed-point step as the rider card, and the selected row gets arrow images at
            // both ends.
            case 10: {
                int y = frameHeights[0] + 50;
                int unusedCount = 0;
                int unusedIndex = 0;
                int margin = margin();
                int width = ((Canvas) GameData.canvas).getWidth();
                for (int i = 0; i < item[8]; i++) {
                    int barW = width - (margin << 1);
                    graphics.setColor(0x202020);
                    graphics.fillRect(margin, y - 2, barW, rowH + 4);
                    graphics.setColor(0xB40238);
                    graphics.fillRect(margin, y - 2, (GameData.session.stats[i] << 8) / 100 * barW >> 8, rowH + 4);
                    fonts[0].drawText(graphics, 32, y, TextTable.entries[item[0xb + 3 * i]].bytes);
                    fonts[0].drawNumber(graphics, 32 + fonts[0].textWidth(TextTable.entries[item[0xb + 3 * i]].bytes) + 5,
                            y, GameData.session.stats[i], 0);
                    if (i == selectedIndex) {
                        graphics.drawImage(Display.images.get(355011387543457L), margin + 5, y - 3, 0);
                        Image image = Display.images.get(355846702451486L);
                        graphics.drawImage(image, width - margin - 5 - image.getWidth(), y - 3, 0);
                    }
                    y += rowH + 7;
                }
                // The continue command appears once every point is spent or all stats are full
                if (GameData.session.credits == 0 || allStatsMaxed()) {
                    // Writing fields 3 and 4 into the row each frame means the continue command
                    // disappears again if a point is taken back.
                    item[3] = 140;
                    item[4] = nextAction;
                } else {
                    item[3] = 0;
                    item[4] = 0;
                }
                return;
            }
            case 11: {
                int unused = 0;
                int y = centerY + 7;
                drawArrows(graphics, centerX - 16, y, 32);
                return;
            }
            default:
                break;
        }
    }

    /**
     * True only when each of the four stat slots has reached 100.
     */
    private static boolean allStatsMaxed() {
        return GameData.session.stats[3] >= 100 &&
               GameData.session.stats[1] >= 100 &&
               GameData.session.stats[0] >= 100 &&
               GameData.session.stats[2] >= 100;
    }

    /**
     * Loads the 8-pixel font (index 0, no extra spacing) and the 12-pixel font (index 1), with
     * extraChars listing the Latin-1 code points they cover beyond plain ASCII. Line heights come
     * from the fonts. Frame heights are read from the frames that are present, and the middle
     * frame takes whatever the top and bottom frames leave: with screenHeight 320, a 40-pixel top
     * and a 30-pixel bottom, the middle is 250.
     */
    public final void loadResources() {
        fonts = new BitmapFont[2];
        BitmapFont.extraChars = new int[]{0xa1, 0xbf, 0xc0, 0xc1, 0xc4, 0xc8, 0xc9, 0xcc, 0xcd, 0xce, 0xd1, 0xd3, 0xd6,
            0xd9, 0xda, 0xdc};
        fonts[0] = new BitmapFont();
        fonts[0].load(Display.images.get(20139779837L), 8, 8, 0);
        fonts[0].spacing = 0;
        fonts[1] = new BitmapFont();
        fonts[1].load(Display.images.get(7588292080657L), 12, 12, 0);
        lineHeight = fonts[0].lineHeight;
        iconHeight = fonts[1].lineHeight;
        frames[0] = Display.images.get(352216607727755L);
        frames[0] = Display.images.get(352216607727755L);
        frames[2] = Display.images.get(351113677322817L);
        for (int i = 0; i < frameCount; i++) {
            if (frames[i] != null) {
                frameHeights[i] = frames[i].getHeight();
            }
        }
        frameHeights[1] = screenHeight - (frameHeights[0] + frameHeights[2]);
    }

    /**
     * The left arrow is hidden on the first item and the right arrow on the last, using the item
     * count of the active menu row; both sit 5 pixels outside the given span.
     */
    private final void drawArrows(Graphics graphics, int x, int y, int w) {
        if (selectedIndex != 0) {
            Image image = Display.images.get(355011387543457L);
            graphics.drawImage(image, x - image.getWidth() - 5, y, 0);
        }
        if (selectedIndex < menus[currentMenu][8] - 1) {
            graphics.drawImage(Display.images.get(355846702451486L), x + w + 5, y, 0);
        }
    }

    /**
     * Layout for currentLayoutId as ints; -1 means nothing is loaded yet, so the first setLayout
     * call always loads.
     */
    public int[] currentLayout;
    public int currentLayoutId = -1;
    private static int lineHeight = 0;
    private static int iconHeight = 0;
    private static boolean iconsLoaded = false;
    /**
     * Text id of a message under the number entry; 0 means none, and while it is nonzero the right
     * command label is hidden.
     */
    private static int messageId = 0;
    /**
     * Starts far above the screen until page 51 first records where its text ends.
     */
    private static int lastDrawnY = -100;

    /**
     * Loads and converts a layout only when the id changes, since every track page calls this once
     * per frame. The model flag is turned back on at each call because applyVisibility may have
     * turned it off for the race HUD.
     */
    private void setLayout(int id) {
        if (currentLayoutId != id) {
            currentLayout = Tools.toInts(loadLayout((byte) id));
            TextPanel.load(currentLayout);
            currentLayoutId = id;
        }
        TextPanel.showModel = true;
    }

    /**
     * Best-time row for one track with its flag at the right, then that track's layout centered on
     * the screen.
     */
    protected final void drawLapRow(Graphics graphics, int index) {
        int y = frameHeights[0] + lineSpacing();
        drawRow(graphics, y, TextTable.entries[19].bytes,
             TextPanel.formatTime(SessionState.bestTimes[index]).bytes);
        drawFlag(graphics, screenWidth - 0x20 - margin(), y, index);
        setLayout(index);
        TextPanel.setPosition(centerX - (TextPanel.width >> 1), centerY - (TextPanel.height >> 1));
        TextPanel.draw(graphics, currentLayout, 0xffffff);
    }

    /**
     * Sets the race HUD flags from the options: everything starts visible and each option equal to
     * 0 hides its part, except the ghost, which is hidden when its option is 1. Mode 1 with
     * raceMode 2 or 3 reads settings 11 to 16 and always hides laps and position; raceMode 2 also
     * hides the timer, while 3 leaves it to settings[13]. Every other case hides the timer and
     * reads settings 3 to 10.
     */
    protected static void applyVisibility() {
        TextPanel.showLaps = true;
        TextPanel.showPosition = true;
        TextPanel.showTimer = true;
        TextPanel.showSpeed = true;
        TextPanel.showGear = true;
        TextPanel.showModel = true;
        TextPanel.showMap = true;
        TextPanel.showGhost = true;
        if (GameData.session.mode == 1) {
            byte mode;
            if ((mode = GameData.session.raceMode) == 2) {
                TextPanel.showLaps = false;
                TextPanel.showPosition = false;
                TextPanel.showTimer = false;
                if (GameData.settings[15] == 0) {
                    TextPanel.showMap = false;
                }
                if (GameData.settings[11] == 0) {
                    TextPanel.showSpeed = false;
                }
                if (GameData.settings[12] == 0) {
                    TextPanel.showGear = false;
                }
                if (GameData.settings[16] == 1) {
                    TextPanel.showGhost = false;
                }
                if (GameData.settings[14] == 0) {
                    TextPanel.showModel = false;
                }
            } else if (mode == 3) {
                TextPanel.showLaps = false;
                TextPanel.showPosition = false;
                if (GameData.settings[13] == 0) {
                    TextPanel.showTimer = false;
                }
                if (GameData.settings[15] == 0) {
                    TextPanel.showMap = false;
                }
                if (GameData.settings[11] == 0) {
                    TextPanel.showSpeed = false;
                }
                if (GameData.settings[12] == 0) {
                    TextPanel.showGear = false;
                }
                if (GameData.settings[16] == 1) {
                    TextPanel.showGhost = false;
                }
                if (GameData.settings[14] == 0) {
                    TextPanel.showModel = false;
                }
            } else {
                TextPanel.showTimer = false;
                if (GameData.settings[3] == 0) {
                    TextPanel.showLaps = false;
                }
                if (GameData.settings[4] == 0) {
                    TextPanel.showPosition = false;
                }
                if (GameData.settings[9] == 0) {
                    TextPanel.showMap = false;
                }
                if (GameData.settings[5] == 0) {
                    TextPanel.showSpeed = false;
                }
                if (GameData.settings[6] == 0) {
                    TextPanel.showGear = false;
                }
                if (GameData.settings[10] == 1) {
                    TextPanel.showGhost = false;
                }
                if (GameData.settings[8] == 0) {
                    TextPanel.showModel = false;
                }
            }
        } else {
            TextPanel.showTimer = false;
            if (GameData.settings[3] == 0) {
                TextPanel.showLaps = false;
            }
            if (GameData.settings[4] == 0) {
                TextPanel.showPosition = false;
            }
            if (GameData.settings[9] == 0) {
                TextPanel.showMap = false;
            }
            if (GameData.settings[5] == 0) {
                TextPanel.showSpeed = false;
            }
            if (GameData.settings[6] == 0) {
                TextPanel.showGear = false;
            }
            if (GameData.settings[10] == 1) {
                TextPanel.showGhost = false;
            }
            if (GameData.settings[8] == 0) {
                TextPanel.showModel = false;
            }
        }
    }

    /**
     * Quick-race summary: flag and layout of the chosen track, track and rider names, the five lap
     * counts with the chosen one boxed, and the three difficulty icons.
     */
    protected final void drawLevelEntry(Graphics graphics) {
        pushFont();
        int y = frameHeights[0] + lineSpacing();
        int margin = margin();
        drawFlag(graphics, margin, y, GameData.session.trackId);
        y += 25;
        setLayout((byte) GameData.session.trackId);
        TextPanel.setPosition(margin, y);
        TextPanel.draw(graphics, currentLayout, 0xffffff);
        drawTextRow(graphics, 135, 72, 75 + GameData.session.trackId);
        int y2 = 135 + (lineHeight + 2);
        drawTextRow(graphics, y2, 66, 94 + GameData.session.riderId);
        int y3 = y2 + (lineHeight + 2);
        drawTextRow(graphics, y3, 32, 0);
        for (int i = 0; i < 5; i++) {
            // The selected lap number i + 1 is boxed, so laps 3 boxes the third number, drawn at
            // margin + offset + 20.
            int offset = fonts[0].textWidth(TextTable.entries[32]) + 15;
            if (i + 1 == GameData.session.laps) {
                graphics.setColor(0xB40238);
                graphics.fillRect(margin + offset + i * 10 - 2, y3, 9, lineHeight + 1);
            }
            fonts[0].drawNumber(graphics, margin + offset + i * 10, y3 + 1, i + 1, 0);
        }
        int y4 = y3 + (lineHeight + 2);
        drawTextRowHeight(graphics, y4, 73, 0, 22);
        drawDifficulty(graphics, margin + 50, y4 + 1, GameData.session.difficulty, true);
        popFont();
        // With cheatActivated, left and right step the track id, clamped to 0..17, without any
        // lock check.
        if (cheatActivated) {
            if (Display.keys == 8) {
                GameData.session.trackId++;
                if (GameData.session.trackId > 17) {
                    GameData.session.trackId = 17;
                }
            }
            if (Display.keys == 4) {
                GameData.session.trackId--;
                if (GameData.session.trackId < 0) {
                    GameData.session.trackId = 0;
                }
            }
        }
    }

    private void drawTextRow(Graphics graphics, int y, int labelId, int valueId) {
        drawLabelRowFull(graphics, y, TextTable.entries[labelId].bytes, TextTable.entries[valueId].bytes, lineHeight,
                0, false);
    }

    private void drawTextRowHeight(Graphics graphics, int y, int labelId, int valueId, int rowH) {
        drawLabelRowFull(graphics, y, TextTable.entries[labelId].bytes, TextTable.entries[valueId].bytes, rowH, 0,
                false);
    }

    private void drawRow(Graphics graphics, int y, byte[] label, byte[] value) {
        drawLabelRowFull(graphics, y, label, value, lineHeight, 0, false);
    }

    private void drawNumberRow(Graphics graphics, int y, byte[] label, int value) {
        drawLabelRowFull(graphics, y, label, TextTable.entries[0].bytes, lineHeight, value, true);
    }

    /**
     * Row with a full-width dark background and a colored label tab as wide as the label plus 10.
     * The two one-pixel columns after the tab, each shorter than the last, form its slanted edge.
     * numeric draws extra as a number instead of the value text.
     */
    private void drawLabelRowFull(Graphics graphics, int y, byte[] label, byte[] value,
                                  int rowH, int extra, boolean numeric) {
        int margin = margin();
        int labelW = fonts[0].textWidth(label);
        graphics.setColor(0x202020);
        graphics.fillRect(0, y, ((Canvas) GameData.canvas).getWidth(), rowH + 1);
        graphics.setColor(0xB40238);
        graphics.fillRect(0, y, labelW + 10, lineHeight + 1);
        graphics.fillRect(labelW + 10, y + 1, 1, lineHeight - 1);
        graphics.fillRect(labelW + 11, y + 2, 1, lineHeight - 3);
        fonts[0].drawText(graphics, margin, y + 1, label);
        if (numeric) {
            fonts[0].drawNumber(graphics, margin + labelW + 12, y + 1, extra, 0);
        } else {
            fonts[0].drawText(graphics, margin + labelW + 12, y + 1, value);
        }
    }

    /**
     * Summary of the current round from its level-table row: layout, difficulty icon, track name,
     * round number (shown from 1), laps, handicap text and the first points entry. With
     * cheatActivated, left and right step the round within 0..17.
     */
    protected final void drawSettingsPanel(Graphics graphics) {
        int margin = margin();
        byte[] row = GameData.levelTable[GameData.session.round];
        int unused = 0;
        setLayout(row[0]);
        TextPanel.setPosition(margin - 2, 111 - TextPanel.height - lineHeight + 2);
        TextPanel.draw(graphics, currentLayout, 0xffffff);
        int y = 100 + lineHeight + 2;
        drawDifficulty(graphics, margin, y, row[2], false);
        y += 25;
        drawRow(graphics, y, TextTable.entries[72].bytes, TextTable.entries[75 + row[0]].bytes);
        int y2 = y + (lineHeight + 3);
        drawNumberRow(graphics, y2, TextTable.entries[123].bytes, GameData.session.round + 1);
        int y3 = y2 + (lineHeight + 3);
        drawNumberRow(graphics, y3, TextTable.entries[32].bytes, row[1]);
        int y4 = y3 + (lineHeight + 3);
        drawRow(graphics, y4, TextTable.entries[74].bytes, TextTable.entries[53 + GameData.session.handicap].bytes);
        drawNumberRow(graphics, y4 + (lineHeight + 3), TextTable.entries[120].bytes, GameData.session.points[0]);
        if (cheatActivated) {
            if (Display.keys == 8) {
                GameData.session.round++;
                if (GameData.session.round > 17) {
                    GameData.session.round = 17;
                }
            }
            if (Display.keys == 4) {
                GameData.session.round--;
                if (GameData.session.round < 0) {
                    GameData.session.round = 0;
                }
            }
        }
    }

    /**
     * The flag sheet holds one 16 by 10 flag per index side by side; the image is shifted left so
     * the clip shows flag index, then the clip goes back to the whole canvas.
     */
    public static void drawFlag(Graphics graphics, int x, int y, int index) {
        Image image = Display.images.get(372671648633676L);
        graphics.setClip(x, y, 16, 10);
        graphics.drawImage(image, x - 16 * index, y, 0);
        graphics.setClip(0, 0, ((Canvas) GameData.canvas).getWidth(), ((Canvas) GameData.canvas).getHeight());
    }

    /**
     * The icon sheet has 25 by 20 cells, one column per difficulty. The wide form clips each of
     * three cells while drawing the sheet at x, so cell i shows column i, taken from the top row
     * for the chosen level and from the second row (shifted up 20) for the others, then outlines
     * the chosen one. The narrow form shows only the chosen column.
     */
    private static void drawDifficulty(Graphics graphics, int x, int y, int index, boolean wide) {
        Image image = Display.images.get(376697929329779L);
        if (wide) {
            for (int i = 0; i < 3; i++) {
                graphics.setClip(x + i * 25, y, 25, 20);
                if (index == i) {
                    graphics.drawImage(image, x, y, 0);
                } else {
                    graphics.drawImage(image, x, y - 20, 0);
                }
            }
            graphics.setClip(0, 0, ((Canvas) GameData.canvas).getWidth(), ((Canvas) GameData.canvas).getHeight());
            graphics.setColor(0xB40238);
            graphics.drawRect(x + index * 25, y, 25, 20);
        } else {
            graphics.setClip(x, y, 25, 20);
            graphics.drawImage(image, x - index * 25, y, 0);
            graphics.setClip(0, 0, ((Canvas) GameData.canvas).getWidth(), ((Canvas) GameData.canvas).getHeight());
        }
    }

    /**
     * Draws the title over the top frame and the command labels of the active row. On screens 21
     * and 22 the left label is hidden while the locked hint is shown, and the right label is
     * hidden while a message is shown. For language 4 on screen 47 the title is always text 42.
     */
    protected final void drawLayoutIcons(Graphics graphics) {
        int[] cfg = menus[currentMenu];
        pushFont();
        setFont(1);
        int title = cfg[2];
        if (language == 4 && currentScreen() == 47) {
            title = 42;
        }
        if (title != 0) {
            fonts[fontIndex].drawText(graphics, margin() - 5, frames[0].getHeight() - 15, TextTable.entries[title].bytes);
        }
        setFont(0);
        int leftLabel;
        if ((leftLabel = cfg[3]) != 0 && (currentScreen() != 22 && currentScreen() != 21 || !hintVisible)) {
            fonts[fontIndex].drawText(graphics, leftLabelX(), labelY(), TextTable.entries[leftLabel].bytes);
        }
        int rightLabel;
        if ((rightLabel = cfg[5]) != 0 && messageId == 0) {
            fonts[fontIndex].drawText(graphics, rightLabelX(rightLabel), labelY(), TextTable.entries[rightLabel].bytes);
        }
        popFont();
    }

    /**
     * Draws text split into segments at byte 124, each wrapped separately; the text must end with
     * a 0 byte. The loop runs until the byte just handled was that 0, so the last segment is drawn
     * too. Each segment plus its end byte must fit in lineBuffer. Afterwards the widest segment
     * and the segment count are stored in the font, and the scroll range and arrows are set from
     * where the text ended.
     */
    public final void drawWrappedText(Graphics graphics, byte[] text, int y, int xOffset) {
        int start = 0;
        int maxW = 0;
        int lines = 0;
        for (int pos = 0; pos == 0 || text[pos - 1] != 0; pos++) {
            if (text[pos] == 124 || text[pos] == 0) {
                System.arraycopy(text, start, lineBuffer, 0, pos - start);
                lineBuffer[pos - start] = 0;
                y = fonts[fontIndex].drawWrapped(graphics, screenWidth, y, lineBuffer, lineBreaks, 230, false);
                start = pos + 1;
                if (fonts[fontIndex].lastWidth > maxW) {
                    maxW = fonts[fontIndex].lastWidth;
                }
                lines++;
            }
        }
        fonts[fontIndex].lastWidth = maxW;
        fonts[fontIndex].lastLines = lines;
        // Distance the text may still scroll: positive while the end stays above the bottom bound,
        // negative by the overflow when it runs past it.
        scrollRange = BitmapFont.bottom - y + scrollOffset - 4;
        graphics.setColor(0xB40238);
        int cx = (screenWidth >> 1) + 5 + xOffset;
        int cy = screenHeight - 10;
        // A down marker appears when the text runs past the bottom bound, and an up marker when it
        // has been scrolled; the two flags tell the scrolling code which ways are open.
        if (y >= BitmapFont.bottom) {
            for (int k = 0; k < 4; k++) {
                graphics.drawLine(cx - 10 + k, cy + 4 - k, cx - 10 - k, cy + 4 - k);
            }
            canScrollDown = true;
        } else {
            canScrollDown = false;
        }
        if (scrollOffset < 0) {
            for (int k = 0; k < 4; k++) {
                graphics.drawLine(cx + k, cy + k, cx - k, cy + k);
            }
            canScrollUp = true;
        } else {
            canScrollUp = false;
        }
    }

    /**
     * Loading screen: black background, frames, text 10 in the title position, and the progress
     * bar.
     */
    public final void drawTitleScreen(Graphics graphics, int progress) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawFrame(graphics);
        setFont(1);
        fonts[fontIndex].drawText(graphics, margin(), frames[0].getHeight() - 0x10, TextTable.entries[10].bytes);
        drawStatusBar(graphics, progress);
    }

    /**
     * max is a percentage of the bar width: with w 200, max 50 fills 100 pixels. The label above
     * the bar is drawn only when asked for and once font 0 exists, since the bar can appear before
     * loadResources.
     */
    public final void drawMeter(Graphics graphics, int max, boolean label) {
        int margin = margin();
        int y = screenHeight - lineSpacing() - 4;
        int w = screenWidth - margin - margin;
        graphics.setColor(palette[8]);
        graphics.drawRect(margin - 1, y - 1, w + 1, 4);
        graphics.setColor(palette[9]);
        graphics.fillRect(margin, y, w * max / 100, 3);
        if (fonts == null || fonts[0] == null || !label) return;
        pushFont();
        setFont(0);
        int labelW = fonts[fontIndex].textWidth(TextTable.entries[10]) + 4;
        graphics.setColor(0x00000000);
        graphics.fillRect(margin, y - 0xe, labelW, 12);
        fonts[fontIndex].drawText(graphics, margin + 2, y - 12, TextTable.entries[10]);
        popFont();
    }

    public final void drawStatusBar(Graphics graphics, int max) {
        drawMeter(graphics, max, true);
    }

    /**
     * Language picker that returns 1 on select, 0 on exit and -1 otherwise. availableMask has one
     * bit per language index, and only set bits are listed. The screen is painted only when
     * Display.redraw is set. Up (1) and down (2) act only when navPending is 1 and step to the
     * next set bit: with bits 0, 2 and 4 set and language 2, up goes to 1, which is not set, then
     * to 0.
     */
    public final int drawOptionMenu(Graphics graphics, int availableMask, int input) {
        String[] names = new String[]{"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol", "Dutch", "Portuguese"};
        String[] selects = new String[]{"SELECT", "SELECT.", "SEL.", "AUSW.", "SELEC.", "", ""};
        String[] exits = new String[]{"EXIT", "SORTIR", "ESCI", "BEENDEN", "SALIR", "", ""};
        int result = -1;
        int first = Tools.lowestBit(availableMask);
        int last = Tools.highestBit(availableMask);
        if (Display.redraw) {
            Display.redraw = false;
            Font font;
            int height = (font = Font.getFont(64, 0, 8)).getHeight();
            graphics.setColor(palette[0]);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int margin = margin();
            int w = screenWidth - (margin + margin);
            int y = centerY - 50;
            graphics.setFont(font);
            for (int lang = first; lang <= last; lang++) {
                if (Tools.hasBit(availableMask, lang)) {
                    if (language == lang) {
                        int top = y - 3;
                        graphics.setColor(0);
                        graphics.fillRoundRect(margin + 20, top + 1 + 15, w - 40,
                                height + 4, 16, 16);
                        graphics.setColor(0xFFFFFF);
                    } else {
                        graphics.setColor(0);
                    }
                    graphics.drawString(names[lang],
                            Display.screenWidth - graphics.getFont().stringWidth(names[lang]) >> 1,
                            y + 15, 0);
                    y += height + 4;
                }
            }
            int yBottom = screenHeight - height;
            graphics.setColor(palette[3]);
            graphics.drawString(selects[language], leftStringX(), yBottom, 0);
            graphics.drawString(exits[language], rightStringX(graphics, exits[language]), yBottom, 0);
        }
        if (Display.navPending == 1) {
            if (input == 1) {
                Display.navPending = 0;
                if (language > first) {
                    while (!Tools.hasBit(availableMask, --language)) {
                    }
                }
            } else if (input == 2) {
                Display.navPending = 0;
                if (language < last) {
                    while (!Tools.hasBit(availableMask, ++language)) {
                    }
                }
            }
        }
        // Select also passes the chosen language to the image store so that language-specific
        // images load with it.
        if ((input & 0x10) == 16 || (input & 0x100) == 256) {
            Display.keys = 0;
            Display.navPending = 0;
            result = 1;
            Display.images.language = language;
        } else if ((input & 0x200) == 512) {
            Display.keys = 0;
            Display.navPending = 0;
            result = 0;
        }
        return result;
    }

    /**
     * Asks whether to turn sound on and returns 1 for yes, 0 for no, -1 while waiting. The icon is
     * drawn twice, first in grey and then in red two pixels up and to the left, so the grey copy
     * reads as a shadow.
     */
    public final int drawAudioPrompt(Graphics graphics, int input) {
        int result = -1;
        String[] questions = new String[]{
            "Enable Audio?", "Activer l'Audio?", "Attiva l'Audio?",
            "Ton anschalten?", "\u00bfPermitir Sonido?", "", ""
        };
        String[] yesLabels = new String[]{
            "Yes", "Oui", "S\u00ec", "Ja", "S\u00ed", "", ""
        };
        String[] noLabels = new String[]{
            "No", "Non", "No", "Nein", "No", "", ""
        };
        if (Display.redraw) {
            Display.redraw = false;
            Font font;
            int height = (font = Font.getFont(64, 0, 8)).getHeight();
            graphics.setColor(palette[0]);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int x = centerX - 32;
            int y = centerY - 20;

            graphics.setColor(0xC0C0C0);
            graphics.fillRoundRect(x + 2, y + 2, 64, 64, 16, 16);
            graphics.setColor(0x000000);
            graphics.fillRoundRect(x, y, 64, 64, 16, 16);
            graphics.setColor(0xFFFFFF);
            graphics.fillRoundRect(x + 2, y + 2, 60, 60, 16, 16);

            graphics.setColor(0xC0C0C0);
            y += 2;
            graphics.fillArc(x + 12, y + 36, 16, 16, 0, 360);
            graphics.fillArc(x + 36, y + 32, 16, 16, 0, 360);
            graphics.fillRect(x + 24, y + 12, 4, 34);
            graphics.fillRect(x + 24, y + 12, 24, 4);
            graphics.fillRect(x + 48, y + 12, 4, 26);

            graphics.setColor(0xCB1A3A);
            x -= 2; y -= 2;
            graphics.fillArc(x + 12, y + 36, 16, 16, 0, 360);
            graphics.fillArc(x + 36, y + 32, 16, 16, 0, 360);
            graphics.fillRect(x + 24, y + 12, 4, 34);
            graphics.fillRect(x + 24, y + 12, 24, 4);
            graphics.fillRect(x + 48, y + 12, 4, 26);

            y += 72;
            graphics.setFont(font);
            graphics.setColor(palette[1]);
            int textW = graphics.getFont().stringWidth(questions[language]);
            graphics.drawString(questions[language], Display.screenWidth - textW >> 1, y, 0);
            int yBottom = screenHeight - height - lineSpacing();
            graphics.setColor(palette[3]);
            graphics.drawString(yesLabels[language], leftStringX(), yBottom, 0);
            graphics.drawString(noLabels[language], rightStringX(graphics, noLabels[language]), yBottom, 0);
        }
        if ((input & 0x10) == 16 || (input & 0x100) == 256) {
            Display.keys = 0;
            Display.navPending = 0;
            result = 1;
        } else if ((input & 0x200) == 512) {
            Display.keys = 0;
            Display.navPending = 0;
            result = 0;
        }
        return result;
    }

    /**
     * Set by pages 20 and 21 when the item under the cursor is locked; drawLayoutIcons reads it to
     * hide the left command.
     */
    private static boolean hintVisible = false;
    /**
     * Quick-race choices kept by action -8 and restored by -2: track, rider, lap count (2 at
     * start) and difficulty.
     */
    private static int savedX = 0;
    private static int savedY = 0;
    private static int savedLevel = 2;
    private static byte savedFlag = 0;
}
