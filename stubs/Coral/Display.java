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

    private static int freshKeys;
    private int[] queue = new int[32];
    private int queued;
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
            nextKeyEvent();
            update();
            if (exitRequested) {
                stopped = true;
                quit();
                break;
            }
            render(screenGraphics);
            repaint();
            serviceRepaints();
            long wait = 50 - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
        thread = null;
    }

    // Applies one queued key press or release per frame, so every change is seen by a whole frame.
    private synchronized void nextKeyEvent() {
        keyEvent = false;
        freshKeys = 0;
        if (queued == 0) {
            return;
        }
        int keyCode = queue[0];
        System.arraycopy(queue, 1, queue, 0, --queued);
        int bit = keyBit(keyCode < 0x10000 ? keyCode : keyCode - 0x20000);
        if (keyCode >= 0x10000) {
            keys &= ~bit;
            return;
        }
        keys |= bit;
        freshKeys = bit;
        lastKeyCode = keyCode;
        keyEvent = true;
        navPending = 1;
        redraw = true;
    }

    private synchronized void queueKey(int code) {
        if (queued > 0 && queue[queued - 1] == code + 0x20000) {
            // a release at once followed by a press is the key held down (auto-repeat)
            queued--;
        } else if (queued < queue.length) {
            queue[queued++] = code;
        }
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
        queueKey(keyCode);
    }

    protected void keyRepeated(int keyCode) {
        queueKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        queueKey(keyCode + 0x20000);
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
