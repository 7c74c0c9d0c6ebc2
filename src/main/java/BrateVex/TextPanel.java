/*
 * Draws the race HUD texts and a scaled track outline with rider markers. An outline is an int
 * array of alternating x,y points. load, or setTrack followed by prepare, stores it in shared
 * static state and derives its bounding box and a fixed-point scale. setPosition places the box,
 * and both must have run before draw, drawMap or drawMarker map points through screenX and
 * screenY. The show flags gate each element, and the instance methods draw text through drawString
 * after setOrigin and setSpeed have stored where and what to show.
 */
package BrateVex;

import Coral.Util.ByteString;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The race HUD (lap, position, times, speed) and the track outline drawn as the
// minimap in a race and as the layout preview in the menus.
public final class TextPanel {
    public static boolean showLaps = true;
    public static boolean showPosition = true;
    public static boolean showTimer = true;
    public static boolean showSpeed = true;
    public static boolean showGear = true;
    public static boolean showModel = true;
    public static boolean showMap = true;
    public static boolean showGhost = true;
    public static int width = 48;
    public static int height = 48;
    public static byte[] lapsLabel = {0};
    public static byte[] separator = {0};
    /**
     * Points as x0,y0,x1,y1,...; null until setTrack, and reset clears it again.
     */
    private static int[] outline;
    private static int mapX;
    private static int mapY;
    private static int minX;
    private static int minY;
    /**
     * Track units per screen pixel in 8.8 fixed point, written only by prepare; until then it
     * stays 1.
     */
    private static int scale = 1;

    public Image[] digits = new Image[10];
    public Image frame;
    public long highlightUntil;
    private int originX;
    private int originY;
    private int speed;

    /**
     * Clearing the outline makes prepare return early until a new one is set; the flag reaches
     * only showModel.
     */
    public static void reset(boolean all) {
        outline = null;
        setVisible(all);
    }

    public static void setVisible(boolean visible) {
        showModel = visible;
    }

    public static void fillBar(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    public static void load(int[] layout) {
        setTrack(layout);
        prepare();
    }

    public static void setTrack(int[] points) {
        outline = points;
    }

    // Fits the outline into the width x height box.
    public static void prepare() {
        // Without a full point the previous bounds and scale stay in place.
        if (outline == null || outline.length < 2) {
            return;
        }
        minX = outline[0];
        minY = outline[1];
        int maxX = minX;
        int maxY = minY;
        // A trailing odd value is ignored, because the loop needs both i and i + 1.
        for (int i = 2; i + 1 < outline.length; i += 2) {
            minX = Math.min(minX, outline[i]);
            maxX = Math.max(maxX, outline[i]);
            minY = Math.min(minY, outline[i + 1]);
            maxY = Math.max(maxY, outline[i + 1]);
        }
        // One span for both axes keeps the shape's proportions, since x and y share a single
        // scale.
        int span = Math.max(maxX - minX, maxY - minY) + 1;
        // Scale comes from width alone and is rounded up by the + 1, with two pixels left as
        // margin. For example, x from 0 to 4599 gives span 4600, then 4600 << 8 / 46 + 1 = 25601,
        // and x 4599 maps to (4599 << 8) / 25601 = 45, plus 1 for the margin, which stays inside
        // the 48-pixel box.
        scale = (span << 8) / (width - 2) + 1;
    }

    public static void setPosition(int x, int y) {
        mapX = x;
        mapY = y;
    }

    /**
     * Offset from the minimum, times 256, divided by the fixed-point scale, then shifted by the
     * box corner and a one-pixel margin.
     */
    private static int screenX(int x) {
        return mapX + 1 + ((x - minX) << 8) / scale;
    }

    private static int screenY(int y) {
        return mapY + 1 + ((y - minY) << 8) / scale;
    }

    public static void draw(Graphics g, int[] layout, int rgb) {
        if (layout == null) {
            return;
        }
        g.setColor(rgb);
        // Joins each point to the next one only, so the figure closes only if the array repeats
        // its first point at the end.
        for (int i = 0; i + 3 < layout.length; i += 2) {
            g.drawLine(screenX(layout[i]), screenY(layout[i + 1]), screenX(layout[i + 2]), screenY(layout[i + 3]));
        }
    }

    public static void drawMap(Graphics g, int[] points, int rgb, boolean boxed) {
        if (!showMap) {
            return;
        }
        // A black width x height box goes behind the lines; the caller chooses whether it is
        // drawn.
        if (boxed) {
            g.setColor(0);
            g.fillRect(mapX, mapY, width, height);
        }
        draw(g, points, rgb);
    }

    // A rider on the minimap: the player (0) in red, rivals in yellow.
    public static void drawMarker(Graphics g, int x, int y, int index) {
        if (!showMap || (index > 0 && !showGhost)) {
            return;
        }
        g.setColor(index == 0 ? 0xFF0000 : 0xFFFF00);
        // A 3 x 3 square centred on the mapped point.
        g.fillRect(screenX(x) - 1, screenY(y) - 1, 3, 3);
    }

    public static ByteString formatTime(long ms) {
        return new ByteString(clock(ms));
    }

    // m:ss.cc, or -:--.-- when there is no time.
    private static String clock(long ms) {
        // Zero or negative shows dashes; drawTimes passes 0 on purpose to blank the lap time.
        if (ms <= 0) {
            return "-:--.--";
        }
        // For example, 83456 ms gives 1 minute, 83 % 60 = 23 seconds and 8345 % 100 = 45
        // hundredths, so "1:23.45". Minutes never wrap.
        long s = ms / 1000 % 60;
        long cs = ms / 10 % 100;
        return ms / 60000 + (s < 10 ? ":0" : ":") + s + (cs < 10 ? ".0" : ".") + cs;
    }

    private static String text(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length && bytes[i] != 0; i++) {
            // & 0xFF keeps bytes 128 to 255 from turning into negative chars.
            buffer.append((char) (bytes[i] & 0xFF));
        }
        return buffer.toString();
    }

