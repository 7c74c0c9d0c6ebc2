package ZendeBex;

import BrateVex.CareerMenuCanvas;
import BrateVex.GameData;
import Coral.Util.Resource;

import javax.microedition.lcdui.Graphics;

public class MenuScreen extends CareerMenuCanvas {

    // The outline of a track: "x,y" control points in /x/layout<id>.txt.
    public Resource loadLayout(byte id) {
        return new Resource("/x/layout" + id + ".txt");
    }

    public void onFinish() {
        GameData.canvas.releaseResources();
    }

    // Fills the area with vertical gradient bands given as {fromRGB, toRGB, height} triples,
    // step rows at a time; the rest of the area takes the last colour.
    public static void fillBands(Graphics g, int x, int y, int w, int h, int[] bands, int step) {
        int top = y;
        int color = 0;
        for (int b = 0; b + 2 < bands.length; b += 3) {
            // A band whose height is not a multiple of step overdraws up to step-1 rows. The next
            // band or the final fill paints over them.
            for (int r = 0; r < bands[b + 2]; r += step) {
                color = blend(bands[b], bands[b + 1], r, bands[b + 2]);
                g.setColor(color);
                g.fillRect(x, top + r, w, step);
            }
            top += bands[b + 2];
        }
        g.setColor(color);
        g.fillRect(x, top, w, y + h - top);
    }

    /**
     * Linear per channel on the low 24 bits. 0x000000 to 0x0000FF at 32 of 64 gives 0x7F.
     */
    private static int blend(int from, int to, int part, int whole) {
        int color = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 0xFF;
            int b = to >> shift & 0xFF;
            color |= (a + (b - a) * part / whole) << shift;
        }
        return color;
    }
}
