/*
 * Stand-in for the Coral engine's menu framework (not the original engine): it holds the
 * 256-scaled sine table of whole degrees and runs the game's menu table, whose rows are
 * {id, style, title, left label, left action, right label, right action, page, item count,
 * item kind, navigation, then (text, action, value) per item}. An action above 0 shows
 * that menu, below 0 goes to handleAction; a soft key with a label and action 0 runs the
 * selected item's action.
 */
package Coral.UI;

import Coral.Display;
import Coral.Graphics2D.BitmapFont;
import Coral.Util.ByteString;
import Coral.Util.TextTable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SineTable {
    public static int[] values = new int[450];
    public static int language;

    static {
        for (int d = 0; d < values.length; d++) {
            double s = Math.sin(Math.toRadians(d)) * 256;
            values[d] = (int) (s < 0 ? s - 0.5 : s + 0.5);
        }
    }

    public int[] palette;
    public int[][] menus;
    public int currentMenu;
    public int selectedIndex;
    public BitmapFont[] fonts;
    public int fontIndex;
    public int centerX;
    public int centerY;
    public int screenWidth;
    public int screenHeight;
    public Image[] frames;
    public int[] frameHeights;
    public int frameCount;
    public int[] lineBreaks;
    public byte[] lineBuffer;
    public int scrollOffset;
    public int scrollRange;
    public boolean canScrollUp;
    public boolean canScrollDown;
    private int[] fontStack = new int[8];
    private int fontDepth;
    private int overlayMenu = -1;
    private int overlayIndex;

    public void init(Display display, int frameSlots, int[][] table, int maxLines) {
        palette = new int[10];
        frames = new Image[frameSlots];
        frameHeights = new int[frameSlots];
        frameCount = frameSlots;
        lineBreaks = new int[maxLines];
        lineBuffer = new byte[512];
        menus = table;
        screenWidth = Display.screenWidth;
        screenHeight = Display.screenHeight;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    protected abstract void handleAction(int action);

    protected abstract void drawPage(Graphics g, int page);

    protected abstract void drawLayoutItem(Graphics g, int[] row);

    protected abstract void drawLayoutIcons(Graphics g);

    public int currentScreen() {
        return menus[currentMenu][0];
    }

    public void showMenu(int id) {
        for (int i = 0; i < menus.length; i++) {
            if (menus[i][0] == id) {
                currentMenu = i;
                selectedIndex = 0;
                scrollOffset = 0;
                Display.redraw = true;
                return;
            }
        }
    }

    public void openMenu(int id) {
        overlayMenu = currentMenu;
        overlayIndex = selectedIndex;
        showMenu(id);
    }

    public void closeMenu() {
        if (overlayMenu >= 0) {
            currentMenu = overlayMenu;
            selectedIndex = overlayIndex;
            overlayMenu = -1;
        }
    }

    public int selectedValue(int k) {
        return menus[currentMenu][11 + 3 * selectedIndex + k];
    }

    private void run(int action) {
        if (action > 0) {
            showMenu(action);
        } else if (action < 0) {
            handleAction(action);
        }
    }

    private void softKey(int[] row, int label, int action) {
        if (row[label] == 0) {
            return;
        }
        int slot = 11 + 3 * selectedIndex + 1;
        if (row[action] != 0) {
            run(row[action]);
        } else if (slot < row.length) {
            run(row[slot]);
        }
    }

    // Reacts to the keys pressed since the last frame.
    public void tick() {
        int pressed = Display.pressedKeys();
        int[] row = menus[currentMenu];
        int count = row[8];
        int step = fonts == null ? 8 : fonts[0].lineHeight;
        if ((pressed & 0x110) != 0) {
            softKey(row, 3, 4);
        } else if ((pressed & 0x200) != 0) {
            softKey(row, 5, 6);
        } else if (row[10] == 2) {
            if ((pressed & 4) != 0 && selectedIndex > 0) {
                selectedIndex--;
            } else if ((pressed & 8) != 0 && selectedIndex < count - 1) {
                selectedIndex++;
            }
        } else if (count > 0) {
            if ((pressed & 1) != 0 && selectedIndex > 0) {
                selectedIndex--;
            } else if ((pressed & 2) != 0 && selectedIndex < count - 1) {
                selectedIndex++;
            }
        } else if ((pressed & 1) != 0 && canScrollUp) {
            scrollOffset = Math.min(0, scrollOffset + step);
        } else if ((pressed & 2) != 0 && canScrollDown) {
            scrollOffset = Math.max(scrollRange, scrollOffset - step);
        }
    }

    public void draw(Graphics g) {
        int[] row = menus[currentMenu];
        drawFrame(g);
        drawPage(g, row[7]);
        drawLayoutItem(g, row);
        drawLayoutIcons(g);
    }

    public void dispose() {
        fonts = null;
        for (int i = 0; i < frameCount; i++) {
            frames[i] = null;
        }
    }

    public void drawFrame(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(palette[2]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (frames[0] != null) {
            g.drawImage(frames[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (frames[2] != null) {
            g.drawImage(frames[2], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public void setFont(int index) {
        fontIndex = index;
    }

    public void pushFont() {
        fontStack[fontDepth++] = fontIndex;
    }

    public void popFont() {
        fontIndex = fontStack[--fontDepth];
    }

    public int lineSpacing() {
        return 4;
    }

    public int margin() {
        return 8;
    }

    public void drawHint(Graphics g, ByteString text, int y) {
        fonts[fontIndex].drawCentered(g, centerX, y, text.bytes);
    }

    public int leftLabelX() {
        return 4;
    }

    public int labelY() {
        return screenHeight - fonts[0].lineHeight - 5;
    }

    public int rightLabelX(int textId) {
        return screenWidth - 4 - fonts[fontIndex].textWidth(TextTable.entries[textId]);
    }

    public int leftStringX() {
        return 4;
    }

    public int rightStringX(Graphics g, String text) {
        return screenWidth - 4 - g.getFont().stringWidth(text);
    }

    // Points, right-aligned at x.
    public void drawScore(Graphics g, int score, int x, int y, int font) {
        byte[] text = String.valueOf(score).getBytes();
        fonts[font].drawText(g, x - fonts[font].textWidth(text), y, text);
    }

    // A time in milliseconds as m:ss.cc, right-aligned at x; none for 0.
    public void drawTime(Graphics g, long ms, int x, int y, int font) {
        String text = "-:--.--";
        if (ms > 0) {
            long cs = ms / 10 % 100;
            long s = ms / 1000 % 60;
            text = ms / 60000 + (s < 10 ? ":0" : ":") + s + (cs < 10 ? ".0" : ".") + cs;
        }
        fonts[font].drawText(g, x - fonts[font].textWidth(text.getBytes()), y, text.getBytes());
    }
}