    private static void drawString(Graphics g, String s, int x, int y, int anchor, int rgb) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // A black copy one pixel down and right is drawn first, as a shadow under the coloured
        // text.
        g.setColor(0);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(rgb);
        g.drawString(s, x, y, anchor);
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public void setSpeed(int value) {
        speed = value;
    }

    // The lap time (t - lapStart, or t itself once the race is over) and the best lap,
    // highlighted for a while after a new best lap.
    public void drawTimes(Graphics g, long t, long lapStart, long best, int phase) {
        // A lapStart of 0 means t is used directly as the lap time.
        long lap = lapStart == 0L ? t : t - lapStart;
        drawString(g, clock(phase > 0 ? 0 : lap), 4, 18, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
        drawString(g, clock(best), 4, 32, Graphics.TOP | Graphics.LEFT,
                t < highlightUntil ? 0xFFFF00 : 0xC0C0C0);
    }

    public void draw(Graphics g) {
        if (frame != null && (showSpeed || showGear)) {
            g.drawImage(frame, originX, originY, Graphics.TOP | Graphics.LEFT);
        }
        if (showSpeed) {
            // Without a frame the text is placed as if the frame were 40 pixels wide,
            // right-aligned 2 pixels inside it.
            int w = frame == null ? 40 : frame.getWidth();
            drawString(g, speed + " KM/H", originX + w - 2, originY + 2, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF);
        }
    }

    public void drawTimeLeft(Graphics g, long left) {
        if (showTimer) {
            drawString(g, clock(left), 4, 4, Graphics.TOP | Graphics.LEFT, 0xFFFF00);
        }
    }

    public void drawLapAndPosition(Graphics g, int lap, int position) {
        if (showLaps) {
            // Lap values below 1 are shown as 1.
            drawString(g, Math.max(lap, 1) + " " + text(lapsLabel), 4, 4, Graphics.TOP | Graphics.LEFT, 0xFFFFFF);
        }
        if (showPosition) {
            drawString(g, position + " " + text(separator), 172, 4, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF);
        }
    }

    public void dispose() {
        for (int i = 0; i < digits.length; i++) {
            digits[i] = null;
        }
        frame = null;
    }
}
