/*
 * Stand-in for the Coral engine's Display (not the original engine): a full-screen
 * Canvas running the game loop (update, then render into an off-screen buffer),
 * turning phone keys into key bits and holding the shared image store.
 */
package Coral;

import Coral.Util.Resources;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Display extends Canvas implements Runnable {
    public static int state;
    public static int keys;
    public static int navPending;
    public static boolean redraw = true;
    public static boolean keyEvent;
    public static int lastKeyCode;
    public static int pauseState;
    public static String playerName = "";
    public static Random random = Engine.random;
    public static Resources images = Engine.store;
    public static int screenWidth;
    public static int screenHeight;

    public boolean exitRequested;
    public Graphics screenGraphics;

    private static int releasedKeys;
    private static int freshKeys;
    private Image buffer;
    private Thread thread;
    private boolean stopped;

    public Display() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        buffer = Image.createImage(screenWidth, screenHeight);
        screenGraphics = buffer.getGraphics();
    }

    protected abstract void render(Graphics g);

    protected abstract void update();

    public abstract void quit();

    public abstract void pause();

    public void start() {
        stopped = false;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void run() {
        while (!stopped) {
            long frameStart = System.currentTimeMillis();
            int seenKeys = keys;
            int seenFresh = freshKeys;
            boolean seenEvent = keyEvent;
            update();
            if (exitRequested) {
                stopped = true;
                quit();
                break;
            }
            render(screenGraphics);
            repaint();
            serviceRepaints();
            // keys pressed and released while this frame ran are kept for the next one
            keyEvent &= !seenEvent;
            freshKeys &= ~seenFresh;
            keys &= ~(releasedKeys & seenKeys);
            releasedKeys &= ~seenKeys;
            long wait = 50 - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
        thread = null;
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static int pressedKeys() {
        return freshKeys;
    }

    private int keyBit(int keyCode) {
        if (keyCode == -6) {
            return 0x100;
        }
        if (keyCode == -7) {
            return 0x200;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 0x10;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keys |= bit;
        freshKeys |= bit;
        releasedKeys &= ~bit;
        lastKeyCode = keyCode;
        keyEvent = true;
        navPending = 1;
        redraw = true;
    }

    protected void keyRepeated(int keyCode) {
        freshKeys |= keyBit(keyCode);
    }

    protected void keyReleased(int keyCode) {
        releasedKeys |= keyBit(keyCode);
        redraw = true;
    }

    protected void showNotify() {
        redraw = true;
    }

    protected void hideNotify() {
        pause();
    }

    public boolean isBusy() {
        return images.status == 1;
    }

    public void setRunning(boolean on) {
        stopped = !on;
    }

    public void stopLoop() {
        stopped = true;
    }

    public void onPause() {
        keys = 0;
        navPending = 0;
    }

    public void suspend() {
        pauseState = 2;
    }

    public int contentHeight() {
        return screenHeight;
    }

    public void destroy() {
        stopped = true;
        buffer = null;
    }

    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        screenGraphics.setColor(argb & 0xFFFFFF);
        for (int i = 1; i < n - 1; i++) {
            screenGraphics.fillTriangle(xs[0] + xOffset, ys[0] + yOffset, xs[i] + xOffset, ys[i] + yOffset,
                    xs[i + 1] + xOffset, ys[i + 1] + yOffset);
        }
    }
}
