/*
 * Runs a Java ME racing game on top of the Display loop. update() steps an integer state machine
 * through startup, image loading with timed splash screens, an audio prompt, menus, racing and
 * exit, and render() draws whatever the current state shows. In a race (state 9) each frame
 * updates the clocks, draws sky and parallax, lets the track renderer advance, moves every object
 * in updateCars, draws them far to near, then applies player physics and the HUD. Race objects
 * live in parallel static arrays of 30 slots: slot 0 is the player, resetRace puts rivals in 1–7,
 * and scenery fills 8–29. A type of -1 marks a free slot.
 */
package ZendeBex;

import Coral.Display;
import Coral.UI.SineTable;
import Coral.Util.ByteString;
import Coral.Util.Memory;
import Coral.Util.Strings;
import Coral.Util.TextTable;
import BrateVex.GameData;
import BrateVex.CareerMenuCanvas;
import BrateVex.SessionState;
import BrateVex.TextPanel;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Display {
    /**
     * Screen x of each player sprite, indexed by the same sprite number as sprites[]; cameraX is
     * subtracted when drawing.
     */
    public final int[] xOffsets = {77, 88, 82, 82, 68, 63, 58, 0, 0, 79, 80, 80, 80, 80, 80, 80, 80};
    /**
     * Maps (lateralSpeed + 16) >> 1 to a player sprite number. That index runs 0..16 for
     * lateralSpeed -16..16, so 0 gives index 8 and sprite 0, and -16 gives index 0 and sprite 6.
     */
    private static final int[] frameMap = {6, 6, 5, 5, 4, 4, 0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 0, 0, 0};
    public static ZendeBexMidlet midlet;
    public final TrackRenderer track = new TrackRenderer();
    public static TextPanel hud;
    /**
     * Incremented once per race tick in tickRace; drawSky tests its low 7 bits and the finish
     * passes it to setTimes.
     */
    public static int frameCount;
    private static int flashTimer;
    public static Image[] backgroundLayers = new Image[3];
    static Image[] sprites = new Image[10];
    public Sprite[] sideSprites = new Sprite[2];
    private static Image steeringSheet;
    private static int flashIndex;
    private static int sparkIndex;
    /**
     * Last frame's lateral x per slot. Slot 0 is stored in updatePhysics and rivals at the end of
     * their update in updateCars, so a side-swipe can be told from an approach from behind.
     */
    private static final int[] prevPositions = new int[30];
    private static final int[] lapCounts = new int[30];
    private static final int[] sortKeys = new int[30];
    /**
     * Lateral place across the road for rivals and scenery. The player's own offset is kept in
     * xPositions[0] instead. For types 19 and 20 it is used as a color index.
     */
    private static final int[] perspectives = new int[30];
    /**
     * -1 means the slot is free. 0 is the player, 1 a rival and 2 the object whose crossing counts
     * laps; other values are scenery kinds switched on in drawObjects.
     */
    public static final int[] types = new int[30];
    /**
     * Slot 0 holds the player's lateral offset, clamped to ±610 in updatePhysics; rival slots get
     * a screen x computed each frame in updateCars.
     */
    public static final int[] xPositions = new int[30];
    public static final int[] drawOrder = new int[30];
    public static final int[] velocities = new int[30];
    /**
     * Along-track position in units 16 times finer than distances; the player adds its speed each
     * frame and rivals add their own.
     */
    public static final int[] trackPositions = new int[30];
    /**
     * (trackPositions[i] - trackPositions[0]) >> 4. Only values 0..299 map to a screen row,
     * through TrackRenderer.trackMap[469 - dist].
     */
    public static final int[] distances = new int[30];
    public static byte trackIndex;
    private static long lapStartTime;
    private static long lastLapTime;
    /**
     * These three grid tables are indexed by starting position minus one, three cars per row.
     * startDistances places the player, gridPositions places rivals, and both use startLanes for
     * the lane.
     */
    private static final int[] gridPositions = {120, 120, 120, 70, 70, 70, 20, 20, 20, -30, -30, -30};
    private static final int[] startDistances = {50, 50, 50, 25, 25, 25, 0, 0, 0, -45, -45, -45};
    private static final int[] startLanes = {20, 240, -180, 20, 240, -180, 20, 240, -180, 20, 240, -180};
    public static int cameraX;
    public static int lateralSpeed;
    /**
     * 0 on the road; 1..4 while off-road or crashing, and it is added to the player sprite's y to
     * shake it.
     */
    private static int bumpLevel;
    private static int bumpAccum;
    private static int bumpThreshold;
    public static final int[] animFrames = new int[8];
    public static final int[] animTimers = new int[8];
    public static final int[] skyColors = new int[10];
    /**
     * Frames to wait after the start before the computed race position is written to
     * SessionState.position.
     */
    private static int countdown;
    /**
     * 0 means no crash; 1 starts the crash animation, which drawObjects advances to 30 and then
     * clears.
     */
    private static int hitTimer;
    private static int lastHitLevel;
    private static long finishTime;
    private static final int[] sparkX = new int[8];
    private static final int[] sparkY = new int[8];
    private static final int[] sparkLife = new int[8];
    private static final int[] sparkAngle = new int[8];
    private static Image sparkImage;
    private static final int[] polyX = new int[4];
    private static final int[] polyY = new int[4];
    public static final int[] hitBox = new int[4];
    /**
     * Set to 30 by resetRace and counted down once per frame in drawRoad. While it is nonzero,
     * player physics, braking and rival speed changes are held off.
     */
    private static byte startPhase;
    /**
     * 1 turns on dust specks, wall outlines, flags and the outer bar layers; startGame sets it to
     * 1.
     */
    public static byte detailLevel;
    /**
     * Player sprite per frame for the finish animation, which is shown only to the first three
     * places.
     */
    private static final int[] flashFrames = {0, 0, 0, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 0, 0};
    private static final int[] smokeFrames = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] colorIndexes = {0, 1, 2, 3};
    private static final int[] colorsA = {16777215, 6324384, 16777215, 16777215, 6324384, 16777215};
    private static final int[] colorsB = {0, 10535136, 0, 255, 10535136, 255};
    public static boolean loaded;
    private static long raceStartTime;
    private int stateTimer = 0;
    private static Image[] hudImages = new Image[3];
    long[] sceneKeys = {220741836379399L, 1L, 285372989036261L, 1L};
    private static int randomChoice = -1;
    private Image splashImage;
    private int splashX;
    private int splashY;
    private long splashTime = 0L;
    private int splashIndex = -1;
    final long[] splashKeys = {299293963340543L, 289658608745213L, 294398633155133L};
    final long[] splashDurations = {1000L, 4500L, 3200L, 3200L};
    final int[] splashColors = {16777215, 16777215, 3505618};
    public static String gameSelect = null;
    public static String gameLinkBrowser = null;
    public static Image splashLogo = null;
    public static boolean cheatEnabled = false;
    private static int fadeTimer = 0;
    /**
     * Key codes that must arrive in this order as lastKeyCode for the finish shortcut in
     * handleCheat.
     */
    private int[] cheatSequence = {35, 55, 51, 48, 49};
    private int cheatIndex = 0;
    private static int idleTicks = 0;
    private static int steerLeftTimer = 0;
    private static int steerRightTimer = 0;
    /**
     * Twelve rival sprites. Entries 0–3 use the upright frame, 4–7 and 8–11 the two turning
     * frames, and the rider group cycles every four entries.
     */
    public static Sprite[] vehicles = new Sprite[12];
    static boolean introDrawn = false;
    private static int blinkIndex = 0;
    /**
     * The start-light panel's slide offset: at panelTargetX it sits just off the right edge, and
     * at 0 it is fully on screen.
     */
    static int panelX = 0;
    static int panelTargetX = 0;
    static int boostCounter = 0;
    public static int[] checkpoints = {166, 184, 310, 160, 190, 400};
    /**
     * [0] is how far lateralSpeed moves per frame while a steer key is held; [1] is how fast it
     * returns to zero when no key is held.
     */
    public static int[] steerParams = {4, 4, 800};

    /**
     * Reads the application properties. A missing GameSelect makes getAppProperty return null, so
     * toLowerCase throws and the catch skips every later line of that block. The CHEAT lookup sits
     * in its own try, so it is still read. Escape decoding errors are absorbed the same way.
     */
    public GameCanvas(ZendeBexMidlet owner) {
        String[] soundPaths = {"/res/MGP_theme_mono.amr", "/res/MGP_FX_crash_11.amr"};
        int[] soundLengths = {19814, 2150};
        midlet = owner;
        GameData.canvas = this;
        try {
            gameSelect = midlet.getAppProperty("GameSelect");
            gameLinkBrowser = decodeEscapes(midlet.getAppProperty("GameLinkBrowser"));
            decodeEscapes(midlet.getAppProperty("GameLinkName-en"));
            decodeEscapes(midlet.getAppProperty("GameLinkName-fr"));
            decodeEscapes(midlet.getAppProperty("GameLinkName-it"));
            decodeEscapes(midlet.getAppProperty("GameLinkName-de"));
            decodeEscapes(midlet.getAppProperty("GameLinkName-es"));
            decodeEscapes(midlet.getAppProperty("GameUrl-en"));
            decodeEscapes(midlet.getAppProperty("GameUrl-fr"));
            decodeEscapes(midlet.getAppProperty("GameUrl-it"));
            decodeEscapes(midlet.getAppProperty("GameUrl-de"));
            decodeEscapes(midlet.getAppProperty("GameUrl-es"));
            // The lowercase comparison turns on debug mode and language 1. The splash-logo check
            // below is case-sensitive and also needs GameLinkBrowser to decode to exactly FALSE.
            if (gameSelect.toLowerCase().equals("gmgwo")) {
                GameData.debugMode = true;
                SineTable.language = 1;
            }
            if (gameSelect.equals("gmgwo") && gameLinkBrowser.equals("FALSE")) {
                try {
                    splashLogo = Image.createImage("/res/splash_gmg_orange.png");
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
        try {
            String cheat = midlet.getAppProperty("CHEAT");
            // Only the two exact spellings TRUE and true enable the cheat; any other value, or a
            // missing property, leaves it off.
            if (cheat.equals("TRUE") || cheat.equals("true")) {
                cheatEnabled = true;
            }
        } catch (Exception e) {
        }
    }

    // Replaces literal "\\uXXXX" sequences in a property value with the characters they stand for.
    private static String decodeEscapes(String s) {
        StringBuffer buffer = new StringBuffer();
        buffer.setLength(0);
        if (s != null) {
            int index = s.indexOf("\\u");
            // -2 means no escape has been seen yet, which tells the end of the method to copy the
            // whole string unchanged.
            int last = -2;
            for (; index < s.length() && index >= 0; index = s.indexOf("\\u", index + 1)) {
                if (index > 0) {
                    // Copies the plain text between the end of the previous six-character escape
                    // (last + 6) and this one, or from the start when none came before.
                    buffer.append(s.substring(last >= 0 ? last + 6 : 0, index));
                }
                buffer.append(parseHexChar(s.substring(index + 2, index + 6)));
                last = index;
            }
            if (last >= 0) {
                buffer.append(s.substring(last + 6));
            } else if (last == -2) {
                buffer.append(s);
            }
        }
        return buffer.toString();
    }

    /**
     * Trims the four hex digits, parses them in base 16 and casts the result to a char, so "0041"
     * becomes 65. Input that is not hex throws NumberFormatException, which the constructor's try
     * absorbs.
     */
    private static String parseHexChar(String hex) {
        int code = Integer.parseInt(hex.trim(), 16);
        return String.valueOf((char) code);
    }

    /**
     * Draws per state. Only the splash, menu, title and race states draw anything; states 1 and 7
     * and unknown states draw nothing.
     */
    protected final void render(Graphics g) {
        switch (state) {
            case 0:
                try {
                    g.setColor(16777215);
                    g.fillRect(0, 0, getWidth(), getHeight());
                    g.setColor(0);
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, getWidth(), 208);
                    // Anchor 40 is RIGHT | BOTTOM, so the hourglass image's bottom-right corner
                    // sits 15 pixels right of centre at y 114. If the image fails to load, the
                    // catch ends the frame without drawing it.
                    g.drawImage(Image.createImage("/res/HourGlass.png"), (getWidth() / 2) + 15, 114, 40);
                    repaint(0, 0, getWidth(), getHeight());
                    return;
                } catch (Exception e) {
                    break;
                }
            case 1:
                return;
            case 3: {
                // A result of 0 or more means the player chose an option. It is stored as
                // settings[0], which state 8 reads (1 plays music, 0 stops all sound), and state
                // 15 starts the main asset load.
                int selection = GameData.menu.drawAudioPrompt(g, keys);
                if (selection >= 0) {
                    GameData.settings[0] = selection;
                    state = 15;
                }
                // The header image is drawn only if it is still loaded; the same key is unloaded
                // when the splash sequence ends.
                Image i = images.get(285669018497503L);
                if (i != null) {
                    g.drawImage(i, (screenWidth - i.getWidth()) >> 1, 20, 0);
                    return;
                }
                break;
            }
            case 4: {
                // Option 0 leads to exit through state 1. Option 1 sets the soft-key commands and
                // moves to the audio prompt with a full redraw.
                switch (GameData.menu.drawOptionMenu(g, 31, keys)) {
                    case 0:
                        state = 1;
                        break;
                    case 1:
                        Strings.setCommands(154, 139, 152, 153);
                        state = 3;
                        redraw = true;
                        break;
                    default:
                        break;
                }
                Image i2 = images.get(285669018497503L);
                if (i2 != null) {
                    g.drawImage(i2, (screenWidth - i2.getWidth()) >> 1, 20, 0);
                    return;
                }
                break;
            }
            case 5:
                // The progress meter is drawn over the splash only while a splash image is
                // present.
                drawLoadingScreen(g);
                if (this.splashImage != null) {
                    GameData.menu.drawMeter(g, images.progress(), false);
                    return;
                }
                break;
            case 6:
                drawLoadingScreen(g);
                // fadeTimer, set to 10 when loading completes, keeps the meter on screen for ten
                // more frames.
                if (fadeTimer > 0) {
                    fadeTimer--;
                    GameData.menu.drawMeter(g, images.progress(), false);
                    return;
                }
                break;
            case 7:
                return;
            case 8:
            case 10:
            case 11:
                GameData.menu.draw(g);
                return;
            case 9:
                renderFrame(g);
                // On the first frame after a race loads, renderFrame runs twice; since it also
                // moves objects and advances timers, that frame simulates two steps.
                if (!introDrawn) {
                    introDrawn = true;
                    renderFrame(g);
                    return;
                }
                break;
            case 13:
                // States 13 and 14 show the same title screen with the current loading progress.
                GameData.menu.drawTitleScreen(g, images.progress());
                return;
            case 14:
                GameData.menu.drawTitleScreen(g, images.progress());
                return;
            default:
                return;
        }
    }

    /**
     * Advances the state machine once per loop tick. Only states 8, 10 and 11 reach the menu tick
     * at the end; every other case returns first.
     */
    protected final void update() {
        // Pause state 3 is cleared here before any state is handled.
        if (pauseState == 3) {
            pauseState = 0;
        }
        switch (state) {
            case 0:
                setRunning(true);
                // State 2 builds the game objects through startGame and then goes to 17, which
                // queues the first images.
                state = 2;
                return;
            case 1:
                GameData.session.saveAll();
                exitRequested = true;
                return;
            case 2:
                startGame();
                state = 17;
                return;
            case 3:
            case 4:
                pauseState = 0;
                return;
            case 5:
                // When the loader reports status 2 (the value every loading state here waits for),
                // menu resources are built and state 6 shows the remaining splashes.
                if (images.status == 2) {
                    GameData.menu.loadResources();
                    Memory.collect();
                    state = 6;
                    fadeTimer = 10;
                    return;
                }
                // Each splash stays up for splashDurations[splashIndex + 1] milliseconds;
                // splashIndex starts at -1, so duration 0 covers the time before the first splash.
                // The next one is shown only if its image has loaded.
                if (System.currentTimeMillis() > this.splashTime + this.splashDurations[this.splashIndex + 1] && this.splashIndex + 1 < this.splashKeys.length) {
                    this.splashImage = images.get(this.splashKeys[this.splashIndex + 1]);
                    if (this.splashImage != null) {
                        this.splashIndex++;
                        this.splashX = (screenWidth - this.splashImage.getWidth()) >> 1;
                        this.splashY = (screenHeight - this.splashImage.getHeight()) >> 1;
                        this.splashTime = System.currentTimeMillis();
                        return;
                    }
                }
                return;
            case 6:
                if (System.currentTimeMillis() > this.splashTime + this.splashDurations[this.splashIndex + 1]) {
                    // When the last duration has passed after the final splash (splashIndex + 1
                    // equals the three keys), the splash and header images are unloaded and the
                    // main menu (state 8) begins.
                    if (this.splashIndex + 1 == this.splashKeys.length) {
                        images.unload(new long[]{299293963340543L, 289658608745213L, 294398633155133L, 285669018497503L});
                        this.splashImage = null;
                        Memory.collect();
                        state = 8;
                        return;
                    }
                    this.splashImage = images.get(this.splashKeys[this.splashIndex + 1]);
                    if (this.splashImage != null) {
                        this.splashIndex++;
                        this.splashX = (screenWidth - this.splashImage.getWidth()) >> 1;
                        this.splashY = (screenHeight - this.splashImage.getHeight()) >> 1;
                        this.splashTime = System.currentTimeMillis();
                        return;
                    }
                }
                return;
            case 7:
                // A countdown set elsewhere; when it reaches 0, state 14 waits for loading before
                // returning to the menu.
                if (--this.stateTimer == 0) {
                    state = 14;
                    redraw = true;
                    return;
                }
                return;
            case 8:
                // A pause request (pauseState 1) from the menu state moves to state 11 and sends a
                // menu key; pauseState 2 marks the request as handled.
                if (pauseState == 1) {
                    pauseState = 2;
                    state = 11;
                    GameData.menu.onKey(14);
                }
                // Music is restarted each menu tick while sound is on and the game is not paused;
                // play failures are ignored.
                if (GameData.settings[0] == 1) {
                    if (pauseState == 0) {
                        try {
                            GameData.sounds.play(0);
                        } catch (Exception e) {
                        }
                    }
                    break;
                }
                if (GameData.settings[0] == 0) {
                    SoundEffects.stopAll();
                }
                break;
            case 9:
                // A pause during the race switches to the in-race menu (state 10) before any race
                // tick runs.
                if (pauseState == 1) {
                    state = 10;
                    pauseState = 2;
                    GameData.menu.onKey(13);
                }
                // The state is checked again because the pause branch above may have just left the
                // race.
                if (state == 9) {
                    tickRace();
                    return;
                }
                return;
            case 10:
            case 11:
                break;
            case 12:
                // Either key bit of mask 0x110 leaves through state 1, which saves and requests
                // exit.
                if ((keys & 0x110) != 0) {
                    Memory.collect();
                    state = 1;
                    return;
                }
                return;
            case 13:
                if (images.status == 2) {
                    // Once the race images have loaded, the session starts the race and introDrawn
                    // is cleared so the first race frame renders twice.
                    GameData.session.startRace();
                    randomChoice = -1;
                    introDrawn = false;
                    state = 9;
                    Memory.collect();
                    return;
                }
                // One random value from 0 to 4 is drawn per loading screen and cleared when the
                // race starts.
                if (randomChoice == -1) {
                    randomChoice = randomInt(5);
                    return;
                }
                return;
            case 14:
                if (images.status == 2) {
                    state = 8;
                    Memory.collect();
                    return;
                }
                return;
            case 15:
                if (!isBusy()) {
                    // The fixed image keys and the track's keys are joined into one array so a
                    // single load request covers both.
                    long[] ids = {-4294967295L, 20139779837L, 7588292080657L, 294398633155133L, 289658608745213L, 351113677322817L, 352216607727755L, 355011387543457L, 355846702451486L, 376697929329779L, 372671648633676L, 356719232526347L, 379332587723038L, 368427664479972L, 220741836379399L, 285372989036261L};
                    long[] trackIds = Resources.trackImageKeys();
                    long[] allIds = new long[trackIds.length + ids.length];
                    System.arraycopy(ids, 0, allIds, 0, ids.length);
                    System.arraycopy(trackIds, 0, allIds, ids.length, trackIds.length);
                    images.load(allIds);
                    redraw = true;
                    state = 5;
                    return;
                }
                return;
            case 17:
                // isBusy gates the load request; the state stays at 17 until it returns false.
                if (!isBusy()) {
                    long[] introIds = {-4294967296L, 285669018497503L, 299293963340543L};
                    images.load(introIds);
                    state = 18;
                    return;
                }
                return;
            case 18:
                if (images.status == 2) {
                    state = 4;
                    Memory.collect();
                    return;
                }
                return;
            default:
                return;
        }
        // Shared menu tick, reached only through the breaks of states 8, 10 and 11.
        GameData.menu.tick();
    }

    // Uniform value in [0, n), rejecting draws that would bias the remainder.
    public static int randomInt(int n) {
        if (n <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }
        int bits;
        int val;
        do {
            bits = random.nextInt();
            val = bits % n;
        } while (bits - val + (n - 1) < 0);
        return val;
    }

    /**
     * Draws the current splash over a full-screen fill: color bands for splash 2, otherwise that
     * splash's entry in splashColors. Splash 0 also shows a two-line message in the language
     * chosen by SineTable.language, and a loading label stays until progress reaches 100.
     */
    private void drawLoadingScreen(Graphics g) {
        String[][] messages = {new String[]{"Also available on", "XBOX 360(TM) and PC"}, new String[]{"EGALEMENT DISPONIBLE SUR", "XBOX 360(TM) ET PC"}, new String[]{"DISPONIBILE ANCHE PER", "XBOX 360(TM) E PC"}, new String[]{"AUCH FÜR XBOX 360(TM)", "UND PC ERHÄLTLICH"}, new String[]{"TAMBIÉN DISPONIBLE PARA", "XBOX 360(TM) Y PC"}};
        String[] loadingTexts = {"LOADING", "CHARGEMENT", "CARICAMENTO", "LADEN", "CARGANDO"};
        if (this.splashImage != null) {
            if (this.splashIndex == 2) {
                int[] colors2 = {2174578, 5343456, 60, 5343456, 7310822, 10, 7310822, 3101112, 40};
                MenuScreen.fillBands(g, 0, 0, getWidth(), getHeight(), colors2, 1);
            } else {
                g.setColor(this.splashColors[this.splashIndex]);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            g.drawImage(this.splashImage, this.splashX, this.splashY, 0);
            if (this.splashIndex == 0) {
                // A proportional, bold, small font; 64, 1 and 8 are the MIDP constants
                // FACE_PROPORTIONAL, STYLE_BOLD and SIZE_SMALL.
                g.setFont(Font.getFont(64, 1, 8));
                int y = (getHeight() >> 1) + 25;
                int x = getWidth() >> 1;
                for (int i = 0; i < messages[SineTable.language].length; i++) {
                    // Anchor 17 is HCENTER | TOP, so each message line is centred on x, 16 pixels
                    // below the previous one.
                    drawShadowText(g, messages[SineTable.language][i], x, y + (i * 16), 17);
                }
            }
            if (images.progress() != 100) {
                g.setFont(Font.getFont(64, 0, 8));
                // Anchor 20 is LEFT | TOP, which places the label 5 pixels from the left and 27
                // above the bottom.
                drawShadowText(g, loadingTexts[SineTable.language], 5, getHeight() - 27, 20);
            }
        }
    }

    /**
     * Four black copies offset diagonally by one pixel, then a white copy on top, give the text a
     * dark outline.
     */
    private static void drawShadowText(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(0);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(16777215);
        g.drawString(text, x, y, anchor);
    }

    private void tickRace() {
        if (cheatEnabled) {
            handleCheat();
        }
        // Key bit 0x200 pauses the race into state 10, unless isBusy() is true.
        if ((keys & 0x200) == 512 && !isBusy()) {
            pause();
            state = 10;
            GameData.menu.onKey(13);
        }
        // RaceSession.tick runs the session's own race step; frameCount then counts race ticks for
        // drawSky and the finish record.
        RaceSession.tick();
        frameCount++;
    }

    private void handleCheat() {
        // Each key event is consumed once. A matching key advances the sequence; any other key
        // resets it to 0 and does not count as a new first key.
        if (super.keyEvent) {
            super.keyEvent = false;
            if (lastKeyCode == this.cheatSequence[this.cheatIndex]) {
                this.cheatIndex++;
            } else {
                this.cheatIndex = 0;
            }
        }
        // After all five keys the race is finished through the session and the game returns to the
        // menu state.
        if (this.cheatIndex == 5) {
            this.cheatIndex = 0;
            GameData.session.finishRace();
            state = 8;
        }
    }

    /**
     * Sets state 1 and stops the loop before releasing anything. The loaded flag is set only at
     * the end of startGame, so menu and session cleanup runs only when those objects were built.
     */
    public final void destroy() {
        state = 1;
        setRunning(false);
        stopLoop();
        if (loaded) {
            if (GameData.sounds != null) {
                SoundEffects.release();
                GameData.sounds = null;
            }
            GameData.menu.dispose();
            GameData.menu = null;
            GameData.session = null;
            loaded = false;
        }
        super.destroy();
    }

    public final void quit() {
        midlet.exit();
    }

    /**
     * Ignored before startup (state 0). From unpaused it sets pauseState 1 and stops sound;
     * update() then moves the menu or race state to its pause screen and sets pauseState 2.
     */
    public final void pause() {
        if (state == 0) {
            return;
        }
        onPause();
        if (pauseState == 0) {
            pauseState = 1;
            if (GameData.sounds != null) {
                SoundEffects.stopAll();
            }
        }
    }

    private void startGame() {
        // Sets up the image loader before any images.get or images.load call in later states.
        images.init(90471, 768, 16384, "x");
        cameraX = 0;
        lateralSpeed = 0;
        bumpLevel = 0;
        bumpAccum = 0;
        bumpThreshold = 0;
        detailLevel = (byte) 1;
        GameData.session = new RaceSession();
        GameData.session.initialize();
        // Lap count is set to 2 right after the session is initialised, overriding whatever
        // initialize set.
        GameData.session.laps = 2;
        GameData.menu = new MenuScreen();
        GameData.menu.init(this, 3, CareerMenuCanvas.menuTable);
        try {
            // If sound setup throws, GameData.sounds stays null; every later sound call checks for
            // null or sits in a try.
            GameData.sounds = new SoundEffects();
        } catch (Exception e) {
        }
        loaded = true;
    }

    /**
     * Puts every slot and counter back to its pre-race value and lays out the grid. It runs before
     * the race frames, since drawObjects and updateCars read the arrays it fills.
     */
    public final void resetRace() {
        finishTime = 0L;
        flashIndex = 0;
        sparkIndex = 0;
        hitTimer = 0;
        lastHitLevel = 0;
        // 30 frames of start lights before physics and timing begin.
        startPhase = 30;
        GameData.bestLap = 0L;
        countdown = 2;
        this.track.reset();
        hitBox[0] = -1;
        for (int i = 0; i < 8; i++) {
            animFrames[i] = 0;
            animTimers[i] = 0;
        }
        for (int i2 = 0; i2 < 8; i2++) {
            // Lives of 150..290 are all above the respawn limit of 130, so drawSparkles respawns
            // each particle the first time it draws it.
            sparkLife[i2] = (i2 * 20) + 150;
        }
        xPositions[0] = 0;
        for (int i3 = 0; i3 < 30; i3++) {
            trackPositions[i3] = 0;
            velocities[i3] = 0;
            // Marks every slot free before the player, rivals and scenery are placed.
            types[i3] = -1;
            lapCounts[i3] = 0;
        }
        // When the player starts in the top five, rivals move 20 units back; in the top two, 40
        // units.
        int startRow = 0;
        if (SessionState.position < 6) {
            startRow = 20;
        }
        if (SessionState.position < 3) {
            startRow = 40;
        }
        types[0] = 0;
        // The player's grid entry is SessionState.position - 1, and positions go up to 12 entries.
        // For example, position 4 gives distance 25 << 4 = 400 and lane 20.
        trackPositions[0] = startDistances[SessionState.position - 1] << 4;
        xPositions[0] = startLanes[SessionState.position - 1];
        // Rivals are placed unless the session is mode 1 with race mode 2 or 3; in those modes
        // slots 1–7 stay free.
        if (GameData.session.mode != 1 || GameData.session.raceMode != 3 && GameData.session.raceMode != 2) {
            // reindex walks the grid slots and skips the player's own. With the player in position
            // 3, the seven rivals take grid slots 1, 2, 4, 5, 6, 7 and 8.
            int reindex = 1;
            for (int i4 = 1; i4 < 8; i4++) {
                if (reindex == SessionState.position) {
                    reindex++;
                }
                trackPositions[i4] = (gridPositions[reindex - 1] - startRow) << 4;
                perspectives[i4] = startLanes[reindex - 1];
                types[i4] = 1;
                reindex++;
            }
        }
        int i5 = 0;
        // The track's first spawn sequence selects a segment table of triples: type, distance and
        // lateral place.
        int cp = this.track.spawnSequence[0];
        for (int i6 = 0; i6 < TrackRenderer.segmentTables[cp].length; i6 += 3) {
            types[8 + i5] = TrackRenderer.segmentTables[cp][i6];
            // Scenery positions are stored relative to the player's starting offset, so their
            // distance at the start equals the table value.
            trackPositions[8 + i5] = (TrackRenderer.segmentTables[cp][i6 + 1] << 4) - trackPositions[0];
            perspectives[8 + i5] = TrackRenderer.segmentTables[cp][i6 + 2];
            i5++;
        }
    }

    // Pushes the player back when riding into a roadside object; a fast hit starts the crash animation.
    private final void nudgeCar(int row, int farRow, int xDist, int width, int pushAmount) {
        // Width is used as a magnitude; the side is taken from the sign of xDist.
        if (width < 0) {
            width = -width;
        }
        // Only objects whose near or far edge is close to the viewer (row above 60) push the
        // player.
        if (farRow > 60 || row > 60) {
            // Example: for a wall at lateral -400 with width 400, a player at -395 is past -390,
            // so it is pushed to -365 and given a lateral speed of at least 4.
            if (xPositions[0] < (-(width - 10)) && xDist < 0) {
                xPositions[0] = xPositions[0] + pushAmount;
                if (lateralSpeed < 4) {
                    lateralSpeed = 4;
                }
                // Only a hit above speed 150 starts the crash, and only if no crash is already
                // running.
                if (velocities[0] > 150 && hitTimer == 0) {
                    hitTimer = 1;
                    playSoundOnce();
                }
            }
            if (xPositions[0] > width - 10 && xDist > 0) {
                xPositions[0] = xPositions[0] - pushAmount;
                if (lateralSpeed > (-4)) {
                    lateralSpeed = -4;
                }
                if (velocities[0] > 150 && hitTimer == 0) {
                    hitTimer = 1;
                    playSoundOnce();
                }
            }
        }
    }

    private static void playSoundOnce() {
        // Sound 1 plays only with sound on, outside the two pause states, when it is not already
        // playing and sound setup succeeded.
        if (GameData.settings[0] == 1 && state != 10 && state != 11 && !SoundEffects.isPlaying(1) && GameData.sounds != null) {
            GameData.sounds.play(1);
        }
    }

    /**
     * Takes the first free scenery slot from 8 upward; when all 22 are in use, the object is
     * dropped.
     */
    public static void spawnObject(int type, int pos, int dist) {
        for (int i = 8; i < 30; i++) {
            if (types[i] == -1) {
                types[i] = type;
                trackPositions[i] = pos;
                perspectives[i] = dist;
                return;
            }
        }
    }

    /**
     * Paints the objects in the drawOrder built by updateCars. For each live slot, the distance
     * (0..299) is mapped to a screen row with trackMap[469 - dist], and the row scales size and
     * position. The type picks the drawing, and some types also push the player through nudgeCar.
     */
    private final void drawObjects(Graphics g, int xD, int yD) {
        int[] driftPx = TrackRenderer.rowShift;
        int[] depthTable = TrackRenderer.trackMap;
        int[][] horizonCars = TrackRenderer.edgeX;
        int[] dareaOffsetVec = TrackRenderer.rowDepth;
        int[] roadStripes = TrackRenderer.depthOffsets;
        int[] main2 = TrackRenderer.edgeX[1];
        int[] secondary2 = TrackRenderer.edgeX[2];
        int driftOffset = TrackRenderer.screenOffset;
        int roadTop = TrackRenderer.horizonY;
        int driftStartRow = TrackRenderer.depthOffsets[80];
        int screenWidthTmp = screenWidth;
        for (int obj = 0; obj < 30; obj++) {
            int drawObj = drawOrder[obj];
            if (types[drawObj] != -1) {
                int dist = distances[drawObj];
                int row3 = -1;
                // Objects behind the player or 300 or more units ahead get no row and are skipped.
                if (dist >= 0 && dist < 300) {
                    row3 = depthTable[469 - dist];
                }
                if (row3 != -1) {
                    int rowOffset = dareaOffsetVec[row3];
                    switch (types[drawObj]) {
                        case 0: {
                            // The player sprite rises one pixel for every 32 units of speed, so it
                            // sits higher on screen at speed.
                            int yTop = (roadTop + 4) - (velocities[0] >> 5);
                            // cameraX moves one pixel per frame toward lateralSpeed, easing the
                            // sprite's sideways shift.
                            if (cameraX > lateralSpeed) {
                                cameraX--;
                            } else if (cameraX < lateralSpeed) {
                                cameraX++;
                            }
                            int frame = (lateralSpeed + 16) >> 1;
                            // While the finish delay runs for a top-three position, the animation
                            // frames replace the bike. The return ends the whole draw pass, so
                            // objects later in drawOrder are not drawn that frame.
                            if (finishTime > 0L && flashIndex < flashFrames.length && SessionState.position < 4) {
                                g.drawImage(sprites[flashFrames[flashIndex]], this.xOffsets[flashFrames[flashIndex]] - cameraX, yTop + 72 + driftStartRow + bumpLevel - sprites[flashFrames[flashIndex]].getHeight(), 0);
                                flashIndex++;
                                return;
                            }
                            // Crash animation: sprite 8 slides two pixels per frame on the side
                            // facing away from the player's offset. Speed drops by 10 each frame,
                            // and lastHitLevel freezes once the bike has stopped.
                            if (hitTimer > 0) {
                                if (velocities[0] > 0) {
                                    lastHitLevel = hitTimer;
                                }
                                if (xPositions[0] > 0) {
                                    g.drawImage(sprites[8], 20 - (lastHitLevel << 1), yTop - lastHitLevel + 52 + driftStartRow + bumpLevel - sprites[8].getHeight(), 0);
                                } else {
                                    g.drawImage(sprites[8], 100 + (lastHitLevel << 1), yTop - lastHitLevel + 52 + driftStartRow + bumpLevel - sprites[8].getHeight(), 0);
                                }
                                if (velocities[0] > 0) {
                                    velocities[0] = velocities[0] - 10;
                                }
                                if (velocities[0] < 0) {
                                    velocities[0] = 0;
                                }
                                hitTimer++;
                                // After 30 frames the crash ends with the bike stopped and its
                                // offset pulled back within ±200.
                                if (hitTimer == 30) {
                                    hitTimer = 0;
                                    velocities[0] = 0;
                                    if (xPositions[0] < -200) {
                                        xPositions[0] = -200;
                                    }
                                    if (xPositions[0] > 200) {
                                        xPositions[0] = 200;
                                    }
                                }
                                break;
                            }
                            // With the upright frame, a stopped bike uses sprite 7. A running
                            // smoke cycle (sparkIndex nonzero) draws its frames while going
                            // straight, and & 15 returns sparkIndex to 0 after 16 frames.
                            if (frameMap[frame] == 0) {
                                if (velocities[0] == 0) {
                                    g.drawImage(sprites[7], this.xOffsets[0] - cameraX, yTop + 72 + driftStartRow + bumpLevel - sprites[7].getHeight(), 0);
                                } else if (lateralSpeed == 0 && sparkIndex > 0) {
                                    g.drawImage(sprites[smokeFrames[sparkIndex]], this.xOffsets[smokeFrames[sparkIndex]] - cameraX, yTop + 72 + driftStartRow + bumpLevel - sprites[frameMap[frame]].getHeight(), 0);
                                    sparkIndex++;
                                    sparkIndex &= 15;
                                } else {
                                    g.drawImage(sprites[frameMap[frame]], this.xOffsets[frameMap[frame]] - cameraX, yTop + 72 + driftStartRow + bumpLevel - sprites[frameMap[frame]].getHeight(), 0);
                                }
                            } else {
                                g.drawImage(sprites[frameMap[frame]], this.xOffsets[frameMap[frame]] - cameraX, yTop + 72 + driftStartRow + bumpLevel - sprites[frameMap[frame]].getHeight(), 0);
                            }
                            // Dust specks are drawn only at full detail. They appear when off-road
                            // above speed 10, when slow and above bumpThreshold on the road, or in
                            // any weather above speed 10.
                            if (detailLevel == 1 && (bumpLevel > 0 && velocities[0] > 10 || velocities[0] < 80 && bumpLevel == 0 && velocities[0] > bumpThreshold || GameData.session.weather > 0 && velocities[0] > 10)) {
                                if (bumpLevel > 0) {
                                    g.setColor(12615680);
                                } else {
                                    g.setColor(10526880);
                                }
                                for (int i2 = 0; i2 < 8; i2++) {
                                    // Each speck is a 1x2 rectangle at a random spot in a 16x16
                                    // box near the bike.
                                    int px = random.nextInt() & 15;
                                    int py = random.nextInt() & 15;
                                    g.fillRect(px + this.xOffsets[frameMap[frame]] - cameraX + 7, py + yTop + 112 + driftStartRow + bumpLevel - sprites[frameMap[frame]].getHeight(), 1, 2);
                                }
                            }
                            break;
                        }
                        case 1: {
                            // Rivals on row 0 or above it are not drawn.
                            if (row3 < 1) {
                                break;
                            }
                            // Picks a sprite from vehicles: the slot's low two bits choose the
                            // rider group, and 4 or 8 is added while the track turns one way or
                            // the other.
                            int dvar = drawObj & 3;
                            if (this.track.rowPos > 0) {
                                if (this.track.steer < 0) {
                                    dvar += 4;
                                } else if (this.track.steer > 0) {
                                    dvar += 8;
                                }
                            }
                            // Size grows with the row: row 50 gives ((35 + 10) << 1) = 90.
                            int carSize = (((row3 * 70) / 100) + 10) << 1;
                            int carY = roadTop + row3 + rowOffset;
                            int carX = xPositions[drawObj];
                            vehicles[dvar].draw(carX, carY, carSize, screenGraphics);
                            break;
                        }
                        case 2:
                        case 4: {
                            // Two posts stand at ∓(800 + steer) across the road. At row 40 with no
                            // steer, x1 = 175 - 320 - 50 = -195 before the drift offsets are
                            // added.
                            int offset = 800 + this.track.steer;
                            int x1 = 175 + row3 * -offset / 100 + (-offset >> 4);
                            int x2 = 175 + row3 * offset / 100 + (offset >> 4);
                            g.setColor(4210752);
                            g.fillRect(x1 + driftOffset + driftPx[row3], roadTop + row3 + rowOffset - (row3 << 1) - 10, 2 + (row3 >> 3), (row3 << 1) + 10);
                            g.fillRect(x2 + driftOffset + driftPx[row3], roadTop + row3 + rowOffset - (row3 << 1) - 10, 2 + (row3 >> 3), (row3 << 1) + 10);
                            g.setColor(8421504);
                            g.fillRect(x1 + driftOffset + driftPx[row3] + 2, roadTop + row3 + rowOffset - (row3 << 1) - 10, row3 >> 3, (row3 << 1) + 10);
                            g.fillRect(x2 + driftOffset + driftPx[row3] + 2, roadTop + row3 + rowOffset - (row3 << 1) - 10, row3 >> 3, (row3 << 1) + 10);
                            if (types[drawObj] == 2) {
                                g.setColor(10526880);
                                g.fillRect(x1 + driftOffset + driftPx[row3] - 8, roadTop + row3 + rowOffset - (row3 << 1) - 10 - (row3 >> 1) - (row3 >> 1) - 4, x2 - x1 + 2 + (row3 >> 4) + 16, row3 + 8);
                                g.setColor(13684944);
                                g.fillRect(x1 + driftOffset + driftPx[row3] - 6, roadTop + row3 + rowOffset - (row3 << 1) - 8 - (row3 >> 1) - (row3 >> 1) - 4, x2 - x1 + 2 + (row3 >> 4) + 12, row3 + 4);
                                g.setColor(Resources.colors[3]);
                                int logoWidth = (x2 - x1 + 2 + (row3 >> 4) + 12) / 7;
                                g.fillRect(x1 + driftOffset + driftPx[row3] - 6, roadTop + row3 + rowOffset - (row3 << 1) - 8 - (row3 >> 1) - (row3 >> 1) - 4, logoWidth, row3 + 4);
                                g.fillRect(x2 + driftOffset + driftPx[row3] - 6 - logoWidth + 16, roadTop + row3 + rowOffset - (row3 << 1) - 8 - (row3 >> 1) - (row3 >> 1) - 4, logoWidth, row3 + 4);
                                // Only the type-2 banner records its rectangle in hitBox;
                                // resetRace clears it to -1.
                                hitBox[0] = x1 + driftOffset + driftPx[row3] - 6;
                                hitBox[1] = roadTop + row3 + rowOffset;
                                hitBox[2] = x2 - x1 + 2 + (row3 >> 4) + 12;
                                hitBox[3] = (row3 >> 3) + 1;
                                break;
                            }
                            // Type 4 gets a two-color banner chosen by the slot's low two bits,
                            // with a black bar at its foot.
                            g.setColor(colorsA[colorIndexes[drawObj & 3]]);
                            g.fillRect(x1 + driftOffset + driftPx[row3] - 8, roadTop + row3 + rowOffset - (row3 << 1) - 10 - (row3 >> 1) - (row3 >> 1) - 4, x2 - x1 + 2 + (row3 >> 4) + 16, row3 + 8);
                            g.setColor(colorsB[colorIndexes[drawObj & 3]]);
                            g.fillRect(x1 + driftOffset + driftPx[row3] - 6, roadTop + row3 + rowOffset - (row3 << 1) - 8 - (row3 >> 1) - (row3 >> 1) - 4, x2 - x1 + 2 + (row3 >> 4) + 12, row3 + 4);
                            g.setColor(0);
                            g.fillRect(x1 + driftOffset + driftPx[row3] - 6, roadTop + row3 + rowOffset, x2 - x1 + 2 + (row3 >> 4) + 12, (row3 >> 3) + 1);
                            break;
                        }
                        case 7:
                        case 8:
                        case 12:
                        case 35:
                        case 36: {
                            // The far end of the wall is 100 units further on (but not below 10),
                            // which makes a quad between two rows.
                            int row2nd = distances[drawObj] - 100;
                            if (row2nd < 10) {
                                row2nd = 10;
                            }
                            int row2nd2 = depthTable[469 - row2nd];
                            // Walls nearer the horizon than the track's haze line are neither
                            // drawn nor collided with.
                            if (row3 < this.track.hazeLine) {
                                break;
                            }
                            int screenToLight = perspectives[drawObj];
                            int x12 = 175 + row3 * screenToLight / 100 + (screenToLight >> 4);
                            int x22 = 175 + row2nd2 * screenToLight / 100 + (screenToLight >> 4);
                            polyX[0] = x12 + driftPx[row3] + driftOffset;
                            polyX[1] = polyX[0];
                            polyX[2] = x22 + driftPx[row2nd2] + driftOffset;
                            polyX[3] = polyX[2];
                            polyY[0] = roadTop + row3 + roadStripes[row3 + this.track.baseOffset];
                            polyY[3] = roadTop + row2nd2 + roadStripes[row2nd2 + this.track.baseOffset];
                            polyY[1] = polyY[0] - (row3 >> 1) - 2;
                            polyY[2] = polyY[3] - (row2nd2 >> 1) - 2;
                            // The quad is filled only if at least one edge lies within the
                            // screen's width.
                            if ((polyX[0] >= 0 || polyX[2] >= 0) && (polyX[0] < screenWidthTmp || polyX[2] < screenWidthTmp)) {
                                // 65793 is 0x010101, so the row adds the same amount to red, green
                                // and blue. The cap of 0x3F3F3F limits that lift to 63 per
                                // channel.
                                int rowCol = row3 * 65793;
                                if (rowCol > 4144959) {
                                    rowCol = 4144959;
                                }
                                if (types[drawObj] == 36) {
                                    fillPolygon(polyX, 0, polyY, 0, 4, -8355712 + rowCol);
                                } else if (types[drawObj] == 7) {
                                    fillPolygon(polyX, 0, polyY, 0, 4, Resources.colors[4] + rowCol);
                                } else if (types[drawObj] != 8 && types[drawObj] != 35) {
                                    fillPolygon(polyX, 0, polyY, 0, 4, Resources.colors[3] + rowCol);
                                } else {
                                    fillPolygon(polyX, 0, polyY, 0, 4, Resources.colors[2] + rowCol);
                                }
                                if (detailLevel == 1) {
                                    g.setColor(6447714);
                                    g.drawLine(polyX[0], polyY[1], polyX[2], polyY[2]);
                                    g.drawLine(polyX[0], polyY[0], polyX[0], polyY[1]);
                                }
                            }
                            nudgeCar(row3, row2nd2, perspectives[drawObj], perspectives[drawObj], 30);
                            break;
                        }
                        case 19:
                        case 20: {
                            // Here perspectives is an index into barColor, not a lateral place.
                            int[] barColor = {-6251392, -16192, -16727872, -8355712, -8339328, -16776961};
                            int idx = 1;
                            if (types[drawObj] == 20) {
                                idx = 2;
                            }
                            int rowOffset2 = distances[drawObj] - 50;
                            if (rowOffset2 < 10) {
                                rowOffset2 = 10;
                            }
                            int barHeight = depthTable[469 - rowOffset2];
                            // These barriers follow road edge line idx (1 or 2) from
                            // TrackRenderer.edgeX rather than a fixed lateral offset.
                            int x13 = horizonCars[idx][row3] + driftPx[row3] + driftOffset;
                            int dep2 = row3 * 3;
                            int dep22 = barHeight * 3;
                            int w2 = barHeight + 10;
                            int w1 = (dep2 + 16) / 8;
                            int w22 = (dep22 + 16) / 8;
                            int nearY = roadTop + row3 + roadStripes[row3 + this.track.baseOffset];
                            int farY = roadTop + barHeight + roadStripes[barHeight + this.track.baseOffset];
                            polyX[0] = x13;
                            polyX[1] = x13;
                            polyX[2] = horizonCars[idx][barHeight] + driftPx[barHeight] + driftOffset;
                            polyX[3] = polyX[2];
                            polyY[0] = nearY;
                            polyY[1] = nearY - 16 - dep2;
                            polyY[3] = roadTop + barHeight + roadStripes[barHeight + this.track.baseOffset];
                            polyY[2] = polyY[3] - dep22 - 16;
                            fillPolygon(polyX, 0, polyY, 0, 4, barColor[perspectives[drawObj]]);
                            g.setColor(237, 237, 218);
                            int tmp2;
                            // Type 20 draws its end block to the right of the far end and type 19
                            // to the left. The stripes are skipped once the far end has crossed to
                            // the other side of the near end.
                            if (types[drawObj] == 20) {
                                g.fillRect(polyX[2], farY - dep22 - 16, w2, dep22 + 16);
                                g.setColor(60, 60, 60);
                                g.fillRect(polyX[2], farY - ((dep22 + 16) >> 2), w2, (dep22 + 16) >> 2);
                                tmp2 = w2;
                                if (polyX[2] < x13) {
                                    break;
                                }
                            } else {
                                g.fillRect(polyX[2] - w2, farY - dep22 - 16, w2, dep22 + 16);
                                g.setColor(60, 60, 60);
                                g.fillRect(polyX[2] - w2, farY - ((dep22 + 16) >> 2), w2, (dep22 + 16) >> 2);
                                tmp2 = -w2;
                                if (polyX[2] > x13) {
                                    break;
                                }
                            }
                            g.setColor(8421631 - row3 * 65792);
                            // Stripes run from the far end to the near end, stepping w22 pixels at
                            // the far end and w1 at the near end.
                            for (int i3 = farY; i3 > farY - dep22 - 16; i3 -= w22) {
                                g.drawLine(polyX[2] + tmp2, i3, polyX[2], i3);
                                g.drawLine(polyX[2], i3, x13, nearY);
                                nearY -= w1;
                            }
                            break;
                        }
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30: {
                            int idx2 = 0;
                            if (types[drawObj] == 28 || types[drawObj] == 29 || types[drawObj] == 30) {
                                idx2 = 1;
                            }
                            int yRow3 = roadTop + row3 + rowOffset;
                            int signX;
                            if (types[drawObj] != 25 && types[drawObj] != 28 && types[drawObj] != 30) {
                                signX = secondary2[row3] + (row3 << 2) + 40 + driftPx[row3] + driftOffset;
                            } else {
                                signX = main2[row3] - (row3 << 2) - 40 + driftPx[row3] + driftOffset;
                            }
                            // Both sideSprites entries refer to one sprite; idx2 is 1 only for
                            // types 28 to 30.
                            int signSize = (((row3 * 88) / 100) + 10) << 1;
                            sideSprites[idx2].draw(signX, yRow3, signSize, screenGraphics);
                            break;
                        }
                        case 32:
                            // Flags are decorative and drawn only at full detail; they have no
                            // collision.
                            if (detailLevel == 1) {
                                int flagBase = 205 + row3 * perspectives[drawObj] / 55 + (perspectives[drawObj] >> 5);
                                int x24 = flagBase + driftPx[row3] + driftOffset;
                                g.setColor(16777215);
                                g.fillRect(x24, roadTop + row3 + rowOffset - row3 - row3 - 4, row3 >> 2, row3 + row3 + 4);
                                g.drawLine(x24, roadTop + row3 + rowOffset - row3, x24 - row3, roadTop + row3 + rowOffset - row3 - row3);
                                g.setColor(14737632);
                                g.fillRect(x24 - row3 - row3, roadTop + row3 + rowOffset - row3 - row3 - 4, row3 + row3, row3 >> 3);
                                g.setColor(192);
                                g.fillRect(x24 - row3 - row3 - row3, roadTop + row3 + rowOffset - row3 - row3 - 4, row3, row3 >> 2);
                            }
                            break;
                        case 37: {
                            int row2nd4 = distances[drawObj] - 38;
                            if (row2nd4 < 10) {
                                row2nd4 = 10;
                            }
                            int row2nd22 = depthTable[469 - row2nd4];
                            int x14 = 175 + row2nd22 * -600 / 100 - 38;
                            int x25 = 175 + row3 * 600 / 100 + 37;
                            g.setColor(2105376);
                            g.fillRect(x14 + driftOffset + driftPx[row2nd22], roadTop + row3 + rowOffset, x25 - x14 + row2nd22 * 3, row3 + 4);
                            // Twenty steps of two units each draw side blocks and an overhead
                            // band. The last step (i4 = 38) uses lighter colors.
                            for (int i4 = 0; i4 < 40; i4 += 2) {
                                int row4 = distances[drawObj] - i4;
                                if (row4 < 10) {
                                    row4 = 10;
                                }
                                row2nd22 = depthTable[469 - row4];
                                int wallWidth = row2nd22 * 2 + 4;
                                int wallLen = row2nd22 + 4;
                                int x15 = 175 + row2nd22 * -600 / 100 - 38;
                                int x26 = 175 + row2nd22 * 600 / 100 + 37;
                                if (i4 < 38) {
                                    g.setColor(8421504);
                                    g.fillRect(x15 + driftOffset + driftPx[row2nd22] - wallLen, roadTop + row2nd22 + rowOffset - wallWidth - wallWidth, wallLen, wallWidth + wallWidth);
                                } else {
                                    g.setColor(8421504 + i4 * 197379);
                                    g.fillRect(x15 + driftOffset + driftPx[row2nd22] - wallLen, roadTop + row2nd22 + rowOffset - wallWidth - wallWidth, wallLen, wallWidth + wallWidth);
                                }
                                if (i4 < 38) {
                                    g.setColor(6316128);
                                    g.fillRect(x26 + driftOffset + driftPx[row2nd22], roadTop + row2nd22 + rowOffset - wallWidth - wallWidth, wallLen, wallWidth + wallWidth);
                                } else {
                                    g.setColor(8421504 + i4 * 197379);
                                    g.fillRect(x26 + driftOffset + driftPx[row2nd22], roadTop + row2nd22 + rowOffset - wallWidth - wallWidth, wallLen, wallWidth + wallWidth);
                                }
                                if (i4 < 38) {
                                    g.setColor(4210752);
                                    g.fillRect(x15 + driftOffset + driftPx[row2nd22], roadTop + row2nd22 + rowOffset - wallWidth - wallWidth, x26 - x15, row2nd22 + 4);
                                } else {
                                    g.setColor(14737632);
                                    g.fillRect(x15 + driftOffset + driftPx[row2nd22], roadTop + row2nd22 + rowOffset - wallWidth - wallWidth, x26 - x15, row2nd22 + 4);
                                }
                            }
                            // Type 37 blocks both sides at lateral ±450.
                            nudgeCar(row3, row2nd22, -450, 450, 30);
                            nudgeCar(row3, row2nd22, 450, 450, 30);
                            break;
                        }
                        case 38:
                        case 39: {
                            int start = 0;
                            int row2nd23 = 0;
                            if (row3 < this.track.hazeLine) {
                                break;
                            }
                            if (types[drawObj] == 39) {
                                start = 4;
                            }
                            // Five layers, 10 units apart, each fill and outline bars from
                            // Resources.colors starting at index 7, or index 11 for type 39.
                            for (int i6 = 0; i6 < 50; i6 += 10) {
                                int row2nd6 = distances[drawObj] - i6;
                                if (row2nd6 < 10) {
                                    row2nd6 = 10;
                                }
                                row2nd23 = depthTable[469 - row2nd6];
                                int x16 = 175 + row2nd23 * perspectives[drawObj] / 100 + (perspectives[drawObj] >> 4);
                                int barHeight2 = (row2nd23 >> 2) + 2;
                                int barWidth = (row2nd23 >> 1) + 2;
                                // A layer is drawn only if its left edge lies within the screen's
                                // width.
                                if (x16 + driftOffset + driftPx[row2nd23] - barWidth <= screenWidthTmp && x16 + driftOffset + driftPx[row2nd23] - barWidth - (barWidth >> 3) >= 0) {
                                    if (detailLevel == 1) {
                                        g.setColor(Resources.colors[7 + (start + 0)]);
                                        g.fillRect(x16 + driftOffset + driftPx[row2nd23] - barWidth, roadTop + row2nd23 + rowOffset - barHeight2 - barHeight2 - barHeight2, barWidth, barHeight2 + barHeight2 + barHeight2);
                                        g.setColor(Resources.colors[7 + (start + 1)]);
                                        g.fillRect(x16 + driftOffset + driftPx[row2nd23] - barWidth + (barWidth >> 3), roadTop + row2nd23 + rowOffset - barHeight2 - barHeight2 - barHeight2 + 1, barWidth - (barWidth >> 2), barHeight2 + barHeight2 + barHeight2);
                                    }
                                    g.setColor(Resources.colors[7 + (start + 2)]);
                                    g.fillRect(x16 + driftOffset + driftPx[row2nd23] - barWidth + (barWidth >> 2), roadTop + row2nd23 + rowOffset - barHeight2 - barHeight2 - barHeight2 + 2, barWidth - (barWidth >> 1), barHeight2 + barHeight2 + barHeight2);
                                    if (detailLevel == 1) {
                                        g.setColor(Resources.colors[7 + (start + 3)]);
                                        g.drawLine(x16 + driftOffset + driftPx[row2nd23] - barWidth, roadTop + row2nd23 + rowOffset - barHeight2 - barHeight2, x16 + driftOffset + driftPx[row2nd23], roadTop + row2nd23 + rowOffset - barHeight2 - barHeight2);
                                        g.drawLine(x16 + driftOffset + driftPx[row2nd23] - barWidth, roadTop + row2nd23 + rowOffset - barHeight2, x16 + driftOffset + driftPx[row2nd23], roadTop + row2nd23 + rowOffset - barHeight2);
                                    }
                                }
                            }
                            int dist2 = perspectives[drawObj];
                            if (dist2 < 0) {
                                dist2 = -dist2;
                            }
                            // The collision half-width is 50 less than the bars' lateral distance,
                            // so the player is stopped just short of them.
                            dist2 -= 50;
                            nudgeCar(row3, row2nd23, perspectives[drawObj], dist2, 30);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Fills target with a linear blend from startColor to endColor. Each channel is stepped in 8.8
     * fixed point.
     */
    private static void fillGradient(int startColor, int endColor, int[] target) {
        int steps = 0;
        if (target != null && (steps = target.length) == 0) {
            return;
        }
        int r1 = (startColor >>> 16) & 0xff;
        int g1 = (startColor >>> 8) & 0xff;
        int b1 = startColor & 0xff;
        int r2 = (endColor >>> 16) & 0xff;
        int g2 = (endColor >>> 8) & 0xff;
        int b2 = endColor & 0xff;
        // For ten entries there are nine steps; red going from 0 to 255 adds (255 << 8) / 9 = 7253
        // per entry.
        int dr = ((r2 - r1) << 8) / (steps - 1);
        int dg = ((g2 - g1) << 8) / (steps - 1);
        int db = ((b2 - b1) << 8) / (steps - 1);
        int accR = r1 << 8;
        int accG = g1 << 8;
        int accB = b1 << 8;
        target[0] = startColor;
        for (int i = 1; i < steps; i++) {
            accR += dr;
            accG += dg;
            accB += db;
            // Each shift takes the whole part of one channel's 8.8 accumulator and moves it into
            // that channel's byte.
            target[i] = ((accR << 8) & 0xff0000) | (accG & 0xff00) | (accB >>> 8);
        }
    }

    /**
     * Applies one frame of the player's steering, speed and sideways movement. It is called from
     * renderFrame only once startPhase is 0, after the objects are drawn, so the next frame shows
     * the result.
     */
    private void updatePhysics() {
        int steerStep = steerParams[0];
        int maxSteer = steerStep << 1;
        // Steering is limited to speed / 4 within ±16, so the bike cannot turn while stopped.
        // Speed 40 allows ±10, and speed 64 or more allows the full 16.
        int steerLimit = velocities[0] / 4;
        // During the finish delay, controls are ignored and the bike slows by 10 per frame until
        // it stops, which lets drawRaceStatus end the race.
        if (finishTime > 0L) {
            if (velocities[0] > 0) {
                velocities[0] = velocities[0] - 10;
            }
            if (velocities[0] < 0) {
                velocities[0] = 0;
            }
            return;
        }
        if (steerLimit > 16) {
            steerLimit = 16;
        } else if (steerLimit < -16) {
            steerLimit = -16;
        }
        prevPositions[0] = xPositions[0];
        // Key bit 4 steers negative by the step. If lateralSpeed was positive, it is also cut by
        // twice the step (not past 0), so reversing direction is quick.
        if ((keys & 4) == 4) {
            if (lateralSpeed > (-steerLimit)) {
                lateralSpeed -= steerStep;
            }
            if (lateralSpeed > 0) {
                lateralSpeed -= maxSteer;
                if (lateralSpeed < 0) {
                    lateralSpeed = 0;
                }
            }
            if (lateralSpeed < (-steerLimit)) {
                lateralSpeed = -steerLimit;
            }
            // Reaching full lock holds the lean for five frames after the key is released, because
            // those frames only count down the timers.
            if (lateralSpeed == -16) {
                steerLeftTimer = 5;
            }
            steerRightTimer = 0;
        } else if ((keys & 8) == 8) {
            if (lateralSpeed < steerLimit) {
                lateralSpeed += steerStep;
            }
            if (lateralSpeed < 0) {
                lateralSpeed += maxSteer;
                if (lateralSpeed > 0) {
                    lateralSpeed = 0;
                }
            }
            if (lateralSpeed > steerLimit) {
                lateralSpeed = steerLimit;
            }
            if (lateralSpeed == 16) {
                steerRightTimer = 5;
            }
            steerLeftTimer = 0;
        } else if (steerLeftTimer == 0 && steerRightTimer == 0) {
            if (lateralSpeed > 0) {
                lateralSpeed -= steerParams[1];
                if (lateralSpeed < 0) {
                    lateralSpeed = 0;
                }
            } else if (lateralSpeed < 0) {
                lateralSpeed += steerParams[1];
                if (lateralSpeed > 0) {
                    lateralSpeed = 0;
                }
            }
        } else {
            steerLeftTimer--;
            steerRightTimer--;
            if (steerLeftTimer < 0) {
                steerLeftTimer = 0;
            }
            if (steerRightTimer < 0) {
                steerRightTimer = 0;
            }
        }
        // Key bit 2 brakes by 6 plus a fifth of bike stat 1, but only after the start.
        if ((keys & 2) == 2 && velocities[0] > 0 && startPhase == 0) {
            velocities[0] = velocities[0] - (6 + (RaceSession.bikeStats[1] / 5));
            if (velocities[0] < 0) {
                velocities[0] = 0;
            }
        } else if ((keys & 1) != 1 && (GameData.settings[1] != 1 || velocities[0] <= 0) || velocities[0] >= 450 + RaceSession.bikeStats[2] || startPhase != 0) {
            // Coasting slows by speed / 50 (at least 1) once more than 10 idle ticks have passed.
            // idleTicks only counts up when settings[1] is 0.
            if (velocities[0] > 0 && idleTicks > 10) {
                int decel = velocities[0] / 50;
                if (decel == 0) {
                    decel = 1;
                }
                velocities[0] = velocities[0] - decel;
            } else if (GameData.settings[1] == 0) {
                idleTicks++;
            }
        } else if (hitTimer == 0) {
            // Acceleration shrinks near the top speed. With zero stats, a standstill gives 420 /
            // 30 = 14 and speed 400 gives 20 / 30 = 0, raised to 1. A running crash blocks it.
            int accel = ((420 + RaceSession.bikeStats[2]) - velocities[0]) / (30 - (RaceSession.bikeStats[3] / 10));
            if (accel == 0) {
                accel = 1;
            }
            velocities[0] = velocities[0] + accel;
            if (velocities[0] > 420 + (RaceSession.bikeStats[2] << 1)) {
                velocities[0] = 420 + (RaceSession.bikeStats[2] << 1);
            }
            idleTicks = 0;
        }
        // Sideways gain falls with speed but never below 150, and is 0 at rest. Speed 100 gives
        // 250; speed 400 gives 100, raised to 150.
        int lim = (600 - velocities[0]) >> 1;
        if (lim < 150) {
            lim = 150;
        }
        if (velocities[0] == 0) {
            lim = 0;
        }
        // With lateralSpeed 16, gain 150 and stat 0 at 0, the bike moves 2400 / 100 = 24 units per
        // frame.
        int xDelta = (lateralSpeed * lim) / (100 - (RaceSession.bikeStats[0] >> 2));
        xPositions[0] = xPositions[0] + xDelta;
        if (this.track.steer != 0) {
            // Curves push the bike outward in proportion to speed. Harder difficulty and weather
            // shrink the divisor, so the push grows: difficulty 1 in dry weather gives 700.
            int nL = (this.track.steer * this.track.rowPos) / 110;
            int divisor = 800 - GameData.session.difficulty * 100 - GameData.session.weather * 100;
            if (divisor < 1) {
                divisor = 20;
            }
            xPositions[0] = xPositions[0] + ((nL * velocities[0]) / divisor);
        }
        bumpLevel = 0;
        // Beyond ±320, or during a crash, speed accumulates into a 1..4 shake level and speeds
        // above 40 lose a tenth per frame.
        if (xPositions[0] < -320 || xPositions[0] > 320 || hitTimer > 0) {
            bumpAccum = bumpAccum + velocities[0];
            bumpLevel = ((bumpAccum >> 6) & 3) + 1;
            if (velocities[0] > 40) {
                velocities[0] = velocities[0] - (velocities[0] / 10);
            }
        }
        // The road's screen offset follows the player's offset at 1/20 scale; it is computed
        // before the ±610 clamp below.
        TrackRenderer.screenOffset = -80 - xPositions[0] / 20;
        if (xPositions[0] < -610) {
            xPositions[0] = -610;
        }
        if (xPositions[0] > 610) {
            xPositions[0] = 610;
        }
    }

    /**
     * Clears the race images, sprites and HUD, then unloads the race image keys and collects
     * memory; loadResources rebuilds them all.
     */
    public final void releaseResources() {
        clearImages(backgroundLayers);
        clearImages(hudImages);
        clearImages(sprites);
        for (int i = 0; i < vehicles.length; i++) {
            if (vehicles[i] != null) {
                vehicles[i].dispose();
                vehicles[i] = null;
            }
        }
        steeringSheet = null;
        sparkImage = null;
        for (int i = 0; i < this.sideSprites.length; i++) {
            if (this.sideSprites[i] != null) {
                this.sideSprites[i].dispose();
                this.sideSprites[i] = null;
            }
        }
        if (hud != null) {
            hud.dispose();
            hud = null;
        }
        images.unload(RaceSession.raceImageKeys);
        Memory.collect();
    }

    /**
     * Fills the images and HUD that renderFrame draws with, so it runs before the first race
     * frame. Background layers come from the weather's image group.
     */
    public final void loadResources() {
        if (Resources.layers[0] != -1) {
            backgroundLayers[0] = images.get(Resources.layerGroups[GameData.session.weather], Resources.layerKeys[Resources.layers[0]]);
        }
        if (Resources.layers[1] != -1) {
            backgroundLayers[1] = images.get(Resources.layerGroups[GameData.session.weather], Resources.layerKeys[Resources.layers[1]]);
        }
        if (Resources.layers[2] != -1) {
            backgroundLayers[2] = images.get(Resources.layerGroups[GameData.session.weather], Resources.layerKeys[Resources.layers[2]]);
        }
        hud = new TextPanel();
        long[] digitKeys = {385038911668344L, 385388438801789L, 385724813929080L, 386079302754714L, 386441651501574L, 386812670706293L, 387160724893493L, 387514675333638L, 387865430296407L, 388217407557258L};
        for (int i = 0; i < 10; i++) {
            // HUD digits 0–9 come from one image group, in digit order.
            hud.digits[i] = images.get(381170041602882L, digitKeys[i]);
        }
        hud.frame = images.get(369398226935538L);
        // The HUD frame is anchored to the bottom-right corner with a 2-pixel margin.
        hud.setOrigin(screenWidth - hud.frame.getWidth() - 2, screenHeight - hud.frame.getHeight() - 2);
        TextPanel.setTrack(GameData.canvas.track.controlPoints);
        TextPanel.setPosition(2, screenHeight - TextPanel.height - 4);
        byte[] lapText = TextTable.entries[17].bytes;
        // The final byte of text entry 17 is left out. The lap count's digits then replace the
        // placeholder byte, so the label reads with the session's lap count.
        ByteString label = new ByteString(lapText, 0, lapText.length - 1);
        byte[] placeholder = {35};
        label.replace(new StringBuffer().append("").append(GameData.session.laps).toString().getBytes(), placeholder);
        TextPanel.lapsLabel = label.bytes;
        TextPanel.separator = new ByteString("/ 8").bytes;
        sparkImage = images.get(367965419893530L);
        this.sideSprites[0] = new Sprite(images.get(157605302388587L), 120);
        // Both side-sprite slots refer to the same Sprite instance.
        this.sideSprites[1] = this.sideSprites[0];
        int[] riderGroups = new int[4];
        int riderIndex = 1;
        // Rider groups are read from the session's riders at indices 1, 3, 5 and 7; the player's
        // sprites use the first.
        for (int i = 0; i < 4; i++) {
            riderGroups[i] = GameData.slotTable[GameData.session.riders[riderIndex]][2];
            riderIndex += 2;
        }
        for (int i = 0; i < 10; i++) {
            sprites[i] = images.get(RiderSprites.groups[riderGroups[0]], RiderSprites.frames[i]);
        }
        // Frame numbers for the four upright and two sets of four turning rival sprites, which
        // match the dvar offsets 0, 4 and 8 in drawObjects.
        int[] vehicleFrames = {0, 0, 0, 0, 1, 1, 1, 1, 4, 4, 4, 4};
        int group = 0;
        for (int i = 0; i < vehicles.length; i++) {
            vehicles[i] = new Sprite(images.get(RiderSprites.groups[riderGroups[group]], RiderSprites.frames[vehicleFrames[i]]), 120);
            if (++group > 3) {
                group = 0;
            }
        }
        hudImages[1] = images.get(370938590373841L);
        hudImages[2] = images.get(371806000201793L);
        steeringSheet = images.get(365285887224944L);
        Resources.loadTrack(trackIndex);
        // The ten sky bands blend between track colors 0 and 1.
        fillGradient(Resources.colors[0], Resources.colors[1], skyColors);
        // The start-light panel begins at its target position, off screen, and drawRoad slides it
        // in while startPhase runs.
        panelTargetX = 32;
        panelX = panelTargetX;
        TextPanel.prepare();
    }

    private static void clearImages(Image[] images) {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    private void renderFrame(Graphics g) {
        // Race time is wall-clock time since clockStart. In the time-limited mode (mode 1, race
        // mode 3), the time left is counted only after the start.
        GameData.raceTime = System.currentTimeMillis() - GameData.clockStart;
        if (GameData.session.mode == 1 && GameData.session.raceMode == 3 && startPhase == 0) {
            GameData.timeLeft = GameData.timeLimit - (GameData.raceTime - raceStartTime);
        }
        TrackRenderer.horizonY = 132;
        // The parallax layers' height follows the road's depth offset at row 80.
        int skyHeight = ((162 + TrackRenderer.depthOffsets[80]) / 3) - 45;
        drawSky(g);
        drawParallax(g, 132, skyHeight);
        // The order matters: the track advances, updateCars sets distances and drawOrder, the road
        // is drawn, then objects that read those values, and player physics last.
        this.track.update(this);
        updateCars();
        this.track.render(g);
        drawObjects(g, 0, 0);
        if (startPhase == 0) {
            updatePhysics();
        }
        if (GameData.session.weather > 0) {
            drawSparkles(g);
        }
        drawRaceStatus(g);
        hud.setSpeed(velocities[0] >> 1);
    }

    /**
     * Fills the sky from the bottom up: a 40-pixel strip at y 110 uses the last color, then ten
     * 11-pixel bands from y 99 to 0 step through skyColors from 9 down to 0.
     */
    private static void drawSky(Graphics g) {
        int i = skyColors.length - 1;
        boolean warning = false;
        // Lightning flash on two frames of every 128 in the worst weather.
        if (GameData.session.weather == 2 && ((frameCount & 0x7f) == 10 || (frameCount & 0x7f) == 12)) {
            warning = true;
        }
        if (warning) {
            g.setColor(16777215);
        } else {
            g.setColor(skyColors[i]);
        }
        g.fillRect(0, 110, screenWidth, 40);
        for (int y = 99; y >= 0; y -= 11) {
            if (warning) {
                g.setColor(16777215);
            } else if (GameData.session.weather == 2) {
                g.setColor(skyColors[8]);
            } else {
                g.setColor(skyColors[i]);
            }
            g.fillRect(0, y, screenWidth, 11);
            i--;
        }
    }

    /**
     * Each layer scrolls with the road's x at row 50, shifted right by fewer bits for later
     * layers. Layer 0 moves at 1/8 of that x and layer 2 at 1/2, which gives depth.
     */
    private final void drawParallax(Graphics g, int skyStart, int skyHeight) {
        int focalX = TrackRenderer.edgeX[0][50] + TrackRenderer.rowShift[50] + TrackRenderer.screenOffset;
        for (int layer = 0; layer < Resources.layers.length; layer++) {
            if (Resources.layers[layer] != -1) {
                Image layerImg = backgroundLayers[layer];
                int layerW = layerImg.getWidth();
                // The remainder keeps drawX within one image width of 0 (negative for negative x).
                // For example, -200 % 240 gives -200.
                int drawX = (focalX >> (Resources.layers.length - layer)) % layerW;
                int yOffset = 0;
                int drawY = skyStart - skyHeight - layerImg.getHeight() + 9 - yOffset;
                g.drawImage(layerImg, drawX, drawY, 0);
                // A second copy fills the gap to the right when the first ends inside the screen,
                // otherwise to the left, so the tiled strip covers the width.
                if (drawX + layerW < screenWidth) {
                    g.drawImage(layerImg, drawX + layerW, drawY, 0);
                } else {
                    g.drawImage(layerImg, drawX - layerW, drawY, 0);
                }
            }
        }
    }

    /**
     * Once the bike stops after the finish delay began, the race is handed back to the session and
     * the menu state is resumed.
     */
    private final void drawRaceStatus(Graphics g) {
        if (finishTime > 0L && velocities[0] == 0) {
            GameData.session.finishRace();
            state = 8;
            return;
        }
        drawRoad(g);
        if (startPhase == 0) {
            if (finishTime == 0L) {
                // A rival is counted as ahead only when it is at least 900 track units (about 56
                // distance units) in front.
                int pos = 1;
                for (int i = 1; i < 8; i++) {
                    if (trackPositions[i] - 900 >= trackPositions[0]) {
                        pos++;
                    }
                }
                // The computed position is withheld for the first two frames after the start,
                // while countdown runs out.
                if (countdown == 0) {
                    SessionState.position = pos;
                } else {
                    countdown--;
                }
            }
            if (finishTime == 0L) {
                hud.drawTimes(g, GameData.raceTime, lapStartTime, GameData.bestLap, startPhase);
            } else {
                hud.drawTimes(g, lastLapTime, 0L, GameData.bestLap, startPhase);
            }
            hud.draw(g);
            // When the time limit runs out, the same five-second finish delay starts as for the
            // last lap.
            if (GameData.session.mode == 1 && GameData.session.raceMode == 3 && GameData.timeLeft < 0L) {
                GameData.timeLeft = 0L;
                if (finishTime == 0L) {
                    finishTime = GameData.raceTime + 5000L;
                }
            }
            hud.drawTimeLeft(g, GameData.timeLeft);
            hud.drawLapAndPosition(g, lapCounts[0], SessionState.position);
        }
    }

    /**
     * Draws the minimap, a turn-warning arrow, the start lights and the finish banner, and counts
     * startPhase down. It runs from drawRaceStatus each race frame.
     */
    private final void drawRoad(Graphics g) {
        TextPanel.drawMap(g, this.track.controlPoints, 16777215, false);
        for (int strip = 7; strip >= 0; strip--) {
            TextPanel.drawMarker(g, TrackRenderer.xPath[animFrames[strip]], TrackRenderer.yPath[animFrames[strip]], strip);
            // Each car's marker advances one path point per 1500 units travelled; at speed 300
            // that is every five frames.
            animTimers[strip] = animTimers[strip] + velocities[strip];
            if (animTimers[strip] >= 1500) {
                animTimers[strip] = animTimers[strip] - 1500;
                animFrames[strip]++;
                if (animFrames[strip] == this.track.writeIndex) {
                    animFrames[strip] = 0;
                    // When the player's marker wraps back to the first point, the track spawns the
                    // next row.
                    if (strip == 0) {
                        this.track.spawnRow();
                    }
                }
            }
        }
        if (flashTimer != 0) {
            flashTimer--;
        } else {
            // The track's turn value picks one of six 32-pixel arrow frames by sign and strength:
            // ±100 or more is strongest, then ±60. The arrow is shown only while the race is
            // running.
            int turn = this.track.mitte;
            if (turn != 0 && finishTime == 0L) {
                int frame = 0;
                if (turn <= -100) {
                    frame = 0;
                } else if (turn <= -60) {
                    frame = 1;
                } else if (turn < 0) {
                    frame = 2;
                } else if (turn >= 100) {
                    frame = 5;
                } else if (turn >= 60) {
                    frame = 4;
                } else if (turn > 0) {
                    frame = 3;
                }
                int cx = (screenWidth >> 1) - 16;
                int cy = (screenHeight >> 1) - 32;
                // The clip shows one 32x32 cell of the sheet; the sheet is shifted left by frame *
                // 32 to bring that cell under the clip, and the clip is then reset.
                g.setClip(cx, cy, 32, 32);
                g.drawImage(steeringSheet, cx - (frame * 32), cy, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        if (startPhase > 0) {
            panelX -= 5;
            if (panelX < 0) {
                panelX = 0;
            }
            drawPanel(g);
            // When startPhase reaches 0, the lap clock and the race clock both start from the
            // current race time.
            startPhase--;
            if (startPhase == 0) {
                lapStartTime = GameData.raceTime;
                raceStartTime = GameData.raceTime;
            }
            // Rivals receive this boost while the lights run. updateCars uses it up one unit per
            // rival per frame, so they surge off the line.
            boostCounter = 50;
            return;
        }
        // After the start the panel slides back out 5 pixels per frame; once it is back in place,
        // the panel is hidden.
        if (panelX != panelTargetX) {
            panelX += 5;
            if (panelX > panelTargetX) {
                panelX = panelTargetX;
            }
            drawPanel(g);
        } else if (panelX == panelTargetX) {
            TextPanel.setVisible(false);
        }
        if (finishTime > 0L) {
            long[] winImages = {379332587723038L};
            Image win = images.get(winImages[blinkIndex]);
            g.drawImage(win, (screenWidth >> 1) - (win.getWidth() >> 1), 70, 0);
            blinkIndex++;
            if (blinkIndex > winImages.length - 1) {
                blinkIndex = 0;
            }
        }
    }

    /**
     * The panel's x is screenWidth - 32 + panelX, so panelX 32 places it just past the right edge.
     * Anchor 3 centres each light image on its point. Four lights show while startPhase is above
     * 10, then two in a different image.
     */
    private static void drawPanel(Graphics g) {
        int px = (screenWidth - panelTargetX) + panelX;
        g.setColor(0);
        g.fillRect(px, 4, 32, 46);
        if (startPhase > 10) {
            g.drawImage(hudImages[1], px + 10, 27, 3);
            g.drawImage(hudImages[1], px + 23, 27, 3);
            g.drawImage(hudImages[1], px + 10, 40, 3);
            g.drawImage(hudImages[1], px + 23, 40, 3);
            return;
        }
        g.drawImage(hudImages[2], px + 10, 14, 3);
        g.drawImage(hudImages[2], px + 23, 14, 3);
    }

    /**
     * Moves every live slot along the track and computes its distance from the player. Rivals are
     * also positioned, collided and sped up. It then sorts all 30 slots into drawOrder for
     * drawObjects.
     */
    private void updateCars() {
        int trackSteer = this.track.steer;
        for (int obj = 0; obj < 30; obj++) {
            int drawObj = obj;
            if (types[drawObj] != -1) {
                switch (types[drawObj]) {
                    case 0:
                        trackPositions[drawObj] = trackPositions[drawObj] + velocities[0];
                        // The player always sits at distance 20, which maps to row trackMap[449].
                        distances[drawObj] = 20;
                        break;
                    case 1: {
                        distances[drawObj] = (trackPositions[drawObj] - trackPositions[0]) >> 4;
                        // Gaps of at least the track length minus 5000 are treated as lying across
                        // the lap boundary, and the distance is recomputed from the wrapped gap.
                        int safeDist = Resources.trackLengths[trackIndex] - 5000;
                        if (trackPositions[0] - trackPositions[drawObj] >= safeDist) {
                            distances[drawObj] = (2000 - ((trackPositions[0] - trackPositions[drawObj]) - safeDist)) >> 4;
                        }
                        if (trackPositions[drawObj] - trackPositions[0] >= safeDist) {
                            distances[drawObj] = (trackPositions[drawObj] - trackPositions[0]) - safeDist >> 4;
                        }
                        if (trackPositions[drawObj] - trackPositions[0] >= safeDist << 1) {
                            distances[drawObj] = (trackPositions[drawObj] - trackPositions[0]) - safeDist >> 4;
                        }
                        int dist = distances[drawObj];
                        if (dist < 0) {
                            dist = 0;
                        } else if (dist > 300) {
                            dist = 300;
                        }
                        int row = TrackRenderer.trackMap[469 - dist];
                        // The rival's lateral place is projected to a screen x at its row, with
                        // the same drift offsets as the road.
                        int x1Rel = 175 + ((row * perspectives[drawObj]) / 100) + (perspectives[drawObj] >> 5);
                        xPositions[drawObj] = x1Rel + TrackRenderer.rowShift[row] + TrackRenderer.screenOffset;
                        int cx = screenWidth >> 1;
                        // A rival 5 to 50 units ahead within -10..26 pixels of screen centre is in
                        // the player's path. Below 20 units it moves its lane 100 toward zero.
                        // Otherwise, if the player is faster, the player is cut to the rival's
                        // speed minus 16, with a one-in-16 chance of starting smoke.
                        if (distances[drawObj] > 5 && distances[drawObj] < 50 && startPhase == 0 && xPositions[drawObj] - cx < 26 && xPositions[drawObj] - cx > -10) {
                            if (distances[drawObj] < 20) {
                                if (perspectives[drawObj] < 0) {
                                    perspectives[drawObj] += 100;
                                } else {
                                    perspectives[drawObj] -= 100;
                                }
                            } else if (velocities[0] > velocities[drawObj]) {
                                velocities[0] = velocities[drawObj] - 16;
                                if ((random.nextInt() & 15) == 0 && sparkIndex == 0) {
                                    sparkIndex = 1;
                                }
                            }
                            // If the rival was outside ±26 of centre last frame and is still 25 or
                            // more units ahead, the contact counts as a side-swipe. The player is
                            // knocked 40 plus its own last sideways move away, and slowed by 40 +
                            // 10 × difficulty.
                            if ((prevPositions[drawObj] - cx >= 26 || prevPositions[drawObj] - cx <= -26) && distances[drawObj] >= 25) {
                                int dx = prevPositions[0] - xPositions[0];
                                if (dx < 0) {
                                    dx = -dx;
                                }
                                int hitSpeed = 40 + (GameData.session.difficulty * 10);
                                if (xPositions[drawObj] - cx >= 0) {
                                    xPositions[0] = xPositions[0] - (40 + dx);
                                    lateralSpeed = -4;
                                    velocities[0] = velocities[0] - hitSpeed;
                                    if (velocities[0] < 0) {
                                        velocities[0] = 0;
                                    }
                                } else {
                                    xPositions[0] = xPositions[0] + 40 + dx;
                                    lateralSpeed = 4;
                                    velocities[0] = velocities[0] - hitSpeed;
                                    if (velocities[0] < 0) {
                                        velocities[0] = 0;
                                    }
                                }
                            }
                        }
                        trackPositions[drawObj] = trackPositions[drawObj] + velocities[drawObj];
                        // Acceleration shrinks toward speed 450: a rival at 300 gains 5 per frame,
                        // and gains 1 once within 30.
                        int accel = (450 - velocities[drawObj]) / 30;
                        if (accel == 0) {
                            accel = 1;
                        }
                        int rivalSteer = trackSteer;
                        if (GameData.session.difficulty == 0) {
                            rivalSteer = trackSteer * 3;
                        }
                        if (rivalSteer < 0) {
                            rivalSteer = -rivalSteer;
                        }
                        // When slot 7 is over 200 units ahead, every rival's cap drops by 200
                        // more, up to the 250 total limit.
                        if (distances[7] > 200) {
                            rivalSteer += 200;
                        }
                        if (rivalSteer > 250) {
                            rivalSteer = 250;
                        }
                        // Lower slots get higher targets: slot 1 on a straight at difficulty 1
                        // aims for 350 + 112 = 462, with speed clamped at 420; slot 7 aims for
                        // 366.
                        int adjustedMax = 350 - rivalSteer + ((8 - drawObj) << 4);
                        if (startPhase == 0) {
                            if (velocities[drawObj] < adjustedMax) {
                                velocities[drawObj] = velocities[drawObj] + accel + boostCounter;
                                if (velocities[drawObj] > 420) {
                                    velocities[drawObj] = 420;
                                }
                            } else if (velocities[drawObj] > adjustedMax) {
                                velocities[drawObj] = velocities[drawObj] - accel;
                            }
                        }
                        prevPositions[drawObj] = xPositions[drawObj];
                        // boostCounter falls once per rival per frame and stops at 0.
                        boostCounter--;
                        if (boostCounter < 0) {
                            boostCounter = 0;
                        }
                        break;
                    }
                    case 2: {
                        int prevDist = distances[drawObj];
                        distances[drawObj] = (trackPositions[drawObj] - trackPositions[0]) >> 4;
                        // A lap counts when this object's distance drops below 20 from 20 or more.
                        // The first crossing only starts the count; later crossings time the lap.
                        if (distances[drawObj] < 20 && prevDist >= 20) {
                            lapCounts[0]++;
                            if (lapCounts[0] > 1) {
                                if (GameData.raceTime - lapStartTime < GameData.bestLap || GameData.bestLap == 0L) {
                                    GameData.bestLap = GameData.raceTime - lapStartTime;
                                    // The stored per-track best time is updated only outside mode
                                    // 1 race modes 2 and 3. A new best lap highlights the HUD for
                                    // four seconds in every mode.
                                    if ((GameData.session.mode != 1 || GameData.session.raceMode != 3 && GameData.session.raceMode != 2) && (GameData.bestLap < SessionState.bestTimes[trackIndex] || SessionState.bestTimes[trackIndex] == 0L)) {
                                        SessionState.bestTimes[trackIndex] = GameData.bestLap;
                                        GameData.session.lapRecord = true;
                                    }
                                    hud.highlightUntil = GameData.raceTime + 4000L;
                                }
                                if (GameData.session.mode == 1 && GameData.session.raceMode == 3 && (GameData.raceTime - lapStartTime < GameData.qualifyingBest || GameData.qualifyingBest == 0L)) {
                                    GameData.qualifyingBest = GameData.raceTime - lapStartTime;
                                }
                                lastLapTime = GameData.raceTime - lapStartTime;
                                lapStartTime = GameData.raceTime;
                            }
                            // Crossing once more than the lap count clamps the display to the last
                            // lap, records the race time and frame count, and starts the
                            // five-second finish delay.
                            if (lapCounts[0] == GameData.session.laps + 1) {
                                lapCounts[0] = GameData.session.laps;
                                raceStartTime = GameData.raceTime - raceStartTime;
                                GameData.session.setTimes(raceStartTime, frameCount);
                                finishTime = GameData.raceTime + 5000L;
                            }
                        }
                        // Once behind the player the object is removed, and its slot becomes free
                        // for spawnObject.
                        if (distances[drawObj] < 0) {
                            types[drawObj] = -1;
                        }
                        break;
                    }
                    default:
                        distances[drawObj] = (trackPositions[drawObj] - trackPositions[0]) >> 4;
                        if (distances[drawObj] < 0) {
                            types[drawObj] = -1;
                        }
                        break;
                }
            }
        }
        for (int i = 0; i < 30; i++) {
            sortKeys[i] = trackPositions[i];
            drawOrder[i] = i;
        }
        // The player's key is raised by speed + 500, so objects less than that far ahead sort
        // after it and are painted over it.
        sortKeys[0] = sortKeys[0] + velocities[0] + 500;
        // Sort far to near so nearer objects are painted last.
        for (int i2 = 0; i2 < 30; i2++) {
            for (int j = 0; j < 29; j++) {
                // Swapping whenever the left key is less than or equal to the right sorts from
                // highest track position to lowest. Free slots are sorted too; drawObjects skips
                // them.
                if (sortKeys[drawOrder[j]] <= sortKeys[drawOrder[j + 1]]) {
                    int tmp = drawOrder[j];
                    drawOrder[j] = drawOrder[j + 1];
                    drawOrder[j + 1] = tmp;
                }
            }
        }
    }

    /**
     * Weather particles stream out from the screen centre above speed 40: six of them, or three in
     * weather 1. Positions are kept in 8.8 fixed point.
     */
    private static void drawSparkles(Graphics g) {
        int sparks = 6;
        if (GameData.session.weather == 1) {
            sparks = 3;
        }
        if (velocities[0] > 40) {
            for (int i = 0; i < sparks; i++) {
                // A particle past life 130 respawns with life i × 10 and a random angle in steps
                // of 23. It starts that many units out along the angle; the sine-table entry 90
                // further on drives the x axis.
                if (sparkLife[i] > 130) {
                    sparkLife[i] = i * 10;
                    sparkAngle[i] = (random.nextInt() & 15) * 23;
                    sparkX[i] = ((screenWidth >> 1) << 8) + (SineTable.values[sparkAngle[i] + 90] * sparkLife[i]);
                    sparkY[i] = ((screenHeight >> 1) << 8) + (SineTable.values[sparkAngle[i]] * sparkLife[i]);
                }
                g.drawImage(sparkImage, sparkX[i] >> 8, sparkY[i] >> 8, 0);
                // Particles move faster with speed, and lower-numbered particles move faster
                // because the divisor is (i + 1) × 128.
                sparkX[i] = sparkX[i] + ((SineTable.values[sparkAngle[i] + 90] * velocities[0]) / ((i + 1) << 7));
                sparkY[i] = sparkY[i] + ((SineTable.values[sparkAngle[i]] * velocities[0]) / ((i + 1) << 7));
                sparkLife[i] = sparkLife[i] + 1;
            }
        }
    }

    /**
     * Reads length / 4 big-endian ints starting at offset; a length that is not a multiple of 4
     * leaves its last partial group unread.
     */
    public final int[] bytesToInts(byte[] bytes, int length, int offset) {
        int len = length >> 2;
        int[] ints = new int[len];
        int j = 0;
        for (int i = 0; i < length; i += 4) {
            ints[j] = readInt(bytes, i + offset);
            j++;
        }
        return ints;
    }

    /**
     * Combines four bytes with the first as the highest; for example, bytes 0, 0, 1, 2 give 258.
     */
    private static int readInt(byte[] data, int offset) {
        int b1 = data[offset + 3] & 0xff;
        int b2 = (data[offset + 2] & 0xff) << 8;
        int b3 = (data[offset + 1] & 0xff) << 16;
        return b1 + b2 + b3 + ((data[offset] & 0xff) << 24);
    }
}
