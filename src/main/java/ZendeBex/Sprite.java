/*
 * Keeps an image's ARGB pixels and draws them scaled by size / base with nearest-neighbour
 * sampling, anchored at the bottom centre. draw works out the scaled rectangle and intersects it
 * with the Graphics clip. It then samples only the visible pixels into a new buffer and draws that
 * buffer with alpha.
 */
package ZendeBex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image drawn scaled: at size == base it is drawn 1:1, centred on x, standing on y.
public final class Sprite {
    private int[] pixels;
    private int width;
    private int height;
    private int base;

    public Sprite(Image image, int base) {
        this.base = base;
        if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
            // The pixels are read once here, so each draw samples this array rather than the
            // Image.
            pixels = new int[width * height];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
        }
    }

    public void draw(int x, int y, int size, Graphics g) {
        if (pixels == null) {
            return;
        }
        // For example, width 40, base 100 and size 50 give w 20. A w or h of 0 makes the visible
        // rectangle empty, so the divisions below never see zero.
        int w = width * size / base;
        int h = height * size / base;
        int left = Math.max(x - (w >> 1), g.getClipX());
        int top = Math.max(y - h, g.getClipY());
        int right = Math.min(x - (w >> 1) + w, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y, g.getClipY() + g.getClipHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        // only the part inside the clip is scaled and drawn
        int[] scaled = new int[(right - left) * (bottom - top)];
        for (int j = top; j < bottom; j++) {
            // Source row (j - (y - h)) * height / h. With h twice the height, each source row
            // fills two screen rows.
            int row = (j - y + h) * height / h * width;
            for (int i = left; i < right; i++) {
                scaled[(j - top) * (right - left) + i - left] = pixels[row + (i - x + (w >> 1)) * width / w];
            }
        }
        // The true argument makes drawRGB respect the alpha channel, so transparent pixels leave
        // the background showing.
        g.drawRGB(scaled, 0, right - left, left, top, right - left, bottom - top, true);
    }

    public void dispose() {
        pixels = null;
    }
}
