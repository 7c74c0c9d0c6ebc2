/*
 * Stand-in for the Coral engine's bitmap font (not the original engine). The glyph
 * sheets of this build are blank placeholders, so the text is drawn in white with the
 * phone's own font, laid out on the font's cell height.
 */
package Coral.Graphics2D;

import Coral.Util.ByteString;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    public static int top;
    public static int bottom = 1000;
    public static int[] extraChars;

    public int spacing = 1;
    public int lineHeight;
    public int lastWidth;
    public int lastLines;
    private Font font = Font.getDefaultFont();

    public void load(Image glyphs, int cellWidth, int cellHeight, int firstChar) {
        lineHeight = cellHeight;
        font = Font.getFont(Font.FACE_PROPORTIONAL, cellHeight > 8 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, cellHeight > 8 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
    }

    private static String text(byte[] bytes, int start, int end) {
        StringBuffer buffer = new StringBuffer();
        for (int i = start; i < end && bytes[i] != 0; i++) {
            buffer.append((char) (bytes[i] & 0xFF));
        }
        return buffer.toString();
    }

    private static int end(byte[] bytes) {
        int n = 0;
        while (n < bytes.length && bytes[n] != 0) {
            n++;
        }
        return n;
    }

    public int textWidth(byte[] bytes) {
        String s = text(bytes, 0, bytes.length);
        return font.stringWidth(s) + spacing * s.length();
    }

    public int textWidth(ByteString s) {
        return textWidth(s.bytes);
    }

    public void drawText(Graphics g, int x, int y, byte[] bytes) {
        draw(g, x, y, text(bytes, 0, bytes.length));
    }

    private void draw(Graphics g, int x, int y, String s) {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y + lineHeight - font.getBaselinePosition(), Graphics.TOP | Graphics.LEFT);
    }

    public void drawText(Graphics g, int x, int y, ByteString s) {
        drawText(g, x, y, s.bytes);
    }

    public void drawCentered(Graphics g, int cx, int y, byte[] bytes) {
        drawText(g, cx - (textWidth(bytes) >> 1), y, bytes);
    }

    public void drawInWidth(Graphics g, int width, int y, byte[] bytes) {
        drawText(g, (width - textWidth(bytes)) >> 1, y, bytes);
    }

    public void drawPair(Graphics g, int width, int y, byte[] label, byte[] value) {
        int gap = font.charWidth(' ') * 2;
        int x = (width - textWidth(label) - gap - textWidth(value)) >> 1;
        drawText(g, x, y, label);
        drawText(g, x + textWidth(label) + gap, y, value);
    }

    public void drawNumber(Graphics g, int x, int y, int value, int digits) {
        drawPadded(g, x, y, value, digits, '0');
    }

    public void drawPadded(Graphics g, int x, int y, int value, int width, char pad) {
        StringBuffer s = new StringBuffer(String.valueOf(value));
        while (s.length() < width) {
            s.insert(0, pad);
        }
        drawText(g, x, y, s.toString().getBytes());
    }

    // Word-wraps the text into lines of at most areaWidth minus margins, draws each line
    // centred in the area (only the lines inside top..bottom) and returns the next y.
    public int drawWrapped(Graphics g, int areaWidth, int y, byte[] bytes, int[] breaks, int limit, boolean left) {
        int length = end(bytes);
        int maxWidth = areaWidth - 12;
        int lines = 0;
        int start = 0;
        lastWidth = 0;
        while (start < length && lines < breaks.length) {
            while (start < length && bytes[start] == ' ') {
                start++;
            }
            int stop = start;
            int fit = start;
            while (stop < length) {
                int next = stop + 1;
                while (next < length && bytes[next] != ' ') {
                    next++;
                }
                if (fit > start && font.stringWidth(text(bytes, start, next)) > maxWidth) {
                    break;
                }
                fit = next;
                stop = next;
            }
            breaks[lines++] = fit;
            if (fit == start) {
                break;
            }
            String line = text(bytes, start, fit);
            int width = font.stringWidth(line);
            if (width > lastWidth) {
                lastWidth = width;
            }
            if (y >= top && y + lineHeight <= bottom) {
                draw(g, left ? 6 : (areaWidth - width) >> 1, y, line);
            }
            y += lineHeight + 4;
            start = fit;
        }
        lastLines = lines;
        return y;
    }
}
