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
            pixels = new int[width * height];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
        }
    }

    public void draw(int x, int y, int size, Graphics g) {
        if (pixels == null) {
            return;
        }
        int w = width * size / base;
        int h = height * size / base;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] scaled = new int[w * h];
        for (int j = 0; j < h; j++) {
            int row = j * height / h * width;
            for (int i = 0; i < w; i++) {
                scaled[j * w + i] = pixels[row + i * width / w];
            }
        }
        g.drawRGB(scaled, 0, w, x - (w >> 1), y - h, w, h, true);
    }

    public void dispose() {
        pixels = null;
    }
}
